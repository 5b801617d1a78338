package com.ixnovex.util.restlet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>WebDAVPrimaryEvent</code> is the abstract base class of all "primary"
 * WebDAV events.  A "primary" WebDAV event is one that is <em>directly</em>
 * caused by an HTTP request.
 */
public abstract class WebDAVPrimaryEvent extends WebDAVEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    @Override
    public final int getSetID() {
        return m_id;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // protected:

    protected WebDAVPrimaryEvent() {
    }

    //////////////////////////////////////////////////////////////////////////
    // private:

    private static final AtomicInteger m_nextID = new AtomicInteger();

    private final int m_id = m_nextID.incrementAndGet();

}
