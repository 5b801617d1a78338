package com.ixnovex.image;

import com.ixnovex.image.types.ImageType;

import java.io.File;
import java.io.FileFilter;

/**
 * An <code>ImageFileFilter</code> accepts only the files whose extension is
 * that of one of the {@linkplain ImageType image types}.
 */
public final class ImageFileFilter implements FileFilter {

    /** A shared instance of <code>ImageFileFilter</code>. */
    public static final ImageFileFilter INSTANCE = new ImageFileFilter();

    /**
     * {@inheritDoc}
     */
    public boolean accept( File file ) {
        return file.isFile() && ImageType.determineTypeByExtensionOf( file ) != null;
    }
}
/* vim:set et sw=4 ts=4: */
