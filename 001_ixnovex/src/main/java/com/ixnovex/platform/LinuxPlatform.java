package com.ixnovex.platform;

import com.ixnovex.image.ImagePrinter;
import com.ixnovex.image.importing.ImageImporter;
import com.ixnovex.imageserver.util.FileDOMGenerator;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.directory.DirectoryTreeMonitor;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.logging.LoggerUtil;
import com.ixnovex.util.xml.DOMGenerator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * The {@link Platform} for Linux and other freedesktop.org desktops.  Its
 * folders follow the XDG base directories under <code>user.home</code>, its
 * trash is the freedesktop.org trash, its aliases are symbolic links.
 */
final class LinuxPlatform extends Platform {

    /**
     * The command that reaches the desktop's file browser, through the
     * org.freedesktop.FileManager1 D-Bus interface.
     */
    static final String FILE_MANAGER_COMMAND = "dbus-send";

    /**
     * The command that hands files to the desktop's mail client.
     */
    static final String MAIL_COMMAND = "xdg-email";

    /**
     * The command that prints a file on the default printer (CUPS).
     */
    static final String PRINT_COMMAND = "lp";

    /**
     * The system property that names the one folder to take as the removable
     * media (a camera card) in place of the volumes mounted under
     * /media/$USER and /run/media/$USER.
     */
    static final String IMPORT_MEDIA_PROPERTY = "import.media";

    /**
     * How often, in seconds, a watched tree of folders is scanned.
     */
    static final int DIRECTORY_SCAN_SECONDS = 2;

    public void createAlias( File target, File alias ) throws IOException {
        FileUtil.symlink( target, alias );
    }

    public File getApplicationDataDirectory( String appName )
        throws IOException
    {
        final File dir = new File( getHome(), ".local/share/" +
            (appName != null ? appName : ApplicationInfo.getAppName()) );
        FileUtil.mkdirs( dir );
        return dir;
    }

    public File getApplicationPrefsDirectory() throws IOException {
        final File dir =
            new File( getHome(), ".config/" + ApplicationInfo.getAppName() );
        FileUtil.mkdirs( dir );
        return dir;
    }

    /**
     * The monitor scans the tree every {@link #DIRECTORY_SCAN_SECONDS}.
     */
    public DirectoryTreeMonitor getDirectoryTreeMonitor(
        File rootDir, FileFilter filter
    )
    {
        return new DirectoryTreeMonitor( rootDir, filter ) {
            private ScheduledExecutorService m_scanner;

            public synchronized void dispose() {
                if ( m_scanner != null )
                    m_scanner.shutdownNow();
            }

            public synchronized boolean start() {
                if ( m_scanner != null )
                    return false;
                m_scanner = Executors.newSingleThreadScheduledExecutor( r -> {
                    final Thread t = new Thread( r, "DirectoryTreeMonitor" );
                    t.setDaemon( true );
                    return t;
                } );
                m_scanner.scheduleWithFixedDelay(
                    this::update, 0, DIRECTORY_SCAN_SECONDS, TimeUnit.SECONDS
                );
                return true;
            }
        };
    }

    public String getDisplayNameOf( File file ) {
        final String name = file.getName();
        return name.length() > 0 ? name : file.getPath();
    }

    public Collection<String> getExcludeGlobs() {
        return Arrays.asList(
            "**|" + FileMetadata.FILE_NAME, "**|.directory", "**|lost+found"
        );
    }

    public DOMGenerator<File> getFileDOMGenerator() {
        return FileDOMGenerator.INSTANCE;
    }

    public ImageImporter getImageImporter() {
        return m_imageImporter;
    }

    /**
     * Hands the file to {@link #PRINT_COMMAND} and waits till it is taken.
     */
    public ImagePrinter getImagePrinter() {
        return file -> {
            final Process p = new ProcessBuilder( PRINT_COMMAND, file.getAbsolutePath() )
                .redirectErrorStream( true ).start();
            final String output = FileUtil.readEntireStream( p.getInputStream() );
            try {
                if ( p.waitFor() != 0 )
                    throw new IOException( PRINT_COMMAND + ": " + output.trim() );
            }
            catch ( InterruptedException e ) {
                throw new IOException( e );
            }
        };
    }

    public File getLogFile() throws IOException {
        return new File( getApplicationDataDirectory( null ),
                         ApplicationInfo.getAppName() + ".log" );
    }

    public File getPicturesFolder() {
        return new File( getHome(), "Pictures" );
    }

    /**
     * Here a file is hidden by a name that starts with '.', so nothing is
     * done to the file itself.
     */
    public boolean hideFile( File file ) {
        return file.isHidden();
    }

    /**
     * Keep the previous log as "&lt;log&gt;.0" and write the server log to
     * {@link #getLogFile()} from now on.
     */
    public void initialize() throws IOException {
        final File logFile = getLogFile();
        if ( logFile.exists() )
            FileUtil.rename( logFile, new File( logFile.getPath() + ".0" ) );
        final FileHandler handler = new FileHandler( logFile.getPath() );
        final Logger root = Logger.getLogger( "" );
        root.addHandler( handler );
        LoggerUtil.setDefaultFormatter( root );
    }

    public File resolveSpecialFile( File file ) {
        return FileUtil.resolveAliasFile( file );
    }

    /**
     * Each file goes to the freedesktop.org trash in the user's home: into
     * its "files" folder under a free name, with a "&lt;name&gt;.trashinfo"
     * file in its "info" folder telling where it came from and when.
     */
    public boolean moveFilesToTrash( File... files ) {
        final File trashDir = new File( getHome(), ".local/share/Trash" );
        final File filesDir = new File( trashDir, "files" );
        final File infoDir = new File( trashDir, "info" );
        boolean allMoved = true;
        for ( File file : files ) {
            file = file.getAbsoluteFile();
            File info = null;
            try {
                FileUtil.mkdirs( filesDir );
                FileUtil.mkdirs( infoDir );
                // Making the info file claims the name in the trash.
                String name = file.getName();
                for ( int i = 2; !(info = new File( infoDir, name + ".trashinfo" )).createNewFile(); ++i )
                    name = file.getName() + '.' + i;
                String path = file.toURI().getRawPath();
                if ( path.length() > 1 && path.endsWith( "/" ) )
                    path = path.substring( 0, path.length() - 1 );
                final Writer w = new FileWriter( info, StandardCharsets.UTF_8 );
                try {
                    w.write( "[Trash Info]\nPath=" + path + "\nDeletionDate=" +
                        new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ).format( new Date() ) + '\n' );
                }
                finally {
                    w.close();
                }
                FileUtil.move( file, new File( filesDir, name ) );
            }
            catch ( IOException e ) {
                if ( info != null )
                    info.delete();
                allMoved = false;
            }
        }
        return allMoved;
    }

    /**
     * Asks the desktop's mail client, through xdg-email, to compose a message
     * with the files attached; the client is left to run on its own.
     */
    public void mailAsAttachments( List<File> files ) throws IOException {
        final List<String> command = new ArrayList<String>();
        command.add( MAIL_COMMAND );
        command.add( "--utf8" );
        for ( File file : files ) {
            command.add( "--attach" );
            command.add( file.getAbsolutePath() );
        }
        new ProcessBuilder( command ).redirectErrorStream( true )
            .redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
    }

    /**
     * Asks the file manager, through its org.freedesktop.FileManager1 D-Bus
     * interface, to show the file.
     */
    public boolean showFileInFolder( String path ) {
        try {
            final Process p = new ProcessBuilder(
                FILE_MANAGER_COMMAND, "--session", "--type=method_call",
                "--dest=org.freedesktop.FileManager1", "/org/freedesktop/FileManager1",
                "org.freedesktop.FileManager1.ShowItems",
                // dbus-send splits an array at commas.
                "array:string:" + new File( path ).toPath().toUri().toString().replace( ",", "%2C" ),
                "string:"
            ).redirectErrorStream( true ).start();
            p.getInputStream().transferTo( OutputStream.nullOutputStream() );
            return p.waitFor() == 0;
        }
        catch ( IOException e ) {
            return false;
        }
        catch ( InterruptedException e ) {
            return false;
        }
    }

    protected Type getPlatformType() {
        return Type.Linux;
    }

    ////////// private ////////////////////////////////////////////////////////

    private static File getHome() {
        return new File( System.getProperty( "user.home" ) );
    }

    /**
     * Its volumes are the folder {@link #IMPORT_MEDIA_PROPERTY} names or,
     * without it, those the desktop (udisks) mounts for the user.
     */
    private final ImageImporter m_imageImporter = new ImageImporter() {
        protected Collection<File> getVolumes() {
            final String media = System.getProperty( IMPORT_MEDIA_PROPERTY );
            if ( media != null )
                return Collections.singletonList( new File( media ) );
            final List<File> volumes = new ArrayList<File>();
            for ( String dir : new String[] { "/media/", "/run/media/" } ) {
                final File[] files =
                    FileUtil.listFiles( new File( dir + System.getProperty( "user.name" ) ) );
                if ( files != null )
                    volumes.addAll( Arrays.asList( files ) );
            }
            return volumes;
        }
    };
}
/* vim:set et sw=4 ts=4: */
