package com.ixnovex.image.comparators;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.EXIFDirectory;
import com.ixnovex.image.metadata.values.IM_Value;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * An <code>ImageMetadataComparator</code> orders image files by a value taken
 * from each file (kept for the comparator's life); files without the value
 * come first, and files with equal values are in name order.
 */
abstract class ImageMetadataComparator implements Comparator<File> {

    @SuppressWarnings( "unchecked" )
    public int compare( File f1, File f2 ) {
        final Comparable<Object> c1 = getCachedValueOf( f1 );
        final Comparable<Object> c2 = getCachedValueOf( f2 );
        final int c = c1 == null ? ( c2 == null ? 0 : -1 ) :
                      c2 == null ? 1 : c1.compareTo( c2 );
        return c != 0 ? c : f1.getName().compareTo( f2.getName() );
    }

    /**
     * Get the value to order the given file by.
     *
     * @return Returns the value or <code>null</code> if none.
     */
    abstract Comparable<?> getValueOf( File file ) throws Exception;

    /**
     * Get the value of an EXIF tag of the given file.
     *
     * @return Returns the value or <code>null</code> if none.
     */
    static IM_Value getEXIFValue( File file, int tagID ) throws Exception {
        final IM_Value v = ImageInfo.getInstanceFor( file ).getMetadata()
            .getValue( EXIFDirectory.class, tagID );
        return v != null && !v.isEmpty() ? v : null;
    }

    @SuppressWarnings( "unchecked" )
    private Comparable<Object> getCachedValueOf( File file ) {
        if ( !m_values.containsKey( file ) ) {
            Comparable<?> value;
            try {
                value = getValueOf( file );
            }
            catch ( Exception e ) {
                value = null;
            }
            m_values.put( file, value );
        }
        return (Comparable<Object>)m_values.get( file );
    }

    private final Map<File,Comparable<?>> m_values = new HashMap<File,Comparable<?>>();
}
/* vim:set et sw=4 ts=4: */
