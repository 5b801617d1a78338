/*
 * Lists the supported SMTP services, each with its host, port, optional SSL socket factory class,
 * whether the login name keeps its "@domain" part, and an optional contacts provider. MailUtil
 * reads these getters to build its JavaMail session properties and to adjust the user name before
 * connecting. getContactsFor hands the call to the service's provider, and only one constant has
 * one.
 */
package com.ixnovex.util.mail;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The <code>SMTPService</code> enum lists the supported SMTP services as
 * well as their properties.
 */

public enum SMTPService {

    /**
     * The columns follow the constructor: host, port, socket factory class or null,
     * userNameHasDomain, contacts provider or null.
     */
    AOL     ( "smtp.aol.com",       587, LCSSLSocketFactory.class,    false, null       ),
    /**
     * This provider instance is made once, when the enum loads, and every caller of this constant
     * shares it.
     */
    GMAIL   ( "smtp.gmail.com",     465, null,                        true,  new GmailContacts()  ),
    /**
     * Port 25 is the only case where MailUtil chooses the plain "smtp" protocol; every other entry
     * here is sent through "smtps".
     */
    HOTMAIL ( "smtp.live.com",       25, LCSSLSocketFactory.class,    true,  null       ),
    MOBILEME( "smtp.me.com",        587, LCSSLSocketFactory.class,    true,  null       ),
    YAHOO   ( "smtp.mail.yahoo.com",465, null,                        true,  null       ),
    ;

    public final String[] getContactsFor( String userName,
                                          String applicationPassword )
        throws AuthenticationFailedException, IOException
    {
        // An entry with no provider fails with an unchecked exception that names the constant, not
        // with one of the declared checked exceptions.
        if ( m_contactsProvider == null )
            throw new UnsupportedOperationException(
                "Contacts not implemented for " + toString()
            );

        return m_contactsProvider.getContactsFor( userName, applicationPassword );
    }

    public final String getHostName() {
        return m_hostName;
    }

    public final int getHostPort() {
        return m_hostPort;
    }

    /**
     * A null class means MailUtil sets no socketFactory properties for this service.
     */
    public final Class<? extends SSLSocketFactory> getSSLSocketFactoryClass() {
        return m_sslSocketFactoryClass;
    }

    /**
     * When this is false, MailUtil cuts the user name at its first '@' if that '@' is not the
     * first character, so "name@host" logs in as "name".
     */
    public final boolean userNameHasDomain() {
        return m_userNameHasDomain;
    }

    private SMTPService( String hostName, int hostPort,
                         Class<? extends SSLSocketFactory> sslSocketFactoryClass,
                         boolean userNameHasDomain,
                         ContactsProvider contacts )
    {
        m_contactsProvider = contacts;
        m_hostName = hostName;
        m_hostPort = hostPort;
        m_sslSocketFactoryClass = sslSocketFactoryClass;
        m_userNameHasDomain = userNameHasDomain;
    }

    private final   ContactsProvider                    m_contactsProvider;
    private final   String                              m_hostName;
    private final   int                                 m_hostPort;
    private final   Class<? extends SSLSocketFactory>   m_sslSocketFactoryClass;
    private final   boolean                             m_userNameHasDomain;
}
/* vim:set et sw=4 ts=4: */
