/*
 * Stand-in for Google's contacts feed (http://www.google.com/m8/feeds/contacts/<user>/full, see
 * GoogleHost): to a request signed in through ClientLogin it answers the Atom feed of the user's
 * contact list, the contacts of the user's account in the mail replacements' data
 * (stubs/mail/data.xml, see SmtpHosts).
 */
package stubs.google;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.Hosts;
import stubs.mail.SmtpHosts;

public final class ContactsHost {

    /**
     * Serve the contacts feed on www.google.com.
     */
    public static void register() throws Exception {
        for ( Element account : SmtpHosts.accounts() ) {
            final NodeList contacts = account.getElementsByTagName( "contact" );
            final List<String[]> list = new ArrayList<>();
            for ( int i = 0; i < contacts.getLength(); ++i ) {
                final Element c = (Element)contacts.item( i );
                list.add( new String[] { c.getAttribute( "name" ), c.getAttribute( "email" ) } );
            }
            m_contacts.put( account.getAttribute( "email" ), list );
        }
        GoogleHost.serve( "/m8/feeds/contacts/", ContactsHost::feed );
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
        // Any user in the path is served to any signed-in caller, and "default" is taken as a
        // literal address, whereas Google's feed reads "default" as the signed-in user and refuses
        // other users' contacts.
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
        // Query parameters such as max-results and start-index are ignored, so every contact comes
        // in one feed, whereas Google's feed pages its results.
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
