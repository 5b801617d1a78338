package com.ixnovex.util.restlet;

import java.io.File;

/**
 * A <code>WebDAVCopiedEvent</code> provides notification when the server has
 * copied a file, as part of a file-copy (or "move") operation.
 *
 * @see com.ixnovex.util.file.FileCopyMonitor
 */
public final class WebDAVCopiedEvent extends WebDAVSecondaryEvent {

    /**
     * Construct a <code>WebDAVCopiedEvent</code>.
     *
     * @param from The file copied from.
     * @param to The file copied to.
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.
     */
    public WebDAVCopiedEvent( File from, File to,
                              WebDAVCopyBeginEvent primaryEvent ) {
        super( primaryEvent );
        m_from = from;
        m_to = to;
    }

    /**
     * The file copied from.
     */
    public File getFrom() {
        return m_from;
    }

    /**
     * The file copied to.
     */
    public File getTo() {
        return m_to;
    }

    /**
     * Get the primary event that this secondary event is about.
     *
     * @return Returns the primary event.
     */
    @Override
    public WebDAVCopyBeginEvent getPrimaryEvent() {
        return (WebDAVCopyBeginEvent)super.getPrimaryEvent();
    }

    private final File m_from;
    private final File m_to;
}
