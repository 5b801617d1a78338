package com.ixnovex.image.comparators;

import com.ixnovex.image.types.ImageType;

import java.io.File;

/**
 * An <code>ImageTypeComparator</code> orders image files by the name of their
 * image type.
 */
public final class ImageTypeComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final ImageType t = ImageType.determineTypeByExtensionOf( file );
        return t != null ? t.getName() : null;
    }
}
/* vim:set et sw=4 ts=4: */
