package com.ixnovex.util.restlet;

import java.io.File;

/**
 * A <code>WebDAVDeletedEvent</code> provides notification when the server now
 * deletes this file, as part of a "move" operation.
 *
 * @see com.ixnovex.util.file.FileDeleteMonitor
 */
public final class WebDAVDeletedEvent extends WebDAVSecondaryEvent {

    //////////////////////////////////////////////////////////////////////////
    ////  public inner methods                                             ////

    /**
     * Construct a <code>WebDAVDeletedEvent</code>.
     *
     * @param file The deleted file.  It must already be deleted.
     * @param primaryEvent The "primary" event that this "secondary" event is
     * about.
     */
    public WebDAVDeletedEvent( File file, WebDAVCopyBeginEvent primaryEvent ) {
        super( primaryEvent );
        m_file = file;
    }

    /**
     * The file that is now deleted.
     *
     * @return Always returns the file that is now deleted.
     */
    public File getFile() {
        return m_file;
    }

    /**
     * Get the primary event that this secondary event is about.  This is an
     * override that merely restricts the return value of its super base class
     * method.
     *
     * @return Returns the primary event.
     *
     * @see #WebDAVDeletedEvent(File,WebDAVCopyBeginEvent)
     */
    @Override
    public WebDAVCopyBeginEvent getPrimaryEvent() {
        return (WebDAVCopyBeginEvent)super.getPrimaryEvent();
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final File m_file;
}
