package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.imageserver.util.queue.TaskQueue;
import com.ixnovex.imageserver.util.queue.TaskThreadController;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import stubs.photos.FlickrApi;
import stubs.photos.PicasaWeb;
import stubs.photos.Probe;

/**
 * The remote photo service jobs (accounts, albums and upload, sync and the remote
 * push of metadata) over HTTP, through ImageServer's own routes, against the replacements of Picasa,
 * Flickr and 23hq.
 */
public class RemoteServicesTest {

    private static TestServer server;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        FlickrApi.register();
        PicasaWeb.register();
        Probe.register();
        Preferences.initialize();
        for ( String prefix : new String[] { "picasa", "flickr", "t23" } )
            for ( String key : new String[] { "email", "password", "token", "frob", "url" } )
                LCPreferences.remove( prefix + '.' + key );
        root = Files.createTempDirectory( "remotetest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        for ( String service : new String[] { "Picasa", "Flickr", "Twentythree" } )
            auth( "remove", service, "1" );
        // The queued syncs finish before another test sets its own server root.
        awaitQueuedTasks();
        server.stop();
    }

    /**
     * Picasa: account (its first sign-in failing), albums, upload, sync into the service folder,
     * keyword pushed.
     */
    @Test
    public void picasa() throws Exception {
        assertEquals( "RegistrationSuccess",
                      withoutHttps( () -> auth( "register", "Picasa", "me@example.com" ) ) );
        assertEquals( "RegistrationSuccess", auth( "register", "Picasa", "secret" ) );
        assertTrue( auth( "true", "na", "" ).contains( "Picasa:true:<capabilities>" ) );
        server.send( "PUT", "/upload", "text/xml", "<AddAlbum>Picasa/Holiday</AddAlbum>" );
        server.send( "PUT", "/upload", "text/xml", "<AddAlbum>Picasa/Sun &amp; Sea</AddAlbum>" );
        assertEquals( 400, server.send( "PUT", "/upload", "text/xml",
                                        "<AddAlbum>Holiday</AddAlbum>" ).statusCode() );
        final String albums = get( "/upload" );
        assertTrue( albums.contains( "<album>Holiday</album>" ) );
        assertTrue( xml( albums ).getDocumentElement().getTextContent().contains( "Sun & Sea" ) );
        uploadAndSync( "Picasa", "Holiday", "beach.jpg" );

        assertEquals( 204, server.send( "PUT", "/metadata/Picasa/Holiday/beach.jpg",
                                        "application/xml", SEA ).statusCode() );
        auth( "refresh", "Picasa", "" );
        assertEquals( "sea", FileMetadata.getProperty( "Picasa.beach.jpg.tags",
                                                       new File( root, "Picasa/Holiday" ) ) );

        // The name of a deleted album makes a new album on the next upload.
        server.send( "PUT", "/upload", "text/xml", "<DeleteAlbum>Picasa/Holiday</DeleteAlbum>" );
        uploadAndSync( "Picasa", "Holiday", "dog.jpg" );
    }

    /**
     * Flickr: registering before the sign-in page allowed it fails, after it succeeds; a failed
     * refresh; a deleted album's photos go to "Unfiled".
     */
    @Test
    public void flickr() throws Exception {
        register( "Flickr" );
        withoutHttps( () -> auth( "refresh", "Flickr", "" ) );
        uploadAndSync( "Flickr", "Trip(1)", "beach.jpg" );
        server.send( "PUT", "/upload", "text/xml", "<DeleteAlbum>Flickr/Trip(1)</DeleteAlbum>" );
        assertTrue( new File( root, "Flickr/Unfiled/beach.jpg" ).exists() );
    }

    /**
     * 23hq: the same API on its own host; a file's image brings it up to date; a file of the album
     * uploaded from its folder takes keywords before the next refresh.
     */
    @Test
    public void twentythree() throws Exception {
        register( "Twentythree" );
        uploadAndSync( "Twentythree", "Holiday", "beach.jpg" );
        final File album = new File( root, "Twentythree/Holiday" );
        FileMetadata.setProperty( "Twentythree.beach.jpg.syncLevel", album, "2" );
        server.send( "GET", "/image/Twentythree/Holiday/beach.jpg?maxDimension=320", null, null );
        awaitSynced( "Twentythree", "Holiday", "beach.jpg" );

        Files.copy( new File( album, "beach.jpg" ).toPath(), new File( album, "shell.jpg" ).toPath() );
        server.send( "PUT", "/upload", "text/xml", "<upload service='Twentythree' " +
                     "directory='Holiday'><file>Twentythree/Holiday/shell.jpg</file></upload>" );
        server.send( "PUT", "/metadata/Twentythree/Holiday/shell.jpg", "application/xml", SEA );
        auth( "refresh", "Twentythree", "" );
        assertEquals( "sea", FileMetadata.getProperty( "Twentythree.shell.jpg.tags", album ) );
    }

    /** No probe host answers: the routes answer "offline". */
    @Test
    public void offline() throws Exception {
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            System.setProperty( "http.proxyPort", Integer.toString( s.getLocalPort() ) );
        }
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        try {
            assertEquals( "offline", get( "/upload" ) );
            assertEquals( "offline", auth( "register", "Picasa", "me@example.com" ) );
        }
        finally {
            System.clearProperty( "http.proxyHost" );
            System.clearProperty( "http.proxyPort" );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private static final String SEA =
        "<metadata><IPTC><Keywords><value>sea</value></Keywords>" +
        "<title><value>Beach</value></title>" +
        "<description><value>Sunny</value></description></IPTC></metadata>";

    private static String get( String path ) throws Exception {
        return server.send( "GET", path, null, null ).body();
    }

    private static String auth( String action, String service, String token ) throws Exception {
        return get( "/remoteauth?action=" + action + "&service=" + service + "&token=" + token );
    }

    /**
     * A Flickr-style account: refused until the user allows it on the sign-in page.
     */
    private static void register( String service ) throws Exception {
        final String page =
            xml( auth( "true", service, "" ) ).getElementsByTagName( "url" ).item( 0 ).getTextContent();
        assertEquals( "RegistrationFailure", auth( "register", service, "" ) );
        assertEquals( 200,
            ( (HttpURLConnection)new URL( page ).openConnection() ).getResponseCode() );
        assertEquals( "RegistrationSuccess", auth( "register", service, "" ) );
        assertEquals( "TestSuccess", auth( "test", service, "" ) );
        // The full sync that registering queues trashes local folders with no remote album, so
        // it finishes before the test makes one.
        awaitQueuedTasks();
    }

    private static Document xml( String text ) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new InputSource( new StringReader( text ) ) );
    }

    /**
     * A step, and the tasks that it queues, while no HTTPS connection can be made (through a
     * proxy that is not there).
     */
    private static <T> T withoutHttps( Callable<T> step ) throws Exception {
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            System.setProperty( "https.proxyPort", Integer.toString( s.getLocalPort() ) );
        }
        System.setProperty( "https.proxyHost", "127.0.0.1" );
        try {
            final T result = step.call();
            awaitQueuedTasks();
            return result;
        }
        finally {
            System.clearProperty( "https.proxyHost" );
            System.clearProperty( "https.proxyPort" );
        }
    }

    /**
     * Wait until the tasks queued so far have run.
     */
    private static void awaitQueuedTasks() throws Exception {
        final CountDownLatch done = new CountDownLatch( 1 );
        TaskThreadController.addToQueue( new Task() {
            public void doTask() { done.countDown(); }
            public void dispose() { }
        }, TaskQueue.LOW_PRIORITY );
        done.await( 60, TimeUnit.SECONDS );
    }

    /**
     * Upload a JPEG written here into the service's album, refresh once and list the folder: the
     * photo is mirrored into it under its own name.
     */
    private static void uploadAndSync( String service, String albumName, String name )
        throws Exception
    {
        ImageIO.write( new BufferedImage( 64, 48, BufferedImage.TYPE_INT_RGB ), "jpg",
                       new File( root, name ) );
        final File album = new File( root, service + '/' + albumName );
        server.send( "PUT", "/upload", "text/xml", "<upload service='" + service +
                     "' directory='" + albumName + "'><file>" + name + "</file></upload>" );
        auth( "refresh", service, "" );
        awaitSynced( service, albumName, name );
        assertTrue( new File( album, name ).length() > 0 );
        assertTrue( get( "/list/" + service + '/' + albumName ).contains( name ) );
    }

    /**
     * Wait until the background sync has brought the album's photo to the level FULL.
     */
    private static void awaitSynced( String service, String albumName, String name )
        throws Exception
    {
        final File album = new File( root, service + '/' + albumName );
        final String key = service + '.' + name + ".syncLevel";
        final long end = System.currentTimeMillis() + 30000;
        while ( !"3".equals( FileMetadata.getProperty( key, album ) )
                && System.currentTimeMillis() < end )
            Thread.sleep( 200 );
        assertEquals( "3", FileMetadata.getProperty( key, album ) );
    }
}
