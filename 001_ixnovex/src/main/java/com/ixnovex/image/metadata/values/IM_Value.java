package com.ixnovex.image.metadata.values;

import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.IM_Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An <code>IM_Value</code> is the value of one metadata tag: none, one or
 * several items of its {@link IM_Type}, each with a string form.  Once put in
 * an {@link com.ixnovex.image.metadata.IM_Directory IM_Directory} it knows
 * its {@link IM_TagInfo}.  Only an editable value may be changed.
 */
public abstract class IM_Value {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Append an item given in its string form.
     *
     * @throws IllegalArgumentException if this value isn't editable or the
     * string isn't of this value's type.
     */
    public void appendValue( String value ) {
        checkEditable();
        m_items.add( parse( value ) );
    }

    /**
     * Get the number of items.
     */
    public int getCount() {
        return m_items.size();
    }

    /**
     * Get the first item as a {@link Date}, or <code>null</code> if this isn't
     * a date.
     */
    public Date getDate() {
        return null;
    }

    /**
     * Get the first item as a number.
     */
    public double getDouble() {
        return ((Number)m_items.get( 0 )).doubleValue();
    }

    /**
     * Get the first item as an integer.
     */
    public int getInt() {
        return (int)getDouble();
    }

    /**
     * Same as {@link #toString()}.
     */
    public String getString() {
        return toString();
    }

    /**
     * Get the {@link IM_TagInfo} of the tag this value is put for, or
     * <code>null</code> if none.
     */
    public IM_TagInfo getTagInfo() {
        return m_tagInfo;
    }

    /**
     * Get the name of the tag this value is put for, or <code>null</code> if
     * none.
     */
    public String getTagName() {
        return m_tagInfo != null ? m_tagInfo.getName() : null;
    }

    public abstract IM_Type getType();

    /**
     * Get the string forms of all the items.
     */
    public String[] getValues() {
        final String[] values = new String[ m_items.size() ];
        for ( int i = 0; i < values.length; ++i )
            values[i] = format( m_items.get( i ) );
        return values;
    }

    public boolean isEditable() {
        return m_isEditable;
    }

    /**
     * Tells whether this value has no items.
     */
    public boolean isEmpty() {
        return m_items.isEmpty();
    }

    /**
     * Tells whether the items are integers.
     */
    public boolean isInteger() {
        return false;
    }

    /**
     * Remove every item whose string form is that of the given string.
     *
     * @return Returns <code>true</code> if any item was removed.
     * @throws IllegalArgumentException if this value isn't editable.
     */
    public boolean removeValue( String value ) {
        checkEditable();
        String s;
        try {
            s = format( parse( value ) );
        }
        catch ( IllegalArgumentException e ) {
            s = value;
        }
        boolean removed = false;
        for ( Iterator<Object> i = m_items.iterator(); i.hasNext(); )
            if ( format( i.next() ).equals( s ) ) {
                i.remove();
                removed = true;
            }
        return removed;
    }

    /**
     * Set whether this value may be changed.
     *
     * @return Returns whether it could be changed before.
     */
    public boolean setIsEditable( boolean editable ) {
        final boolean was = m_isEditable;
        m_isEditable = editable;
        return was;
    }

    /**
     * Set the tag this value is put for; its editability is the tag's.
     */
    public void setTagInfo( IM_TagInfo tagInfo ) {
        m_tagInfo = tagInfo;
        m_isEditable = tagInfo.isEditable();
    }

    /**
     * Replace all the items with ones given in their string forms.
     *
     * @throws IllegalArgumentException if this value isn't editable or a
     * string isn't of this value's type; the items are then unchanged.
     */
    public void setValues( Collection<String> values ) {
        checkEditable();
        final List<Object> items = new ArrayList<Object>();
        for ( String value : values )
            items.add( parse( value ) );
        m_items.clear();
        m_items.addAll( items );
    }

    /**
     * Replace all the items with ones given in their string forms.
     *
     * @see #setValues(Collection)
     */
    public void setValues( String... values ) {
        setValues( Arrays.asList( values ) );
    }

    /**
     * Get the string forms of the items, separated by commas.
     */
    public String toString() {
        return String.join( ", ", getValues() );
    }

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Construct an <code>IM_Value</code> that isn't editable until put for an
     * editable tag.
     */
    protected IM_Value() {
    }

    /**
     * Get the string form of an item.
     */
    protected String format( Object item ) {
        return item.toString();
    }

    /**
     * Get the item a string form stands for.
     *
     * @throws IllegalArgumentException if the string isn't of this type.
     */
    protected abstract Object parse( String value );

    /** The items, as returned by {@link #parse(String)}. */
    protected final List<Object> m_items = new ArrayList<Object>();

    ////////// private ////////////////////////////////////////////////////////

    private void checkEditable() {
        if ( !m_isEditable )
            throw new IllegalArgumentException( getTagName() + ": not editable" );
    }

    private boolean m_isEditable;
    private IM_TagInfo m_tagInfo;
}
/* vim:set et sw=4 ts=4: */
