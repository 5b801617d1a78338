package com.ixnovex.image.metadata;

import java.text.SimpleDateFormat;

/**
 * Constants for XMP: its date format and the namespaces of its properties.
 */
public final class XMPConstants {

    /**
     * ISO 8601 date and time with the time zone, as XMP writes dates.  Not
     * thread-safe: synchronize on it.
     */
    public static final SimpleDateFormat ISO_8601_DATE_FORMAT_Z =
        new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssXXX" );

    public static final String XMP_META_NS = "adobe:ns:meta/";
    public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** The namespace of the XMP basic properties, also the JPEG segment ID. */
    public static final String XMP_NS = "http://ns.adobe.com/xap/1.0/";

    /**
     * Get the namespace of the given prefix of an {@link IM_TagInfo}'s XMP
     * property.
     */
    public static String getNamespaceFor( String prefix ) {
        for ( String[] ns : NAMESPACES )
            if ( ns[0].equals( prefix ) )
                return ns[1];
        return null;
    }

    private static final String[][] NAMESPACES = {
        { "dc",         "http://purl.org/dc/elements/1.1/" },
        { "exif",       "http://ns.adobe.com/exif/1.0/" },
        { "exifEX",     "http://cipa.jp/exif/1.0/" },
        { "photoshop",  "http://ns.adobe.com/photoshop/1.0/" },
        { "tiff",       "http://ns.adobe.com/tiff/1.0/" },
        { "xmp",        XMP_NS },
    };

    private XMPConstants() {
    }
}
/* vim:set et sw=4 ts=4: */
