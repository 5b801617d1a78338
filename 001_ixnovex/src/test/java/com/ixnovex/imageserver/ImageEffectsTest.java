/*
 * Checks each edit effect of /image the same way. It fetches scene.jpg's stored transform (ID=0)
 * as XML, rewrites one setting in its text, and posts it back with ID=-1 at scale 1. The returned
 * image is then measured against the file as first decoded. The measures average small pixel
 * squares placed on the scene's drawn patches, so the thresholds hold despite JPEG loss. Two tests
 * write their own files: spots.jpg for a save, and a darker scene for auto relight.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edit effects and auto relight of /image over HTTP, on a
 * 320x240 JPEG written here: a gray ramp from 60 to 180 with a dull orange
 * patch, a dark patch, a light patch, fine stripes, a red pupil and a dark
 * spot. Each edited image (ID=-1) is compared with the file as written.
 * The requests go through ImageServer's own routes.
 */
public class ImageEffectsTest {

    private static TestServer server;
    private static File root;
    private static BufferedImage original;

    /**
     * As fractions of 320 by 240, the target is 0.78125×320 = 250, 0.75×240 = 180, the dark spot's
     * center, and the source y is 0.875×240 = 210 on the plain ramp.
     */
    private static final String SPOT =
        "<spottingLocation><target><x>0.78125</x><y>0.75</y></target>" +
        "<source><x>0.78125</x><y>0.875</y></source><radius>0.028</radius></spottingLocation>";

    @BeforeClass
    public static void start() throws Exception {
        Preferences.initialize();
        root = Files.createTempDirectory( "effectstest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
        ImageIO.write( scene( 1 ), "jpeg", new File( root, "scene.jpg" ) );
        // Reading the written file back makes original the decoded JPEG, so compression loss is on
        // both sides of each comparison.
        original = ImageIO.read( new File( root, "scene.jpg" ) );
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void colorTemperatureWarms() throws Exception {
        final BufferedImage edited = edit( "<colorTemperature>0.0<", "<colorTemperature>1500<" );
        // warmth is red less blue on the gray ramp, near 0 before; 1500 must add more than 15.
        assertTrue( warmth( edited ) > warmth( original ) + 15 );
    }

    @Test
    public void relightLiftsShadows() throws Exception {
        final BufferedImage edited = edit( "<shadows>0.0<", "<shadows>4<" );
        // 115, 35 lies in the dark patch (level 15), which the shadow lift must brighten by over
        // 10.
        assertTrue( luma( edited, 115, 35 ) > luma( original, 115, 35 ) + 10 );
    }

    @Test
    public void detailSharpens() throws Exception {
        final BufferedImage edited = edit( "<detail>0.0<", "<detail>10<" );
        // detail 10 must raise the mean step across the 110/130 stripes by more than 30%.
        assertTrue( stripes( edited ) > 1.3 * stripes( original ) );
    }

    @Test
    public void vibranceSaturates() throws Exception {
        final BufferedImage edited = edit( "<vibrance>0.0<", "<vibrance>8<" );
        // 35, 35 is inside the dull orange patch (150, 110, 90), chroma 60 before.
        assertTrue( chroma( edited, 35, 35 ) > chroma( original, 35, 35 ) + 15 );
    }

    @Test
    public void punchAddsContrastAndSaturates() throws Exception {
        final BufferedImage edited = edit( "<punch>0.0<", "<punch>5<" );
        // The light patch (220) at 195, 35 less the dark patch (15) at 115, 35 stands for
        // contrast; punch must widen it by more than 5 and also raise the orange's chroma.
        assertTrue( luma( edited, 195, 35 ) - luma( edited, 115, 35 ) >
                    luma( original, 195, 35 ) - luma( original, 115, 35 ) + 5 );
        assertTrue( chroma( edited, 35, 35 ) > chroma( original, 35, 35 ) + 5 );
    }

    @Test
    public void channelMixerMakesGray() throws Exception {
        // The color goes in as its decimal int, 16744448; the mixer must leave the orange patch
        // nearly gray.
        final BufferedImage edited = edit( "<channelMixer>0<", "<channelMixer>" + 0xff8000 + "<" );
        assertTrue( chroma( edited, 35, 35 ) < 4 );
    }

    @Test
    public void colorBalanceTints() throws Exception {
        final BufferedImage edited = edit( "<colorBalance>0<", "<colorBalance>" + 0x4080c0 + "<" );
        assertTrue( warmth( edited ) < warmth( original ) - 15 );
    }

    @Test
    public void redEyeDarkensPupil() throws Exception {
        final BufferedImage edited = edit( "<redEyes>false<", "<redEyes>true<", "</ImageTransform>",
            "<redEyeLocation><x>118</x><y>128</y><width>24</width><height>24</height></redEyeLocation></ImageTransform>" );
        // The 8×8 square at 126, 136 sits inside the red pupil (210, 40, 40) drawn at 118..142;
        // red must drop by over 100 and end within 15 of green.
        final int[] before = mean( original, 126, 136, 8 ), after = mean( edited, 126, 136, 8 );
        assertTrue( after[0] < before[0] - 100 );
        assertTrue( after[0] - after[1] < 15 );
    }

    @Test
    public void spottingHeals() throws Exception {
        final BufferedImage edited = edit( "</ImageTransform>", SPOT + "</ImageTransform>" );
        // First checks the premise that the spot at 248, 178 is over 60 darker than the ramp 18 px
        // below it; then the healed spot must come within 12 of that ramp.
        assertTrue( luma( original, 248, 178 ) < luma( original, 248, 196 ) - 60 );
        assertTrue( Math.abs( luma( edited, 248, 178 ) - luma( original, 248, 196 ) ) < 12 );
    }

    /** A save after adding a spot writes the spot healed. */
    @Test
    public void saveAfterAddingSpot() throws Exception {
        ImageIO.write( scene( 1 ), "jpeg", new File( root, "spots.jpg" ) );
        // A first spot elsewhere (0.1, 0.9, i.e. 32, 216) is posted, so the second post adds a
        // spot to an edit whose rendering has already begun.
        final String first = transform( "spots.jpg" ).replace( "</ImageTransform>",
            SPOT.replace( "0.78125", "0.1" ).replace( "0.875", "0.9" ) + "</ImageTransform>" );
        assertEquals( 200, send( "POST", "/image/spots.jpg?maxWidth=1024&maxHeight=1024", first ).statusCode() );
        Thread.sleep( 1500 );   // the idle timer starts rendering the edit for saving
        final String second = first.replace( "</ImageTransform>", SPOT + "</ImageTransform>" );
        assertEquals( 200, send( "POST", "/image/spots.jpg?maxWidth=1024&maxHeight=1024", second ).statusCode() );
        // saveFile writes spots_edited.jpg beside the source; it must show the later spot healed.
        assertEquals( 204, send( "POST", "/image/spots.jpg?saveFile=true", second ).statusCode() );
        final BufferedImage saved = ImageIO.read( new File( root, "spots_edited.jpg" ) );
        assertTrue( Math.abs( luma( saved, 248, 178 ) - luma( original, 248, 196 ) ) < 12 );
    }

    /** A dark image wants its shadows lifted. */
    @Test
    public void autoRelightOfDarkImage() throws Exception {
        ImageIO.write( scene( 0.3f ), "jpeg", new File( root, "dark.jpg" ) );
        // The body is a number as text, and a dark scene must get a positive one.
        final HttpResponse<byte[]> r = send( "GET", "/image/dark.jpg?autoRelight=true", null );
        assertEquals( 200, r.statusCode() );
        assertTrue( Integer.parseInt( new String( r.body(), StandardCharsets.UTF_8 ).trim() ) > 0 );
    }

    ////////// private ////////////////////////////////////////////////////////

    /** The scene, its colors scaled by <code>light</code>. */
    private static BufferedImage scene( float light ) {
        final BufferedImage image = new BufferedImage( 320, 240, BufferedImage.TYPE_3BYTE_BGR );
        final Graphics2D g = image.createGraphics();
        // A horizontal gradient, so each column is one gray: 60 at x=0 rising to 180 at x=320, all
        // scaled by light.
        g.setPaint( new GradientPaint( 0, 0, gray( 60 * light ), 320, 0, gray( 180 * light ) ) );
        g.fillRect( 0, 0, 320, 240 );
        g.setColor( new Color( (int)( 150 * light ), (int)( 110 * light ), (int)( 90 * light ) ) );
        g.fillRect( 20, 20, 60, 60 );
        g.setColor( gray( 15 * light ) );
        g.fillRect( 100, 20, 60, 60 );
        g.setColor( gray( 220 * light ) );
        g.fillRect( 180, 20, 60, 60 );
        // Two-pixel stripes of 110 and 130 over x 20..79, so neighbors differ by 20 at every other
        // step.
        for ( int x = 20; x < 80; x += 4 ) {
            g.setColor( gray( 110 * light ) );
            g.fillRect( x, 110, 2, 60 );
            g.setColor( gray( 130 * light ) );
            g.fillRect( x + 2, 110, 2, 60 );
        }
        // The red pupil is a 24 px disc on a darker 40 px disc, matching the redEyeLocation box
        // 118, 128, 24, 24.
        g.setColor( gray( 30 * light ) );
        g.fillOval( 110, 120, 40, 40 );
        g.setColor( new Color( (int)( 210 * light ), (int)( 40 * light ), (int)( 40 * light ) ) );
        g.fillOval( 118, 128, 24, 24 );
        g.setColor( gray( 20 * light ) );
        // The dark spot the SPOT transform heals, centered at 250, 180.
        g.fillOval( 245, 175, 10, 10 );
        g.dispose();
        return image;
    }

    private static Color gray( float level ) {
        return new Color( (int)level, (int)level, (int)level );
    }

    private static String transform( String name ) throws Exception {
        // ID=0 returns the file's stored transform as XML, which edit and the save test rewrite by
        // plain text replacement.
        final HttpResponse<byte[]> r = send( "GET", "/image/" + name + "?ID=0", null );
        assertEquals( 200, r.statusCode() );
        return new String( r.body(), StandardCharsets.UTF_8 );
    }

    /**
     * The scene edited (ID=-1) by its stored transform with each given text
     * replaced by the one after it.
     */
    private static BufferedImage edit( String... replacements ) throws Exception {
        // Pairs are (old, new); each old text must be present, so a changed transform format fails
        // here instead of sending an unedited transform.
        String xml = transform( "scene.jpg" );
        for ( int i = 0; i < replacements.length; i += 2 ) {
            assertTrue( xml.contains( replacements[i] ) );
            xml = xml.replace( replacements[i], replacements[i + 1] );
        }
        final HttpResponse<byte[]> r = send( "POST", "/image/scene.jpg?scale=1&ID=-1", xml );
        assertEquals( 200, r.statusCode() );
        return ImageIO.read( new ByteArrayInputStream( r.body() ) );
    }

    /** The mean r, g, b of the size by size square at x, y. */
    private static int[] mean( BufferedImage image, int x, int y, int size ) {
        final int[] m = new int[3];
        for ( int j = y; j < y + size; ++j )
            for ( int i = x; i < x + size; ++i ) {
                final int p = image.getRGB( i, j );
                // getRGB packs ARGB, so red is bits 16..23, green 8..15 and blue 0..7.
                m[0] += p >> 16 & 0xff;
                m[1] += p >> 8 & 0xff;
                m[2] += p & 0xff;
            }
        for ( int c = 0; c < 3; ++c )
            m[c] /= size * size;
        return m;
    }

    private static int luma( BufferedImage image, int x, int y ) {
        final int[] m = mean( image, x, y, 5 );
        // Rec. 601 weights in thousandths, e.g. (150, 110, 90) gives (44850 + 64570 + 10260) /
        // 1000 = 119.
        return ( 299 * m[0] + 587 * m[1] + 114 * m[2] ) / 1000;
    }

    private static int chroma( BufferedImage image, int x, int y ) {
        final int[] m = mean( image, x, y, 20 );
        // Largest less smallest channel: 0 for gray, 60 for the orange (150, 110, 90).
        return Math.max( m[0], Math.max( m[1], m[2] ) ) - Math.min( m[0], Math.min( m[1], m[2] ) );
    }

    /** Red less blue of the gray ramp's middle. */
    private static int warmth( BufferedImage image ) {
        // The 20 px square at 150..170, 200..220 is below all patches, on ramp grays of about 116
        // to 123.
        final int[] m = mean( image, 150, 200, 20 );
        return m[0] - m[2];
    }

    /** The mean step in green between neighbors across the stripes. */
    private static double stripes( BufferedImage image ) {
        double sum = 0;
        for ( int y = 120; y < 160; ++y )
            for ( int x = 25; x < 75; ++x )
                sum += Math.abs( ( image.getRGB( x + 1, y ) >> 8 & 0xff ) - ( image.getRGB( x, y ) >> 8 & 0xff ) );
        // 40 rows by 50 columns give 2000 differences; on the unedited stripes half the steps are
        // 20, so about 10.
        return sum / 2000;
    }

    private static HttpResponse<byte[]> send( String method, String path, String xml ) throws Exception {
        // The XML goes as application/xml, and the response stays as bytes so images decode
        // intact.
        return server.sendBytes( method, path, xml == null ? null : "application/xml", xml );
    }
}
