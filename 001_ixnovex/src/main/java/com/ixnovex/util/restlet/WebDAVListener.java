package com.ixnovex.util.restlet;

/**
 * A <code>WebDAVListener</code> listens for events about file-copy (or
 * "move") operations that the server is performing.
 *
 * @see WebDAVResource#addListener(WebDAVListener)
 */
public interface WebDAVListener {

    /**
     * Called when a WebDAV event occurs.  WebDAV events occur as groups, with
     * one {@link WebDAVPrimaryEvent} event followed by a (possibly empty) set
     * of corresponding {@link WebDAVSecondaryEvent} events.
     *
     * @param event The WebDAV event that occurred.  {@link
     * WebDAVSecondaryEvent}s have the same {@link WebDAVEvent#getSetID()} as
     * their respective {@link WebDAVPrimaryEvent}.
     */
    public void gotWebDAVEvent( WebDAVEvent event );

}
