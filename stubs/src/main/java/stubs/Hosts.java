/*
 * Stand-in for the remote hosts that the code names: one HTTP server on port 80 and one HTTPS
 * server on port 443, both on loopback, that hand each request to the replacement registered for
 * the request's Host name. Runs and tests point every such name at this machine with
 * -Djdk.net.hosts.file=stubs/hosts; the HTTPS server's certificate is the one in the keystore
 * named by -Djavax.net.ssl.trustStore (stubs/hosts.jks), which the run also trusts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Hosts {

    /**
     * Serve requests for a host name with a handler, starting the servers on first use.
     */
    public static synchronized void serve( String host, HttpHandler handler ) throws IOException {
        m_handlers.put( host.toLowerCase(), handler );
        if ( m_http == null )
            start();
    }

    /**
     * Answer a request with a status and a body.
     */
    public static void answer( HttpExchange x, int status, String contentType, byte[] body )
        throws IOException
    {
        if ( contentType != null )
            x.getResponseHeaders().set( "Content-Type", contentType );
        x.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        x.getResponseBody().write( body );
        x.close();
    }

    /**
     * Start every replacement host (for the server's start command).
     */
    public static void main( String[] args ) throws Exception {
        for ( String name : REPLACEMENTS )
            Class.forName( name ).getMethod( "register" ).invoke( null );
        System.out.println( "Replacement hosts started: " + m_handlers.keySet() );
    }

    private static void start() throws IOException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        final HttpHandler dispatch = Hosts::dispatch;
        m_http = HttpServer.create( new InetSocketAddress( loopback, 80 ), 50 );
        m_http.createContext( "/", dispatch );
        m_http.setExecutor( Executors.newCachedThreadPool() );
        m_http.start();
        final String keystore = System.getProperty( "javax.net.ssl.trustStore" );
        if ( keystore == null )
            return;
        try ( InputStream in = new FileInputStream( keystore ) ) {
            final char[] password = System.getProperty(
                "javax.net.ssl.trustStorePassword", "changeit"
            ).toCharArray();
            final KeyStore ks = KeyStore.getInstance( "JKS" );
            ks.load( in, password );
            final KeyManagerFactory kmf =
                KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            kmf.init( ks, password );
            final SSLContext ssl = SSLContext.getInstance( "TLS" );
            ssl.init( kmf.getKeyManagers(), null, null );
            final HttpsServer https =
                HttpsServer.create( new InetSocketAddress( loopback, 443 ), 50 );
            https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
            https.createContext( "/", dispatch );
            https.setExecutor( Executors.newCachedThreadPool() );
            https.start();
        }
        catch ( GeneralSecurityException e ) {
            throw new IOException( e );
        }
    }

    private static void dispatch( HttpExchange x ) throws IOException {
        String host = x.getRequestHeaders().getFirst( "Host" );
        host = host == null ? "" : host.replaceFirst( ":\\d+$", "" ).toLowerCase();
        final HttpHandler h = m_handlers.get( host );
        try {
            if ( h != null )
                h.handle( x );
            else
                answer( x, 404, "text/plain", ( "No host " + host ).getBytes() );
        }
        catch ( RuntimeException e ) {
            answer( x, 500, "text/plain", String.valueOf( e ).getBytes() );
        }
    }

    /** The replacement classes that main starts, each with a static register(). */
    private static final String[] REPLACEMENTS = {
        "stubs.license.Licensing",
        "stubs.print.PrintService",
        "stubs.reports.BugReports",
        "stubs.mail.SmtpHosts",
        "stubs.google.ContactsHost",
        "stubs.photos.FlickrApi",
        "stubs.photos.PicasaWeb",
        "stubs.photos.Probe",
        "stubs.s3.S3Host",
    };

    private static final Map<String,HttpHandler> m_handlers = new ConcurrentHashMap<>();
    private static HttpServer m_http;
}
