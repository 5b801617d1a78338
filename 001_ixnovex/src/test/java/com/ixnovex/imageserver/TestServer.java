package com.ixnovex.imageserver;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.data.Protocol;

/**
 * A <code>TestServer</code> serves the program's own application, {@link ImageServer} with the
 * routes of {@link ImageServer#createRoot()}, attached as {@link ImageServer#main} attaches it,
 * over HTTP on a free loopback port. What createRoot reads (the server root) is set up before
 * it is made.
 */
public final class TestServer {

    public TestServer() throws Exception {
        final int port;
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            port = s.getLocalPort();
        }
        m_base = "http://127.0.0.1:" + port;
        m_component.getServers().add( Protocol.HTTP, port );
        final Constructor<ImageServer> c =
            ImageServer.class.getDeclaredConstructor( Context.class );
        c.setAccessible( true );
        m_component.getDefaultHost().attach(
            c.newInstance( m_component.getContext().createChildContext() )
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
        return m_client.send( request( method, path, contentType, body, headers ),
                              HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * {@link #send} answered in bytes.
     */
    public HttpResponse<byte[]> sendBytes( String method, String path,
                                           String contentType, String body )
        throws Exception
    {
        return m_client.send( request( method, path, contentType, body ),
                              HttpResponse.BodyHandlers.ofByteArray() );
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

    private HttpRequest request( String method, String path, String contentType,
                                 String body, String... headers )
    {
        final HttpRequest.Builder b =
            HttpRequest.newBuilder( URI.create( url( path ) ) );
        if ( contentType != null )
            b.header( "Content-Type", contentType );
        for ( int i = 0; i < headers.length; i += 2 )
            b.header( headers[i], headers[i + 1] );
        b.method( method, body == null ? HttpRequest.BodyPublishers.noBody() :
                          HttpRequest.BodyPublishers.ofString( body ) );
        return b.build();
    }

    private final String m_base;
    private final HttpClient m_client = HttpClient.newHttpClient();
    private final Component m_component = new Component();
}
/* vim:set et sw=4 ts=4: */
