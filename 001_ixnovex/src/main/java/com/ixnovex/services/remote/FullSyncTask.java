/*
 * Mirrors one photostore's remote container tree into a local folder under the server root
 * directory. Local folders and images the store no longer lists go to the trash, and each listed
 * image is handed to the photostore to synchronize. doTask checks connectivity, tells the shared
 * static listeners the sync has started, prunes top-level folders, then passes each sorted
 * container to recursiveSync, which prunes again and descends depth first. Each start event is
 * paired with a stop event, and the volatile dispose flag lets another thread halt the walk
 * between steps.
 */
package com.ixnovex.services.remote;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.DirectoryOnlyFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Handle the synchronization of one of the photostores */
public class FullSyncTask implements Task {
    private PhotoStore photostore;
    /**
     * When true, recursiveSync still prunes and descends but skips the per-image synchronize
     * calls, so only local deletions and folder creation happen.
     */
    private boolean shallow;

    // True when the task should be halted. Checked at various points in
    // doTask() and recursiveSync(). Set by dispose().
    private volatile boolean dispose;

    /* Listeners receiving status messages from the photostores. */
    public static ArrayList<RemoteStatusListener> listeners = new ArrayList<RemoteStatusListener>();

    public FullSyncTask(PhotoStore pphotostore, boolean pshallow) { 
        photostore = pphotostore;
        shallow = pshallow;
        dispose = false;
    }

    @Override
    public void dispose() {
        // Only raises the flag; the running walk sees it at its next check, so the current step
        // finishes first.
        dispose = true;
    }

    @Override
    public void doTask() {
        
        // An offline run returns before any event is sent, so listeners never see a start without
        // a matching stop.
        if (!WebService.isConnectivity()) {
            System.out.println("OFFLINE: " + this.toString());
            return;
        }
        System.out.println("*** "+this.toString()+" : "+
            (new java.util.Date()).toString());

        RemoteServiceEvent evt = new RemoteServiceEvent(photostore.getName(),
                RemoteServiceEvent.SyncEvent.synchronize,
                RemoteServiceEvent.SyncAction.start);
        for (RemoteStatusListener listener : listeners)
            listener.statusChanged(evt);

        // The empty name asks for the top-level containers; sorting makes albums get processed and
        // announced in alphabetical order.
        List<String> containers = photostore.getContainers("");
        Collections.sort(containers);

        // delete folders that aren't on the server anymore.
        File homedir = FileUtil.resolveAliasFile(new File(
            RestletUtil.getServerRootDirectory(), photostore.getName()));
        if (!homedir.exists() && !dispose) homedir.mkdirs();

        // When the store reports no containers, local subfolders are kept, because images then go
        // straight into homedir.
        if (containers.size() > 0) {
            File [] dirs = FileUtil.listFiles(homedir,
                    new DirectoryOnlyFilter(), false, false);
            for (File dir : dirs) {
                // Matching is by exact folder name, so a local folder whose name differs from the
                // remote container in any way is trashed.
                if (!containers.contains(dir.getName())) {
                    Platform.getPlatform().moveFilesToTrash(dir);
                }
            }
        }

        // if there are no containers, add files right to the root
        if (containers.isEmpty() && !dispose) {
            // Passing "" makes recursiveSync use homedir itself as the album folder, since new
            // File(homedir, "") resolves to homedir.
            recursiveSync("", homedir);
            evt = new RemoteServiceEvent(photostore.getName(),
                    RemoteServiceEvent.SyncEvent.synchronize,
                    RemoteServiceEvent.SyncAction.stop);
            for (RemoteStatusListener listener : listeners)
                listener.statusChanged(evt);
            return;
        }
        
        for (String album : containers) {
            // Breaking here skips the remaining albums' events, but the store-level stop below is
            // still sent.
            if (dispose) break;

            evt = new RemoteServiceEvent(photostore.getName() + "/" + album,
                    RemoteServiceEvent.SyncEvent.synchronize,
                    RemoteServiceEvent.SyncAction.start);
            for (RemoteStatusListener listener : listeners)
                listener.statusChanged(evt);

            System.out.println("Syncing "+album);
            recursiveSync(album, homedir);

            evt = new RemoteServiceEvent(photostore.getName() + "/" + album,
                RemoteServiceEvent.SyncEvent.synchronize,
                RemoteServiceEvent.SyncAction.stop);
            for (RemoteStatusListener listener : listeners)
                listener.statusChanged(evt);
        }
        evt = new RemoteServiceEvent(photostore.getName(),
                RemoteServiceEvent.SyncEvent.synchronize,
                RemoteServiceEvent.SyncAction.stop);
        for (RemoteStatusListener listener : listeners)
            listener.statusChanged(evt);
    }

    public void recursiveSync(String name, File root) {
        if (dispose) return;

        List<String> images = photostore.getImageNamesInContainer(name);

        File albumFile = new File(root, name);
        // Creates only the last level; its parent already exists because the walk reaches a child
        // only after its own folder was made.
        albumFile.mkdir();

        // check for obsolete images
        File[] filesthere = FileUtil.listFiles(albumFile, new ImageFileFilter(), false, false);
        if (filesthere != null) {
            for (int i = 0; i < filesthere.length; i++) {
                if (!images.contains(filesthere[i].getAbsolutePath())) {
                    System.out.println("Images doesn't contain " + filesthere[i].getName());
                    // Grace period of 5*60*1000 = 300000 ms: a file changed 2 minutes ago gives
                    // lastModified + 300000 > now, so it survives this pass.
                    if (filesthere[i].lastModified() + 5*60*1000 <= new Date().getTime()) {
                        File edited = new File(FileUtil.insertSuffix(filesthere[i],
                                ApplicationInfo.getEditFileSuffix()));
                        // An unlisted image is kept while its edited copy (same name with the edit
                        // suffix inserted) exists.
                        if (!edited.exists()) {
                            System.out.println("***Deleting file "+filesthere[i].getAbsolutePath()+" because edited "+edited.getAbsolutePath()+" doesn't exist.");
                            Platform.getPlatform().moveFilesToTrash(filesthere[i]);
                            // Clears the metadata stored in the file's folder under the key of
                            // store name, a dot and file name.
                            FileMetadata.removeAllProperties(photostore.getName()+"."+filesthere[i].getName(), filesthere[i].getParentFile());
                        }
                    }
                }
            }
        }

        for (String image : images) {
            // Uses continue rather than break, so the loop still runs through the whole list
            // without syncing.
            if (shallow || dispose) continue;
            photostore.synchronize(image);
        }

        List <String> nextSet = photostore.getContainers(name);
        Collections.sort(nextSet);

        // delete folders that aren't on the server anymore.
        if (nextSet.size() > 0) {
            File [] dirs = FileUtil.listFiles(albumFile,
                    new DirectoryOnlyFilter(), false, false);
            for (File dir : dirs) {
                if (!nextSet.contains(dir.getName())) {
                    Platform.getPlatform().moveFilesToTrash(dir);
                }
            }
        }

        if (!nextSet.isEmpty()) {
            RemoteServiceEvent evt;
    
            for (String image : nextSet) {
                evt = new RemoteServiceEvent(photostore.getName() + "/" + image,
                        RemoteServiceEvent.SyncEvent.synchronize,
                        RemoteServiceEvent.SyncAction.start);
                for (RemoteStatusListener listener : listeners)
                    listener.statusChanged(evt);
                // Children resolve under root/name, the album folder, so nesting follows the
                // remote tree: album "Trips" with child "Rome" lands in homedir/Trips/Rome.
                recursiveSync(image, new File(root, name));
                evt = new RemoteServiceEvent(photostore.getName() + "/" + image,
                        RemoteServiceEvent.SyncEvent.synchronize,
                        RemoteServiceEvent.SyncAction.stop);
                for (RemoteStatusListener listener : listeners)
                    listener.statusChanged(evt);
            }
        }
    }

    @Override
    public String toString() {
        // RemoveThread cancels a queued sync by building this same string, so the format doubles
        // as the task's identity in the queue.
        return "FullSyncTask: "+photostore.getName();
    }
}
