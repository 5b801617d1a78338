/*
 * Drives the backup and remote-account jobs through form posts to a TestServer and checks the
 * results both in the server root and directly in the S3 bucket through a jets3t client. Setup
 * points user.home and the server root at fresh temp directories, registers Probe and S3Host, and
 * only then starts the server; teardown stops the backup service before the server.
 * backupRestoreUnlink is one ordered scenario: register, link, upload, lose locally, restore,
 * delete, unlink. Each step relies on the state the earlier ones left. The offline test makes the
 * account's web host answer 503 and calls Probe.register() again in its finally block.
 */
package com.ixnovex.imageserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.amazon.AmazonAuth;
import com.ixnovex.sync.s3.SynchronizerUtils;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jets3t.service.S3Service;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Hosts;
import stubs.photos.Probe;
import stubs.s3.S3Host;

/**
 * The S3 backup and Amazon's account over HTTP, through ImageServer's own routes,
 * against the S3 replacement (stubs.s3.S3Host).
 */
public class BackupTest {

    /**
     * Sent as the account's two tokens, key first and then secret, and reused to build the direct
     * S3 client that reads the bucket.
     */
    private static final String KEY = "AKIDBACKUPTEST", SECRET = "backup-test-secret";

    private static TestServer server;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        // Gives the run an empty home directory, so anything the server keeps under the home
        // starts fresh.
        System.setProperty( "user.home", Files.createTempDirectory( "backuphome" ).toString() );
        root = Files.createTempDirectory( "backuptest" ).toFile();
        RestletUtil.setServerRootDirectory( root );
        Probe.register();
        S3Host.register();
        server = new TestServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        post( "/backup", "action=stop" );
        server.stop();
    }

    /**
     * Register the account, link a folder, see the service back it up, lose it here, restore it
     * with a sync, unlink it.
     */
    @Test
    public void backupRestoreUnlink() throws Exception {
        // The key and the secret go in as two separate register posts with the same token
        // parameter; TestSuccess is expected only after both have been sent.
        assertEquals( "RegistrationSuccess", post( "/remoteauth", "action=register&service=Amazon&token=" + KEY ) );
        assertEquals( "RegistrationSuccess", post( "/remoteauth", "action=register&service=Amazon&token=" + SECRET ) );
        assertEquals( "TestSuccess", post( "/remoteauth", "action=test&service=Amazon" ) );

        final File trip = new File( root, "Trip" );
        new File( trip, "sub" ).mkdirs();
        // Two real images, one in a subfolder, so the backup has to walk nested folders; their
        // bytes and a.jpg's modification time are kept to check the restore.
        ImageIO.write( new BufferedImage( 32, 24, BufferedImage.TYPE_INT_RGB ), "jpg", new File( trip, "a.jpg" ) );
        ImageIO.write( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_RGB ), "png", new File( trip, "sub/b.png" ) );
        final byte[] a = Files.readAllBytes( new File( trip, "a.jpg" ).toPath() );
        final byte[] b = Files.readAllBytes( new File( trip, "sub/b.png" ).toPath() );
        final long aTime = new File( trip, "a.jpg" ).lastModified();

        // The upload runs in the background after the link answers, so the bucket is polled below
        // rather than read at once.
        assertEquals( "LinkSuccess", post( "/backup", "action=link&from=Trip&to=Amazon/Trip" ) );
        final S3Service s3 = new RestS3Service( new AWSCredentials( KEY, SECRET ) );
        final S3Bucket bucket = new S3Bucket( AmazonAuth.getBucketName() );
        // Keys are the target folder name plus the relative path, so the two files give exactly
        // two keys under the Trip/ prefix.
        waitFor( () -> s3.listObjects( bucket, "Trip/", null ).length == 2 );
        assertArrayEquals( b, s3.getObject( bucket, "Trip/sub/b.png" ).getDataInputStream().readAllBytes() );
        final long linkto = new File( root, "Amazon/Trip.linkto" ).length();
        // getspace answers bytes:count, counting the two images plus the Amazon/Trip.linkto file;
        // sizes 600, 90 and 40 would read 730:3.
        assertEquals( a.length + b.length + linkto + ":3", post( "/backup", "action=getspace" ) );

        // This machine loses the folder, its link and its properties; the backup offers it back.
        assertEquals( "success", post( "/backup", "action=stop" ) );
        // Removes the folder, its Amazon/Trip mirror, the link file and its stored properties, so
        // only the bucket still knows about Trip.
        FileUtil.delete( new File[] {
            trip, new File( root, "Amazon/Trip" ), new File( root, "Amazon/Trip.linkto" ),
            new File( SynchronizerUtils.getPropertyRoot(), "Trip" )
        }, null, true, null );
        // After refresh, Amazon/Trip exists again, built from what the bucket holds, and the sync
        // below pulls the files back into Trip.
        assertEquals( "success", post( "/backup", "action=refresh" ) );
        assertTrue( new File( root, "Amazon/Trip" ).isDirectory() );
        assertEquals( "SyncSuccess", post( "/backup", "action=sync&from=Amazon/Trip" ) );
        waitFor( () -> new File( trip, "sub/b.png" ).length() == b.length &&
                       new File( trip, "a.jpg" ).length() == a.length );
        assertArrayEquals( a, Files.readAllBytes( new File( trip, "a.jpg" ).toPath() ) );
        // The restore must keep the original modification time, not the time of download.
        assertEquals( aTime, new File( trip, "a.jpg" ).lastModified() );

        // Marked for deletion, the files leave the backup as empty objects flagged deleted.
        assertEquals( "success", post( "/backup", "action=savedir&from=Trip" ) );
        assertEquals( "success", post( "/backup", "action=deletedir&from=/Amazon/Trip" ) );
        // Deleted files stay in the bucket as zero-length objects with ixnovex-deleted set to
        // "true", so the wait is on length 0 rather than on the key vanishing.
        waitFor( () -> s3.getObjectDetails( bucket, "Trip/a.jpg" ).getContentLength() == 0 &&
                       s3.getObjectDetails( bucket, "Trip/sub/b.png" ).getContentLength() == 0 );
        assertEquals( "true", s3.getObjectDetails( bucket, "Trip/a.jpg" ).getMetadata( "ixnovex-deleted" ) );

        // Unlink empties the Trip/ prefix and removes the mirror folder, but the local Trip and
        // its files stay.
        assertEquals( "UnlinkSuccess", post( "/backup", "action=unlink&from=Trip" ) );
        assertEquals( 0, s3.listObjects( bucket, "Trip/", null ).length );
        assertFalse( new File( root, "Amazon/Trip" ).exists() );
        assertTrue( new File( trip, "a.jpg" ).exists() );
    }

    /**
     * Without connectivity a backup action fails with an offline event, and the account answers
     * "offline".
     */
    @Test
    public void offline() throws Exception {
        // Copy-on-write because events may be added from the service's threads while the test
        // reads the list.
        final List<RemoteServiceEvent> events = new CopyOnWriteArrayList<RemoteServiceEvent>();
        final RemoteStatusListener listener = events::add;
        WebService.listeners.add( listener );
        // Every request to the account's web host now gets a 503, which must count as no
        // connectivity.
        Hosts.serve( "www.amazon.com", x -> Hosts.answer( x, 503, "text/plain", "Down".getBytes() ) );
        try {
            assertEquals( "LinkFailure", post( "/backup", "action=link&from=Trip&to=Amazon/Trip" ) );
            assertTrue( events.contains( new RemoteServiceEvent( "Amazon",
                RemoteServiceEvent.SyncEvent.offline, RemoteServiceEvent.SyncAction.start ) ) );
            assertEquals( "offline", post( "/remoteauth", "action=test&service=Amazon" ) );
        }
        finally {
            // The listener is removed and Probe is registered again even when an assertion fails.
            WebService.listeners.remove( listener );
            Probe.register();
        }
    }

    /**
     * Returns only the body, which these routes use as their result word, such as LinkSuccess.
     */
    private static String post( String path, String form ) throws Exception {
        return server.send( "POST", path, "application/x-www-form-urlencoded", form ).body();
    }

    /**
     * Wait up to a minute for the background sync (which starts 10 seconds after it is asked).
     */
    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        // Polls every 250 ms; the check before each sleep fails the test once 60000 ms pass
        // without the condition holding, and an exception from the condition ends the wait at
        // once.
        for ( long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep( 250 ) )
            assertTrue( "timed out", System.currentTimeMillis() < end );
    }
}
