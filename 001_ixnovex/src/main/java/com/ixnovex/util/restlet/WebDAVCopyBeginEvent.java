package com.ixnovex.util.restlet;

/**
 * A <code>WebDAVCopyBeginEvent</code> provides notification when the server
 * begins a file-copy (or "move") operation.
 */
public final class WebDAVCopyBeginEvent extends WebDAVPrimaryEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    /**
     * Construct a <code>WebDAVCopyBeginEvent</code>.
     *
     * @param count The number of files to copy.
     * @param isMove Is the operation a copy or a "move"?
     */
    public WebDAVCopyBeginEvent(int count, boolean isMove) {
        m_count = count;
        m_isMove = isMove;
    }

    /**
     * Get the number of files to copy.  An operation on a single file would
     * have a count of one, but an operation on a directory would count the
     * directory recursively.
     */
    public int getCount() {
        return m_count;
    }

    /**
     * Is the file-copy operation a copy or a "move"?
     *
     * @return Returns <code>true</code> only if the operation is a "move."
     */
    public boolean isMove() {
        return m_isMove;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final int m_count;
    private final boolean m_isMove;
}
