package com.ixnovex.util.file.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * A <code>FileModTimeComparator</code> orders files by modification time,
 * oldest first.
 */
public final class FileModTimeComparator implements Comparator<File> {

    public int compare( File f1, File f2 ) {
        return Long.compare( f1.lastModified(), f2.lastModified() );
    }
}
/* vim:set et sw=4 ts=4: */
