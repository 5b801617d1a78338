package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovex.image.importing.II_Listener;
import com.ixnovex.image.importing.ImageImporter;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import and local print jobs over HTTP, through ImageServer's own routes: a
 * card folder named by -Dimport.media plays the camera card, stubs/bin/lp (first on the PATH)
 * the printer.
 */
public class ImportPrintTest {

    private static TestServer server;
    private static File root;
    private static final AtomicBoolean cancelOnImport = new AtomicBoolean();
    private static final List<Integer> cancelStatuses = new ArrayList<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty( "user.home", Files.createTempDirectory( "importhome" ).toString() );
        root = Files.createTempDirectory( "importtest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        // Once armed, the first image imported asks for a second import, then cancels.
        ImageImporter.addListener( new II_Listener() {
            public void importAvailable( int imageCount ) {}
            public void importCompleted() {}
            public void importError( String message ) {}
            public void importedImage( File imageFile ) {
                if ( cancelOnImport.getAndSet( false ) )
                    try {
                        cancelStatuses.add( post( "/import/Other", "" ) );
                        cancelStatuses.add( post( "/import/Cancelled", "cancel=true" ) );
                    }
                    catch ( Exception e ) {
                        throw new IllegalStateException( e );
                    }
            }
        } );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Let the import thread end before the next import is asked for. */
    @After
    public void awaitImportEnd() throws InterruptedException {
        for ( Thread t : Thread.getAllStackTraces().keySet() )
            if ( t.getName().equals( "importImages" ) )
                t.join();
    }

    /** The card's images copied into the folder and deleted from the card. */
    @Test( timeout = 30000 )
    public void importFromCard() throws Exception {
        final File images = card( 2 );
        assertEquals( 202, post( "/import/Imported", "delete=true" ) );
        final String feed = changesUntil( "import-completed" );
        assertTrue( feed, feed.contains( "<import-available count=\"2\"" ) );
        assertTrue( feed, feed.contains( "<imported path=\"/Imported/IMG_0001.JPG\"" ) );
        assertTrue( feed, feed.contains( "<imported path=\"/Imported/IMG_0002.JPG\"" ) );
        assertEquals( 2, new File( root, "Imported" ).list().length );
        assertEquals( 0, images.list().length );
    }

    /** No card, an import-error in the feed. */
    @Test( timeout = 30000 )
    public void importWithoutCard() throws Exception {
        System.setProperty( "import.media", Files.createTempDirectory( "nocard" ).toString() );
        assertEquals( 202, post( "/import/Nothing", "" ) );
        final String feed = changesUntil( "import-error" );
        assertTrue( feed, feed.contains( "No removable media" ) );
    }

    /** A second import refused while one runs; a cancel stops the import after one image. */
    @Test( timeout = 30000 )
    public void cancelImport() throws Exception {
        final File images = card( 3 );
        cancelOnImport.set( true );
        assertEquals( 202, post( "/import/Cancelled", "" ) );
        final String feed = changesUntil( "import-completed" );
        assertEquals( List.of( 409, 200 ), cancelStatuses );
        assertEquals( feed, 1, feed.split( "<imported " ).length - 1 );
        assertEquals( 1, new File( root, "Cancelled" ).list().length );
        assertEquals( 3, images.list().length );
        // With no import running, a cancel starts none.
        assertEquals( 200, post( "/import/Idle", "cancel=true" ) );
        assertFalse( new File( root, "Idle" ).exists() );
    }

    /** The image handed to the printer. */
    @Test
    public void localPrint() throws Exception {
        final File image = new File( root, "print.jpg" );
        ImageIO.write( new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB ), "jpg", image );
        final String env = System.getenv( "STUBS_DESKTOP_LOG" );
        final File log = env != null ? new File( env ) : new File(
            System.getenv( "TMPDIR" ) != null ? System.getenv( "TMPDIR" ) : "/tmp",
            "stubs-desktop.log"
        );
        assertEquals( 200, server.send( "GET", "/localprint/print.jpg", null, null ).statusCode() );
        assertTrue( Files.readString( log.toPath() ).contains(
            "lp " + image.getAbsolutePath() + " bytes: " + image.length() ) );
    }

    /** A camera card with images in DCIM/100TEST, named by -Dimport.media. */
    private static File card( int count ) throws Exception {
        final File card = Files.createTempDirectory( "card" ).toFile();
        final File dir = new File( card, "DCIM/100TEST" );
        assertTrue( dir.mkdirs() );
        for ( int i = 1; i <= count; ++i )
            ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg",
                           new File( dir, "IMG_000" + i + ".JPG" ) );
        System.setProperty( "import.media", card.getPath() );
        return dir;
    }

    /** The change feed, polled until an element of the given name has come. */
    private static String changesUntil( String element ) throws Exception {
        String feed = "";
        while ( !feed.contains( '<' + element ) )
            feed += server.send( "GET", "/changes", null, null ).body();
        return feed;
    }

    private static int post( String path, String form ) throws Exception {
        return server.send( "POST", path, "application/x-www-form-urlencoded", form ).statusCode();
    }
}
/* vim:set et sw=4 ts=4: */
