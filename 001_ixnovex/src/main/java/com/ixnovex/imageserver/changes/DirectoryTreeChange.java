/*
 * Turns directory additions and removals reported by the server-root directory tree monitor into
 * changes for ChangesService's poll queue. The nested Listener registers itself with the monitor
 * when its INSTANCE field is initialized, which ChangesService's static initializer triggers by
 * reading that field. Each directoryChanged call then wraps a DirectoryChange and hands it to
 * addChange. Equality and hashing follow the wrapped DirectoryChange, so addChange drops an equal
 * change that has not yet been polled.
 */
package com.ixnovex.imageserver.changes;

import com.ixnovex.imageserver.ServerRootDirectoryTreeMonitor;
import com.ixnovex.util.directory.DirectoryChange;
import com.ixnovex.util.directory.DirectoryTreeListener;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class DirectoryTreeChange implements ChangesService.Change {

    static final class Listener implements DirectoryTreeListener {
        static final Listener INSTANCE = new Listener();

        /**
         * {@inheritDoc}
         */
        @Override
        public void directoryChanged( File dir, boolean added ) {
            final DirectoryChange change = new DirectoryChange( dir, added );
            ChangesService.addChange( new DirectoryTreeChange( change ) );
        }

        /**
         * Private, so the only registration with the monitor is the one made while building
         * INSTANCE.
         */
        private Listener() {
            ServerRootDirectoryTreeMonitor.INSTANCE.addListener( this );
        }
    } // class Listener

    private final DirectoryChange m_change;

    private DirectoryTreeChange( DirectoryChange change ) {
        m_change = change;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof DirectoryTreeChange) )
            return false;
        final DirectoryTreeChange other = (DirectoryTreeChange)o;
        return m_change.equals( other.m_change );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return m_change.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toElement( Document doc ) {
        final Element directoryElement = doc.createElement( "directory" );
        final File dir = m_change.getDirectory();
        final String serverPath = RestletUtil.getServerPathOf( dir );
        directoryElement.setAttribute( "path", serverPath );
        // Existence is checked when the poll response is built, not when the event fired. A
        // directory that was added and then removed before the poll reports "deleted". One that
        // exists and was added reports "added". An existing directory that was not added gets no
        // status attribute.
        if ( !dir.exists() )
            directoryElement.setAttribute( "status", "deleted" );
        else if ( m_change.isAdded() )
            directoryElement.setAttribute( "status", "added" );
        return directoryElement;
    }
} // class DirectoryTreeChange
