package com.ixnovex.util.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLSocketFactory;

/**
 * The <code>MailUtil</code> class is a thin layer on top of JavaMail.
 */

public final class MailUtil {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Authenticate a user name against an SMTP server.
     *
     * @param smtpService The {@link SMTPService} to use.
     * @param userName The user name of the user to authenticate.
     * @param password The password of the user to authenticate.
     * @throws MessagingException if any error occurs while trying to send
     * the message, typically an {@link AuthenticationFailedException}.
     * @see #sendMail
     */
    public static void authenticate( SMTPService smtpService,
                                     String userName, String password )
        throws MessagingException
    {
        final Transport transport = newSession( smtpService ).getTransport();
        try {
            transport.connect( fixUserName( userName, smtpService ), password );
        }
        finally {
            transport.close();
        }
    }

    /**
     * Send an e-mail message.
     *
     * @param from The "From:" address of the message.  Cannot be
     * <code>null</code>.
     * @param to The "To:" addresses of the message.  Cannot be
     * <code>null</code> or empty.
     * @param cc The "CC:" addresses of the message.  Can be <code>null</code>
     * or empty.
     * @param bcc The "BCC:" addresses of the message.  Can be
     * <code>null</code> or empty.
     * @param replyTo The "Reply-To:" addresses of the message.  Can be
     * <code>null</code> or empty.
     * @param subject The subject of the message.  May be <code>null</code>
     * or empty.
     * @param body The body of the message.
     * @param attachments The file attachments, if any.
     * @param smtpService The {@link SMTPService} to use.
     * @param userName The user name to use.  Cannot be <code>null</code> or
     * empty.
     * @param password The password to use.  Cannot be <code>null</code> or
     * empty.
     * @throws IllegalArgumentException if <code>from</code> is
     * <code>null</code> or if <code>to</code>, <code>userName</code>, or
     * <code>password</code> is <code>null</code> or empty.
     * @throws IOException if an I/O error occurs.
     * @throws MessagingException if any other error occurs, typically a
     * {@link AuthenticationFailedException}.
     * @see #authenticate
     */
    public static void sendMail( String from, String[] to, String[] cc,
                                 String[] bcc, String[] replyTo,
                                 String subject, String body,
                                 File[] attachments,
                                 com.ixnovex.util.mail.SMTPService smtpService,
                                 String userName, String password )
        throws IOException, MessagingException
    {
        if ( from == null )
            throw new IllegalArgumentException( "from is null" );
        if ( to == null || to.length == 0 )
            throw new IllegalArgumentException( "to is null or empty" );
        if ( userName == null || userName.length() == 0 )
            throw new IllegalArgumentException( "userName is null or empty" );
        if ( password == null || password.length() == 0 )
            throw new IllegalArgumentException( "password is null or empty" );

        final Session session = newSession( smtpService );

        final Message msg = new MimeMessage( session );

        msg.setFrom( new InternetAddress( from ) );
        msg.setRecipients( Message.RecipientType.TO, parseAddresses( to ) );
        msg.setRecipients( Message.RecipientType.CC, parseAddresses( cc ) );
        msg.setRecipients( Message.RecipientType.BCC, parseAddresses( bcc ) );
        msg.setReplyTo( parseAddresses( replyTo ) );
        msg.setSubject( subject );

        if ( attachments == null || attachments.length == 0 )
            msg.setText( body != null ? body : "" );   // no attachments, plain text
        else {
            final Multipart multiPart = new MimeMultipart();

            MimeBodyPart part = new MimeBodyPart();
            part.setText( body != null ? body : "" );  // first part is text body
            multiPart.addBodyPart( part );

            for ( File attachment : attachments ) {
                part = new MimeBodyPart();      // add one part per attachment
                part.attachFile( attachment );
                multiPart.addBodyPart( part );
            }
            msg.setContent( multiPart );
        }

        msg.setSentDate( new Date() );
        msg.saveChanges();                      // required by JavaMail API

        final Transport transport = session.getTransport();
        try {
            transport.connect( fixUserName( userName, smtpService ), password );
            transport.sendMessage( msg, msg.getAllRecipients() );
        }
        finally {
            transport.close();
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Fix the user name as necessary.
     *
     * @param userName The user name to fix.
     * @param smtpService The {@link SMTPService} in question.
     * @return Returns either the username unchanged or, if the {@link
     * SMTPService} does not support user names with domain names in them, the
     * username up to the '@' sign.
     */
    private static String
    fixUserName( String userName, SMTPService smtpService ) {
        if ( !smtpService.userNameHasDomain() ) {
            final int at = userName.indexOf( '@' );
            if ( at > 0 )
                userName = userName.substring( 0, at );
        }
        return userName;
    }

    /**
     * Create a new JavaMail SMTP session.
     *
     * @param smtpService The {@link SMTPService} to use.
     */
    private static Session newSession( SMTPService smtpService ) {
        final Properties props = new Properties();

        setPropertiesForProtocol( props, "smtp", smtpService );
        setPropertiesForProtocol( props, "smtps", smtpService );

        final String proto =
            smtpService.getHostPort() == 25 ? "smtp" : "smtps";
        props.setProperty( "mail.transport.protocol", proto );
        return Session.getInstance( props );
    }

    /**
     * Set all the properties for a given mail transport protocol.
     *
     * @param props The {@link Properties} to set.
     * @param proto The protocol ("smtp" or "smtps") for which to set the
     * properties.
     * @param smtpService The {@link SMTPService} to use.
     */
    private static void setPropertiesForProtocol( Properties props,
                                                  String proto,
                                                  SMTPService smtpService )
    {
        //
        // Always use authentication.
        //
        props.setProperty( "mail." + proto + ".auth", "true" );

        //
        // Set the connection timeout to 10 seconds.
        //
        props.setProperty( "mail." + proto + ".connectiontimeout",
                           Integer.toString( SMTP_CONNECTION_TIMEOUT ) );

        //
        // SMTP host and port.
        //
        props.setProperty( "mail." + proto + ".host",
                           smtpService.getHostName() );
        props.setProperty( "mail." + proto + ".port",
                           Integer.toString( smtpService.getHostPort() ) );

        //
        // If the SMTP service has an SSL socket factory, specify it.
        //
        final Class<? extends SSLSocketFactory> sslSocketFactoryClass =
            smtpService.getSSLSocketFactoryClass();
        if ( sslSocketFactoryClass != null ) {
            props.setProperty( "mail." + proto + ".socketFactory.class",
                               sslSocketFactoryClass.getName() );
            props.setProperty( "mail." + proto + ".socketFactory.fallback",
                               "false" );
        }

        //
        // Turn on TLS.
        //
        props.setProperty( "mail." + proto + ".starttls.enable", "true" );

        //
        // Set the I/O timeout to 10 seconds.
        //
        props.setProperty( "mail." + proto + ".timeout",
                           Integer.toString( SMTP_TIMEOUT ) );
    }

    private static Address[] parseAddresses( String[] strings )
        throws AddressException
    {
        if ( strings == null )
            return null;
        final Address[] result = new Address[ strings.length ];
        for ( int i = 0; i < strings.length; ++i )
            result[i] = new InternetAddress( strings[i] );
        return result;
    }

    private static final int SMTP_CONNECTION_TIMEOUT = 10000;   // 10 seconds
    private static final int SMTP_TIMEOUT = 10000;              // 10 seconds
}
/* vim:set et sw=4 ts=4: */
