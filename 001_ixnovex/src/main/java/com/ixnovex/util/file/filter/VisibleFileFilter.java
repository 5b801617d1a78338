package com.ixnovex.util.file.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * A <code>VisibleFileFilter</code> accepts only files that are not hidden.
 */
public final class VisibleFileFilter implements FileFilter {

    public static final VisibleFileFilter INSTANCE = new VisibleFileFilter();

    public boolean accept( File file ) {
        return !file.isHidden();
    }

    private VisibleFileFilter() {
        // only INSTANCE
    }
}
/* vim:set et sw=4 ts=4: */
