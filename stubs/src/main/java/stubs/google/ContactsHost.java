/*
 * Stand-in for Google's contacts feed (http://www.google.com/m8/feeds/contacts/<user>/full, see
 * GoogleHost): to a request signed in through ClientLogin it answers the Atom feed of the user's
 * stored contact list; contacts are stored with addContact.
 */
package stubs.google;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Hosts;

public final class ContactsHost {

    /**
     * Serve the contacts feed on www.google.com.
     */
    public static void register() throws IOException {
        GoogleHost.serve( "/m8/feeds/contacts/", ContactsHost::feed );
    }

    /**
     * Store a contact in a user's contact list.
     */
    public static void addContact( String user, String name, String email ) {
        m_contacts.computeIfAbsent( user, u -> new CopyOnWriteArrayList<>() )
            .add( new String[] { name, email } );
    }

    private static void feed( HttpExchange x ) throws IOException {
        if ( GoogleHost.signedInUser( x ) == null ) {
            Hosts.answer( x, 401, "text/plain", "Token invalid".getBytes() );
            return;
        }
        final String[] path = x.getRequestURI().getRawPath().split( "/" );
        if ( path.length != 6 || !path[5].equals( "full" ) ) {
            Hosts.answer( x, 404, "text/plain", "No such feed".getBytes() );
            return;
        }
        final String user = URLDecoder.decode( path[4], StandardCharsets.UTF_8 );
        final String base = "http://www.google.com/m8/feeds/contacts/" + path[4];
        final String updated = Instant.now().truncatedTo( ChronoUnit.SECONDS ).toString();
        final StringBuilder s = new StringBuilder(
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
            "<feed xmlns='http://www.w3.org/2005/Atom'" +
            " xmlns:gd='http://schemas.google.com/g/2005'>" +
            "<id>" + esc( base ) + "/full</id><updated>" + updated + "</updated>" + KIND +
            "<title type='text'>" + esc( user ) + "'s Contacts</title>\n"
        );
        final List<String[]> contacts = m_contacts.getOrDefault( user, List.of() );
        for ( int i = 0; i < contacts.size(); ++i ) {
            s.append( "<entry><id>" ).append( esc( base ) ).append( "/base/" ).append( i )
             .append( "</id><updated>" ).append( updated ).append( "</updated>" ).append( KIND )
             .append( "<title type='text'>" ).append( esc( contacts.get( i )[0] ) )
             .append( "</title><gd:email rel='http://schemas.google.com/g/2005#other' address='" )
             .append( esc( contacts.get( i )[1] ) ).append( "' primary='true'/></entry>\n" );
        }
        s.append( "</feed>\n" );
        Hosts.answer( x, 200, "application/atom+xml; charset=UTF-8",
                      s.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String esc( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "'", "&apos;" );
    }

    private static final String KIND =
        "<category scheme='http://schemas.google.com/g/2005#kind'" +
        " term='http://schemas.google.com/contact/2008#contact'/>";

    private static final Map<String,List<String[]>> m_contacts = new ConcurrentHashMap<>();
}
