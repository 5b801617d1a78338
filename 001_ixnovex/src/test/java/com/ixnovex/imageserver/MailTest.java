/*
 * Drives the /mail resources through the shared TestServer, with the SMTP and contacts
 * replacements registered first and one 64x48 photo.jpg in a temporary server root. Each request
 * goes through post, which folds the answer into one "status body" string, and form builds the
 * URL-encoded bodies. Sent mail is read back as raw text from mail.example and parsed with
 * JavaMail to check recipients and attachments, while the desktop-client path is checked through
 * the log that client writes.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.google.ContactsHost;
import stubs.mail.SmtpHosts;

/**
 * The mail jobs over HTTP, through ImageServer's own routes, against the SMTP and
 * contacts replacements (with the accounts of stubs/mail/data.xml) and the desktop mail stand-in (stubs/bin/xdg-email, first on the PATH).
 */
public class MailTest {

    private static TestServer server;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        SmtpHosts.register();
        ContactsHost.register();
        root = Files.createTempDirectory( "mailtest" ).toFile();
        ImageIO.write( new BufferedImage( 64, 48, BufferedImage.TYPE_INT_RGB ), "jpg",
                       new File( root, "photo.jpg" ) );
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The images handed to the desktop mail client. */
    @Test
    public void mailViaDesktopClient() throws Exception {
        // The log path is STUBS_DESKTOP_LOG if set, else stubs-desktop.log under TMPDIR, else
        // under /tmp.
        final String env = System.getenv( "STUBS_DESKTOP_LOG" );
        final File log = env != null ? new File( env ) : new File(
            System.getenv( "TMPDIR" ) != null ? System.getenv( "TMPDIR" ) : "/tmp",
            "stubs-desktop.log"
        );
        final String expected = "--attach " + new File( root, "photo.jpg" ).getAbsolutePath();
        assertTrue( post( "/mail", "text/uri-list", "photo.jpg\n" ).startsWith( "204" ) );
        // The client may write its log after the 204 comes back, so the log is polled up to 50
        // times at 100 ms, about five seconds; the assertion after the loop then reports a
        // timeout.
        for ( int i = 0; i < 50 && !( log.exists() &&
              Files.readString( log.toPath() ).contains( expected ) ); ++i )
            Thread.sleep( 100 );
        assertTrue( Files.readString( log.toPath() ).contains( "xdg-email --utf8 " + expected ) );
    }

    /** One mail a recipient, its two JPEG attachments resized, read back from mail.example. */
    @Test
    public void sendMail() throws Exception {
        assertTrue( post( "/mail/gmail", "application/x-www-form-urlencoded",
            form( "from", "alice@gmail.com", "to", "bob@example.com", "cc", "carol@example.com",
                  "subject", "Holiday", "body", "Two photos", "attachment", "photo.jpg",
                  "attachment", "photo.jpg", "maxdimension", "16",
                  "username", "alice@gmail.com", "password", "alice-secret" )
        ).startsWith( "204" ) );
        final List<String> received = new ArrayList<>();
        // Each listing line starts with the recipient, a slash and the message name, and ends with
        // the subject; only this test's Holiday messages are kept.
        for ( String line : read( "http://mail.example/messages/" ).split( "\n" ) )
            if ( line.endsWith( " Holiday" ) )
                received.add( line.split( " " )[0] );
        // One message each for the to and cc addresses; sorting makes the check independent of
        // listing order.
        assertEquals( List.of( "bob@example.com", "carol@example.com" ), received.stream()
            .map( r -> r.substring( 0, r.indexOf( '/' ) ) ).sorted().collect( Collectors.toList() ) );
        // ISO-8859-1 maps every byte to one char and back, so the message bytes survive the round
        // trip through a String unchanged.
        final MimeMessage mail = new MimeMessage( null, new ByteArrayInputStream(
            read( "http://mail.example/messages/" + received.get( 0 ) ).getBytes( "ISO-8859-1" ) ) );
        final Multipart parts = (Multipart)mail.getContent();
        // Part 0 is the text body; parts 1 and 2 are the attachments, each scaled down from 64x48
        // to fit within 16.
        assertEquals( 3, parts.getCount() );
        for ( int i = 1; i < 3; ++i )
            try ( InputStream in = parts.getBodyPart( i ).getInputStream() ) {
                final BufferedImage image = ImageIO.read( in );
                assertTrue( Math.max( image.getWidth(), image.getHeight() ) <= 16 );
            }
    }

    /** A wrong password refused with 400, the right one accepted with 204. */
    @Test
    public void signInCheck() throws Exception {
        // AOL takes the user name without domain
        assertTrue( post( "/mail/aol/auth", "application/x-www-form-urlencoded",
            form( "username", "carl@aol.com", "password", "wrong" ) ).startsWith( "400" ) );
        assertTrue( post( "/mail/aol/auth", "application/x-www-form-urlencoded",
            form( "username", "carl@aol.com", "password", "carl-secret" ) ).startsWith( "204" ) );
    }

    /** The account's contacts listed. */
    @Test
    public void contacts() throws Exception {
        final String answer = post( "/mail/gmail/contacts", "application/x-www-form-urlencoded",
            form( "username", "alice@gmail.com", "password", "alice-secret" ) );
        assertTrue( answer, answer.startsWith( "200" ) );
        assertTrue( answer, answer.contains( "Bob Baker" ) && answer.contains( "bob@example.com" ) );
    }

    private static String read( String url ) throws Exception {
        try ( InputStream in = new URL( url ).openStream() ) {
            return new String( in.readAllBytes(), "ISO-8859-1" );
        }
    }

    private static String form( String... pairs ) {
        final StringBuilder s = new StringBuilder();
        // Keys are appended as given and only values are encoded, so "Two photos" becomes
        // Two+photos; every pair after the first is preceded by &.
        for ( int i = 0; i < pairs.length; i += 2 )
            s.append( i == 0 ? "" : "&" ).append( pairs[i] ).append( '=' )
             .append( URLEncoder.encode( pairs[i + 1], StandardCharsets.UTF_8 ) );
        return s.toString();
    }

    /** POST a body; answers the status and the response body. */
    private static String post( String path, String type, String body ) throws Exception {
        final HttpResponse<String> r = server.send( "POST", path, type, body );
        return r.statusCode() + " " + r.body();
    }
}
