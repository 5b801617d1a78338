package com.ixnovex.image.metadata;

import com.ixnovex.image.metadata.values.IM_Date;
import com.ixnovex.image.metadata.values.IM_Integer;
import com.ixnovex.image.metadata.values.IM_Rational;
import com.ixnovex.image.metadata.values.IM_String;
import com.ixnovex.image.metadata.values.IM_Value;

/**
 * The types of metadata values.  A type's string form is the name used for it
 * in the <code>type</code> attribute of the metadata XML.
 */
public enum IM_Type {

    IM_DATE( "date" ),
    IM_INTEGER( "integer" ),
    IM_RATIONAL( "rational" ),
    IM_STRING( "string" ),
    IM_UNDEFINED( "undefined" );

    /**
     * Get the type of the given name.
     *
     * @param name The name, for example "<code>integer</code>".
     * @throws IllegalArgumentException if no type has that name.
     */
    public static IM_Type getTypeFor( String name ) {
        for ( IM_Type t : values() )
            if ( t.m_name.equals( name ) )
                return t;
        throw new IllegalArgumentException( '"' + name + "\": unknown type" );
    }

    /**
     * Make a new, empty {@link IM_Value} of this type.
     *
     * @throws IllegalArgumentException for {@link #IM_UNDEFINED}, which has
     * no values.
     */
    public IM_Value newValue() {
        switch ( this ) {
            case IM_DATE:       return new IM_Date();
            case IM_INTEGER:    return new IM_Integer();
            case IM_RATIONAL:   return new IM_Rational();
            case IM_STRING:     return new IM_String();
            default:
                throw new IllegalArgumentException( m_name + ": no values of this type" );
        }
    }

    public String toString() {
        return m_name;
    }

    private IM_Type( String name ) {
        m_name = name;
    }

    private final String m_name;
}
/* vim:set et sw=4 ts=4: */
