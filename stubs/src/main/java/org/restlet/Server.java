// Stands in for the Restlet 1.1 API class org.restlet.Server.
package org.restlet;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.InputRepresentation;
import org.restlet.resource.Representation;
import org.restlet.util.Series;

/**
 * An HTTP server connector on the JDK's HTTP server. Each exchange becomes a {@link Request}
 * (method; resource reference "http://host:port/path?query"; the headers as a {@link Form},
 * names compared ignoring case, in the attribute {@link #HEADERS}; client address; the body,
 * with the media type of its Content-Type) that the target handles; then the {@link Response}'s
 * status, the extra headers in its attribute {@link #HEADERS}, the allowed methods and the
 * entity are sent. Requests run on a pool that keeps the context parameter "defaultThreads"
 * threads and grows as requests wait (a long poll must not hold others up).
 */
public class Server extends Restlet {

    /** The attribute that holds a message's HTTP headers. */
    public static final String HEADERS = "org.restlet.http.headers";

    private final int port;
    private final Restlet target;
    private HttpServer http;
    private ThreadPoolExecutor pool;

    /**
     * @param protocol The protocol; HTTP is the one served.
     */
    public Server(Context context, Protocol protocol, int port, Restlet target) {
        super(context);
        this.port = port;
        this.target = target;
    }

    @Override
    public synchronized void start() throws Exception {
        if (http != null)
            return;
        final String threads = getContext().getParameters().getFirstValue("defaultThreads");
        pool = new ThreadPoolExecutor(threads != null ? Integer.parseInt(threads) : 10, Integer.MAX_VALUE,
                                      60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        http = HttpServer.create(new InetSocketAddress(port), 50);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        super.start();
    }

    @Override
    public synchronized void stop() throws Exception {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
        super.stop();
    }

    private void serve(HttpExchange exchange) {
        try {
            final Headers in = exchange.getRequestHeaders();
            final String host = in.getFirst("Host") != null ? in.getFirst("Host") : "localhost:" + port;
            final String uri = exchange.getRequestURI().toString();
            final Request request = new Request(Method.valueOf(exchange.getRequestMethod()),
                                                uri.startsWith("/") ? "http://" + host + uri : uri);
            final Form headers = new Form() {{ ignoreCase = true; }};
            for (Map.Entry<String, List<String>> e : in.entrySet())
                for (String value : e.getValue())
                    headers.add(e.getKey(), value);
            request.getAttributes().put(HEADERS, headers);
            request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
            final String length = in.getFirst("Content-Length");
            if (length != null && !length.equals("0") || in.containsKey("Transfer-Encoding") || in.containsKey("Content-Type"))
                request.setEntity(new InputRepresentation(exchange.getRequestBody(),
                    MediaType.valueOf(in.getFirst("Content-Type")), length != null ? Long.parseLong(length) : -1));
            final Response response = new Response(request);
            try {
                target.handle(request, response);
            }
            catch (Throwable t) {
                getLogger().log(Level.SEVERE, "Error while handling " + uri, t);
                response.setStatus(Status.SERVER_ERROR_INTERNAL, t);
                response.setEntity(null);
            }
            send(exchange, response);
        }
        catch (Throwable t) {
            getLogger().log(Level.WARNING, "Could not answer " + exchange.getRequestURI(), t);
        }
        finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        final Headers out = exchange.getResponseHeaders();
        final Object extra = response.getAttributes().get(HEADERS);
        if (extra instanceof Series)
            for (Parameter p : (Series<?>) extra)
                out.add(p.getName(), p.getValue());
        if (!response.getAllowedMethods().isEmpty()) {
            final StringJoiner allow = new StringJoiner(", ");
            for (Method m : response.getAllowedMethods())
                allow.add(m.getName());
            out.set("Allow", allow.toString());
        }
        final int code = response.getStatus().getCode();
        final Representation entity = response.getEntity();
        if (entity != null && entity.getMediaType() != null)
            out.set("Content-Type", entity.getMediaType().getName());
        final long size = entity == null ? 0 : entity.getSize();
        if (size == 0 || code == 204 || code == 304 || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, size < 0 ? 0 : size);                   // 0: chunked
        try (OutputStream body = exchange.getResponseBody()) {
            entity.write(body);
        }
    }
}
