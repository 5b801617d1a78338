/*
 * Exercises the folder routes of a TestServer over HTTP on files made under a temp server root. It
 * covers listings and the folder tree, WebDAV methods and their status codes, path escapes, the
 * change feed, alias equivalents, client and server preferences, show in folder and user order.
 * Setup swaps user.home for a temp directory, which teardown puts back, and initializes
 * Preferences. It makes the feed folders before the tree monitor's first scan and only then starts
 * the server. Each test works in its own top folder under the shared root. The helpers read names
 * and values out of XML bodies with regular expressions.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovex.imageserver.changes.ChangesService;
import com.ixnovex.imageserver.changes.MiscChange;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.map.BuildMapService;
import com.ixnovex.util.pref.Preferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The folder jobs over HTTP: listing, WebDAV, the change feed, folder equivalents,
 * client and server preferences, show in folder and user order,
 * through ImageServer's own routes, on folders made here.
 */
public class FolderJobsTest {

    private static TestServer server;
    private static File root;
    private static String home;

    @BeforeClass
    public static void start() throws Exception {
        // Kept so stop can put the real home back.
        home = System.getProperty( "user.home" );
        System.setProperty( "user.home", Files.createTempDirectory( "folderhome" ).toString() );
        root = Files.createTempDirectory( "foldertest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        Preferences.initialize();
        // Folders the feed test moves, there before the tree monitor's first scan.
        assertTrue( new File( root, "feed/from/album" ).mkdirs() );
        assertTrue( new File( root, "feed/to/album" ).mkdirs() );
        write( "feed/from/album/1.jpg", 10 );
        write( "feed/to/album/old.jpg", 10 );
        // Hands the root to the tree monitor directly, so its scan already holds the feed folders
        // when the move request arrives.
        ServerRootDirectoryTreeMonitor.INSTANCE.serverRootChanged( root );
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // The monitor is a shared INSTANCE, so it is disposed after the server stops.
        ServerRootDirectoryTreeMonitor.INSTANCE.dispose();
        System.setProperty( "user.home", home );
    }

    /** A folder's images by name, modification time and size; POST gives the folder tree. */
    @Test
    public void folderListing() throws Exception {
        final long now = System.currentTimeMillis();
        // Sizes 300, 100, 200 and ages 1000, 3000, 2000 s give three different orders: by time
        // oldest first b, c, a; by size descending a (300), c (200), b (100).
        write( "list/a.jpg", 300 ).setLastModified( now - 1000000 );
        write( "list/b.jpg", 100 ).setLastModified( now - 3000000 );
        write( "list/c.jpg", 200 ).setLastModified( now - 2000000 );
        // notes.txt is not an image and must not appear in any listing.
        write( "list/notes.txt", 10 );
        assertTrue( new File( root, "list/sub/deep" ).mkdirs() );
        assertTrue( new File( root, "list/other/hidden" ).mkdirs() );
        assertEquals( List.of( "a.jpg", "b.jpg", "c.jpg" ), listing( "/list/list" ) );
        assertEquals( List.of( "b.jpg", "c.jpg", "a.jpg" ), listing( "/list/list?order=MODTIME" ) );
        assertEquals( List.of( "a.jpg", "c.jpg", "b.jpg" ),
                      listing( "/list/list?order=SIZE&desc=true" ) );

        // The body is a text/uri-list whose # line is a comment; the tree must hold list, sub,
        // deep and other, four directories in all, so hidden is not listed.
        final String tree =
            server.send( "POST", "/list/list", "text/uri-list", "# tree\n/list/sub\n" ).body();
        final List<String> dirs = names( tree, "directory" );
        assertEquals( tree, 4, dirs.size() );
        assertTrue( tree, dirs.containsAll( List.of( "list", "sub", "deep", "other" ) ) );
        // Any other media type for this POST is refused with 415.
        assertEquals( 415, server.send( "POST", "/list/list", "text/plain", "/list/sub" ).statusCode() );
    }

    /** PUT, GET, MKCOL, COPY, MOVE, and DELETE into the trash. */
    @Test
    public void webDAV() throws Exception {
        // 201 when something is created, 204 when an existing file is replaced.
        assertEquals( 201, server.send( "MKCOL", "/webdav/dav", null, null ).statusCode() );
        assertEquals( 201, server.send( "PUT", "/webdav/dav/a.txt", "text/plain", "one" ).statusCode() );
        assertEquals( 204, server.send( "PUT", "/webdav/dav/a.txt", "text/plain", "two" ).statusCode() );
        assertEquals( "two", server.send( "GET", "/webdav/dav/a.txt", null, null ).body() );
        assertEquals( 201, server.send( "MKCOL", "/webdav/dav/col", null, null ).statusCode() );
        // dav adds the Destination header as a full URL under /webdav.
        assertEquals( 201, dav( "COPY", "/dav/a.txt", "/dav/col/b.txt" ) );
        assertEquals( "two", Files.readString( new File( root, "dav/col/b.txt" ).toPath() ) );
        assertEquals( 201, dav( "MOVE", "/dav/a.txt", "/dav/c.txt" ) );
        assertFalse( new File( root, "dav/a.txt" ).exists() );
        assertEquals( 201, dav( "MOVE", "/dav/c.txt", "/dav/col/c.txt" ) );
        assertEquals( "two", server.send( "GET", "/webdav/dav/col/c.txt", null, null ).body() );

        // DELETE moves the file into the freedesktop trash under the temp home, with files/
        // holding the content and info/ a .trashinfo whose Path is the URI-escaped original path.
        assertEquals( 204, server.send( "DELETE", "/webdav/dav/col/c.txt", null, null ).statusCode() );
        assertFalse( new File( root, "dav/col/c.txt" ).exists() );
        final File trash = new File( System.getProperty( "user.home" ), ".local/share/Trash" );
        assertEquals( "two", Files.readString( new File( trash, "files/c.txt" ).toPath() ) );
        assertTrue( Files.readString( new File( trash, "info/c.txt.trashinfo" ).toPath() )
            .contains( "Path=" + new File( root, "dav/col/c.txt" ).toURI().getRawPath() + '\n' ) );
    }

    /** WebDAV rules: the status of a copy or move by where it goes, and of a second MKCOL. */
    @Test
    public void copyAndMoveStatusCodes() throws Exception {
        write( "codes/x.jpg", 5 );
        write( "codes/y.jpg", 7 );
        // Overwrite: F forbids replacing y.jpg, hence 412; without it the copy replaces y.jpg
        // (204, not 201), and y.jpg takes x's 5 bytes.
        assertEquals( 412, dav( "COPY", "/codes/x.jpg", "/codes/y.jpg", "Overwrite", "F" ) );
        assertEquals( 204, dav( "COPY", "/codes/x.jpg", "/codes/y.jpg" ) );
        assertEquals( 5, new File( root, "codes/y.jpg" ).length() );
        // Moving onto itself is 403, into a missing parent 409, from a missing source 404, and a
        // COPY without Destination 400; MKCOL on an existing folder is 409.
        assertEquals( 403, dav( "MOVE", "/codes/x.jpg", "/codes/x.jpg" ) );
        assertEquals( 409, dav( "MOVE", "/codes/x.jpg", "/codes/none/x.jpg" ) );
        assertEquals( 404, dav( "COPY", "/codes/none.jpg", "/codes/z.jpg" ) );
        assertEquals( 400, server.send( "COPY", "/webdav/codes/x.jpg", null, null ).statusCode() );
        assertEquals( 409, server.send( "MKCOL", "/webdav/codes", null, null ).statusCode() );
    }

    /** A path that leads out of the server root is refused. */
    @Test
    public void pathEscapeRefused() throws Exception {
        // For each route, a path climbing above the root gets 403; the PUT is also checked on disk
        // to have written nothing beside the root.
        for ( String route : new String[] { "/webdav", "/list", "/user-order", "/info" } )
            assertEquals( route, 403, server.send( "GET", route + "/..", null, null ).statusCode() );
        assertEquals( 403, server.send( "MKCOL", "/webdav/../escaped", null, null ).statusCode() );
        assertEquals( 403, server.send( "PUT", "/webdav/../escaped.txt", "text/plain", "x" )
                                  .statusCode() );
        assertFalse( new File( root.getParentFile(), "escaped.txt" ).exists() );
    }

    /**
     * Misc changes, a moved folder's copy, copied and deleted events (the move falls back to
     * copying into the non-empty folder in its place) and the directory change.
     */
    @Test( timeout = 20000 )
    public void changeFeed() throws Exception {
        // Queued before the move, so the feed read below also carries a misc change.
        ChangesService.addChange( new MiscChange( "Client:terminated" ) );
        // 202 because the move onto a non-empty folder is completed later, as a copy followed by
        // deletes.
        assertEquals( 202, dav( "MOVE", "/feed/from/album", "/feed/to/album" ) );
        String feed = "";
        // Reads /changes until both the folder's webdav-deleted entry and its deleted directory
        // status have arrived; the bodies are appended so entries from earlier reads still count,
        // and the test timeout ends a feed that never gets there.
        while ( !has( feed, "<webdav-deleted [^>]*path=\"/feed/from/album\"" ) ||
                !has( feed, "<directory path=\"/feed/from/album\" [^>]*status=\"deleted\"" ) )
            feed += server.send( "GET", "/changes", null, null ).body();
        assertTrue( feed, has( feed, "<misc message=\"Client:terminated\"" ) );
        assertTrue( feed, has( feed, "<webdav-copy count=\"1\" [^>]*move=\"1\"" ) );
        assertTrue( feed, has( feed, "<webdav-copied [^>]*path-from=\"/feed/from/album/1.jpg\" "
                                     + "path-to=\"/feed/to/album/1.jpg\"" ) );
        assertTrue( feed, has( feed, "<webdav-deleted [^>]*path=\"/feed/from/album/1.jpg\"" ) );
        // The existing old.jpg stays: the moved files join the target instead of replacing it.
        assertTrue( new File( root, "feed/to/album/old.jpg" ).exists() );
        assertTrue( new File( root, "feed/to/album/1.jpg" ).exists() );
    }

    /**
     * The folder an alias stands for and the folders the links in it stand for, those under
     * the root only (not a sibling whose name starts with the root's).
     */
    @Test
    public void folderEquivalents() throws Exception {
        final File real = new File( root, "real" );
        final File copy = new File( root, "copy" );
        // Its path starts with the root's path, so it checks that the under-the-root test respects
        // folder boundaries.
        final File sibling = new File( root.getPath() + "-sibling" );
        assertTrue( real.mkdir() && copy.mkdir() && sibling.mkdir() );
        final Platform platform = Platform.getPlatform();
        platform.createAlias( real, new File( root, "alias" ) );
        platform.createAlias( copy, new File( real, "copy.lnk" ) );
        platform.createAlias( sibling, new File( real, "out.lnk" ) );
        // The links found by the background scan that the start queues.
        BuildMapService.linkList = null;
        BuildMapService.initBuildMapService();
        while ( BuildMapService.linkList == null )
            Thread.sleep( 200 );
        try {
            assertEquals( "/copy\n", server.send( "GET", "/info/real", null, null ).body() );
            assertEquals( "/real\n/copy\n", server.send( "GET", "/info/alias", null, null ).body() );
            // A link to the folder's own parent leads to no other folder.
            platform.createAlias( root, new File( real, "up.lnk" ) );
            // linkList is replaced by hand to hold only up.lnk, whose target is the root, a parent
            // of real, and the answer must then be empty.
            BuildMapService.linkList = new ArrayList<String>( List.of( real + "/up.lnk" ) );
            assertEquals( "", server.send( "GET", "/info/real", null, null ).body() );
        }
        finally {
            // linkList goes back to null and up.lnk is removed even when an assertion fails.
            BuildMapService.linkList = null;
            new File( real, "up.lnk" ).delete();
        }
    }

    /** A client preference stored, replaced, read and deleted by key. */
    @Test
    public void clientPreferences() throws Exception {
        final String path = "/prefs/client?key=view";
        // 201 for a new key and 204 for a replacement; below, a non-XML body gets 415, a key with
        // .. gets 403 and a missing key gets 400.
        assertEquals( 201, server.send( "PUT", path, "application/xml", "<v>1</v>" ).statusCode() );
        assertEquals( 204, server.send( "PUT", path, "application/xml", "<v>2</v>" ).statusCode() );
        assertEquals( "<v>2</v>", server.send( "GET", path, null, null ).body() );
        assertEquals( 204, server.send( "DELETE", path, null, null ).statusCode() );
        assertEquals( 404, server.send( "GET", path, null, null ).statusCode() );
        assertEquals( 415, server.send( "PUT", path, "text/plain", "2" ).statusCode() );
        assertEquals( 403, server.send( "PUT", "/prefs/client?key=../escape", "application/xml",
                                        "<v/>" ).statusCode() );
        assertEquals( 400, server.send( "GET", "/prefs/client", null, null ).statusCode() );
    }

    /** The typed server preferences read and set; bad or unknown values refused. */
    @Test
    public void serverPreferences() throws Exception {
        final String before = serverPrefs();
        // Each pref lists changeEffective, name and type in this order; prefValue relies on type
        // coming right after name.
        assertTrue( before, has( before, "<pref changeEffective=\"ON_RESTART\" "
                                         + "name=\"UseLocalFileCache\" type=\"Boolean\">" ) );
        // The preferences file may be the user's own: the values found are put back.
        final String cache = prefValue( before, "UseLocalFileCache" );
        final String tiles = prefValue( before, "TileCacheDirectory" );
        // The flipped value makes sure the PUT changes something, whatever the current setting.
        final String otherCache = String.valueOf( !Boolean.parseBoolean( cache ) );
        try {
            assertEquals( 204, putServerPref( "UseLocalFileCache", otherCache ) );
            assertEquals( 204, putServerPref( "TileCacheDirectory", root.getPath() ) );
            // A non-boolean for a Boolean pref, a directory that does not exist and an unknown
            // name are each refused with 400.
            assertEquals( 400, putServerPref( "UseLocalFileCache", "maybe" ) );
            assertEquals( 400, putServerPref( "TileCacheDirectory", root.getPath() + "/none" ) );
            assertEquals( 400, putServerPref( "NoSuchPref", "1" ) );
            assertEquals( 415, server.send( "PUT", "/prefs/server", "text/plain", "x" ).statusCode() );
            final String after = serverPrefs();
            assertEquals( otherCache, prefValue( after, "UseLocalFileCache" ) );
            assertEquals( root.getPath(), prefValue( after, "TileCacheDirectory" ) );
        }
        finally {
            // Puts back the values read at the start, even after a failure; the status codes are
            // not checked here.
            putServerPref( "UseLocalFileCache", cache );
            putServerPref( "TileCacheDirectory", tiles );
        }
    }

    /** The file handed to the desktop's file browser. */
    @Test
    public void showInFolder() throws Exception {
        final File file = write( "show/shown.jpg", 4 );
        // The log path comes from STUBS_DESKTOP_LOG, else stubs-desktop.log in TMPDIR, else in
        // /tmp.
        final String env = System.getenv( "STUBS_DESKTOP_LOG" );
        final File log = env != null ? new File( env ) : new File(
            System.getenv( "TMPDIR" ) != null ? System.getenv( "TMPDIR" ) : "/tmp",
            "stubs-desktop.log"
        );
        assertEquals( 204, server.send( "GET", "/show/show/shown.jpg", null, null ).statusCode() );
        // The log line must show a call to the file manager's ShowItems with the file's URI.
        assertTrue( Files.readString( log.toPath() ).contains(
            "org.freedesktop.FileManager1.ShowItems array:string:" + file.toPath().toUri() ) );
        assertEquals( 404, server.send( "GET", "/show/show/none.jpg", null, null ).statusCode() );
    }

    /** A folder's user order stored, read, used by the listing and deleted. */
    @Test
    public void userOrder() throws Exception {
        write( "order/a.jpg", 1 );
        write( "order/b.jpg", 1 );
        write( "order/c.jpg", 1 );
        // The second PUT replaces the whole order (204), dropping b.jpg from it.
        assertEquals( 201, server.send( "PUT", "/user-order/order", "text/plain", "c.jpg\nb.jpg\n" )
                                  .statusCode() );
        assertEquals( 204, server.send( "PUT", "/user-order/order", "text/plain", "c.jpg\na.jpg\n" )
                                  .statusCode() );
        assertEquals( "c.jpg\na.jpg\n", server.send( "GET", "/user-order/order", null, null ).body() );
        // Files named in the order come first, in that order, then the rest: c, a, then b; after
        // the delete, the listing falls back to name order.
        assertEquals( List.of( "c.jpg", "a.jpg", "b.jpg" ), listing( "/list/order?order=USER" ) );
        assertEquals( 415, server.send( "PUT", "/user-order/order", "application/xml", "<a/>" )
                                  .statusCode() );
        assertEquals( 204, server.send( "DELETE", "/user-order/order", null, null ).statusCode() );
        assertEquals( 404, server.send( "GET", "/user-order/order", null, null ).statusCode() );
        assertEquals( List.of( "a.jpg", "b.jpg", "c.jpg" ), listing( "/list/order?order=USER" ) );
    }

    /** A COPY or MOVE of a path under /webdav to another, with further headers. */
    private static int dav( String method, String from, String to, String... headers )
        throws Exception
    {
        // Arrays.asList is fixed-size, so the headers are copied into a list that can take the
        // Destination pair; the list alternates header names and values.
        final List<String> h = new ArrayList<String>( Arrays.asList( headers ) );
        h.addAll( List.of( "Destination", server.url( "/webdav" + to ) ) );
        return server.send( method, "/webdav" + from, null, null, h.toArray( new String[0] ) )
                     .statusCode();
    }

    private static boolean has( String xml, String regex ) {
        // find, not matches, so the pattern may hit anywhere in the body.
        return Pattern.compile( regex ).matcher( xml ).find();
    }

    private static List<String> listing( String path ) throws Exception {
        final HttpResponse<String> r = server.send( "GET", path, null, null );
        assertEquals( r.body(), 200, r.statusCode() );
        return names( r.body(), "file" );
    }

    /** The names of the elements of the given tag, in document order. */
    private static List<String> names( String xml, String tag ) {
        final List<String> names = new ArrayList<String>();
        final Matcher m = Pattern.compile( '<' + tag + "\\s[^>]*\\sname=\"([^\"]*)\"" ).matcher( xml );
        while ( m.find() )
            names.add( m.group( 1 ) );
        return names;
    }

    private static int putServerPref( String name, String value ) throws Exception {
        // Sends one pref in a ServerPrefs document and returns only the status.
        return server.send( "PUT", "/prefs/server", "application/xml",
            "<ServerPrefs><pref name=\"" + name + "\">" + value + "</pref></ServerPrefs>"
        ).statusCode();
    }

    private static String prefValue( String prefs, String name ) {
        final Matcher m =
            Pattern.compile( "name=\"" + name + "\" type=\"\\w+\">([^<]*)<" ).matcher( prefs );
        assertTrue( prefs, m.find() );
        return m.group( 1 );
    }

    private static String serverPrefs() throws Exception {
        return server.send( "GET", "/prefs/server", null, null ).body();
    }

    /** A file of the given size under the root, with its folders. */
    private static File write( String path, int size ) throws Exception {
        final File file = new File( root, path );
        // Parents are made first, so a path such as list/sub/x.jpg works on a fresh root; the file
        // is zero-filled to the given size.
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), new byte[ size ] );
        return file;
    }
}
/* vim:set et sw=4 ts=4: */
