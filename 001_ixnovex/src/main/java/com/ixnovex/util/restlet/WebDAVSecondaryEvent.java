package com.ixnovex.util.restlet;

/**
 * A <code>WebDAVSecondaryEvent</code> is the abstract base class of all
 * "secondary" WebDAV events.  A "secondary" WebDAV event is one that occurs
 * asynchronously to an HTTP request but is still directly related.  Some
 * WebDAV operations (such as "move") imply a direct causal relationship of a
 * "primary" and a "secondary" WebDAV event.
 *
 * @see WebDAVPrimaryEvent
 */
public abstract class WebDAVSecondaryEvent extends WebDAVEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * Construct a <code>WebDAVSecondaryEvent</code>.
     *
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.  It must be non-<code>null</code>.
     */
    public WebDAVSecondaryEvent( WebDAVPrimaryEvent primaryEvent ) {
        if ( primaryEvent == null )
            throw new NullPointerException();
        m_primaryEvent = primaryEvent;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    @Override
    public final int getSetID() {
        return m_primaryEvent.getSetID();
    }

    /**
     * Get the primary event that this secondary event is about.
     *
     * @return Returns the primary event.
     * @see #WebDAVSecondaryEvent(WebDAVPrimaryEvent)
     */
    public WebDAVPrimaryEvent getPrimaryEvent() {
        return m_primaryEvent;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final WebDAVPrimaryEvent m_primaryEvent;

}
