package com.ixnovex.util.mail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The <code>LCSSLSocketFactory</code> is the SSL socket factory that
 * {@link SMTPService} names for some services.  JavaMail creates it by name
 * through its static {@link #getDefault()}.  Its sockets are those of the
 * JVM's default SSL context, so it trusts what the JVM's trust store trusts.
 */

public final class LCSSLSocketFactory extends SSLSocketFactory {

    /**
     * Called by JavaMail to get an instance.
     */
    public static SocketFactory getDefault() {
        return new LCSSLSocketFactory();
    }

    public Socket createSocket() throws IOException {
        return m_factory.createSocket();
    }

    public Socket createSocket( Socket socket, String host, int port,
                                boolean autoClose ) throws IOException {
        return m_factory.createSocket( socket, host, port, autoClose );
    }

    public Socket createSocket( String host, int port ) throws IOException {
        return m_factory.createSocket( host, port );
    }

    public Socket createSocket( String host, int port, InetAddress localHost,
                                int localPort ) throws IOException {
        return m_factory.createSocket( host, port, localHost, localPort );
    }

    public Socket createSocket( InetAddress host, int port )
        throws IOException
    {
        return m_factory.createSocket( host, port );
    }

    public Socket createSocket( InetAddress host, int port,
                                InetAddress localHost, int localPort )
        throws IOException
    {
        return m_factory.createSocket( host, port, localHost, localPort );
    }

    public String[] getDefaultCipherSuites() {
        return m_factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }

    private final SSLSocketFactory m_factory =
        (SSLSocketFactory)SSLSocketFactory.getDefault();
}
/* vim:set et sw=4 ts=4: */
