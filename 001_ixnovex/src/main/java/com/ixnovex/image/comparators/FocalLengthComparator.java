package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * A <code>FocalLengthComparator</code> orders image files by their EXIF focal
 * length.
 */
public final class FocalLengthComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.FOCAL_LENGTH );
        return v != null ? v.getDouble() : null;
    }
}
/* vim:set et sw=4 ts=4: */
