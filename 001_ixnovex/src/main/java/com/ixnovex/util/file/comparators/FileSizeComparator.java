package com.ixnovex.util.file.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * A <code>FileSizeComparator</code> orders files by size, smallest first.
 */
public final class FileSizeComparator implements Comparator<File> {

    public int compare( File f1, File f2 ) {
        return Long.compare( f1.length(), f2.length() );
    }
}
/* vim:set et sw=4 ts=4: */
