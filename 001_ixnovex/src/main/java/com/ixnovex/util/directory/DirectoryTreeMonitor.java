package com.ixnovex.util.directory;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A <code>DirectoryTreeMonitor</code> watches a tree of folders, those that
 * pass its filter, and tells its {@link DirectoryTreeListener}s of folders
 * added, removed or whose entries changed.  It knows the tree by each
 * folder's modification time as of its last {@link #update()}.
 */
public abstract class DirectoryTreeMonitor {

    ////////// public /////////////////////////////////////////////////////////

    public void addListener( DirectoryTreeListener l ) {
        m_listeners.add( l );
    }

    /**
     * Forget the tree, so the next {@link #update()} learns it anew without
     * telling of changes.
     */
    public synchronized void clear() {
        m_tree = null;
    }

    /**
     * Stop watching for good.
     */
    public abstract void dispose();

    public final FileFilter getFilter() {
        return m_filter;
    }

    public final File getRootDirectory() {
        return m_rootDir;
    }

    /**
     * Start watching.
     *
     * @return Returns <code>true</code> only if watching started now.
     */
    public abstract boolean start();

    ////////// protected //////////////////////////////////////////////////////

    protected DirectoryTreeMonitor( File rootDir, FileFilter filter ) {
        m_rootDir = rootDir;
        m_filter = filter;
    }

    protected void notifyListenersAbout( File dir, boolean added ) {
        for ( DirectoryTreeListener l : m_listeners )
            l.directoryChanged( dir, added );
    }

    /**
     * Scan the tree and tell of every folder added, removed or changed since
     * the tree was last known.
     */
    protected synchronized void update() {
        final Map<String,Long> tree = new HashMap<String,Long>();
        scan( m_rootDir, tree );
        final Map<String,Long> old = m_tree;
        m_tree = tree;
        if ( old == null )
            return;
        for ( Map.Entry<String,Long> e : tree.entrySet() ) {
            final Long oldTime = old.get( e.getKey() );
            if ( !e.getValue().equals( oldTime ) )
                notifyListenersAbout( new File( e.getKey() ), oldTime == null );
        }
        for ( String path : old.keySet() )
            if ( !tree.containsKey( path ) )
                notifyListenersAbout( new File( path ), false );
    }

    ////////// package ////////////////////////////////////////////////////////

    /**
     * Get the tree as last known: each folder's path and modification time,
     * or <code>null</code>.
     */
    synchronized Map<String,Long> getTree() {
        return m_tree;
    }

    synchronized void setTree( Map<String,Long> tree ) {
        m_tree = tree;
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Add a folder and, recursively, its sub-folders that pass the filter;
     * symbolic links are not followed.
     */
    private void scan( File dir, Map<String,Long> tree ) {
        tree.put( dir.getPath(), dir.lastModified() );
        final File[] files = dir.listFiles();
        if ( files != null )
            for ( File f : files )
                if ( f.isDirectory() && !Files.isSymbolicLink( f.toPath() ) &&
                     (m_filter == null || m_filter.accept( f )) )
                    scan( f, tree );
    }

    private final File m_rootDir;
    private final FileFilter m_filter;
    private final CopyOnWriteArrayList<DirectoryTreeListener> m_listeners =
        new CopyOnWriteArrayList<DirectoryTreeListener>();
    private Map<String,Long> m_tree;
}
/* vim:set et sw=4 ts=4: */
