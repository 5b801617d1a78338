package com.ixnovex.imageserver;

import com.ixnovex.image.metadata.search.IM_IndexableFolderFilter;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.directory.DirectoryTreeListener;
import com.ixnovex.util.directory.DirectoryTreeMonitor;
import com.ixnovex.util.directory.PersistentDirectoryTreeMonitor;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.ServerRootListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A <code>ServerRootDirectoryTreeMonitor</code> extends {@link
 * DirectoryTreeMonitor} and does every single thing it does with the
 * addition of implementing the {@link ServerRootListener} interface.
 */
public
final class ServerRootDirectoryTreeMonitor extends DirectoryTreeMonitor
    implements ServerRootListener
{

    ////////// Public /////////////////////////////////////////////////////////

    /**
     * The {@link File} that's the root of the portion of the file system
     * to be monitored.  It must be initialized before {@link #INSTANCE}.
     */
    private static File m_treeRootDir = RestletUtil.getServerRootDirectory();

    /**
     * Get the singleton instance.
     */
    public static final ServerRootDirectoryTreeMonitor INSTANCE =
        new ServerRootDirectoryTreeMonitor();

    /**
     * {@inheritDoc}
     */
    public void clear() {
        m_dirTreeMonitor.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // getAndSet makes dispose idempotent, so the shutdown hook and an explicit call dispose
        // the inner monitor once.
        if ( !m_shutdown.getAndSet( true ) )
            m_dirTreeMonitor.dispose();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void serverRootChanged( File newRootDir ) {
        // Synchronized so two root changes cannot interleave and leave a monitor built for the
        // wrong root.
        m_treeRootDir = newRootDir;
        clear();
        // The old monitor is disposed directly, bypassing the shutdown flag, so a root change
        // still works after creation.
        m_dirTreeMonitor.dispose();
        createDirectoryTreeMonitor();
        start();
    }

    /**
     * {@inheritDoc}
     */
    public boolean start() {
        return m_dirTreeMonitor.start();
    }

    ////////// Private ////////////////////////////////////////////////////////

    /**
     * The shutdown flag for {@link #dispose()}.
     */
    private AtomicBoolean m_shutdown = new AtomicBoolean();

    /**
     * The {@link PersistentDirectoryTreeMonitor} instance.
     */
    private PersistentDirectoryTreeMonitor m_dirTreeMonitor;

    /**
     * This is a local listener that's passed into {@link
     * #m_dirTreeMonitor} that simply forwards everytime a {@link
     * DirectoryTreeListener} is notified to all the listeners added to
     * this class.
     */
    private final class LocalDTListener implements DirectoryTreeListener {
        public void directoryChanged( File dir, boolean added ) {
            // Rebroadcasts through this class, so listeners registered here survive a root change
            // that replaces the inner monitor.
            notifyListenersAbout( dir, added );
        }
    }

    /**
     * Create the {@link PersistentDirectoryTreeMonitor} and register a
     * shutdown hook that disposes of it.
     */
    private ServerRootDirectoryTreeMonitor() {
        // m_treeRootDir is read here, which is why it must be declared before INSTANCE in static
        // initialization order.
        super( m_treeRootDir, IM_IndexableFolderFilter.INSTANCE );
        createDirectoryTreeMonitor();
        final String threadName = ServerRootDirectoryTreeMonitor.class
            .getSimpleName() + ".shutdownHook";
        // The hook disposes whichever inner monitor is current at JVM exit.
        Runtime.getRuntime().addShutdownHook( new Thread( threadName ) {
            public void run() {
                dispose();
            }
        });
    }

    /**
     * Create the {@link PersistentDirectoryTreeMonitor}.
     */
    private void createDirectoryTreeMonitor() {
        final Platform platform = Platform.getPlatform();
        try {
            m_dirTreeMonitor = new PersistentDirectoryTreeMonitor(
                platform.getDirectoryTreeMonitor( m_treeRootDir, getFilter() ),
                platform.getApplicationDataDirectory( null ),
                "DirectoryTree"
            );
        }
        catch ( IOException e ) {
            // A monitor that cannot be created is treated as fatal, including during class
            // initialization.
            throw new Error( e );
        }
        m_dirTreeMonitor.addListener( new LocalDTListener() );
    }
}
