package com.ixnovex.image.comparators;

import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;

/**
 * A <code>ShutterSpeedComparator</code> orders image files by their shutter
 * speed (EXIF exposure time), fastest first.
 */
public final class ShutterSpeedComparator extends ImageMetadataComparator {

    Comparable<?> getValueOf( File file ) throws Exception {
        final IM_Value v = getEXIFValue( file, EXIFDirectory.EXPOSURE_TIME );
        return v != null ? v.getDouble() : null;
    }
}
/* vim:set et sw=4 ts=4: */
