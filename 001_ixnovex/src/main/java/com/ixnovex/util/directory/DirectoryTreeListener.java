package com.ixnovex.util.directory;

import java.io.File;

/**
 * A <code>DirectoryTreeListener</code> is told of the changes a {@link
 * DirectoryTreeMonitor} sees in its tree of folders.
 */
public interface DirectoryTreeListener {

    /**
     * A folder was added to the tree, or was removed from it or had its
     * entries changed.
     *
     * @param dir The folder.
     * @param added <code>true</code> only if the folder was added.
     */
    void directoryChanged( File dir, boolean added );
}
/* vim:set et sw=4 ts=4: */
