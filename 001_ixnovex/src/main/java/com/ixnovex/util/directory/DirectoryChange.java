package com.ixnovex.util.directory;

import java.io.File;

/**
 * A <code>DirectoryChange</code> holds one change told to a {@link
 * DirectoryTreeListener}; two are equal when folder and kind are.
 */
public final class DirectoryChange {

    public DirectoryChange( File dir, boolean added ) {
        m_dir = dir;
        m_added = added;
    }

    public boolean equals( Object o ) {
        if ( !(o instanceof DirectoryChange) )
            return false;
        final DirectoryChange other = (DirectoryChange)o;
        return m_added == other.m_added && m_dir.equals( other.m_dir );
    }

    public File getDirectory() {
        return m_dir;
    }

    public int hashCode() {
        return m_dir.hashCode() * 2 + (m_added ? 1 : 0);
    }

    /**
     * @return Returns <code>true</code> only if the folder was added.
     */
    public boolean isAdded() {
        return m_added;
    }

    private final File m_dir;
    private final boolean m_added;
}
/* vim:set et sw=4 ts=4: */
