/*
 * Reports metadata-indexing progress for a directory to ChangesService. The nested Listener
 * registers with IM_IndexManager when INSTANCE is initialized. Each indexStatus callback packs the
 * directory and its two flags into an IM_IndexChange, wraps it, and queues it through addChange.
 * Equality on the wrapped value lets addChange drop a duplicate that is still waiting to be
 * polled.
 */
package com.ixnovex.imageserver.changes;

import com.ixnovex.image.metadata.search.IM_IndexChange;
import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulation of a ChangesService Change for metadata indexing.
 */
final class IndexChange implements ChangesService.Change {

    /**
     * The index status Listener.
     */
    static final class Listener implements IM_IndexManager.Listener {
        static final Listener INSTANCE = new Listener();

        /**
         * {@inheritDoc}
         */
        @Override
        public void indexStatus( File dir, boolean indexing, boolean done ) {
            final IM_IndexChange change = new IM_IndexChange( dir, indexing, done );
            ChangesService.addChange( new IndexChange( change ) );
        }

        private Listener() {
            IM_IndexManager.addListener( this );
        }
    } // class Listener

    private final IM_IndexChange m_change;

    /**
     * Only the Listener builds these, so every IndexChange wraps a value created from an
     * indexStatus callback.
     */
    private IndexChange( IM_IndexChange change ) {
        m_change = change;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if ( !(o instanceof IndexChange ) )
            return false;
        final IndexChange other = (IndexChange)o;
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
        final Element indexingElement = doc.createElement( "indexing" );
        final File dir = m_change.getDirectory();
        final String serverPath = RestletUtil.getServerPathOf( dir );
        indexingElement.setAttribute( "path", serverPath );
        // Both flags are written as "1" or "0"; for example, indexing=true and done=false give
        // done="0" indexing="1".
        indexingElement.setAttribute( "done", m_change.isDone() ? "1" : "0" );
        indexingElement.setAttribute( "indexing", m_change.isIndexing() ? "1" : "0" );
        return indexingElement;
    }
} // class IndexChange
