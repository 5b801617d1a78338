package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * A <code>LensComparator</code> orders image files by their lens (EXIF lens
 * model).
 */
public final class LensComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.LENS_MODEL );
        return v != null ? v.toString() : null;
    }
}
/* vim:set et sw=4 ts=4: */
