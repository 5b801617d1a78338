/*
 * Stand-in for www.google.com: a replacement host (see stubs.Hosts) that hands each request to
 * the handler registered for the start of its path. It serves Google's ClientLogin sign-in
 * (/accounts/ClientLogin) as a plain stand-in that answers an Auth token for any user, password
 * and service; the other replacements add their paths (the contacts feed, ...) and ask it which
 * user a request's "GoogleLogin auth=" token was issued to.
 */
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.Hosts;

public final class GoogleHost {

    /**
     * Serve www.google.com with ClientLogin (once).
     */
    public static synchronized void register() throws IOException {
        if ( m_paths.isEmpty() ) {
            m_paths.put( "/accounts/ClientLogin", GoogleHost::clientLogin );
            Hosts.serve( "www.google.com", GoogleHost::dispatch );
        }
    }

    /**
     * Serve the requests to www.google.com whose path starts with a prefix.
     */
    public static void serve( String pathPrefix, HttpHandler handler ) throws IOException {
        register();
        m_paths.put( pathPrefix, handler );
    }

    /**
     * The user that the request's ClientLogin token was issued to, or null.
     */
    public static String signedInUser( HttpExchange x ) {
        final String auth = x.getRequestHeaders().getFirst( "Authorization" );
        return auth == null || !auth.startsWith( "GoogleLogin auth=" ) ? null :
            m_tokens.get( auth.substring( "GoogleLogin auth=".length() ).trim() );
    }

    private static void clientLogin( HttpExchange x ) throws IOException {
        String user = null;
        final String form =
            new String( x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
        for ( String pair : form.split( "&" ) )
            if ( pair.startsWith( "Email=" ) )
                user = URLDecoder.decode( pair.substring( 6 ), StandardCharsets.UTF_8 );
        if ( user == null || user.isEmpty() ) {
            Hosts.answer( x, 403, "text/plain", "Error=BadAuthentication\n".getBytes() );
            return;
        }
        final String token = UUID.randomUUID().toString().replace( "-", "" );
        m_tokens.put( token, user );
        Hosts.answer( x, 200, "text/plain",
            ( "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n" ).getBytes() );
    }

    private static void dispatch( HttpExchange x ) throws IOException {
        final String path = x.getRequestURI().getPath();
        for ( Map.Entry<String,HttpHandler> e : m_paths.entrySet() )
            if ( path.startsWith( e.getKey() ) ) {
                e.getValue().handle( x );
                return;
            }
        Hosts.answer( x, 404, "text/plain", ( "No page " + path ).getBytes() );
    }

    private static final Map<String,HttpHandler> m_paths = new ConcurrentHashMap<>();
    private static final Map<String,String> m_tokens = new ConcurrentHashMap<>();
}
