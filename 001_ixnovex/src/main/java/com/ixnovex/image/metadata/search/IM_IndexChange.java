package com.ixnovex.image.metadata.search;

import java.io.File;

/**
 * An <code>IM_IndexChange</code> is a report of the indexing status of a
 * folder: its indexing began or it is done.
 */
public final class IM_IndexChange {

    public IM_IndexChange( File dir, boolean indexing, boolean done ) {
        m_dir = dir;
        m_indexing = indexing;
        m_done = done;
    }

    public boolean equals( Object o ) {
        if ( !(o instanceof IM_IndexChange) )
            return false;
        final IM_IndexChange c = (IM_IndexChange)o;
        return m_dir.equals( c.m_dir ) && m_indexing == c.m_indexing &&
               m_done == c.m_done;
    }

    public File getDirectory() {
        return m_dir;
    }

    public int hashCode() {
        return m_dir.hashCode() ^ (m_indexing ? 1 : 0) ^ (m_done ? 2 : 0);
    }

    public boolean isDone() {
        return m_done;
    }

    public boolean isIndexing() {
        return m_indexing;
    }

    private final File m_dir;
    private final boolean m_indexing, m_done;
}
/* vim:set et sw=4 ts=4: */
