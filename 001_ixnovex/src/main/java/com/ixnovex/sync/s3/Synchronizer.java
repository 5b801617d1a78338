package com.ixnovex.sync.s3;

import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.amazon.AmazonAuth;
import com.ixnovex.sync.s3.SyncTask.TaskType;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.ServiceUtils;

/**
 * The S3 backup service. The backed-up folders (see {@link SynchronizerUtils}) are kept in step
 * with one bucket of the registered Amazon account, each file at the key "&lt;link name&gt;/&lt;path
 * below the folder linked to&gt;". A pass (an {@link S3Thread}) makes the sync tasks of each folder
 * and runs them; folders of the bucket that no link here stands for need a sync.
 */
public class Synchronizer {

    /** The bytes and the number of files that recursivelySum counted. */
    public static long sum;
    public static long num;

    /**
     * The bytes the backup may hold before the user must approve the overage ("approve" action).
     */
    private static final long ALLOWANCE = 5L * 1024 * 1024 * 1024;

    private static Synchronizer sync;
    private static S3Thread thread;
    private static boolean overage;

    private final S3Service service;
    private final S3Bucket bucket;

    private Synchronizer(S3Service pservice, S3Bucket pbucket) {
        service = pservice;
        bucket = pbucket;
    }

    /**
     * Start a pass over the backed-up folders, unless one is running, no account is registered or
     * the backup is over its allowance without approval.
     */
    public static synchronized void startSynchronizationService() {
        if (thread != null && thread.isAlive() || overage && !isOverageApproved()) {
            return;
        }
        try {
            if (connect() == null) {
                return;
            }
            refreshLists();
            thread = new S3Thread(sync, SynchronizerUtils.getServiceFolder(), "", new Monitor(), WebService.listeners);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            WebService.sendError("Amazon", "Unable to reach Amazon S3.");
        }
    }

    /**
     * Ask the running pass to stop after its current task; the next start connects anew.
     */
    public static synchronized void stop() {
        if (thread != null) {
            thread.dispose();
        }
        thread = null;
        sync = null;
    }

    /**
     * Start a new pass now.
     */
    public static synchronized void refresh() {
        stop();
        startSynchronizationService();
    }

    /**
     * Read the backed-up folders, list the folders of the bucket that need a sync and make a
     * plain folder in the Amazon folder for each.
     */
    public static synchronized void refreshLists() throws Exception {
        SynchronizerUtils.refresh();
        Synchronizer s = connect();
        if (s == null) {
            return;
        }
        Set<String> names = new TreeSet<String>();
        for (S3Object object : s.service.listObjects(s.bucket)) {
            int slash = object.getKey().indexOf('/');
            if (slash > 0) {
                names.add(object.getKey().substring(0, slash));
            }
        }
        names.removeAll(SynchronizerUtils.backedup);
        SynchronizerUtils.needsSync = new CopyOnWriteArrayList<String>(names);
        for (String name : names) {
            FileUtil.mkdirs(new File(SynchronizerUtils.getServiceFolder(), name));
        }
    }

    /**
     * Remove a folder from the backup: its objects, its link and its properties.
     *
     * @param path the folder's name in the Amazon folder, or its server path
     */
    public static synchronized void nuke(String path) throws Exception {
        String name = path.replaceFirst("^/?(Amazon/)?", "");
        Synchronizer s = connect();
        if (s != null) {
            for (S3Object object : s.service.listObjects(s.bucket, name + "/", null)) {
                s.service.deleteObject(s.bucket, object.getKey());
            }
        }
        File folder = SynchronizerUtils.getServiceFolder();
        FileUtil.delete(new File[] {
            new File(folder, name), new File(folder, name + ".lnk"), new File(folder, name + ".linkto"),
            new File(SynchronizerUtils.getPropertyRoot(), name)
        }, null, true, null);
        SynchronizerUtils.backedup.remove(name);
        SynchronizerUtils.needsSync.remove(name);
    }

    /**
     * "unregistered", "overage" (over the allowance, not approved), "syncing" or "idle".
     */
    public static synchronized String getStatus() {
        if (AmazonAuth.getCredentials() == null) {
            return "unregistered";
        }
        if (overage && !isOverageApproved()) {
            return "overage";
        }
        return thread != null && thread.isAlive() ? "syncing" : "idle";
    }

    /**
     * Add the sizes of the files under a folder to sum and their number to num; links are not
     * followed.
     */
    public static void recursivelySum(File dir) {
        File[] files = FileUtil.listFiles(dir);
        for (File file : files != null ? files : new File[0]) {
            if (Files.isSymbolicLink(file.toPath())) {
                continue;
            }
            if (file.isDirectory()) {
                recursivelySum(file);
            } else {
                sum += file.length();
                num++;
            }
        }
    }

    /**
     * Sum the bytes the bucket holds; over the allowance without approval, tell the client.
     */
    void checkSpace() throws S3ServiceException {
        long bytes = 0;
        for (S3Object object : service.listObjects(bucket)) {
            bytes += object.getContentLength();
        }
        overage = bytes > ALLOWANCE;
        if (overage && !isOverageApproved()) {
            WebService.sendMessage("Amazon", "overage:" + bytes);
        }
    }

    /**
     * The tasks that bring one backed-up folder and its objects in step, by the hashes recorded at
     * the last sync: new or changed files go up, files changed or restored remotely come down,
     * changes on both sides keep the local copy under a "-conflict" name, deletions on either side
     * are passed on (a local one once the user confirms it), and files marked for deletion leave
     * the backup.
     */
    Collection<SyncTask> createSyncTasks(String prefix, File root, String dir) throws Exception {
        File folder = SynchronizerUtils.getResolvedFile(new File(root, dir));
        Map<String,S3Object> remote = new HashMap<String,S3Object>();
        for (S3Object object : service.listObjects(bucket, prefix + dir + "/", null)) {
            remote.put(object.getKey().substring(prefix.length()), object);
        }
        List<SyncTask> tasks = new ArrayList<SyncTask>();
        Set<String> keys = new HashSet<String>();
        List<File> files = new ArrayList<File>();
        listFiles(folder, files);
        for (File file : files) {
            String key = dir + "/" + SynchronizerUtils.relative(folder, file);
            keys.add(key);
            LocalFileHandle local = new LocalFileHandle(key, file);
            TaskType type = getTaskType(local, remote.get(key));
            LocalFileHandle conflict = null;
            if (type == TaskType.SYNC_CONFLICT) {
                File conflictFile = new File(FileUtil.insertSuffix(file, "-conflict"));
                conflict = new LocalFileHandle(dir + "/" + SynchronizerUtils.relative(folder, conflictFile), conflictFile);
            }
            if (type != null) {
                tasks.add(new SyncTask(type, service, bucket, prefix, local, conflict));
            }
        }
        for (Map.Entry<String,S3Object> e : remote.entrySet()) {
            if (keys.contains(e.getKey()) || isDeleted(e.getValue())) {
                continue;
            }
            File file = new File(folder, e.getKey().substring(dir.length() + 1));
            LocalFileHandle local = new LocalFileHandle(e.getKey(), file);
            boolean synced = local.getProperty("ixnovex-md5-timestamp") != null;
            tasks.add(new SyncTask(synced ? TaskType.SYNC_UP_DELETE : TaskType.SYNC_DOWN_COPY, service, bucket, prefix, local, null));
        }
        return tasks;
    }

    /**
     * The task for a file that is here, or null if it is in step.
     */
    private TaskType getTaskType(LocalFileHandle local, S3Object object) throws Exception {
        boolean deleted = object != null && isDeleted(object);
        if ("TRUE".equals(local.getProperty("ixnovex-confirm-delete"))) {
            return object != null && !deleted ? TaskType.SYNC_UP_DELETE : null;
        }
        if (object == null) {
            return TaskType.SYNC_UP_COPY;
        }
        String hash = getLocalHash(local);
        String atSync = local.getProperty("ixnovex-md5-hash-at-sync");
        if (deleted) {
            boolean synced = local.getProperty("ixnovex-md5-timestamp") != null;
            return synced && hash.equals(atSync) ? TaskType.SYNC_DOWN_DELETE : TaskType.SYNC_UP_COPY;
        }
        String remoteHash = object.getETag().replace("\"", "");
        if (hash.equals(remoteHash)) {
            return null;
        }
        boolean localChanged = !hash.equals(atSync);
        boolean remoteChanged = !remoteHash.equals(atSync);
        if (localChanged && remoteChanged) {
            return TaskType.SYNC_CONFLICT;
        }
        return localChanged ? TaskType.SYNC_UP_COPY : TaskType.SYNC_DOWN_COPY;
    }

    /**
     * The recorded hash, or the file's own if it changed since it was recorded.
     */
    private static String getLocalHash(LocalFileHandle local) throws Exception {
        String hash = local.getProperty("ixnovex-md5-hash");
        String stamp = local.getProperty("ixnovex-md5-timestamp");
        if (hash == null || stamp == null || local.getFile().lastModified() > ServiceUtils.parseIso8601Date(stamp).getTime()) {
            InputStream in = new FileInputStream(local.getFile());
            try {
                hash = ServiceUtils.toHex(ServiceUtils.computeMD5Hash(in));
            } finally {
                in.close();
            }
        }
        return hash;
    }

    /**
     * An object some client deleted: empty and flagged "ixnovex-deleted".
     */
    private boolean isDeleted(S3Object object) throws S3ServiceException {
        return object.getContentLength() == 0 &&
            "true".equals(service.getObjectDetails(bucket, object.getKey()).getMetadata("ixnovex-deleted"));
    }

    /**
     * The files under a folder, but not hidden ones, links, or the Amazon folder.
     */
    private static void listFiles(File dir, List<File> list) {
        File[] files = FileUtil.listFiles(dir);
        for (File file : files != null ? files : new File[0]) {
            if (file.getName().startsWith(".") || Files.isSymbolicLink(file.toPath()) ||
                file.equals(SynchronizerUtils.getServiceFolder())) {
                continue;
            }
            if (file.isDirectory()) {
                listFiles(file, list);
            } else {
                list.add(file);
            }
        }
    }

    private static boolean isOverageApproved() {
        return LCPreferences.get("amazonOverage", "").equals("approved");
    }

    /**
     * The service and bucket of the registered account (the bucket made if missing), or null if
     * none is registered.
     */
    private static Synchronizer connect() throws S3ServiceException {
        AWSCredentials credentials = AmazonAuth.getCredentials();
        if (sync == null && credentials != null) {
            S3Service service = new RestS3Service(credentials);
            sync = new Synchronizer(service, service.getOrCreateBucket(AmazonAuth.getBucketName()));
        }
        return sync;
    }

    /**
     * Tells the client of the tasks that failed.
     */
    private static class Monitor implements SyncTaskProgressMonitor {

        public void taskNotifyStartTransfer(SyncTask task) {
        }

        public void taskNotifyBytesTransferred(SyncTask task, long bytesDone) {
        }

        public void taskNotifyEndTransfer(SyncTask task, Throwable result) {
            if (result != null) {
                result.printStackTrace();
                WebService.sendError("Amazon", "Unable to back up " + task.getLocalFile().getName() + ".");
            }
        }
    }
}
