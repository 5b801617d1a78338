package com.ixnovex.util.file.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * A <code>DirectoryOnlyFilter</code> accepts only directories (folders).
 */
public final class DirectoryOnlyFilter implements FileFilter {

    public static final DirectoryOnlyFilter INSTANCE = new DirectoryOnlyFilter();

    public boolean accept( File file ) {
        return file.isDirectory();
    }
}
/* vim:set et sw=4 ts=4: */
