package com.ixnovex.imageserver;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Function;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Protocol;

/**
 * A <code>TestServer</code> serves the root restlet a test builds (a router
 * with resources attached as {@link ImageServer#createRoot()} attaches them)
 * over HTTP on a free loopback port.
 */
public final class TestServer {

    /**
     * Start serving the root made by <code>root</code> from the
     * application's context.
     */
    public TestServer( final Function<Context,Restlet> root ) throws Exception {
        final int port;
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            port = s.getLocalPort();
        }
        m_base = "http://127.0.0.1:" + port;
        m_component = new Component();
        m_component.getServers().add( Protocol.HTTP, port );
        m_component.getDefaultHost().attach(
            new Application( m_component.getContext().createChildContext() ) {
                public Restlet createRoot() {
                    return root.apply( getContext() );
                }
            }
        );
        m_component.start();
    }

    /**
     * Send a request to the given path (with its query, if any); a
     * <code>null</code> body sends none; <code>headers</code> are further
     * name, value pairs.
     */
    public HttpResponse<String> send( String method, String path,
                                      String contentType, String body,
                                      String... headers )
        throws Exception
    {
        final HttpRequest.Builder b =
            HttpRequest.newBuilder( URI.create( url( path ) ) );
        if ( contentType != null )
            b.header( "Content-Type", contentType );
        for ( int i = 0; i < headers.length; i += 2 )
            b.header( headers[i], headers[i + 1] );
        b.method( method, body == null ? HttpRequest.BodyPublishers.noBody() :
                          HttpRequest.BodyPublishers.ofString( body ) );
        return m_client.send( b.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * The absolute URL of the given path on this server.
     */
    public String url( String path ) {
        return m_base + path;
    }

    public void stop() throws Exception {
        m_component.stop();
    }

    private final String m_base;
    private final HttpClient m_client = HttpClient.newHttpClient();
    private final Component m_component;
}
/* vim:set et sw=4 ts=4: */
