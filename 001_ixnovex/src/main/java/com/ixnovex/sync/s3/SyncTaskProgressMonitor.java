package com.ixnovex.sync.s3;

/**
 * Told by a {@link SyncTask} of its transfer: its start, the bytes done so far, and its end with
 * the failure that ended it, if any.
 */
public interface SyncTaskProgressMonitor {

    void taskNotifyStartTransfer(SyncTask task);

    void taskNotifyBytesTransferred(SyncTask task, long bytesDone);

    /**
     * @param result what the task threw, or null if it succeeded
     */
    void taskNotifyEndTransfer(SyncTask task, Throwable result);
}
