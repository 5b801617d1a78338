package com.ixnovex.image.metadata.search;

import java.io.File;
import java.io.FileFilter;

/**
 * An <code>IM_IndexableFolderFilter</code> accepts only the folders whose
 * images are indexed: those that are not hidden.
 */
public final class IM_IndexableFolderFilter implements FileFilter {

    public static final IM_IndexableFolderFilter INSTANCE =
        new IM_IndexableFolderFilter();

    public boolean accept( File file ) {
        return file.isDirectory() && !file.isHidden();
    }

    private IM_IndexableFolderFilter() {
        // only INSTANCE
    }
}
/* vim:set et sw=4 ts=4: */
