/*
 * Holds the EXIF tag table that the inherited IM_Directory lookups scan in order. Because
 * getTagInfoFor searches only TAGS, putValue accepts just the thirteen IDs listed there and throws
 * IllegalArgumentException for any other. XMPMetadataReader matches each entry's XMP prefix and
 * name to route XMP properties back into this directory.
 */
package com.ixnovex.image.metadata;

import static com.ixnovex.image.metadata.IM_Type.*;

/**
 * An <code>EXIFDirectory</code> holds the EXIF tags of an image, those of the
 * main image file directory (IFD0) and of its EXIF sub-directory alike: the
 * tag IDs up to {@link #LAST_IFD0_TAG} go in IFD0.
 */
public final class EXIFDirectory extends IM_Directory {

    /**
     * IM_Directory registers this class under this key, so IM_Directory.create("EXIF") builds an
     * instance.
     */
    public static final String NAME = "EXIF";

    /**
     * For example, ORIENTATION 0x0112 is at most LAST_IFD0_TAG 0x8298, so it belongs in IFD0,
     * while EXPOSURE_TIME 0x829A is above it.
     */
    public static final int MAKE                = 0x010F;
    public static final int MODEL               = 0x0110;
    public static final int ORIENTATION         = 0x0112;
    public static final int DATE_TIME           = 0x0132;
    public static final int ARTIST              = 0x013B;
    public static final int RATING              = 0x4746;
    public static final int COPYRIGHT           = 0x8298;
    public static final int EXPOSURE_TIME       = 0x829A;
    public static final int FNUMBER             = 0x829D;
    public static final int ISO_SPEED_RATINGS   = 0x8827;
    public static final int DATE_TIME_ORIGINAL  = 0x9003;
    public static final int FOCAL_LENGTH        = 0x920A;
    public static final int LENS_MODEL          = 0xA434;

    /** The last tag ID that belongs in IFD0. */
    public static final int LAST_IFD0_TAG = COPYRIGHT;

    public String getName() {
        return NAME;
    }

    /**
     * Returns the shared static array itself, so a change to it affects every EXIFDirectory.
     */
    public IM_TagInfo[] getTagInfos() {
        return TAGS;
    }

    private static final IM_TagInfo[] TAGS = {
        new IM_TagInfo( MAKE, "Make", IM_STRING, false, "tiff:Make" ),
        new IM_TagInfo( MODEL, "Model", IM_STRING, false, "tiff:Model" ),
        new IM_TagInfo( ORIENTATION, "Orientation", IM_INTEGER, true, "tiff:Orientation" ),
        new IM_TagInfo( DATE_TIME, "DateTime", IM_DATE, false, "xmp:ModifyDate" ),
        new IM_TagInfo( ARTIST, "Artist", IM_STRING, true, "tiff:Artist" ),
        new IM_TagInfo( RATING, "Rating", IM_INTEGER, true, "xmp:Rating" ),
        new IM_TagInfo( COPYRIGHT, "Copyright", IM_STRING, true, "tiff:Copyright" ),
        new IM_TagInfo( EXPOSURE_TIME, "ExposureTime", IM_RATIONAL, false, "exif:ExposureTime" ),
        new IM_TagInfo( FNUMBER, "FNumber", IM_RATIONAL, false, "exif:FNumber" ),
        new IM_TagInfo( ISO_SPEED_RATINGS, "ISOSpeedRatings", IM_INTEGER, false, "exif:ISOSpeedRatings/Seq" ),
        new IM_TagInfo( DATE_TIME_ORIGINAL, "DateTimeOriginal", IM_DATE, true, "exif:DateTimeOriginal" ),
        new IM_TagInfo( FOCAL_LENGTH, "FocalLength", IM_RATIONAL, false, "exif:FocalLength" ),
        new IM_TagInfo( LENS_MODEL, "LensModel", IM_STRING, false, "exifEX:LensModel" ),
    };
}
/* vim:set et sw=4 ts=4: */
