package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The start as its users run it: ImageServer.main in a JVM of its own, with the tests' JVM
 * options, on a pictures folder made here; then reset, folder mirrors, a new pictures
 * folder and quit through it on its port.
 */
public class StartTest {

    @Test( timeout = 120000 )
    public void startResetMirrorNewFolderQuit() throws Exception {
        final File tmp = Files.createTempDirectory( "starttest" ).toFile();
        final File root = new File( tmp, "Pictures" ), out = new File( tmp, "out.txt" );
        assertTrue( new File( root, "trip/day" ).mkdirs() );
        for ( String name : new String[] { "trip/a.jpg", "trip/day/b.jpg" } )
            ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg",
                           new File( root, name ) );
        final List<String> command = new ArrayList<String>();
        command.add( System.getProperty( "java.home" ) + "/bin/java" );
        command.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments() );
        command.addAll( List.of( "-Drootdir=" + root, "-Duser.home=" + tmp,
            "-Djava.io.tmpdir=" + tmp, "-Dheartbeat=false",
            "-cp", System.getProperty( "java.class.path" ), ImageServer.class.getName() ) );
        final Process server = new ProcessBuilder( command ).redirectErrorStream( true )
                                                            .redirectOutput( out ).start();
        try {
            while ( !Files.readString( out.toPath() ).contains( "Server started" ) ) {
                assertTrue( Files.readString( out.toPath() ), server.isAlive() );
                Thread.sleep( 200 );
            }
            // A route answers from the pictures folder.
            assertTrue( call( "GET", "/list/trip", null ).contains( "a.jpg" ) );

            // The thumbnail cache emptied, the index made anew.
            assertTrue( call( "GET", "/image/trip/a.jpg?maxDimension=320", null ).startsWith( "200" ) );
            final File cache = new File( tmp, "ImageCache" );
            assertTrue( cache.list().length > 0 );
            assertEquals( "204 ", call( "GET", "/reset", null ) );
            assertEquals( 0, cache.list().length );
            while ( !call( "GET", "/calendarquery", null ).matches( "200 \\d{8}:2\\|" ) )
                Thread.sleep( 200 );

            // The mirror kept, the images under "trip" aliased under "copy".
            assertEquals( "200 Success", call( "POST", "/mirror", "from=trip&to=copy" ) );
            assertEquals( "200 Exists", call( "POST", "/mirror", "from=trip&to=copy" ) );
            assertEquals( "200 Failure", call( "POST", "/mirror", "to=copy" ) );
            assertEquals( "200 trip|copy\n", call( "GET", "/mirror", null ) );
            final Path alias = new File( root, "copy/day/b.jpg" ).toPath();
            while ( !Files.isSymbolicLink( alias ) )
                Thread.sleep( 200 );
            assertTrue( Files.isSameFile( alias, new File( root, "trip/day/b.jpg" ).toPath() ) );
            assertTrue( Files.isSymbolicLink( new File( root, "copy/a.jpg" ).toPath() ) );

            // A new pictures folder takes effect at once: the listing and search follow it.
            final File other = new File( tmp, "Other" );
            assertTrue( other.mkdir() );
            ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg",
                           new File( other, "c.jpg" ) );
            assertEquals( "204 ", call( "PUT", "/prefs/server",
                "<ServerPrefs><pref name=\"PicturesFolder\">" + other + "</pref></ServerPrefs>" ) );
            assertTrue( call( "GET", "/prefs/server", null ).contains( ">" + other + "<" ) );
            final String list = call( "GET", "/list/", null );
            assertTrue( list, list.contains( "c.jpg" ) && !list.contains( "trip" ) );
            final String query = "/query?q=PATH:" + tmp + "*";
            String found;
            while ( !( found = call( "GET", query, null ) ).contains( "c.jpg" ) ||
                    found.contains( "a.jpg" ) )
                Thread.sleep( 200 );

            // Quit ends the server.
            assertEquals( "204 ", call( "GET", "/quit", null ) );
            assertEquals( 0, server.waitFor() );
        }
        finally {
            server.destroyForcibly();
        }
    }

    /**
     * A request to the server's port, with a form, an XML document or none; answers the status
     * and the body.
     */
    private static String call( String method, String path, String body ) throws Exception {
        final HttpRequest.Builder b =
            HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + ImageServer.PORT + path ) );
        if ( body != null )
            b.header( "Content-Type", body.startsWith( "<" ) ? "application/xml" :
                                      "application/x-www-form-urlencoded" );
        b.method( method, body == null ? HttpRequest.BodyPublishers.noBody() :
                          HttpRequest.BodyPublishers.ofString( body ) );
        final HttpResponse<String> r =
            HttpClient.newHttpClient().send( b.build(), HttpResponse.BodyHandlers.ofString() );
        return r.statusCode() + " " + r.body();
    }
}
/* vim:set et sw=4 ts=4: */
