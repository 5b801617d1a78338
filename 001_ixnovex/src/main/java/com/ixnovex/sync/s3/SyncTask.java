/*
 * Carries out one S3 synchronization step for a single local file, chosen by TaskType: upload,
 * download, conflict resolution, local delete or remote delete marker. Objects live at s3Prefix
 * plus the handle's key and are moved with the jets3t S3Service. Each step records its result in
 * the LocalFileHandle properties (MD5 hashes, their timestamp, the deleted and confirm-delete
 * flags) and flushes them to the property file. runTask wraps each step in start and end notices
 * to an optional progress monitor.
 */
package com.ixnovex.sync.s3;

import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.jets3t.service.S3Service;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.ServiceUtils;

public class SyncTask implements Task {
    
    /**
     * During a download the monitor gets the running byte total once at least this many bytes have
     * arrived since the last notice.
     */
    private static final int BYTES_NOTIFICATION_DELTA = 1024;
    private static final int BUFFER_SIZE = 1024;
    private static final String TEMP_PREFIX = "lcsync";
    private static final String TEMP_SUFFIX = "tmp";

    /**
     * SYNC_CONFLICT needs a non-null conflict handle; the other types use only the local handle.
     */
    public enum TaskType {SYNC_UP_COPY, SYNC_DOWN_COPY, SYNC_CONFLICT, SYNC_DOWN_DELETE, SYNC_UP_DELETE}

    private TaskType type;    
    private S3Service service;
    private S3Bucket bucket;
    private String s3Prefix;
    private LocalFileHandle localFile;
    private LocalFileHandle conflictFile;
    
    public SyncTask(TaskType type, S3Service service, S3Bucket bucket, String s3Prefix, LocalFileHandle localFileHandle, LocalFileHandle conflictFile) {
        this.type = type;
        this.service = service;
        this.s3Prefix = s3Prefix;
        this.bucket = bucket;
        this.localFile = localFileHandle;
        this.conflictFile = conflictFile;
    }
    
    public File getLocalFile() {
        return localFile.getFile();
    }

    public File getConflictFile() {
        return (conflictFile != null ? conflictFile.getFile() : null);
    }

    public void runTask(SyncTaskProgressMonitor monitor) {
        if (monitor != null) {
            monitor.taskNotifyStartTransfer(this);
        }
        // Any Throwable from the step is caught and passed to taskNotifyEndTransfer, where null
        // means success; with a null monitor a failure goes unreported.
        Throwable result = null;
        try {
            switch (type) {
            case SYNC_DOWN_COPY:
                runSyncDownCopy(monitor);
                break;
            case SYNC_UP_COPY:
                runSyncUpCopy(monitor);
                break;
            case SYNC_CONFLICT:
                    runSyncConflict(monitor);
                    break;
            case SYNC_DOWN_DELETE:
                runSyncDownDelete(monitor);
                break;            
            case SYNC_UP_DELETE:
                runSyncUpDelete(monitor);
                break;            
            default:
                break;
            }
        } catch (Throwable t) {
            result = t;
        }	
        if (monitor != null) {
            monitor.taskNotifyEndTransfer(this, result);
        }
    }

    private void runSyncUpDelete(SyncTaskProgressMonitor monitor) throws Exception {
    	
        String deleteIt = localFile.getProperty("ixnovex-confirm-delete");
	
        // Only the exact value TRUE performs the delete; null or ? asks for confirmation, and any
        // other value does nothing.
        if (deleteIt !=null && deleteIt.equals("TRUE")) {
		    // The remote object is not removed. It is overwritten with an empty body flagged
		    // ixnovex-deleted, so other clients can see the deletion.
		    S3Object s3Object = new S3Object(s3Prefix + localFile.getKey());
		    s3Object.setAcl(AccessControlList.REST_CANNED_PRIVATE);
		    s3Object.addMetadata("jets3t-original-file-date-iso8601", ServiceUtils.formatIso8601Date(new Date()));
		    s3Object.setContentType("application/octet-stream");
		    s3Object.addMetadata("ixnovex-deleted","true");
		    s3Object.setContentLength(0);
		    // The stream ends on its first read, which matches the content length of 0.
		    s3Object.setDataInputStream(new InputStream() {
		            // 0 byte file.
		            public int read() throws IOException {
		                return -1;
		            }
		    });
		    service.putObject(bucket,s3Object);
		    // Locally the hashes are dropped and the file is marked deleted, while the
		    // confirm-delete value stays TRUE.
		    localFile.removeProperty("ixnovex-md5-hash");
		    localFile.removeProperty("ixnovex-md5-timestamp");
		    localFile.setProperty("ixnovex-deleted", "true");
		    localFile.flush();
        
        } else if(deleteIt==null || deleteIt.equals("?")){
        	
        	// ? means a delete is awaiting confirmation. ask user.
        	
        	localFile.setProperty("ixnovex-confirm-delete", "?");
        	
        	
        	// The ? set above marks the file as waiting for an answer. The event carries the
        	// file's server path so the user can be asked, and nothing is uploaded.
        	RemoteServiceEvent evt = new RemoteServiceEvent(
        			"Amazon",
        			RemoteServiceEvent.SyncEvent.confirmdelete,
        			RemoteServiceEvent.SyncAction.start
        	);
        	
        	// get this as a path for the WS
        	
        	evt.data = RestletUtil.getServerPathOf(localFile.getFile().getAbsolutePath());
        	
            // notify the web service listeners
            
            for (RemoteStatusListener listener : WebService.listeners) {
            	
                listener.statusChanged(evt);
            
            }

        	
        }	   	
    }

    private void runSyncDownDelete(SyncTaskProgressMonitor monitor) {
        // The file is removed but its handle is still flushed, so the property file keeps the
        // deleted mark.
        FileUtil.delete( new File[] { localFile.getFile() }, null, false, null );
        localFile.removeProperty("ixnovex-md5-hash");
        localFile.removeProperty("ixnovex-md5-timestamp");
        localFile.setProperty("ixnovex-deleted", "true");
        localFile.flush();		
    }

    private void runSyncConflict(SyncTaskProgressMonitor monitor) throws Exception {
        // The local copy is kept under the conflict name before the original and its property file
        // are removed.
        FileUtil.copyFile(getLocalFile(), getConflictFile());
        FileUtil.delete( new File[] { getLocalFile(), localFile.getPropertyFile() }, null, false, null );
        // The conflict copy is uploaded under its own key, then the remote version is downloaded
        // into the original path. Each nested task reports to the same monitor and catches its own
        // errors, so a failed upload does not stop the download.
        SyncTask uploadTask = new SyncTask(TaskType.SYNC_UP_COPY, service, bucket, s3Prefix, conflictFile, null);
        uploadTask.runTask(monitor);
        SyncTask downloadTask = new SyncTask(TaskType.SYNC_DOWN_COPY, service, bucket, s3Prefix, localFile, null);
        downloadTask.runTask(monitor);
    }

    private void runSyncUpCopy(SyncTaskProgressMonitor monitor) throws Exception {
        S3Object s3Object = new S3Object(s3Prefix + localFile.getKey());
        File uploadFile = localFile.getFile();
        
        // A missing file ends the step without an exception, so the monitor records it as a
        // success.
        if( !uploadFile.exists() ) {
            System.out.println("Couldn't find " + uploadFile.getAbsolutePath());
            return;
        }
        s3Object.setAcl(AccessControlList.REST_CANNED_PRIVATE);
        // The file's modification time travels as metadata, and runSyncDownCopy restores it on
        // download.
        s3Object.addMetadata("jets3t-original-file-date-iso8601", ServiceUtils.formatIso8601Date(new Date(uploadFile.lastModified())));
        s3Object.setContentType("application/octet-stream");
        s3Object.setContentLength(uploadFile.length());
        s3Object.setDataInputFile(uploadFile);
        InputStream inputStream = new BufferedInputStream(new FileInputStream(uploadFile));
        byte[] md5Hash = ServiceUtils.computeMD5Hash(inputStream);
        s3Object.setMd5Hash(md5Hash);
        service.putObject(bucket, s3Object);
        String md5HashHex = ServiceUtils.toHex(md5Hash);
        // Both hashes are set equal, and the timestamp is the upload time, not the file's
        // modification time.
        localFile.setProperty("ixnovex-md5-hash-at-sync", md5HashHex); 
        localFile.setProperty("ixnovex-md5-hash", md5HashHex); 
        localFile.setProperty("ixnovex-md5-timestamp", ServiceUtils.formatIso8601Date(new Date()));
        localFile.flush();
    }

    private void runSyncDownCopy(SyncTaskProgressMonitor monitor) throws Exception {
    	
        System.out.println("Syncing: " + localFile.getFile().getAbsolutePath());
        S3Object s3Object = service.getObject(bucket, s3Prefix + localFile.getKey());
        ensureDirectories( localFile.getFile() );
        
        // Data goes to a temporary file first, so a failed transfer leaves the existing local file
        // untouched.
        File target = File.createTempFile(TEMP_PREFIX,TEMP_SUFFIX);
        OutputStream out = new BufferedOutputStream( new FileOutputStream(target) );
        InputStream in = new BufferedInputStream( s3Object.getDataInputStream() );
        Exception exception = null;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int c;
            int done = 0;
            // Example: reads of 700 and 700 bytes leave the counter at 700 and then 1400, which
            // passes 1024, so done=1400 is sent and the counter resets to 0.
            int bytesSinceLastNotification = 0;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
                done += c;
                if (monitor != null) {
                    bytesSinceLastNotification += c;
                    if( bytesSinceLastNotification >= BYTES_NOTIFICATION_DELTA ) {
                        monitor.taskNotifyBytesTransferred(this, done);
                        bytesSinceLastNotification = 0;
                    }
                }
            }
        } catch( Exception e ) {
            exception = e;
        } finally {
            // The nested finally closes the output even when closing the input throws; a copy
            // error is rethrown only after both streams are closed.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
        s3Object.setDataInputStream(null);
        if( exception != null ) {
            throw exception;
        }
        // Only a complete download replaces the local file, and the temporary file is then
        // removed.
        FileUtil.copyFile(target, localFile.getFile());
        target.delete();

        s3Object.setDataInputFile(localFile.getFile());
        // The stored original date, when present, becomes the local modification time, so the
        // timestamp recorded below follows the remote copy rather than the download time.
        String metadataLocalFileDate = (String) s3Object.getMetadata( "jets3t-original-file-date-iso8601" );
        if (metadataLocalFileDate != null) {
        	  FileUtil.setLastModified(localFile.getFile(), ServiceUtils.parseIso8601Date(metadataLocalFileDate).getTime());
        } 
        String md5HashHex = s3Object.getMd5HashAsHex();
        // Clearing the mark revives a file that an earlier delete had flagged.
        localFile.removeProperty("ixnovex-deleted");
        // The hashes change only when the object supplies one; otherwise the previous values
        // remain.
        if (md5HashHex != null) {
            localFile.setProperty("ixnovex-md5-hash", md5HashHex);
            localFile.setProperty("ixnovex-md5-hash-at-sync", md5HashHex);
        }
        localFile.setProperty("ixnovex-md5-timestamp", ServiceUtils.formatIso8601Date(new Date(localFile.getFile().lastModified())));
        localFile.flush();
    }	

    private void ensureDirectories( File localFile ) throws Exception {
        File dir = localFile.getParentFile();
        // A parent named . is taken as existing, and no directory is created.
        if (".".equals(dir.getName())) {
            // just assume the '.' is really the ancestor
            return;
        }    
        if (dir.exists()) {
            if (dir.isDirectory()) {
                // okay
            } else {
                throw new IOException(dir + " exists but is not a directory");
            }
        } else {
            // A parent that exists as a plain file, or that mkdirs cannot create, raises an
            // IOException before any data is read.
            if( dir.mkdirs() ) {
                // okay
            } else {
                throw new IOException("Error creating directory: " + dir);
            }
        }
    }
    
    public String toString() {
        return "SyncTask: [" + type + " localFile: " + localFile.getFile().getAbsolutePath() + (conflictFile == null ? "" : " conflictFile: " + conflictFile.getFile().getAbsolutePath()) + "]";
    }
    
    /* Implementation of Task interface */
    
    public void doTask() {
        // Run from the task queue there is no monitor, so progress and failures are not reported.
        runTask(null);
    }
    
    public void dispose() {
    }
    
}
