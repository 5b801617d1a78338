package com.ixnovex.util.file;

import java.io.File;

/**
 * A <code>FileCopyMonitor</code> is told of each file that {@link
 * FileUtil#copy} copies.
 */
public interface FileCopyMonitor {

    /**
     * A file was copied.
     *
     * @param from The file copied.
     * @param to The copy.
     */
    void fileCopied( File from, File to );
}
/* vim:set et sw=4 ts=4: */
