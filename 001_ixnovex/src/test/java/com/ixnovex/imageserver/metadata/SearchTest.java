/*
 * Starts a TestServer over a temporary folder and checks the query, calendarquery, termquery and
 * tagvalues routes through real HTTP requests. The tests run in name order, and they depend on it.
 * a_notReady runs before IM_IndexManager is started. b_emptyCalendar starts it while the folder is
 * still empty. The middle tests share the two images that indexed() writes once, and x_newImage
 * runs last so its extra image cannot change their counts.
 */
package com.ixnovex.imageserver.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.IPTCDirectory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.imageserver.TestServer;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The search jobs over HTTP on JPEGs with dates and keywords, through ImageServer's
 * own routes.  The first test runs before the index is started.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SearchTest {

    /**
     * One server is shared by every test; start creates it and stop stops it.
     */
    private static TestServer server;
    /**
     * The user.home value from before the run, which stop puts back.
     */
    private static String home;
    /**
     * The server's root folder; the test images go here and into its sub folder.
     */
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        home = System.getProperty( "user.home" );
        // user.home is switched to a fresh temporary directory before the server is created, so
        // the server starts with the temporary value.
        System.setProperty( "user.home", Files.createTempDirectory( "searchhome" ).toString() );
        root = Files.createTempDirectory( "searchtest" ).toFile();
        // The root is set before the server starts; the images written here are what the routes
        // search.
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.setProperty( "user.home", home );
    }

    /** Before the index is ready: 503. */
    @Test
    public void a_notReady() throws Exception {
        // IM_IndexManager has not been started yet, so both routes answer 503.
        assertEquals( 503, get( "/query?q=beach" ).statusCode() );
        assertEquals( 503, get( "/tagvalues?tag=IPTC-Keywords" ).statusCode() );
    }

    /** On an index of no images: an empty calendar. */
    @Test
    public void b_emptyCalendar() throws Exception {
        // Starts the index while the folder still has no images.
        IM_IndexManager.start();
        ready();
        final HttpResponse<String> r = get( "/calendarquery" );
        assertEquals( 200, r.statusCode() );
        assertEquals( "", r.body() );
    }

    /** Matching files in order, with field values; no match 204; bad query 400. */
    @Test
    public void query() throws Exception {
        indexed();
        // root/sub/b.jpg sorts after root/a.jpg by path, so with desc=true b.jpg appears first in
        // the body.
        String body = get( "/query?q=snow%20OR%20beach&order=PATH&desc=true" ).body();
        assertTrue( body, body.contains( "count=\"2\"" ) &&
                    body.indexOf( "b.jpg" ) < body.indexOf( "a.jpg" ) );
        // Only a.jpg has the keyword sun, and field=IPTC-Keywords adds its keyword values, beach
        // among them, to the result.
        body = get( "/query?q=IPTC-Keywords:sun&field=IPTC-Keywords" ).body();
        assertTrue( body, body.contains( "a.jpg" ) && body.contains( "beach" ) &&
                    !body.contains( "b.jpg" ) );
        // A valid query with no hits gives 204, and an unbalanced parenthesis gives 400.
        assertEquals( 204, get( "/query?q=IPTC-Keywords:nothing" ).statusCode() );
        assertEquals( 400, get( "/query?q=IPTC-Keywords:(" ).statusCode() );
    }

    /** Per-day counts under a folder (months from 0); none under a folder without images. */
    @Test
    public void calendar() throws Exception {
        indexed();
        // Each entry is yyyyMMdd:count with months from 0. 2009:07:04 becomes 20090604 and
        // 2010:01:15 becomes 20100015; under /sub only b.jpg counts.
        assertEquals( "20090604:1|20100015:1|", get( "/calendarquery" ).body() );
        assertEquals( "20100015:1|", get( "/calendarquery/sub" ).body() );
    }

    /** All keywords, or the terms of the field asked for. */
    @Test
    public void terms() throws Exception {
        indexed();
        assertEquals( "beach|snow|sun|", get( "/termquery" ).body() );
        // The field can also come as a form body; PATH terms list file paths and no keywords.
        final String paths = server.send( "GET", "/termquery", "application/x-www-form-urlencoded",
                                          "field=PATH" ).body();
        assertTrue( paths, paths.contains( "a.jpg|" ) && !paths.contains( "beach" ) );
    }

    /** The values of one tag; none 204. */
    @Test
    public void tagValues() throws Exception {
        indexed();
        // With unique and sorted, each keyword appears once, in order, one per line. No image has
        // IPTC-City, so that request gives 204.
        assertEquals( "beach\nsnow\nsun\n",
                      get( "/tagvalues?tag=IPTC-Keywords&unique=true&sorted=true" ).body() );
        assertEquals( 204, get( "/tagvalues?tag=IPTC-City" ).statusCode() );
    }

    /** A new image dropped in the folder is found by a later query. */
    @Test
    public void x_newImage() throws Exception {
        indexed();
        // The file is written with no reindex call. The loop polls every 200 ms for up to 100
        // tries, about 20 seconds, until the query answers 200.
        writeJPEG( new File( root, "sub/c.jpg" ), "2011:02:03 10:00:00", "dropped" );
        int status = 0;
        for ( int i = 0; i < 100 && status != 200; ++i ) {
            Thread.sleep( 200 );
            status = get( "/query?q=dropped" ).statusCode();
        }
        assertTrue( get( "/query?q=dropped" ).body().contains( "c.jpg" ) );
    }

    private static HttpResponse<String> get( String path ) throws Exception {
        return server.send( "GET", path, null, null );
    }

    /**
     * Write the images once, then index them all anew.
     */
    private static void indexed() throws Exception {
        IM_IndexManager.start();
        // Only the first call writes the two images and reindexes; later calls find a.jpg and use
        // the index as it stands.
        if ( !new File( root, "a.jpg" ).exists() ) {
            writeJPEG( new File( root, "a.jpg" ), "2009:07:04 12:00:00", "beach", "sun" );
            writeJPEG( new File( root, "sub/b.jpg" ), "2010:01:15 08:30:00", "snow" );
            IM_IndexManager.reindex();
        }
        ready();
    }

    /**
     * Waits up to 100 times 100 ms, about 10 seconds, for getIndex to be non-null. On timeout it
     * returns quietly, and the caller's assertions then fail.
     */
    private static void ready() throws Exception {
        for ( int i = 0; i < 100 && IM_IndexManager.getIndex() == null; ++i )
            Thread.sleep( 100 );
    }

    private static void writeJPEG( File file, String taken, String... keywords )
        throws Exception
    {
        file.getParentFile().mkdirs();
        // A blank 32 by 24 RGB JPEG; the searches look only at its metadata.
        ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg", file );
        final ImageInfo info = ImageInfo.getInstanceFor( file );
        final ImageMetadata metadata = info.getMetadata();
        // Sets the EXIF original date, which the calendar counts, and the IPTC keywords, which the
        // queries and terms match.
        metadata.getDirectoryFor( EXIFDirectory.class, true )
            .putValues( EXIFDirectory.DATE_TIME_ORIGINAL, taken );
        metadata.getDirectoryFor( IPTCDirectory.class, true )
            .putValues( IPTCDirectory.KEYWORDS, keywords );
        // Writes the changed metadata back into the file through its image type.
        info.getImageType().writeMetadata( info );
    }
}
