/*
 * Synchronizes two file trees in both directions and can run as a queued Task. The walk pairs
 * folder entries by sorted name. An entry found on only one side is created and copied on the
 * other. A file found on both sides is copied one way, chosen from each file's MTIME and the
 * other's SYNCTIME. setEventListener must be called before sync or doTask: the controller is reset
 * at the start, can veto each copy, and is told the result of each copy.
 */
package com.ixnovex.sync;

import com.ixnovex.fs.AbstractFile;
import com.ixnovex.fs.FilesystemEntity;
import com.ixnovex.fs.FilesystemOperations;
import com.ixnovex.fs.Folder;
import com.ixnovex.imageserver.util.queue.Task;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is bi-directional synchronization of two file hierarchies.
 */
public class FileSynchronizer implements Task {
    /**
     * A null root makes sync return at once, before the controller is touched.
     */
    private FilesystemEntity entity1;
    private FilesystemEntity entity2;
    
    private SyncProgressController controller;
    
    /**
     * Construct a synchronizer for entity1 to entity2.
     * 
     * @param entity1 The first entity.
     * @param entity2 The second entity.
     */
    public FileSynchronizer(FilesystemEntity entity1, FilesystemEntity entity2) {
        this.entity1 = entity1;
        this.entity2 = entity2;
    }

    public void setEventListener(SyncProgressController controller) {
        this.controller = controller;
    }

    public SyncProgressController getEventListener() {
        return controller;
    }
    
    public FilesystemEntity getSource() {
        return entity1;
    }
    
    public FilesystemEntity getTarget() {
        return entity2;
    }
    
    public String toString() {
        return "Sync " +entity1.getName() + " -> " + entity2.getName();
    }

    public void sync() {
        if( entity1 == null || entity2 == null ) {
            return;
        }
        System.out.println("*** " + toString());
            
        // The controller is reset once per run, before any pre or post callback of the walk.
        controller.restart();
        sync( entity1, entity2 );
    }
    
    // class Task
    
    public void doTask() {
        sync();
    }
    
    public void dispose() {
        // The walk has no stop flag of its own, so the controller is what can end it, for example
        // by returning false from preFileSync.
        getEventListener().interrupt();
    }
    
    // end class Task
    
    private void sync( FilesystemEntity e1, FilesystemEntity e2 ) {
        if( e1 == null || e2 == null ) {
            return;
        }

        // Thrown when names match but one side is a file and the other a folder; syncFolder does
        // not catch it, so it leaves the folder loop and its callers.
        if( e1.getType() != e2.getType() ) {
            throw new IllegalArgumentException("Source and target need to be of the same type.");
        }
        
        switch( e1.getType() ) {
            case FILE:
                // Only the target side is locked, and each nested level locks its own target
                // child, so a deep walk holds one lock per folder level.
                synchronized(e2) {
                    syncFile( (AbstractFile) e1, (AbstractFile) e2 );
                }
                break;
            case FOLDER:
                synchronized(e2) {
                    syncFolder( (Folder) e1, (Folder) e2);
                }
                break;
        }
    }
    
    private void syncFolder( Folder f1, Folder f2 ) {
        List<FilesystemEntity> f1Files = f1.getContents();
        List<FilesystemEntity> f2Files = f2.getContents();
        
        Comparator<FilesystemEntity> comp = new Comparator<FilesystemEntity>() {
            public int compare(FilesystemEntity o1, FilesystemEntity o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };
        
        // Both listings are sorted in place by the same name order, which the merge relies on to
        // pair entries of equal name.
        Collections.sort( f1Files, comp );
        Collections.sort( f2Files, comp );
        
        FilesystemEntity fe1 = null;
        FilesystemEntity fe2 = null;

        Iterator<FilesystemEntity> i = f1Files.iterator();
        Iterator<FilesystemEntity> j = f2Files.iterator();

        // merge the two sorted listings by name
        while( i.hasNext() || j.hasNext() || fe1 != null || fe2 != null ) {
            if( fe1 == null && i.hasNext() ) {
                fe1 = i.next();
            }
            
            if( fe2 == null && j.hasNext() ) {
                fe2 = j.next();
            }
            
            if( fe1 == null && fe2 == null ) {
                break;
            }
            
            int c = 0;
            
            // An exhausted side counts as larger, so what is left on the other side goes to
            // syncNew. Example: f1 [a, c] and f2 [b, c]: a sorts before b, so a is copied into f2;
            // c sorts after b, so b is copied into f1; then c matches c and recurses.
            if( fe1 == null ) {
                c = 1;
            } else if( fe2 == null ) {
                c = -1;
            } else {
                c = comp.compare(fe1, fe2);
            }
            
            if( c < 0 ) {
                // file only exists in f1
                syncNew( fe1, f2 );
                fe1 = null;
            } else if ( c > 0 ) {
                // file only exists in f2
                syncNew( fe2, f1 );
                fe2 = null;
            } else {
                // files have the same name, check if sync required
                if( !controller.preFileSync( this, fe1, fe2 ) ) {
                    // A veto here abandons every remaining entry of this folder, not just this
                    // pair.
                    return;
                }
                
                // For two files this reaches syncFile, which may still find that no copy is
                // needed.
                sync( fe1, fe2 );
                fe1 = fe2 = null;
            }
        }
    }
    
    private void syncNew( FilesystemEntity fe, Folder folder ) {
        Exception ex = null;
        
        FilesystemEntity dfe = null;
        
        try {
            // A veto skips this entry, and postFileSync is not called for it.
            if( !controller.preFileSyncNew( this, fe, folder ) ) {
                return;
            }

            switch( fe.getType() ) {
                case FILE:
                    AbstractFile dest = folder.createNewFile( fe.getName() );
                    dfe = dest;
                    FilesystemOperations.copy( (AbstractFile) fe, dest );
                    break;
                case FOLDER:
                    Folder destFolder = folder.createNewFolder( fe.getName() );
                    dfe = destFolder;
                    // When the new folder is empty, syncing the source against it sends every
                    // child through syncNew and copies the whole subtree.
                    sync( (Folder) fe, destFolder );
                    break;
            };
        } catch( Exception e ) {
            e.printStackTrace();
            ex = e;
        }
        // ex is null on success; dfe stays null if creation failed or preFileSyncNew threw.
        controller.postFileSync( this, fe, dfe, ex );
    }
        
    private void syncFile( AbstractFile f1, AbstractFile f2 ) {
        if( !syncRequired( f1, f2 ) ) {
            return;
        }

        AbstractFile[] fPair = new AbstractFile[] {f1, f2};
        
        // After this call fPair[0] is the source and fPair[1] the target, and both callbacks
        // receive them in that order.
        determineSourceAndTarget(fPair);

        if( !controller.preFileSync( this, fPair[0], fPair[1] ) ) {
            return;
        }

        Exception ex = null;
        try {
            FilesystemOperations.copy( fPair[0], fPair[1] );
        } catch( IOException e ) {
            e.printStackTrace();
            ex = e;
        }
        controller.postFileSync( this, fPair[0], fPair[1], ex );
    }
    
    private void determineSourceAndTarget(AbstractFile[] pair) {
        // Both attributes must be set, because a null Long is unboxed by the comparison and throws
        // NullPointerException.
        Long f2MTime = (Long) pair[1].getAttributeValue("com.ixnovex.fs.MTIME");
        Long f1SyncTime = (Long) pair[0].getAttributeValue("com.ixnovex.fs.SYNCTIME");
        
        // Example: pair[0] SYNCTIME 100 and pair[1] MTIME 150 swap the pair, so file 2 is copied
        // over file 1; with MTIME 90, file 1 stays the source.
        if( f2MTime > f1SyncTime ) {
            // file1 wins if the last stored synctime is larger than the file 2 mtime
            
            // switch source and target, because file2 has modifications we need to push down
            AbstractFile temp = pair[0];
            pair[0] = pair[1];
            pair[1] = temp;
        }
    }
    
    private boolean syncRequired( FilesystemEntity f1, FilesystemEntity f2 ) {
        Long f1MTime = (Long) f1.getAttributeValue("com.ixnovex.fs.MTIME");
        Long f2MTime = (Long) f2.getAttributeValue("com.ixnovex.fs.MTIME");
        
        Long f1SyncTime = (Long) f1.getAttributeValue("com.ixnovex.fs.SYNCTIME");
        Long f2SyncTime = (Long) f2.getAttributeValue("com.ixnovex.fs.SYNCTIME");
        
        // A copy is needed when either file changed after the other side's last sync. Example: f1
        // MTIME 200 against f2 SYNCTIME 150 gives true; MTIMEs 120 and 80 against SYNCTIMEs 150
        // and 150 give false.
        return (f1MTime > f2SyncTime) || (f2MTime > f1SyncTime);
    }
}
