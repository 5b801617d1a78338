package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * A <code>RatingComparator</code> orders image files by their rating.
 */
public final class RatingComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.RATING );
        return v != null ? v.getInt() : null;
    }
}
/* vim:set et sw=4 ts=4: */
