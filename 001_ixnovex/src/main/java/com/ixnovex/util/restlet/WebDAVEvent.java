package com.ixnovex.util.restlet;

/**
 * A <code>WebDAVEvent</code> is the abstract base class of all WebDAV events.
 */
public abstract class WebDAVEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    /**
     * Get the set ID.  Every {@link WebDAVPrimaryEvent} has its own unique
     * generated ID.  {@link WebDAVSecondaryEvent} share their "primary" event's
     * ID.  This method provides a way for listeners to match multiple related
     * {@link WebDAVCopiedEvent} and {@link WebDAVDeletedEvent} events to their
     * context.
     *
     * @return Returns the unique set ID.
     */
    public abstract int getSetID();

}
