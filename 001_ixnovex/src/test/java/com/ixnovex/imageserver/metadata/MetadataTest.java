/*
 * Tests the server's metadata routes over HTTP against JPEGs written into one temporary server
 * root that all the tests share. Each file gets its EXIF and IPTC values through ImageInfo's
 * metadata directories, written back into the file. The routes for reading, editing, bulk editing
 * and XMP, and the folder listing's sort orders, are then checked through a TestServer. Each test
 * uses its own file names, so the tests do not depend on the order they run in. The small helpers
 * send the requests and pull values out of the XML answers.
 */
package com.ixnovex.imageserver.metadata;

import static org.junit.Assert.assertEquals;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IPTCDirectory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.imageserver.TestServer;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The metadata jobs and the metadata orders of the folder listing
 * over HTTP, on JPEGs written here with EXIF and IPTC values, through
 * ImageServer's own routes.
 */
public class MetadataTest {

    /**
     * One server and one root serve every test in the class; both are set once in start.
     */
    private static TestServer server;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary folder on each run keeps files from earlier runs out of the listings.
        root = Files.createTempDirectory( "metadatatest" ).toFile();
        // The root has to be set before the TestServer is built, because building it creates the
        // routes that read the root.
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** GET reads the file's tags; PUT writes edited tags into the file, others kept. */
    @Test
    public void metadata() throws Exception {
        // a.jpg starts with make TestCam, rating 2 and the keywords sea and sky.
        jpeg( "a.jpg", "TestCam", "2", "sea", "sky" );
        String body = get( "/metadata/a.jpg" );
        assertEquals( body, Arrays.asList( "TestCam" ), values( body, "EXIF", "Make" ) );
        assertEquals( body, Arrays.asList( "sea", "sky" ), values( body, "IPTC", "Keywords" ) );

        // The PUT leaves out Make, so the check after it shows that tags not sent are kept.
        assertEquals( 204, put( "/metadata/a.jpg",
            "<metadata><IPTC><Keywords><value>sun</value><value>Zürich</value></Keywords>" +
            "<title><value>The title</value></title></IPTC>" +
            "<EXIF><Rating type=\"integer\"><value>4</value></Rating></EXIF></metadata>" ) );
        body = get( "/metadata/a.jpg" );
        assertEquals( body, Arrays.asList( "sun", "Zürich" ), values( body, "IPTC", "Keywords" ) );
        assertEquals( body, Arrays.asList( "The title" ), values( body, "IPTC", "title" ) );
        assertEquals( body, Arrays.asList( "4" ), values( body, "EXIF", "Rating" ) );
        assertEquals( body, Arrays.asList( "TestCam" ), values( body, "EXIF", "Make" ) );
    }

    /** A tag that isn't editable, a value of the wrong type: 400, the file left as it was. */
    @Test
    public void refused() throws Exception {
        jpeg( "r.jpg", "TestCam", "2", "sea" );
        assertEquals( 400, put( "/metadata/r.jpg",
            "<metadata><EXIF><Make><value>Other</value></Make></EXIF></metadata>" ) );
        // The accepted PUT in metadata() carries type="integer" on Rating; this one sends the same
        // tag without that attribute and is refused.
        assertEquals( 400, put( "/metadata/r.jpg",
            "<metadata><EXIF><Rating><value>5</value></Rating></EXIF></metadata>" ) );
        // The bulk route refuses a non-editable tag just as the single-file PUT does.
        assertEquals( 400, bulk( "<change field=\"EXIF-Make\" value=\"Other\" action=\"REPLACE\"/>",
                                 "r.jpg" ) );
        // Reading the file back shows that none of the three refused requests changed it: the make
        // is still TestCam and the rating still 2.
        final String body = get( "/metadata/r.jpg" );
        assertEquals( body, Arrays.asList( "TestCam" ), values( body, "EXIF", "Make" ) );
        assertEquals( body, Arrays.asList( "2" ), values( body, "EXIF", "Rating" ) );
    }

    /** ADD (no duplicate), REMOVE and REPLACE over two files. */
    @Test
    public void bulkMetadata() throws Exception {
        jpeg( "b.jpg", "TestCam", "2", "sea", "sky" );
        // c.jpg has no rating and already has "sun", so ADD must not add it a second time, and
        // REMOVE of "sea" has nothing to remove.
        jpeg( "c.jpg", "TestCam", null, "sun" );
        assertEquals( 204, bulk(
            "<change field=\"IPTC-Keywords\" value=\"sun\" action=\"ADD\"/>" +
            "<change field=\"IPTC-Keywords\" value=\"sea\" action=\"REMOVE\"/>" +
            "<change field=\"EXIF-Rating\" value=\"5\" action=\"REPLACE\"/>",
            "b.jpg", "c.jpg" ) );
        // The files are read straight from disk rather than through a route, so the checks see
        // what was written into them.
        final ImageMetadata b = ImageInfo.getInstanceFor( new File( root, "b.jpg" ) ).getMetadata();
        final ImageMetadata c = ImageInfo.getInstanceFor( new File( root, "c.jpg" ) ).getMetadata();
        // For b, the keywords sea and sky, plus sun and minus sea, leave sky and sun.
        assertEquals( Arrays.asList( "sky", "sun" ), Arrays.asList(
            b.getValue( IPTCDirectory.class, IPTCDirectory.KEYWORDS ).getValues() ) );
        assertEquals( Arrays.asList( "sun" ), Arrays.asList(
            c.getValue( IPTCDirectory.class, IPTCDirectory.KEYWORDS ).getValues() ) );
        // REPLACE sets the rating on c.jpg even though it had none before.
        assertEquals( 5, b.getValue( EXIFDirectory.class, EXIFDirectory.RATING ).getInt() );
        assertEquals( 5, c.getValue( EXIFDirectory.class, EXIFDirectory.RATING ).getInt() );
    }

    /** The XMP of one file, PUT into another, is read back from that file. */
    @Test
    public void xmp() throws Exception {
        jpeg( "d.jpg", "TestCam", "3", "sea", "sky" );
        // e.jpg gets no make, no rating and no keywords, so it has nothing of its own to mix with
        // the XMP put into it.
        jpeg( "e.jpg", null, null );
        final String xmp = get( "/xmp/d.jpg" );
        final Document doc = parse( xmp );
        assertEquals( xmp, "3", doc.getElementsByTagNameNS(
            "http://ns.adobe.com/xap/1.0/", "Rating" ).item( 0 ).getTextContent() );
        final Element subject = (Element)doc.getElementsByTagNameNS(
            "http://purl.org/dc/elements/1.1/", "subject" ).item( 0 );
        // The subject's text content joins its nested values together with the layout whitespace
        // between them; removing the whitespace leaves "seasky".
        assertEquals( xmp, "seasky", subject.getTextContent().replaceAll( "\\s", "" ) );

        assertEquals( 204, server.send( "PUT", "/xmp/e.jpg", "application/xml", xmp )
                           .statusCode() );
        final String body = get( "/metadata/e.jpg" );
        assertEquals( body, Arrays.asList( "sea", "sky" ), values( body, "IPTC", "Keywords" ) );
        assertEquals( body, Arrays.asList( "3" ), values( body, "EXIF", "Rating" ) );
    }

    /** A folder listed in each metadata order, and one order descending. */
    @Test
    public void listOrders() throws Exception {
        // The values are chosen so that most orders give a different sequence of the three files.
        final String[][] files = {
            // name, rating, f-number, exposure, capture time, lens, focal length
            { "list/x1.jpg", "4", "5.6", "1/60", "2009:01:01 10:00:00", "B", "35" },
            { "list/x2.jpg", "1", "2.8", "1/1000", "2007:01:01 10:00:00", "C", "200" },
            { "list/x3.jpg", "3", "8", "1/8", "2008:01:01 10:00:00", "A", "50" },
        };
        for ( String[] f : files ) {
            final ImageInfo info = jpeg( f[0], null, f[1] );
            final IM_Directory exif =
                info.getMetadata().getDirectoryFor( EXIFDirectory.class, true );
            exif.putValues( EXIFDirectory.FNUMBER, f[2] );
            exif.putValues( EXIFDirectory.EXPOSURE_TIME, f[3] );
            exif.putValues( EXIFDirectory.DATE_TIME_ORIGINAL, f[4] );
            exif.putValues( EXIFDirectory.LENS_MODEL, f[5] );
            exif.putValues( EXIFDirectory.FOCAL_LENGTH, f[6] );
            // This writes a second time, after jpeg() has already written the file, to add the
            // EXIF values set here.
            info.getImageType().writeMetadata( info );
        }
        // Focal lengths 35, 50 and 200 sort as numbers to x1 x3 x2; compared as text they would
        // give x2 x1 x3. Shutter speed runs from the shortest time, 1/1000, to the longest, 1/8.
        // All three files are JPEGs, so "type" keeps x1 x2 x3.
        final String[][] orders = {
            { "rating", "x2 x3 x1" },
            { "aperture", "x2 x1 x3" },
            { "shutterspeed", "x2 x1 x3" },
            { "captime", "x2 x3 x1" },
            { "lens", "x3 x1 x2" },
            { "focallength", "x1 x3 x2" },
            { "type", "x1 x2 x3" },
            { "captime&desc=true", "x1 x3 x2" },
        };
        for ( String[] o : orders ) {
            // The entry "captime&desc=true" adds a second query parameter to the order.
            final String body = get( "/list/list?order=" + o[0] );
            // Names are collected in the order they appear in the listing, which is the order
            // being checked.
            final Matcher m = Pattern.compile( " name=\"(x\\d)\\.jpg\"" ).matcher( body );
            final StringBuilder names = new StringBuilder();
            while ( m.find() )
                names.append( names.length() > 0 ? " " : "" ).append( m.group( 1 ) );
            assertEquals( o[0] + ": " + body, o[1], names.toString() );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Write a JPEG under the root with the given EXIF make and rating and
     * IPTC keywords (<code>null</code> for none).
     */
    private static ImageInfo jpeg( String path, String make, String rating,
                                   String... keywords )
        throws Exception
    {
        final File file = new File( root, path );
        // The parent folders are needed for paths such as "list/x1.jpg"; when the folder already
        // exists, mkdirs changes nothing.
        file.getParentFile().mkdirs();
        ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg", file );
        final ImageInfo info = ImageInfo.getInstanceFor( file );
        final ImageMetadata metadata = info.getMetadata();
        final IM_Directory exif = metadata.getDirectoryFor( EXIFDirectory.class, true );
        if ( make != null )
            exif.putValues( EXIFDirectory.MAKE, make );
        if ( rating != null )
            exif.putValues( EXIFDirectory.RATING, rating );
        // With no keywords, the IPTC directory is not touched at all.
        if ( keywords.length > 0 )
            metadata.getDirectoryFor( IPTCDirectory.class, true )
                .putValues( IPTCDirectory.KEYWORDS, keywords );
        // Writes the values edited in memory back into the JPEG on disk.
        info.getImageType().writeMetadata( info );
        return info;
    }

    private static String get( String path ) throws Exception {
        final HttpResponse<String> r = server.send( "GET", path, null, null );
        // Every GET must answer 200, and a failure shows the path and body. put and bulk return
        // the status instead, because the refusal tests expect 400.
        assertEquals( path + ": " + r.body(), 200, r.statusCode() );
        return r.body();
    }

    private static int put( String path, String xml ) throws Exception {
        return server.send( "PUT", path, "application/xml", xml ).statusCode();
    }

    private static int bulk( String changes, String... paths ) throws Exception {
        final StringBuilder files = new StringBuilder();
        for ( String p : paths )
            files.append( "<file path=\"" ).append( p ).append( "\"/>" );
        return server.send( "POST", "/bulk-metadata", "application/xml",
            "<bulkedit><changes>" + changes + "</changes><files>" + files +
            "</files></bulkedit>" ).statusCode();
    }

    private static Document parse( String xml ) throws Exception {
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups in xmp(); values()
        // looks up plain names.
        f.setNamespaceAware( true );
        return f.newDocumentBuilder().parse(
            new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * The values of a tag in a directory of the metadata XML.
     */
    private static List<String> values( String xml, String dir, String tag )
        throws Exception
    {
        final List<String> values = new ArrayList<String>();
        // Only the first element with the directory's name and the first tag inside it are read. A
        // missing directory or tag gives an empty list, which then fails any check that expects
        // values.
        final NodeList dirs = parse( xml ).getElementsByTagName( dir );
        if ( dirs.getLength() > 0 ) {
            final NodeList tags = ((Element)dirs.item( 0 )).getElementsByTagName( tag );
            if ( tags.getLength() > 0 ) {
                final NodeList v = ((Element)tags.item( 0 )).getElementsByTagName( "value" );
                for ( int i = 0; i < v.getLength(); ++i )
                    values.add( v.item( i ).getTextContent() );
            }
        }
        return values;
    }
}
/* vim:set et sw=4 ts=4: */
