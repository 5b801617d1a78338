package com.ixnovex.imageserver;

import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.imageserver.changes.ChangesService;
import com.ixnovex.imageserver.changes.MiscChange;
import com.ixnovex.imageserver.metadata.CalendarQueryResource;
import com.ixnovex.imageserver.metadata.IM_BulkResource;
import com.ixnovex.imageserver.metadata.IM_QueryResource;
import com.ixnovex.imageserver.metadata.IM_Resource;
import com.ixnovex.imageserver.metadata.IM_TagValuesResource;
import com.ixnovex.imageserver.metadata.RemoteMetadataFilter;
import com.ixnovex.imageserver.metadata.TermQueryResource;
import com.ixnovex.imageserver.metadata.XMPResource;
import com.ixnovex.imageserver.util.FilesystemInfoResource;
import com.ixnovex.imageserver.util.StatusDOMGenerator;
import com.ixnovex.imageserver.util.XMLDirectoryResourceFactory;
import com.ixnovex.platform.Platform;
import com.ixnovex.sync.s3.Synchronizer;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.ClientMonitor;
import com.ixnovex.util.file.cache.FileCacheFactory;
import com.ixnovex.util.logging.LoggerUtil;
import com.ixnovex.util.map.BuildMapService;
import com.ixnovex.util.pref.PreferenceListener;
import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.LocalhostFilter;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.WebDAVDirectory;
import com.ixnovex.util.restlet.XMLDirectory;
import com.ixnovex.util.restlet.XMLStatusService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.service.MetadataService;

/**
 * The image server.
 * <p>
 * Here are URIs the server responds to:
 * <table border="1">
 *   <caption>URI List</caption>
 *   <tr>
 *     <th>URI</th>
 *     <th>Handler</th>
 *     <th>Description</th>
 *     <th>Required Parameters</th>
 *   </tr>
 *
 *   <tr>
 *     <td>/backup</td>
 *     <td>{@link BackupResource}</td>
 *     <td>
 *       Get, create, delete, or restore a server backup.  May optionally have
 *       form parameters.
 *     </td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/calendarquery</td>
 *     <td>{@link CalendarQueryResource}</td>
 *     <td>Search for images by date range.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/changes</td>
 *     <td>{@link ChangesService}</td>
 *     <td>
 *       Get the list of changes made to the repository.
 *     </td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/image</td>
 *     <td>ImageService</td>
 *     <td>
 *       Get JPEG, EXIF, metadata, or statistics for a file or directory.
 *     </td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/import</td>
 *     <td>{@link II_Resource}</td>
 *     <td>Import images from a interchangable media to the collection.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/info</td>
 *     <td>{@link FilesystemInfoResource}</td>
 *     <td>Get total space, free space, and volume name of a file system.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/license</td>
 *     <td>{@link LicenseResource}</td>
 *     <td>Check a supplied license key.</td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/list</td>
 *     <td>{@link AlbumFilter}</td>
 *     <td>Get a directory listing.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/localprint</td>
 *     <td>{@link LocalPrintResource}</td>
 *     <td>Print images locally.</td>
 *     <td>file</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/log</td>
 *     <td>{@link ClientLogResource}</td>
 *     <td>Put log messages from the client.</td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/mail</td>
 *     <td>{@link LocalhostFilter}</td>
 *     <td>Get a list of supported mail services.</td>
 *     <td>localhost</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/mail/{service}</td>
 *     <td>{@link MailServiceResource}</td>
 *     <td>Manage a mail service.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/mail/{service}/auth</td>
 *     <td>{@link MailServiceAuthResource}</td>
 *     <td>Authenticate to a mail service.</td>
 *     <td>path, token</td>
 *   </tr>
 * 
 *   <tr>
 *     <td>/mail/{service}/contacts</td>
 *     <td>{@link MailServiceContactsResource}</td>
 *     <td>Get a list of mail service contacts for the current user.</td>
 *     <td>token</td>
 *   </tr>
 * 
 *   <tr>
 *     <td>/metadata</td>
 *     <td>{@link RemoteMetadataFilter}</td>
 *     <td>Perform metadata operations on files.  {@link RemoteMetadataFilter}
 *     ensures that the image exists so IM_Resource doesn't have to.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/bulk-metadata</td>
 *     <td>{@link IM_BulkResource}</td>
 *     <td>Perform bulk metadata operations on files using a POST method.</td>
 *     <td>none</td>
 *   </tr>
 * 
 *   <tr>
 *     <td>/prefs/client</td>
 *     <td>{@link ClientPreferenceResource}</td>
 *     <td>Manage client persistent preferences files.</td>
 *     <td>key</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/prefs/server</td>
 *     <td>{@link ServerPreferenceResource}</td>
 *     <td>Get or set this server's preferences.</td>
 *     <td>localhost</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/properties/server</td>
 *     <td>{@link ServerPropertiesResource}</td>
 *     <td>Get properties of the server, such as the version.</td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/quit</td>
 *     <td>{@link QuitResource}</td>
 *     <td>Quit the server.</td>
 *     <td>localhost</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/remoteauth</td>
 *     <td>{@link RemoteAuthService}</td>
 *     <td>Authenticate an account for future use.</td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/reportbug</td>
 *     <td>{@link BugReportResource}</td>
 *     <td>Report a bug.</td>
 *     <td>direction</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/reset</td>
 *     <td>{@link ResetResource}</td>
 *     <td>Reset the internal caches.</td>
 *     <td>localhost</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/show</td>
 *     <td>{@link ShowFileResource}</td>
 *     <td>Show a file in the file system using the Desktop API.</td>
 *     <td>localhost, path</td>
 *   </tr>
 * 
 *   <tr>
 *     <td>/tagvalues</td>
 *     <td>{@link IM_TagValuesResource}</td>
 *     <td>Get a list of metadata tags and their possible values.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/termquery</td>
 *     <td>{@link TermQueryResource}</td>
 *     <td>Search for images by term.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/upload</td>
 *     <td>{@link RemoteUploadResource}</td>
 *     <td>Upload a file to remote servers.</td>
 *     <td>none</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/user-order</td>
 *     <td>{@link UserOrderResource}</td>
 *     <td>Get user order information, including PayPal credentials.</td>
 *     <td>testing or production</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/webdav</td>
 *     <td>{@link WebDAVDirectory}</td>
 *     <td>Connect to a WebDAV directory hierarchy.</td>
 *     <td>path</td>
 *   </tr>
 *
 *   <tr>
 *     <td>/xmp</td>
 *     <td>{@link XMPResource}</td>
 *     <td>Search for images by XMP.</td>
 *     <td>path</td>
 *   </tr>
 *
 * </table>
 */
public final class ImageServer extends Application {

    /**
     * The port on which the server listens.
     */
    public static final int PORT = 8182;

    ////////// public ////////////////////////////////////////////////////////

    public Restlet createRoot() {
        // The list and WebDAV directories are built from the root URI at this moment. They are
        // registered as root listeners so that later changes to the root reach them.
        final String rootURI =
            RestletUtil.getServerRootDirectory().toURI().toString();
        final Context context = getContext();
        final Router router = new Router( context );

        final AlbumFilter albumFilter = new AlbumFilter();
        final XMLDirectory listDirectory = new XMLDirectory( context, rootURI,
            new XMLDirectoryResourceFactory(),
            Platform.getPlatform().getFileDOMGenerator()
        );
        RestletUtil.addServerRootListener( listDirectory );
        final WebDAVDirectory webdavDir = new WebDAVDirectory(context, rootURI);
        RestletUtil.addServerRootListener(webdavDir);
        RestletUtil.addServerRootListener( ServerRootDirectoryTreeMonitor.INSTANCE );
        // The album filter comes before the XML listing for /list, so requests pass the filter
        // first.
        albumFilter.setNext( listDirectory );

        router.attach( "/backup", BackupResource.class );
        router.attach( "/calendarquery", CalendarQueryResource.class );
        router.attach( "/changes", new ChangesService() );
        router.attach( "/image", new SyncFilter( context, new ImageService() ) );
        router.attach( "/import", II_Resource.class );
        router.attach( "/info", FilesystemInfoResource.class );
        router.attach( "/license", LicenseResource.class );
        router.attach( "/list", albumFilter );
        router.attach( "/localprint", LocalPrintResource.class );
        router.attach( "/log", ClientLogResource.class );
        router.attach( "/mail", new LocalhostFilter(
            context, MailResource.class
        ) );
        router.attach( "/mail/{service}", MailServiceResource.class );
        router.attach( "/mail/{service}/auth", MailServiceAuthResource.class );
        router.attach( "/mail/{service}/contacts",
            MailServiceContactsResource.class
        );
        router.attach( "/mirror", MirrorResource.class );
        router.attach( "/metadata", new RemoteMetadataFilter(
            context, IM_Resource.class
        ) );
        router.attach("/bulk-metadata", IM_BulkResource.class);
        router.attach( "/prefs/client", ClientPreferenceResource.class );
        router.attach( "/prefs/server", new LocalhostFilter(
            context, ServerPreferenceResource.class
        ) );
        router.attach( "/remoteprint", RemotePrintResource.class );
        router.attach( "/properties/server", ServerPropertiesResource.class );
        router.attach( "/query", IM_QueryResource.class );
        router.attach( "/quit", new LocalhostFilter(
            context, QuitResource.class
        ) );
        router.attach( "/remoteauth", new RemoteAuthService(context) );
        router.attach( "/reportbug", BugReportResource.class );
        router.attach( "/reset", new LocalhostFilter(
            context, ResetResource.class
        ) );
        router.attach( "/show", new LocalhostFilter(
            context, ShowFileResource.class
        ) );
        router.attach( "/tagvalues", IM_TagValuesResource.class );
        router.attach( "/termquery", TermQueryResource.class );
        router.attach( "/upload", RemoteUploadResource.class );
        router.attach("/user-order", UserOrderResource.class);
        router.attach( "/webdav", webdavDir );
        router.attach("/xmp", XMPResource.class);

        return router;
    }

    /**
     * The entry point of the image server.
     *
     * @param args Ignored.
     */
    public static void main( String[] args ) {
        final Logger logger = m_component.getLogger();
        LoggerUtil.setDefaultFormatter( logger );
        logger.info( ApplicationInfo.getAppName() + ' ' +
                     ApplicationInfo.getAppVersion() + " (" +
                     ApplicationInfo.getRevisionNumber() + ')' );
        m_component.getClients().add( Protocol.FILE );
        m_component.getServers().add( Protocol.HTTP, PORT );
        m_component.getDefaultHost().attach(
            new ImageServer( m_component.getContext().createChildContext() )
        );
        // The parameter is added after the component is built but before start() is called, which
        // is when it would be read.
        m_component.getContext().getParameters().add( "defaultThreads", "1" );
        
        try {
            // The preferences must be initialized before the root directory is set, because the
            // pictures folder is read from them. The root must in turn be set before the index
            // manager and the HTTP server start.
            Preferences.initialize();
            initServerRootDirectory();
            // Each optional subsystem can be turned off with a system property set to anything
            // other than "true". A missing property counts as "true".
            if ( System.getProperty("IndexManager", "true").equals("true") )
                IM_IndexManager.start();
            if ( System.getProperty("DirectoryTreeMonitor", "true").equals("true") )
                ServerRootDirectoryTreeMonitor.INSTANCE.start();
            BuildMapService.initBuildMapService();
            MirrorResource.monitorMirrors();
            m_component.start();
            // The hook is added only after a successful start, so stopServer never runs on a
            // component that failed to start.
            addShutdownHook();
            logger.info( "Server started" );
            if ( System.getProperty("Synchronizer", "true").equals("true") )
                Synchronizer.startSynchronizationService();
            Platform.getPlatform().initialize();
            if ( System.getProperty("heartbeat", "true").equals("true") )
                startClientMonitor();
        }
        catch ( Throwable t ) {
            // Any startup failure ends the JVM with status 1, even if the component had already
            // started.
            logger.log( Level.SEVERE, "Could not start server", t );
            System.exit( 1 );
        }
    }

    /**
     * Reset the server back to a default state by clearing the global file
     * cache and reindexing.
     *
     * @throws IOException
     */
    public static void reset() throws IOException {
        // getAndSet makes a second reset during a running one return at once, without waiting.
        // The flag is cleared also when clear or reindex throws.
        if ( !m_resetting.getAndSet( true ) ) {
            try {
                FileCacheFactory.getGlobalCache().clear();
                IM_IndexManager.reindex();
            }
            finally {
                m_resetting.set( false );
            }
        }
    }

    /**
     * Cause the server to gracefully shutdown.
     */
    public static void shutdown() {
        // Only the first call logs and exits. System.exit runs the shutdown hook, which stops the
        // component.
        if ( !m_shutdown.getAndSet( true ) ) {
            m_component.getLogger().info( "shutdown() called" );
            System.exit( 0 );
        }
    }

    ////////// private ///////////////////////////////////////////////////////

    private ImageServer( Context context ) {
        super( context );
        initMetadataService();
        initStatusService();
    }

    /**
     * Add a shutdown hook so the component is stopped gracefully when the JVM
     * shuts down, e.g. on a TERM signal or a normal exit.
     */
    private static void addShutdownHook() {
        final String threadName = ImageServer.class.getSimpleName() +
                                  ".shutdownHook";
        Runtime.getRuntime().addShutdownHook(
            new Thread( threadName ) {
                public void run() {
                    stopServer();
                }
            }
        );
    }

    /**
     * Initialize the {@link MetadataService} with the extentions known by
     * {@link ImageType}.
     */
    private void initMetadataService() {
        final MetadataService ms = getMetadataService();
        final Collection<ImageType> allImageTypes = ImageType.getAllTypes();
        for ( final ImageType t : allImageTypes )
            for ( final String extension : t.getExtensions() )
                ms.addExtension( extension, t.getMediaType() );
    }

    /**
     * Set the server root directory from the pictures folder preference, and
     * again whenever the preference changes.
     */
    private static void initServerRootDirectory() {
        final File picturesFolder =
            Preferences.getValue( "PicturesFolder" );
        RestletUtil.setServerRootDirectory( picturesFolder );
        Preferences.addListener( "PicturesFolder", new PreferenceListener() {
            public void preferenceChanged( String key, Object oldValue, Object newValue ) {
                RestletUtil.setServerRootDirectory( (File)newValue );
            }
        });
    }

    private void initStatusService() {
        final StatusDOMGenerator sdg = new StatusDOMGenerator();
        final XMLStatusService xss = new XMLStatusService( sdg );
        xss.setContactEmail( ApplicationInfo.getSupportEmail() );
        final URL supportURL = ApplicationInfo.getSupportURL();
        // The home link is set only when a support URL is configured. The contact email is always
        // set.
        if ( supportURL != null )
            xss.setHomeRef( new Reference( supportURL.toString() ) );
        sdg.setStatusService( xss );
        setStatusService( xss );
    }

    /**
     * Start monitoring the client.
     *
     * @throws IOException
     */
    private static void startClientMonitor() throws IOException {
        final Platform platform = Platform.getPlatform();
        final File clientTerminatedFile = new File(
            platform.getApplicationDataDirectory( null ), "ClientTerminated"
        );
        // The marker file is left by the alert below when the client went away. Finding it at
        // startup reports that termination as a change, and deleting it means it is reported only
        // once.
        if ( clientTerminatedFile.delete() )
            ChangesService.addChange( new MiscChange( "Client:terminated" ) );
        ClientMonitor.addAlert( new ClientMonitor.Alert() {
            public void clientTerminated() {
                try {
                    // The marker is written before shutdown so that the next server start can
                    // report the client termination.
                    clientTerminatedFile.createNewFile();
                }
                catch ( IOException e ) {
                    m_component.getLogger().log(
                        Level.SEVERE,
                        "Could not create " + clientTerminatedFile.getName() +
                            " file", e
                    );
                }
                // Shutdown runs even when the marker could not be created.
                shutdown();
            }
        });
        ClientMonitor.start();
    }

    /**
     * Stop the server and its component.
     */
    private static void stopServer() {
        final Logger logger = m_component.getLogger();
        try {
            logger.info( "Server stopping" );
            m_component.stop();
        }
        catch ( Throwable t ) {
            logger.log( Level.SEVERE, "Could not stop server", t );
        }
    }

    /**
     * main and the static helpers share this single component. Static initialization creates it
     * before main runs.
     */
    private static final Component m_component = new Component();
    private static AtomicBoolean m_resetting = new AtomicBoolean();
    private static AtomicBoolean m_shutdown = new AtomicBoolean();
}
// vim:et:sw=4:ts=4
