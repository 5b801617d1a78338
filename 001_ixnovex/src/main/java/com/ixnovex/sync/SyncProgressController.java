package com.ixnovex.sync;

import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.Folder;

/**
 * Callbacks are made from the synchronizing thread for every pair and for every one-sided entry.
 */
public interface SyncProgressController {
    public void restart();
    
    /**
     * Method that is called before a file is synced.
     * 
     * @param syncer The originating FileSynchronizer
     * @param src The source file
     * @param dest The destination file
     * @return true if synchronization of the two files should continue
     */
    public boolean preFileSync( FileSynchronizer syncer, FilesystemEntity src, FilesystemEntity dest );

    /**
     * Called before an entry that exists on only one side is copied into dest; returning false
     * skips that entry.
     */
    public boolean preFileSyncNew( FileSynchronizer syncer, FilesystemEntity src, Folder dest );
    
    /**
     * ex is null on success. dest may be null when the destination could not be created.
     */
    public void postFileSync( FileSynchronizer syncer, FilesystemEntity src, FilesystemEntity dest, Exception ex  );
    
    /**
     * A message indicating that the synchronization should stop.
     */
    public void interrupt();
}
