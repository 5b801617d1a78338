/*
 * Background thread that detaches a photostore's local copy: cancels its queued full sync, resets
 * its last-check property to "0", clears stored properties, then deletes the folder or renames it
 * aside.
 */
package com.ixnovex.services.remote;

import com.ixnovex.imageserver.util.queue.TaskThreadController;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;

import java.io.File;

class RemoveThread extends Thread {
    
    PhotoStore service;
    boolean delete;
    
    protected RemoveThread(PhotoStore pservice, boolean pdelete) {
        service = pservice;
        delete = pdelete;
    }

    @Override
    public void run() {
        File root = service.getLocalRoot();
        // A new task's toString, "FullSyncTask: " plus store name, matches the queued task's
        // identity.
        TaskThreadController.removeTask((new FullSyncTask(service, false)).toString());
        // reset all the synced metadata
        FileMetadata.setProperty(service.getName() + "." + service.getName() + "." + WebService.LAST_CHECK, root.getParentFile(), "0");
        ((WebService)service).removeProperties(root);
        // delete or rename the folder
        if (delete) {
            FileUtil.delete(root, null, true, null);
        }
        else {
            // Picks the first free name: "FlickrArchived", then "FlickrArchived1",
            // "FlickrArchived2", and so on.
            File newname = new File(root.getParentFile(), root.getName()+"Archived");
            int i = 0;
            while (newname.exists()) {
                newname = new File(root.getParentFile(), root.getName()+"Archived" + ++i);
            }
            root.renameTo(newname);
        }
    } 
}
