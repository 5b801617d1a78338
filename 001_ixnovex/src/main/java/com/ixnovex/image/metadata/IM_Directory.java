package com.ixnovex.image.metadata;

import com.ixnovex.image.metadata.values.IM_Value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An <code>IM_Directory</code> holds the values of one kind of metadata (for
 * example EXIF or IPTC) by tag ID.  Each kind is a subclass with its own name
 * and {@linkplain IM_TagInfo tag infos}; only the tags it knows are kept.
 */
public abstract class IM_Directory
    implements Iterable<Map.Entry<Integer,IM_Value>> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Create a new, empty directory of the given name.
     *
     * @param name The directory's name, for example "<code>IPTC</code>".
     * @return Returns the new directory or <code>null</code> if no directory
     * has that name.
     */
    public static IM_Directory create( String name ) {
        final Class<? extends IM_Directory> c = getClassFor( name );
        if ( c == null )
            return null;
        try {
            return c.getDeclaredConstructor().newInstance();
        }
        catch ( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Get the class of the directory of the given name.
     *
     * @param name The directory's name.
     * @return Returns the class or <code>null</code> if no directory has that
     * name.
     */
    public static Class<? extends IM_Directory> getClassFor( String name ) {
        return m_classes.get( name );
    }

    /**
     * Get the name of this directory.
     */
    public abstract String getName();

    /**
     * Get the {@link IM_TagInfo} of the tag with the given ID.
     *
     * @return Returns the tag info or <code>null</code> if unknown.
     */
    public IM_TagInfo getTagInfoFor( int tagID ) {
        for ( IM_TagInfo t : getTagInfos() )
            if ( t.getID() == tagID )
                return t;
        return null;
    }

    /**
     * Get the {@link IM_TagInfo} of the tag with the given name.
     *
     * @return Returns the tag info or <code>null</code> if unknown.
     */
    public IM_TagInfo getTagInfoFor( String tagName ) {
        for ( IM_TagInfo t : getTagInfos() )
            if ( t.getName().equals( tagName ) )
                return t;
        return null;
    }

    /**
     * Get the {@link IM_TagInfo}s of all the tags of this directory.
     */
    public abstract IM_TagInfo[] getTagInfos();

    /**
     * Get the value of the given tag.
     *
     * @return Returns the value or <code>null</code> if none.
     */
    public IM_Value getValue( int tagID ) {
        return m_values.get( tagID );
    }

    /**
     * Iterate over the tag IDs and values, in tag ID order.
     */
    public Iterator<Map.Entry<Integer,IM_Value>> iterator() {
        return m_values.entrySet().iterator();
    }

    /**
     * Put the value of the given tag, replacing any value it had.  The value
     * takes on the tag's {@link IM_TagInfo} and editability.
     *
     * @throws IllegalArgumentException if this directory has no such tag.
     */
    public void putValue( int tagID, IM_Value value ) {
        final IM_TagInfo tagInfo = getTagInfoFor( tagID );
        if ( tagInfo == null )
            throw new IllegalArgumentException(
                getName() + ": no tag " + tagID
            );
        value.setTagInfo( tagInfo );
        m_values.put( tagID, value );
    }

    /**
     * Put the value of the given tag from its string forms as read from a
     * file; values that don't fit the tag's type are left out.
     */
    public void putValues( int tagID, String... values ) {
        final IM_Value value = getTagInfoFor( tagID ).getType().newValue();
        value.setIsEditable( true );
        try {
            value.setValues( values );
            putValue( tagID, value );
        }
        catch ( IllegalArgumentException e ) {
            // leave it out
        }
    }

    /**
     * Tells whether the given tag is one to show in the metadata XML.
     */
    public boolean shouldDisplayTag( int tagID ) {
        return getTagInfoFor( tagID ) != null;
    }

    ////////// package ////////////////////////////////////////////////////////

    /**
     * The directory classes by name.
     */
    static final Map<String,Class<? extends IM_Directory>> m_classes =
        new LinkedHashMap<String,Class<? extends IM_Directory>>();

    static {
        m_classes.put( EXIFDirectory.NAME, EXIFDirectory.class );
        m_classes.put( IPTCDirectory.NAME, IPTCDirectory.class );
    }

    ////////// private ////////////////////////////////////////////////////////

    private final Map<Integer,IM_Value> m_values = new TreeMap<Integer,IM_Value>();
}
/* vim:set et sw=4 ts=4: */
