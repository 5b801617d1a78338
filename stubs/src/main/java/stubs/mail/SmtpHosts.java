/*
 * Stand-in for the SMTP servers of the mail services that SMTPService names (smtp.aol.com,
 * smtp.gmail.com, smtp.live.com, smtp.me.com, smtp.mail.yahoo.com; stubs/hosts points them at
 * this machine): GreenMail SMTP servers on loopback ports 25, 465 and 587. As MailUtil sets the
 * services up, each of them speaks SSL from the start, so each is SMTPS, with the certificate of
 * the run's keystore (-Djavax.net.ssl.trustStore, stubs/hosts.jks). They let the accounts of
 * data.xml beside this class sign in with their passwords, and keep every message they receive,
 * one per recipient, served on mail.example:
 *   GET /messages/                  one line a message: its mailbox/uid and its subject
 *   GET /messages/{mailbox}/{uid}   the message's raw text
 */
package stubs.mail;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.Hosts;

public final class SmtpHosts {

    /**
     * Start the SMTP servers with the accounts of data.xml, and the page of what they receive
     * (once).
     */
    public static synchronized void register() throws Exception {
        if ( m_managers != null )
            return;
        final String keystore = System.getProperty( "javax.net.ssl.trustStore" );
        if ( keystore != null ) {
            System.setProperty( "greenmail.tls.keystore.file", keystore );
            System.setProperty( "greenmail.tls.keystore.password",
                System.getProperty( "javax.net.ssl.trustStorePassword", "changeit" ) );
        }
        m_managers = new Managers();
        for ( Element a : accounts() )
            m_managers.getUserManager().createUser( a.getAttribute( "email" ),
                a.getAttribute( "login" ), a.getAttribute( "password" ) );
        for ( int port : PORTS ) {
            final SmtpServer server = new SmtpServer(
                new ServerSetup( port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS ), m_managers
            );
            server.startService();
            if ( !server.waitTillRunning( ServerSetup.SERVER_STARTUP_TIMEOUT ) )
                throw new IllegalStateException( "SMTP server on port " + port + " not started" );
        }
        Hosts.serve( "mail.example", SmtpHosts::show );
        System.out.println( "SMTP replacement on ports 25, 465, 587" );
    }

    /**
     * The accounts of data.xml.
     */
    public static List<Element> accounts() throws Exception {
        final List<Element> result = new ArrayList<>();
        try ( InputStream in = SmtpHosts.class.getResourceAsStream( "data.xml" ) ) {
            final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( in ).getElementsByTagName( "account" );
            for ( int i = 0; i < list.getLength(); ++i )
                result.add( (Element)list.item( i ) );
        }
        return result;
    }

    private static void show( HttpExchange x ) throws IOException {
        final String path = x.getRequestURI().getPath();
        final StringBuilder list = new StringBuilder();
        try {
            for ( GreenMailUser user : m_managers.getUserManager().listUser() ) {
                final MailFolder inbox = m_managers.getImapHostManager().getInbox( user );
                for ( StoredMessage m : inbox.getMessages() ) {
                    final String name = user.getEmail() + '/' + m.getUid();
                    if ( path.equals( "/messages/" + name ) ) {
                        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
                        m.getMimeMessage().writeTo( raw );
                        Hosts.answer( x, 200, "message/rfc822", raw.toByteArray() );
                        return;
                    }
                    list.append( name ).append( ' ' )
                        .append( m.getMimeMessage().getSubject() ).append( '\n' );
                }
            }
        }
        catch ( FolderException | javax.mail.MessagingException e ) {
            throw new IOException( e );
        }
        if ( path.equals( "/messages/" ) )
            Hosts.answer( x, 200, "text/plain", list.toString().getBytes( StandardCharsets.UTF_8 ) );
        else
            Hosts.answer( x, 404, "text/plain", "No such message".getBytes( StandardCharsets.UTF_8 ) );
    }

    private static final int[] PORTS = { 25, 465, 587 };

    private static Managers m_managers;
}
