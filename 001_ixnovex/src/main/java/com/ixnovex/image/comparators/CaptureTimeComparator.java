package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * A <code>CaptureTimeComparator</code> orders image files by their capture
 * time (EXIF original date and time).
 */
public final class CaptureTimeComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.DATE_TIME_ORIGINAL );
        return v != null ? v.getDate() : null;
    }
}
/* vim:set et sw=4 ts=4: */
