package com.ixnovex.util.file.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * A <code>FileOnlyFilter</code> accepts only plain files.
 */
public final class FileOnlyFilter implements FileFilter {

    public static final FileOnlyFilter INSTANCE = new FileOnlyFilter();

    public boolean accept( File file ) {
        return file.isFile();
    }

    private FileOnlyFilter() {
        // only INSTANCE
    }
}
/* vim:set et sw=4 ts=4: */
