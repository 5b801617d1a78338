package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;
import org.restlet.data.Protocol;
import org.w3c.dom.Element;

/**
 * The client log (S20) and server properties (S23) jobs over HTTP, the resources attached as
 * ImageServer.createRoot attaches them.
 */
public class ClientLogPropertiesTest {

    private static Component component;
    private static String base;
    private static final List<String> logged = new CopyOnWriteArrayList<String>();
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        component = new Component();
        component.getServers().add( Protocol.HTTP, port );
        final Context context = component.getContext().createChildContext();
        context.getLogger().addHandler( new Handler() {
            public void publish( LogRecord r ) { logged.add( r.getMessage() ); }
            public void flush() {}
            public void close() {}
        } );
        component.getDefaultHost().attach( new Application( context ) {
            public Restlet createRoot() {
                final Router router = new Router( getContext() );
                router.attach( "/log", ClientLogResource.class );
                router.attach( "/properties/server", ServerPropertiesResource.class );
                return router;
            }
        } );
        component.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        component.stop();
    }

    private static HttpResponse<String> send( HttpRequest.Builder b ) throws Exception {
        return client.send( b.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /** S20: the client's info becomes a line in the server log; without info, 400. */
    @Test
    public void clientLog() throws Exception {
        HttpResponse<String> r = send( HttpRequest.newBuilder( URI.create( base + "/log" ) )
            .header( "Content-Type", "application/x-www-form-urlencoded" )
            .PUT( HttpRequest.BodyPublishers.ofString( "info=client+started" ) ) );
        assertEquals( 204, r.statusCode() );
        assertTrue( logged.contains( "Client: client started" ) );

        r = send( HttpRequest.newBuilder( URI.create( base + "/log?info=from%20query" ) )
            .PUT( HttpRequest.BodyPublishers.noBody() ) );
        assertEquals( 204, r.statusCode() );
        assertTrue( logged.contains( "Client: from query" ) );

        r = send( HttpRequest.newBuilder( URI.create( base + "/log" ) )
            .PUT( HttpRequest.BodyPublishers.noBody() ) );
        assertEquals( 400, r.statusCode() );
        assertEquals( 405, send( HttpRequest.newBuilder( URI.create( base + "/log" ) ) ).statusCode() );
    }

    /** S23: the server's properties as XML: the available processors. */
    @Test
    public void serverProperties() throws Exception {
        final HttpResponse<String> r =
            send( HttpRequest.newBuilder( URI.create( base + "/properties/server" ) ) );
        assertEquals( 200, r.statusCode() );
        assertTrue( r.headers().firstValue( "Content-Type" ).get().startsWith( "application/xml" ) );
        final Element props = DOMUtil.readDocumentFrom(
            new ByteArrayInputStream( r.body().getBytes( "UTF-8" ) ) ).getDocumentElement();
        assertEquals( "ServerProperties", props.getNodeName() );
        final Element proc = (Element)props.getElementsByTagName( "AvailableProcessors" ).item( 0 );
        assertEquals( String.valueOf( Runtime.getRuntime().availableProcessors() ),
                      proc.getAttribute( "value" ) );
    }
}
