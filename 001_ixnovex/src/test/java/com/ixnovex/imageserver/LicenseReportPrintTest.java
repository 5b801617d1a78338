/*
 * Drives the /license, /reportbug and /remoteprint resources through the shared TestServer, with
 * the licensing, bug-report and print-service replacements registered before the server is built.
 * Each request is made with HttpURLConnection and reduced by call to one "status body" string, so
 * tests check the status with startsWith. What the server forwards elsewhere is read back from the
 * reports.example and print.example hosts, so the tests check what arrived, not only the server's
 * answer.
 */
package com.ixnovex.imageserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.license.Licensing;
import stubs.print.PrintService;
import stubs.reports.BugReports;

/**
 * The licence, bug report and print order jobs over HTTP, through
 * ImageServer's own routes, against the licence server and store stand-ins and the report and
 * print replacements.
 */
public class LicenseReportPrintTest {

    private static TestServer server;
    private static File root;
    /**
     * nanoTime makes the line unique to this run, so the report check cannot be met by a line an
     * earlier run left in the log.
     */
    private static final String LOG_LINE = "report test " + System.nanoTime() + "\n";

    @BeforeClass
    public static void start() throws Exception {
        Licensing.register();
        BugReports.register();
        PrintService.register();
        // The server log that a report carries, as the running server writes it.
        Files.writeString( Platform.getPlatform().getLogFile().toPath(), LOG_LINE,
                           StandardOpenOption.CREATE, StandardOpenOption.APPEND );
        root = Files.createTempDirectory( "printtest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A key refused with 400 and the licence unchanged; no trial, no purchase. */
    @Test
    public void licence() throws Exception {
        // The whole answer, status and body, is kept so the final equality shows the refused and
        // accepted actions left the licence as it was.
        final String before = call( "GET", server.url( "/license" ), null, null );
        assertTrue( before, before.startsWith( "200" ) && before.contains( "LicenseInfo" ) );
        assertTrue( post( "/license", "action=LICENSE&key=ABCD-1234" ).startsWith( "400" ) );
        assertTrue( post( "/license", "action=TRY" ).startsWith( "500" ) );
        assertTrue( post( "/license", "action=BUY" ).startsWith( "204" ) );
        assertEquals( before, call( "GET", server.url( "/license" ), null, null ) );
    }

    /** LICENSE without a key is a bad request. */
    @Test
    public void licenceWithoutKey() throws Exception {
        assertTrue( post( "/license", "action=LICENSE" ).startsWith( "400" ) );
    }

    /** The report received with its email, description and the server log. */
    @Test
    public void bugReport() throws Exception {
        assertTrue( post( "/reportbug", "email=ann%40example.com&description=It+broke" )
            .startsWith( "204" ) );
        // substring(4) drops the "200 " prefix that call adds; each remaining line starts with a
        // report ID, and the last is taken as the newest report.
        final String[] list =
            call( "GET", "http://reports.example/reports/", null, null ).substring( 4 ).split( "\n" );
        final String report =
            "http://reports.example/reports/" + list[ list.length - 1 ].split( " " )[0] + "/";
        assertEquals( "200 ann@example.com", call( "GET", report + "email", null, null ) );
        assertEquals( "200 It broke", call( "GET", report + "description", null, null ) );
        // endsWith, because the log file may hold earlier lines before the one appended at
        // start-up.
        assertTrue( call( "GET", report + "log", null, null ).endsWith( LOG_LINE ) );
    }

    /** The report server's refusal passed back with its status. */
    @Test
    public void bugReportRefused() throws Exception {
        // An email without @ is refused by the report server, and its 422 comes back through the
        // server unchanged.
        final String answer = post( "/reportbug", "email=nobody&description=It+broke" );
        assertTrue( answer, answer.startsWith( "422" ) );
    }

    /** The order received with its images, its page's URL answered. */
    @Test
    public void printOrder() throws Exception {
        final File a = new File( root, "a.jpg" );
        final File b = new File( root, "b c.jpg" );
        ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg", a );
        ImageIO.write( new BufferedImage( 24, 32, BufferedImage.TYPE_INT_RGB ), "jpg", b );
        // The space in "b c.jpg" is percent-encoded in the XML; the order page shows the decoded
        // name.
        final String answer = call( "PUT", server.url( "/remoteprint" ), "text/xml",
            "<files><file>a.jpg</file><file>b%20c.jpg</file></files>" );
        assertTrue( answer, answer.startsWith( "200 https://print.example/order/" ) );
        // Drops "200 " and trailing whitespace to leave the order URL.
        final String url = answer.substring( 4 ).trim();
        final String page = call( "GET", url, null, null );
        assertTrue( page, page.contains( "a.jpg" ) && page.contains( "b c.jpg" ) );
        // Index 1 is the second file listed, so its bytes must equal those of "b c.jpg" exactly.
        assertArrayEquals( Files.readAllBytes( b.toPath() ), bytes( url + "/1" ) );
    }

    private static String post( String path, String form ) throws Exception {
        return call( "POST", server.url( path ),
                     "application/x-www-form-urlencoded", form );
    }

    /** Make a request; answers the status and the response body. */
    private static String call( String method, String url, String type, String body )
        throws Exception
    {
        final HttpURLConnection c = (HttpURLConnection)new URL( url ).openConnection();
        c.setRequestMethod( method );
        if ( body != null ) {
            c.setDoOutput( true );
            c.setRequestProperty( "Content-Type", type );
            c.getOutputStream().write( body.getBytes( UTF_8 ) );
        }
        final int status = c.getResponseCode();
        // For a status of 400 or more HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it is null when no body came, leaving just the status and a
        // space.
        final InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return status + " " + ( in == null ? "" : new String( in.readAllBytes(), UTF_8 ) );
    }

    private static byte[] bytes( String url ) throws Exception {
        try ( InputStream in = new URL( url ).openStream() ) {
            return in.readAllBytes();
        }
    }
}
