package com.ixnovex.util.restlet;

/**
 * A <code>WebDAVErrorEvent</code> provides notification when the server
 * encounters an error during a file-copy (or "move") operation.
 */
public final class WebDAVErrorEvent extends WebDAVSecondaryEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    /**
     * Construct a <code>WebDAVErrorEvent</code>.
     *
     * @param message An error message.
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.
     * @see #WebDAVErrorEvent(String,Throwable,WebDAVPrimaryEvent)
     */
    public WebDAVErrorEvent( String message, WebDAVPrimaryEvent primaryEvent ) {
        this( message, null, primaryEvent );
    }

    /**
     * Construct a <code>WebDAVErrorEvent</code>.
     *
     * @param throwable The {@link Throwable} that caused the error.
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.
     * @see #WebDAVErrorEvent(String,Throwable,WebDAVPrimaryEvent)
     */
    public WebDAVErrorEvent( Throwable throwable, WebDAVPrimaryEvent primaryEvent ) {
        this( throwable.getMessage(), throwable, primaryEvent );
    }

    /**
     * Construct a <code>WebDAVErrorEvent</code>.
     *
     * @param message An error message.  This should be supplied if
     * <code>null</code> is passed for <code>throwable</code>.
     * @param throwable The {@link Throwable} that caused the error.  This
     * should be supplied if <code>null</code> is passed for <code>message</code>.
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.
     */
    public WebDAVErrorEvent(
        String message, Throwable throwable, WebDAVPrimaryEvent primaryEvent
    ) {
        super( primaryEvent );
        m_message = message;
        m_throwable = throwable;
    }

    /**
     * Get the error message, if any.
     *
     * @return Returns said message.
     * @see #WebDAVErrorEvent(String,Throwable,WebDAVPrimaryEvent)
     * @see org.restlet.data.Status
     */
    public String getMessage() {
        return m_message;
    }

    /**
     * The {@link Throwable} that caused the error, if any.
     *
     * @return Returns the throwable, if thrown, otherwise <code>null</code>.
     * @see #WebDAVErrorEvent(String,Throwable,WebDAVPrimaryEvent)
     * @see org.restlet.data.Status
     */
    public Throwable getThrown() {
        return m_throwable;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final String m_message;
    private final Throwable m_throwable;
}
