package com.ixnovex.util.file.comparators;

import java.io.File;
import java.util.Comparator;

/**
 * A <code>FileNameComparator</code> orders files by name, regardless of
 * case first.
 */
public final class FileNameComparator implements Comparator<File> {

    public int compare( File f1, File f2 ) {
        final int c =
            String.CASE_INSENSITIVE_ORDER.compare( f1.getName(), f2.getName() );
        return c != 0 ? c : f1.getName().compareTo( f2.getName() );
    }
}
/* vim:set et sw=4 ts=4: */
