/*
 * Checks the /image resource end to end: each test writes its JPEG of colored quarters into a
 * fresh temporary server root, sends requests through the shared TestServer, then decodes the
 * answers as images or parses them as XML and samples pixel colors. The server root and global
 * file cache are set up once before the server is built, and every test uses its own file name, so
 * tests share the server but not their images. Edit tests chain calls: the transform read with
 * ID=0 is edited as text and posted back, and the ID in the returned geometry addresses later tile
 * requests.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Integer;
import com.ixnovex.util.file.cache.FileCache;
import com.ixnovex.util.file.cache.FileCacheFactory;
import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The thumbnail, edit rendering and save jobs of /image over HTTP,
 * on 640x480 JPEGs written here in four colored quarters (red top left,
 * green top right, blue bottom left, white bottom right), through
 * ImageServer's own routes.
 */
public class ImageServiceTest {

    private static TestServer server;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        Preferences.initialize();
        // Clearing the global cache first means the cached thumbnail checked later can only have
        // been made by this run.
        FileCacheFactory.getGlobalCache().clear();
        // Each run gets an empty root; files are written here and requested by bare name, as
        // /image/<name>.
        root = Files.createTempDirectory( "imagetest" ).toFile();
        // Set before the TestServer is built, so the server answers from this root.
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A 320 thumbnail, turned upright, cached until /reset clears the cache. */
    @Test
    public void thumbnail() throws Exception {
        final File file = writeQuarters( "thumb.jpg", null );
        // Orientation 6 is written into the file's EXIF before any request, so the server must
        // read and apply it: 640x480 scaled to fit 320 is 320x240, which turned becomes 240x320.
        final ImageInfo info = ImageInfo.getInstanceFor( file );
        final IM_Integer orientation = new IM_Integer();
        orientation.setIsEditable( true );
        orientation.setValues( "6" );   // stored turned left: turn right to see
        info.getMetadata().putValue( EXIFDirectory.class, EXIFDirectory.ORIENTATION, orientation );
        info.getImageType().writeMetadata( info );

        HttpResponse<byte[]> r = send( "GET", "/image/thumb.jpg?maxDimension=320", null );
        assertEquals( 200, r.statusCode() );
        // A "false" header marks a scaled render rather than the thumbnail embedded in the file.
        assertEquals( "false", r.headers().firstValue( "cheapThumb" ).get() );
        BufferedImage thumb = ImageIO.read( new ByteArrayInputStream( r.body() ) );
        assertEquals( 240, thumb.getWidth() );
        assertEquals( 320, thumb.getHeight() );
        assertColor( Color.RED, thumb, 180, 60 );   // top left now top right

        final FileCache cache = FileCacheFactory.getGlobalCache();
        // The cache key is the file's absolute path plus a suffix and the size asked for, here
        // 320.
        final File cached = cache.getFileFor( file.getAbsolutePath() + "_thumbnail_image_320" );
        assertTrue( cached.isFile() );
        // A fresh 200 render would be 150 wide; a width of 240 shows the smaller request is
        // answered from the cached 320 thumbnail.
        r = send( "GET", "/image/thumb.jpg?maxDimension=200", null );
        assertEquals( 240, ImageIO.read( new ByteArrayInputStream( r.body() ) ).getWidth() );
        // Clearing deletes the cached file itself, not only its entry.
        cache.clear();
        assertFalse( cached.exists() );
    }

    /** Cheap gives the thumbnail embedded in the file. */
    @Test
    public void cheapThumbnail() throws Exception {
        // The embedded thumbnail is 160x120 while 320 is asked for, so a width of 160 shows it is
        // sent as stored, not scaled.
        writeQuarters( "cheap.jpg", quarters( 160, 120 ) );
        final HttpResponse<byte[]> r = send( "GET", "/image/cheap.jpg?maxDimension=320&cheap=true", null );
        assertEquals( 200, r.statusCode() );
        assertEquals( "true", r.headers().firstValue( "cheapThumb" ).get() );
        assertEquals( 160, ImageIO.read( new ByteArrayInputStream( r.body() ) ).getWidth() );
    }

    /**
     * The stored transform (ID=0), a crop's geometry, a turned image's
     * tile and the whole turned image (ID=-1).
     */
    @Test
    public void editRendering() throws Exception {
        writeQuarters( "edit.jpg", null );
        // For an unedited file, ID=0 answers the stored transform as XML naming the source and its
        // original size.
        final String transform = text( send( "GET", "/image/edit.jpg?ID=0", null ) );
        assertEquals( "edit.jpg", xpath( transform, "/ImageTransform/sourcePath" ) );
        assertEquals( "640", xpath( transform, "/ImageTransform/originalWidth" ) );

        // Crop values are fractions of the image: x and y of 0.5 with width and height of 0.5
        // select the bottom-right quarter, 640*0.5 by 480*0.5 = 320x240.
        final String crop = transform.replace( "</ImageTransform>",
            "<cropRectangle><x>0.5</x><y>0.5</y><width>0.5</width><height>0.5</height></cropRectangle></ImageTransform>" );
        String geometry = text( send( "POST", "/image/edit.jpg?maxWidth=1024&maxHeight=1024", crop ) );
        assertEquals( "320", xpath( geometry, "/ImageGeometry/Bounds/width" ) );
        assertEquals( "240", xpath( geometry, "/ImageGeometry/Bounds/height" ) );

        // The stored transform already carries a rotationAngle of 0.0; the 90 is appended first
        // and the old element removed after, so exactly one angle remains, and replaceAll cannot
        // strike the new one because it reads 90.
        final String turned = transform.replace( "</ImageTransform>", "<rotationAngle>90</rotationAngle></ImageTransform>" )
            .replaceAll( "<rotationAngle>0.0</rotationAngle>", "" );
        geometry = text( send( "POST", "/image/edit.jpg?maxWidth=1024&maxHeight=1024", turned ) );
        // A quarter turn makes the 640x480 bounds 480x640.
        assertEquals( "480", xpath( geometry, "/ImageGeometry/Bounds/width" ) );
        final String id = xpath( geometry, "/ImageGeometry/ID" );
        // Tiles are asked for by column and row of the edit named by the geometry's ID; tile 1,1
        // is 320 wide and starts at 320,320.
        final BufferedImage tile = image( send( "GET", "/image/edit.jpg?tileX=1&tileY=1&ID=" + id, null ) );
        assertEquals( 320, tile.getWidth() );
        assertColor( Color.GREEN, tile, 100, 100 );    // at 420, 420: top right turned right

        // With ID=-1 the posted transform returns the whole edited image as a JPEG instead of its
        // geometry.
        final BufferedImage whole = image( send( "POST", "/image/edit.jpg?maxWidth=1024&maxHeight=1024&ID=-1", turned ) );
        assertEquals( 480, whole.getWidth() );
        assertEquals( 640, whole.getHeight() );
        // The sample points, 100 and 380 across and 100 and 540 down, sit inside each quarter of
        // the 480x640 result, away from the borders JPEG blurs; a clockwise quarter turn moves
        // blue to top left, red to top right, white to bottom left and green to bottom right.
        assertColor( Color.BLUE, whole, 100, 100 );
        assertColor( Color.RED, whole, 380, 100 );
        assertColor( Color.WHITE, whole, 100, 540 );
        assertColor( Color.GREEN, whole, 380, 540 );
    }

    /**
     * A saved edit is written beside the original and gives its transform back by ID=0; an
     * edit shown before and rendered in the background is not what is saved.
     */
    @Test
    public void saveEdit() throws Exception {
        writeQuarters( "save.jpg", null );
        send( "GET", "/image/save.jpg?maxDimension=320", null );    // ends any edit in progress
        final String original = text( send( "GET", "/image/save.jpg?ID=0", null ) );
        // A right-half crop is posted as the edit being shown; the pause below lets it render in
        // the background.
        send( "POST", "/image/save.jpg?maxWidth=1024&maxHeight=1024", original.replace( "</ImageTransform>",
              "<cropRectangle><x>0.5</x><y>0</y><width>0.5</width><height>1</height></cropRectangle></ImageTransform>" ) );
        Thread.sleep( 2000 );   // the idle server renders that edit
        // The transform actually saved is the left half, built from the same original.
        final String transform = original
            .replace( "</ImageTransform>",
                      "<cropRectangle><x>0</x><y>0</y><width>0.5</width><height>1</height></cropRectangle></ImageTransform>" );
        assertEquals( 204, send( "POST", "/image/save.jpg?saveFile=true", transform ).statusCode() );

        // The save lands in the same folder, with _edited before the extension.
        final File saved = new File( root, "save_edited.jpg" );
        final BufferedImage image = ImageIO.read( saved );
        // The left half of 640x480 is 320x480; at 160,400 it shows blue where the right half would
        // show white, so the saved left-half crop, not the background render, was written.
        assertEquals( 320, image.getWidth() );
        assertEquals( 480, image.getHeight() );
        assertColor( Color.BLUE, image, 160, 400 );
        // The saved copy answers its own transform, pointing back to save.jpg and keeping the
        // crop.
        final String stored = text( send( "GET", "/image/save_edited.jpg?ID=0", null ) );
        assertEquals( "save.jpg", xpath( stored, "/ImageTransform/sourcePath" ) );
        assertEquals( "0.5", xpath( stored, "/ImageTransform/cropRectangle/width" ) );
    }

    /** An unknown type is 415; a tile of an edit that is no longer current is refused. */
    @Test
    public void errors() throws Exception {
        Files.write( new File( root, "notes.txt" ).toPath(), "text".getBytes( StandardCharsets.UTF_8 ) );
        // A text file has no image type and is answered 415.
        assertEquals( 415, send( "GET", "/image/notes.txt?maxDimension=320", null ).statusCode() );
        writeQuarters( "stale.jpg", null );
        // No geometry call ever returned ID 999999, so its tile is refused with 500.
        assertEquals( 500, send( "GET", "/image/stale.jpg?tileX=0&tileY=0&ID=999999", null ).statusCode() );
    }

    ////////// private ////////////////////////////////////////////////////////

    private static void assertColor( Color expected, BufferedImage image, int x, int y ) {
        // JPEG compression shifts colors, so each channel may be off by up to 23; pure red read
        // back as 240,10,5 passes.
        final Color c = new Color( image.getRGB( x, y ) );
        assertTrue( "at " + x + ", " + y + ": " + c,
            Math.abs( c.getRed() - expected.getRed() ) < 24 &&
            Math.abs( c.getGreen() - expected.getGreen() ) < 24 &&
            Math.abs( c.getBlue() - expected.getBlue() ) < 24 );
    }

    private static BufferedImage image( HttpResponse<byte[]> r ) throws Exception {
        assertEquals( 200, r.statusCode() );
        // The Content-Type is checked before decoding, so a non-image body fails here rather than
        // as a null from ImageIO.read.
        assertEquals( "image/jpeg", r.headers().firstValue( "Content-Type" ).get() );
        return ImageIO.read( new ByteArrayInputStream( r.body() ) );
    }

    private static BufferedImage quarters( int width, int height ) {
        final BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
        final Graphics2D g = image.createGraphics();
        final Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
        for ( int i = 0; i < 4; ++i ) {
            g.setColor( colors[i] );
            // i % 2 gives the column and i / 2 the row, so the colors go red, green across the
            // top, blue, white across the bottom; at 640x480, i = 3 fills from 320,240 a 320x240
            // block.
            g.fillRect( i % 2 * width / 2, i / 2 * height / 2, width / 2, height / 2 );
        }
        g.dispose();
        return image;
    }

    private static HttpResponse<byte[]> send( String method, String path, String xml ) throws Exception {
        // A content type is sent only with a body, so GET requests carry none.
        return server.sendBytes( method, path, xml == null ? null : "application/xml", xml );
    }

    private static String text( HttpResponse<byte[]> r ) {
        assertEquals( 200, r.statusCode() );
        return new String( r.body(), StandardCharsets.UTF_8 );
    }

    /**
     * Write a 640x480 JPEG of quarters, with an EXIF thumbnail if one is
     * given.
     */
    private static File writeQuarters( String name, BufferedImage thumb ) throws Exception {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write( quarters( 640, 480 ), "jpeg", jpeg );
        byte[] bytes = jpeg.toByteArray();
        if ( thumb != null ) {
            final ByteArrayOutputStream t = new ByteArrayOutputStream();
            ImageIO.write( thumb, "jpeg", t );
            // Big-endian TIFF: an empty IFD0 and IFD1 pointing at the thumbnail.
            final int ifd1 = 8 + 6, data = ifd1 + 2 + 3 * 12 + 4;
            // TIFF offsets count from the header after the six-byte Exif prefix: the 8-byte header
            // and an empty IFD0 (2-byte count, 4-byte pointer) put IFD1 at 14, and its count,
            // three 12-byte entries and pointer put the thumbnail at 14 + 2 + 36 + 4 = 56, so a
            // 3000-byte thumbnail gives a capacity of 3062.
            final ByteBuffer exif = ByteBuffer.allocate( 6 + data + t.size() );
            exif.put( "Exif\0\0".getBytes( StandardCharsets.US_ASCII ) );
            exif.putShort( (short)0x4D4D ).putShort( (short)42 ).putInt( 8 );
            // IFD0 holds no entries and only points on to IFD1.
            exif.putShort( (short)0 ).putInt( ifd1 );
            exif.putShort( (short)3 );
            exif.putShort( (short)0x0103 ).putShort( (short)3 ).putInt( 1 ).putShort( (short)6 ).putShort( (short)0 );
            // The last two entries give the thumbnail's offset, data, and its byte length.
            exif.putShort( (short)0x0201 ).putShort( (short)4 ).putInt( 1 ).putInt( data );
            exif.putShort( (short)0x0202 ).putShort( (short)4 ).putInt( 1 ).putInt( t.size() );
            // A zero next pointer ends the IFD chain, and the thumbnail bytes follow at offset 56.
            exif.putInt( 0 ).put( t.toByteArray() );
            // The APP1 length counts its own two length bytes but not the marker, hence the +2; it
            // is written high byte first.
            final int n = exif.capacity() + 2;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The segment goes right after the two-byte start marker, ahead of everything ImageIO
            // wrote.
            out.write( bytes, 0, 2 );
            out.write( new byte[]{ (byte)0xFF, (byte)0xE1, (byte)( n >> 8 ), (byte)n } );
            out.write( exif.array() );
            out.write( bytes, 2, bytes.length - 2 );
            bytes = out.toByteArray();
        }
        final File file = new File( root, name );
        Files.write( file.toPath(), bytes );
        return file;
    }

    private static String xpath( String xml, String path ) throws Exception {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
        // Evaluated as a string, a missing element gives "", so an absent field shows up as an
        // assertion mismatch rather than an exception.
        return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate( path, doc );
    }
}
