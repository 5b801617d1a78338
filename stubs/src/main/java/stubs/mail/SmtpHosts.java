/*
 * Stand-in for the SMTP servers of the mail services that SMTPService names (smtp.aol.com,
 * smtp.gmail.com, smtp.live.com, smtp.me.com, smtp.mail.yahoo.com; stubs/hosts points them at
 * this machine): GreenMail SMTP servers on loopback ports 25, 465 and 587. As MailUtil sets the
 * services up, each of them speaks SSL from the start, so each is SMTPS, with the certificate of
 * the run's keystore (-Djavax.net.ssl.trustStore, stubs/hosts.jks). They check each user's
 * password and keep every message they receive.
 */
package stubs.mail;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

public final class SmtpHosts {

    /**
     * Start the SMTP servers (once).
     */
    public static synchronized void register() throws InterruptedException {
        if ( m_managers != null )
            return;
        final String keystore = System.getProperty( "javax.net.ssl.trustStore" );
        if ( keystore != null ) {
            System.setProperty( "greenmail.tls.keystore.file", keystore );
            System.setProperty( "greenmail.tls.keystore.password",
                System.getProperty( "javax.net.ssl.trustStorePassword", "changeit" ) );
        }
        m_managers = new Managers();
        for ( int port : PORTS ) {
            final SmtpServer server = new SmtpServer(
                new ServerSetup( port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS ), m_managers
            );
            server.startService();
            if ( !server.waitTillRunning( ServerSetup.SERVER_STARTUP_TIMEOUT ) )
                throw new IllegalStateException( "SMTP server on port " + port + " not started" );
        }
        System.out.println( "SMTP replacement on ports 25, 465, 587" );
    }

    /**
     * Let a user sign in with a password (the login as the service takes it, with or without
     * the domain).
     */
    public static void setUser( String login, String password )
        throws InterruptedException, UserException
    {
        register();
        final UserManager users = m_managers.getUserManager();
        final GreenMailUser user = users.getUser( login );
        if ( user != null )
            user.setPassword( password );
        else
            users.createUser( login.indexOf( '@' ) > 0 ? login : login + "@localhost",
                              login, password );
    }

    /**
     * The messages received so far (one per recipient).
     */
    public static List<MimeMessage> received() {
        final List<MimeMessage> result = new ArrayList<>();
        if ( m_managers != null )
            for ( StoredMessage m : m_managers.getImapHostManager().getAllMessages() )
                result.add( m.getMimeMessage() );
        return result;
    }

    private static final int[] PORTS = { 25, 465, 587 };

    private static Managers m_managers;
}
