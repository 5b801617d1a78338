/*
 * Checks the client log and server properties routes of a TestServer over HTTP. A handler added to
 * the Restlet context's current logger in setup copies each record's message into a shared list,
 * so the log test can look for the line the server wrote. Teardown removes the handler after the
 * server stops. The properties test parses the XML body with DOMUtil and compares it with the
 * JVM's own processor count.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Context;
import org.w3c.dom.Element;

/**
 * The client log and server properties jobs over HTTP, through ImageServer's own
 * routes.
 */
public class ClientLogPropertiesTest {

    private static TestServer server;
    /**
     * Copy-on-write because records may be published from server threads while the test reads the
     * list.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<String>();
    private static final Handler handler = new Handler() {
        public void publish( LogRecord r ) { logged.add( r.getMessage() ); }
        public void flush() {}
        public void close() {}
    };

    @BeforeClass
    public static void start() throws Exception {
        // Added before the server starts, so records published through this logger during requests
        // land in logged.
        Context.getCurrentLogger().addHandler( handler );
        RestletUtil.setServerRootDirectory( Files.createTempDirectory( "logtest" ).toFile() );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        Context.getCurrentLogger().removeHandler( handler );
    }

    /** The client's info becomes a line in the server log; without info, 400. */
    @Test
    public void clientLog() throws Exception {
        // info may come as a form body or as a query parameter; either way it is logged with a
        // "Client: " prefix, and the + in the form decodes to a space.
        assertEquals( 204, server.send( "PUT", "/log", "application/x-www-form-urlencoded",
                                        "info=client+started" ).statusCode() );
        assertTrue( logged.contains( "Client: client started" ) );
        assertEquals( 204, server.send( "PUT", "/log?info=from%20query", null, null ).statusCode() );
        assertTrue( logged.contains( "Client: from query" ) );
        // A PUT with no info gives 400, and GET is not allowed on /log (405).
        assertEquals( 400, server.send( "PUT", "/log", null, null ).statusCode() );
        assertEquals( 405, server.send( "GET", "/log", null, null ).statusCode() );
    }

    /** The server's properties as XML: the available processors. */
    @Test
    public void serverProperties() throws Exception {
        final HttpResponse<String> r = server.send( "GET", "/properties/server", null, null );
        assertEquals( 200, r.statusCode() );
        // startsWith because the header may carry a charset after the media type.
        assertTrue( r.headers().firstValue( "Content-Type" ).get().startsWith( "application/xml" ) );
        final Element props = DOMUtil.readDocumentFrom(
            new ByteArrayInputStream( r.body().getBytes( "UTF-8" ) ) ).getDocumentElement();
        assertEquals( "ServerProperties", props.getNodeName() );
        // The first AvailableProcessors element holds the count in its value attribute.
        final Element proc = (Element)props.getElementsByTagName( "AvailableProcessors" ).item( 0 );
        assertEquals( String.valueOf( Runtime.getRuntime().availableProcessors() ),
                      proc.getAttribute( "value" ) );
    }
}
