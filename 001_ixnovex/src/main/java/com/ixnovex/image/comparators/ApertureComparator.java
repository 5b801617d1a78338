package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * An <code>ApertureComparator</code> orders image files by their aperture
 * (EXIF F-number).
 */
public final class ApertureComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.FNUMBER );
        return v != null ? v.getDouble() : null;
    }
}
/* vim:set et sw=4 ts=4: */
