package com.ixnovex.util.file;

import java.io.File;

/**
 * A <code>FileDeleteMonitor</code> is told of each file or folder that
 * {@link FileUtil#delete} tries to delete.
 */
public interface FileDeleteMonitor {

    /**
     * A file or folder was to be deleted.
     *
     * @param file The file or folder.
     * @param success <code>true</code> only if it was deleted.
     */
    void fileDeleted( File file, boolean success );
}
/* vim:set et sw=4 ts=4: */
