/*
 * Acts as a photo store backed by a remote web service: it maps server paths to service names,
 * queues full or per-image sync tasks, downloads image bytes into a local file and merges stored
 * caption and tag values into the image's IPTC metadata. Per-image state (sync level, size, URL,
 * caption, tags, timestamps) is kept as FileMetadata properties in the image's folder, keyed by
 * store name, file name and label. synchronize(String) reads that state to choose between a
 * metadata refresh and a fresh download. download then calls updateMetadata, which writes the IPTC
 * fields and records FULL sync level, size and check time. A static listener list receives error
 * and message events.
 */
package com.ixnovex.services.remote;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.IPTCDirectory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.values.IM_String;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.imageserver.util.queue.TaskQueue;
import com.ixnovex.imageserver.util.queue.TaskThreadController;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.TextUtil;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class WebService implements PhotoStore {

    /**
     * Ordinals are stored as strings under SYNC_LEVEL: NONE=0, NEW=1, THUMBNAIL=2, FULL=3;
     * synchronize treats only 3 as a completed download.
     */
    public enum SYNC_LEVELS {NONE, NEW, THUMBNAIL, FULL}
    /**
     * Read by doSync; volatile so a write from one thread is seen by sync threads running
     * elsewhere.
     */
    private volatile boolean dispose;

    /**
     * Filled from platform exclude globs of the form "**|name" with the three-character prefix
     * cut, e.g. "**|cache" becomes "cache"; doSync matches these names exactly, not as patterns.
     */
    private ArrayList<String> DO_NOT_SYNC = new ArrayList<String>();

    public WebService() {
        Collection<String> exclude = Platform.getPlatform().getExcludeGlobs();
        for (String ex : exclude) {
            if (ex.startsWith("**|")) {
                DO_NOT_SYNC.add(ex.substring(3));
            }
        }
    }

    /**
     * Returns the first service in RemoteConstants.photostores whose root the server path equals
     * or lies under; the trailing-slash test means "/svc/album" matches "svc" but "/svcx" does
     * not, and null means no service matched.
     */
    public static String getWebServiceName(File dir) {
        // see if this is one we handle directly
        String path = RestletUtil.getServerPathOf(dir.getAbsolutePath());
        path = path.replace(File.separatorChar, '/');
        for (String serviceName : RemoteConstants.photostores) {
            if (path.startsWith("/" + serviceName + "/") || path.equals("/" + serviceName)) {
                return serviceName;
            }
        }
        return null;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as hex; if
     * MD5 is unavailable the stack trace is printed and an empty string returned.
     */
    public static String md5hash(String source) {
        String resp;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(source.getBytes());
            byte[] messageDigest = algorithm.digest();
            resp = (TextUtil.hexString(messageDigest));
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            resp = "";
        }
        return resp;
    }
    
    /**
     * Shared by all instances; addListener also registers each listener with FullSyncTask so
     * full-sync events reach the same receivers, and contains() keeps an equal listener from being
     * added twice to either list.
     */
    public static ArrayList<RemoteStatusListener> listeners = new ArrayList<RemoteStatusListener>();
    public static void addListener(RemoteStatusListener listener) {
        // don't re-add the same listener
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (!FullSyncTask.listeners.contains(listener)) {
            FullSyncTask.listeners.add(listener);
        }
    }

    /**
     * False once disposed or when the name is in DO_NOT_SYNC; otherwise true.
     */
    public boolean doSync(String name) {
        if (dispose) {
            return false;
        }
        if (DO_NOT_SYNC.contains(name)) {
            return false;
        }
        return true;
    }

    /**
     * Labels combined with the store name and file name to form the property keys used by
     * getProperty, setProperty and setProperties.
     */
    public static String CREATED = "created";
    public static String MODIFIED = "modified";
    public static String CAPTION = "caption";
    public static String TAGS = "tags";
    public static String SYNC_LEVEL = "syncLevel";
    public static String LAST_SYNC = "lastSync";
    public static String LAST_CHECK = "lastCheck";
    public static String ID = "id";
    public static String URL = "url";
    public static String THUMB = "thumbnail";
    public static String SIZE = "size";
    public static String TITLE = "title";
    public static String KEY = "key";
    public static String FILENAME = "filename";
    public static String REALNAME = "realname";

    /**
     * Returns true both on success and when source is null, in which case nothing is written;
     * false only when copying or renaming throws.
     */
    public boolean download (InputStream source, File dest) {
        System.out.println("*** Synchronizing " + dest.getName());
        OutputStream out = null;
        try {
            if (source != null) {
                FileUtil.mkdirs(dest.getParentFile());
                dest.createNewFile();
                // Bytes go to a sibling "<name>.tmp" first, so dest does not hold partial data
                // while the stream is still being read.
                File tmpFile = new File(dest.getParent(), dest.getName() + ".tmp");
                tmpFile.createNewFile();
                out = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[4000];
                int count = 0;
                while ((count = source.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.flush();
                out.close();

            // before moving image over to production directory, collect
            // current metadata
                try {
                    // Metadata is read from the existing dest and prepared for export before the
                    // rename replaces its contents, then written into the newly downloaded file.
                    ImageInfo imageInfo = ImageInfo.getInstanceFor(dest);
                    ImageType imageType = imageInfo.getImageType();
                    ImageMetadata metadata = imageInfo.getMetadata();
                    metadata.prepForExport(imageType, false);
                    FileUtil.rename(tmpFile, dest);

                    ImageInfo newInfo = ImageInfo.getInstanceFor(dest);
                    ImageType newType = newInfo.getImageType();
                    newInfo.setMetadata(metadata);
                    newType.writeMetadata(newInfo);
                } catch (Exception e) {
                    System.out.println("Missed metadata for " + dest.getName() + " : " + e.getMessage());
                }
                // If the metadata step threw before its rename, the temp file is still present;
                // this rename still moves the downloaded bytes into dest.
                if (tmpFile.exists()) {
                    FileUtil.rename(tmpFile, dest);
                }

                // Caption and tags are merged in and the sync properties recorded after every
                // download that reaches this point.
                updateMetadata(dest);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here whatever happened; out is still null if the failure
            // came before it was opened, and the empty catch absorbs that.
            try {
                source.close();
            } catch (Exception e) { }
            try {
                out.close();
            } catch (Exception e) { }
        }
        return true;
    }

    /**
     * The caption is replaced by the stored CAPTION property (empty if unset); keywords become the
     * union of existing IPTC keywords and the ";"-separated TAGS, blank entries skipped, e.g.
     * existing {"sea"} with tags "sea;sun; " gives {"sea","sun"}.
     */
    public boolean updateMetadata(File dest) {
        boolean status = true;
        try {
        // now insert caption and the keywords

            ImageInfo imageInfo = ImageInfo.getInstanceFor(dest);
            ImageMetadata metadata = imageInfo.getMetadata();
            metadata.putValue(IPTCDirectory.class, IPTCDirectory.CAPTION, new IM_String(getProperty(dest, CAPTION, "")));
                String[] keywordlist = new String[0];
                IM_Value value = metadata.getValue(IPTCDirectory.class, IPTCDirectory.KEYWORDS);
                if (value != null) {
                    keywordlist = value.getValues();
                }
                HashSet<String> set = new HashSet<String>();
                for (int i=0; i<keywordlist.length; i++) {
                    set.add(keywordlist[i]);
                }
                if (!getProperty(dest, TAGS, "").equals("")) {
                    String[] newtags = getProperty(dest, TAGS, "").split(";");
                    for (int i=0; i<newtags.length; i++) {
                        if (!newtags[i].trim().equals("")) {
                            set.add(newtags[i]);
                        }
                    }
                }
                // An empty set leaves the keyword field untouched rather than writing an empty
                // list.
                if (set.size() > 0) {
                    String[] keywords = set.toArray(new String[set.size()]);
                    value = new IM_String(keywords);
                    metadata.putValue(IPTCDirectory.class, IPTCDirectory.KEYWORDS, value);
                }
            imageInfo.getImageType().writeMetadata(imageInfo);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("*** Metadata add failed: " + e.getMessage());
            status = false;
        }
        // These properties are written even when the metadata write failed, so a false status
        // still marks the file FULL; SIZE uses the length after the metadata rewrite, which is
        // what synchronize later compares against.
        ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
        props.add(new PropertyHolder(dest, SYNC_LEVEL, new Integer(SYNC_LEVELS.FULL.ordinal()).toString()));
        props.add(new PropertyHolder(dest, LAST_SYNC, "0"));
        props.add(new PropertyHolder(dest, LAST_CHECK, new Long(new Date().getTime()).toString()));
        props.add(new PropertyHolder(dest, SIZE, new Long(dest.length()).toString()));
        setProperties(props);

        return status;
    }

    /**
     * True means the file is in sync; false makes synchronize call updateMetadata. Errors count as
     * in sync, so a broken file is not rewritten on every pass.
     */
    public boolean checkMetadata(File dest) {
        try {
            // In this class getSupportsTags returns false, so the check ends at once.
            if (!getSupportsTags()) {
                return true;
            }
            ImageInfo imageInfo = ImageInfo.getInstanceFor(dest);
            ImageMetadata metadata = imageInfo.getMetadata();
            IM_Value caption = metadata.getValue(IPTCDirectory.class, IPTCDirectory.CAPTION);
            // Out of sync when the image has no caption but one is stored, or when the image's
            // caption text differs from the stored one.
            if (caption == null && getProperty(dest, CAPTION, null) != null ||
                caption != null && !caption.toString().equals(getProperty(dest, CAPTION, ""))) {
                return false;
            }

            String[] keywordlist = new String[0];
            IM_Value value = metadata.getValue(IPTCDirectory.class, IPTCDirectory.KEYWORDS);
            if (value != null) {
                keywordlist = value.getValues();
            }
            HashSet<String> set = new HashSet<String>();
            for (int i=0; i<keywordlist.length; i++) {
                set.add(keywordlist[i]);
            }
            // Every non-blank trimmed stored tag must appear among the keywords; extra keywords in
            // the image do not count as a mismatch.
            if (!getProperty(dest, TAGS, "").equals("")) {
                String[] newtags = getProperty(dest, TAGS, "").split(";");
                for (int i=0; i<newtags.length; i++) {
                    if (!newtags[i].trim().equals("") && !set.contains(newtags[i].trim())) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            System.out.println("*** Metadata check failed: " + e.getMessage());
            return true;
        }
    }

    @Override
    public String getName() {
        return "";
    }

    public String getProperty(File dest, String label, String adefault) {
        return FileMetadata.getProperty(getName() + "." + dest.getName() + "." + label, dest.getParentFile(), adefault);
    }

    public void setProperty(File dest, String label, String value) {
        FileMetadata.setProperty(getName() + "." + dest.getName() + "." + label, dest.getParentFile(), value);
    }

    /**
     * create a full synchronization to the local drive, and to the metadata files
     *
     * @param shallow passed on to the sync task
     */
    @Override
    public void createFullSynchronizationTask(boolean shallow) {
        
        // The WebPlaces system property disables queuing when set to anything other than "true";
        // when absent it defaults to enabled.
        if (! System.getProperty("WebPlaces", "true").equals("true")) {
            return;
        }
        TaskThreadController.addToQueue(new FullSyncTask(this, shallow), TaskQueue.GENERAL_SYNC);
    }

    /**
     * create job to synchronize one image, described by its filename
     *
     * @param imageName the name of the image
     */
    @Override
    public void createSynchronizationTask(String imageName, int priority) {

        if (! System.getProperty("WebPlaces", "true").equals("true")) {
            return;
        }
        // The caller's priority selects the queue for this single-image task.
        TaskThreadController.addToQueue(new RemoteSyncTask(imageName, this), priority);
    }

    @Override
    public List<String> getContainers(String containerName) {
        return null;
    }

    @Override
    public boolean addContainer(String containerName, String imageName) {
        return false;
    }

    @Override
    public boolean removeContainer(String containerName) {
        return false;
    }

    @Override
    public List<String> getAlbums(String containerName) {
        return null;
    }

    @Override
    public String getCapabilities() {
        return null;
    }

    /**
     * Uses "/" as separator if present, else backslash; components are skipped until one equals
     * the store name case-insensitively, then the rest is appended to the local root, with "." and
     * ".." dropped. With store "svc", "a/svc/2020/x.jpg" becomes root/2020/x.jpg; with no match
     * the root itself is returned.
     */
    @Override
    public File getImageFileByName(String imageName) {
        // perform a synchronization in case a new image is needed
        synchronize(false);
        String[] path = new String[0];
        if (imageName.indexOf("/") > -1) {
            path = imageName.split("/");
        } else {
            path = imageName.split("\\\\");
        }
        boolean go = false;
        File newFile = getLocalRoot();
        for (String element : path) {
            if (go) {
                if (element.equals("..") || element.equals(".") ||
                    element.contains("/") || element.contains("\\")) {
                    continue;
                }
                newFile = new File(newFile, element);
            } else if (element.toLowerCase().equals(getName().toLowerCase())) {
                go = true;
            }
        }
        return newFile;
    }

    @Override
    public List<String> getImageNamesByTags(String tag) {
        return null;
    }

    @Override
    public List<String> getImageNamesInContainer(String containerName) {
        return null;
    }

    @Override
    public File getLocalRoot() {
        return null;
    }

    @Override
    public String getLogicalName(String physicalName) {
        // Inverse of getImageFileByName: e.g. "/data/svc/2020/x.jpg" with store "svc" gives
        // "svc/2020/x.jpg" on Unix; with no matching component only the store name is returned.
        String[] path = physicalName.split(Pattern.quote(File.separator));
        boolean go = false;
        String name = getName();
        for (String element : path) {
            if (go) {
                name = name + File.separator + element;
            } else if (element.toLowerCase().equals(getName().toLowerCase())) {
                go = true;
            }
        }
        return name;
    }

    @Override
    public boolean getSupportsTags() {
        return false;
    }

    @Override
    public List<String> getTagsOnImage(String imageName) {
        return null;
    }

    @Override
    public boolean remove(boolean delete) {
        // Removal runs on its own thread, so true is returned before it finishes and regardless of
        // its outcome.
        RemoveThread rt = new RemoveThread(this, delete);
        rt.start();
        return true;
    }

    /**
     * Recurses depth-first, clearing each subfolder's properties before those of the folder
     * itself.
     */
    protected void removeProperties(File dir) {
        File[] dirs = FileUtil.listFiles(dir);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                removeProperties(dirs[i]);
            }
        }
        FileMetadata.removeProperties(dir);
    }

    @Override
    public void synchronize(boolean forceRefresh) {
    }

    @Override
    public void synchronize(String imageName) {
        // check to see if this image is already downloaded or not
        File thisFile = getImageFileByName(imageName);
        // Missing properties default to "0", so an unseen file has level NONE and size 0 and
        // always goes to the download branch.
        int syncLevel = Integer.parseInt(getProperty(thisFile, SYNC_LEVEL, "0"));
        long size = Long.parseLong(getProperty(thisFile, SIZE, "0"));
        // Counts as already downloaded only when the level is FULL, the file exists, and its
        // length equals a stored size above zero.
        if (syncLevel == SYNC_LEVELS.FULL.ordinal() && 
            thisFile.exists() && size > 0 && thisFile.length() == size) {
            // already downloaded; only refresh the metadata if it differs
            if (! checkMetadata(thisFile)) {
                updateMetadata(thisFile);
            }
            return;
        }
        try {
            HttpURLConnection connect = null;
            // A blank URL property leaves the file untouched; errors from connecting or
            // downloading are printed and no properties change.
            if (! getProperty(thisFile, URL, "").trim().equals("")) {
                connect = (HttpURLConnection) new URL(getProperty(thisFile, URL, "")).openConnection();
                connect.connect();
                download(connect.getInputStream(), thisFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markOutOfSync(File file) {
        // Images found in the folder are set to "2" (THUMBNAIL), which is below FULL, so the next
        // synchronize on each re-downloads it; a null listing is ignored.
        File[] files = FileUtil.listFiles(file, new ImageFileFilter(), false, false);
        if (files != null) {
            for (File image : files) {
                setProperty(image, SYNC_LEVEL, "2");
            }
        }
    }

    public static void sendError(String service, String text) {
        // Both senders build an event with action stop and the text in data, differing only in the
        // SyncEvent type; listeners are called on the sender's thread.
        RemoteServiceEvent evt = new RemoteServiceEvent(service, RemoteServiceEvent.SyncEvent.error, RemoteServiceEvent.SyncAction.stop);
        evt.data = text;
        for (RemoteStatusListener listener : listeners) {
            listener.statusChanged(evt);
        }
    }

    public static void sendMessage(String service, String text) {
        RemoteServiceEvent evt = new RemoteServiceEvent(service, RemoteServiceEvent.SyncEvent.message, RemoteServiceEvent.SyncAction.stop);
        evt.data = text;
        for (RemoteStatusListener listener : listeners) {
            listener.statusChanged(evt);
        }
    }

    /**
     * First strips "&...;" spans, then every non-word character: "Tom &amp; Jerry's" becomes "Tom
     * Jerry's", then "TomJerrys". The loop stops when the first ";" is not after the first "&", so
     * "a;b&c;" keeps "&c;" until the second pass, giving "abc".
     */
    public static String getSafeFilename(String orig) {
        String sf = orig;
        // remove HTML entities
        while (sf.indexOf("&") > -1 && sf.indexOf(";") > sf.indexOf("&")) {
            sf = sf.substring(0, sf.indexOf("&")) + sf.substring(sf.indexOf(";") + 1);
        }
        // remove non-word characters
        sf = sf.replaceAll("[^\\w]", "");
        System.out.println("Replaced " + orig + " with " + sf);
        return sf;
    }

    /**
     * Builds one page element; url, boxLabel and boxValue children are left out when null, and all
     * values are inserted as given.
     */
    public static String getPageXML(int pageno, String text, String url, String boxLabel, String boxValue) {
        return "<page number='" + pageno + "'>" +
            "<text>" + text + "</text>" +
            (url == null ? "" : "<url>" + url + "</url>") +
            (boxLabel == null ? "" : "<boxLabel>" + boxLabel + "</boxLabel>") +
            (boxValue == null ? "" : "<boxValue>" + boxValue + "</boxValue>") +
            "</page>";
    }

    /**
     * Tries three probes in order and returns true on the first success: a reachability check of
     * one host with a 3000 ms timeout, then two HTTP requests that must answer 200. Failures of
     * the first two fall through; only the third's outcome decides false.
     */
    public static boolean isConnectivity() {
        try {
            System.out.println("Looking for ping.");
            boolean reachable = false;
            try {
                reachable = InetAddress.getByName("www.vendor-site.example").isReachable(3000);
                if (reachable) {
                    System.out.println("Got ping1.");
                    return true;
                }
            } catch (Exception ex) {
                System.out.println("No ping1: " + ex.getMessage());
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://www.google.com/").openConnection();
                // getResponseCode opens the connection and sends the request itself, so no
                // explicit connect call is needed.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    System.out.println("Got ping2");
                    return true;
                }
            } catch (Exception ex) {
                System.out.println("No ping2.");
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://www.amazon.com/").openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    System.out.println("Got ping3.");
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                System.out.println("No ping3.");
                return false;
            }
        } catch (Exception e) {
            System.out.println("Offline: " + e.getMessage());
            return false;
        }
    }


    /**
     * Writes all entries with one FileMetadata.setProperties call; an empty list writes nothing,
     * and a repeated key keeps the last value put into the map.
     */
    public void setProperties(ArrayList<PropertyHolder> list) {
        // get folder of first entry -- files must be in the same dir
        File file = null;
        HashMap<String, String> keyvalue = new HashMap<String, String>();
        for (PropertyHolder h : list) {
            if (file == null) {
                file = h.file.getParentFile();
            }
            keyvalue.put(getName() + "." + h.file.getName() + "." + h.key, h.value);
        }
        if (file == null) {
            return;
        }
        FileMetadata.setProperties(keyvalue, file);
    }

    protected class PropertyHolder {
        File file;
        String key;
        String value;

        public PropertyHolder(File pfile, String pkey, String pvalue) {
            file = pfile;
            key = pkey;
            value = pvalue;
        }
    }
}
