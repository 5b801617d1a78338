/*
 * Queued task that first calls synchronize(false) on the photostore, then synchronizes the single
 * given path; dispose does nothing, so once started it runs to the end.
 */
package com.ixnovex.services.remote;

import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.photostore.PhotoStore;

public class RemoteSyncTask implements Task {

    String path = null;
    PhotoStore service = null;

    public RemoteSyncTask(String ppath, PhotoStore pservice) {
        path = ppath;
        service = pservice;
    }

    @Override
    public void dispose() { }

    @Override
    public void doTask() {
        System.out.println("*** "+this.toString());
        service.synchronize(false);
        service.synchronize(path);
    }

    @Override
    public String toString() {
        return "RemoteSyncTask: "+path;
    }
}
