package com.ixnovex.util.directory;

import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A <code>PersistentDirectoryTreeMonitor</code> is-a {@link
 * DirectoryTreeMonitor} that watches through another and keeps the tree it
 * knows in a file across runs, so that folders changed while the server was
 * not running are told of when it starts.
 */
public final class PersistentDirectoryTreeMonitor extends DirectoryTreeMonitor {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Construct a <code>PersistentDirectoryTreeMonitor</code>.
     *
     * @param monitor The {@link DirectoryTreeMonitor} that does the watching.
     * @param dir The folder to keep the tree in.
     * @param name The name of the file to keep the tree in.
     * @throws IOException if the kept tree can not be read.
     */
    public PersistentDirectoryTreeMonitor(
        DirectoryTreeMonitor monitor, File dir, String name
    ) throws IOException
    {
        super( monitor.getRootDirectory(), monitor.getFilter() );
        m_monitor = monitor;
        FileUtil.mkdirs( dir );
        m_treeFile = new File( dir, name );
        if ( m_treeFile.exists() ) {
            final Properties props = new Properties();
            final InputStream in = new FileInputStream( m_treeFile );
            try {
                props.load( in );
            }
            finally {
                in.close();
            }
            // A tree kept for another root is of no use.
            if ( getRootDirectory().getPath().equals( props.remove( ROOT_KEY ) ) ) {
                final Map<String,Long> tree = new HashMap<String,Long>();
                for ( String path : props.stringPropertyNames() )
                    tree.put( path, Long.valueOf( props.getProperty( path ) ) );
                m_monitor.setTree( tree );
            }
        }
        m_monitor.addListener( new DirectoryTreeListener() {
            public void directoryChanged( File changedDir, boolean added ) {
                notifyListenersAbout( changedDir, added );
            }
        } );
    }

    /**
     * Forget the tree, also the one kept in the file.
     */
    public void clear() {
        m_monitor.clear();
        m_treeFile.delete();
    }

    /**
     * Stop watching and keep the tree last known in the file.
     */
    public void dispose() {
        m_monitor.dispose();
        final Map<String,Long> tree = m_monitor.getTree();
        if ( tree == null )
            return;
        final Properties props = new Properties();
        for ( Map.Entry<String,Long> e : tree.entrySet() )
            props.setProperty( e.getKey(), e.getValue().toString() );
        props.setProperty( ROOT_KEY, getRootDirectory().getPath() );
        try {
            final OutputStream out = new FileOutputStream( m_treeFile );
            try {
                props.store( out, null );
            }
            finally {
                out.close();
            }
        }
        catch ( IOException e ) {
            m_treeFile.delete();
        }
    }

    public boolean start() {
        return m_monitor.start();
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * The key the root of the kept tree is stored under; no folder's path
     * is empty.
     */
    private static final String ROOT_KEY = "";

    private final DirectoryTreeMonitor m_monitor;
    private final File m_treeFile;
}
/* vim:set et sw=4 ts=4: */
