package com.ixnovex.image.metadata.values;

import com.ixnovex.image.metadata.IM_Type;

import java.util.Arrays;

/**
 * An <code>IM_String</code> is-an {@link IM_Value} of strings.
 */
public final class IM_String extends IM_Value {

    /**
     * Construct an <code>IM_String</code> of the given strings.
     */
    public IM_String( String... values ) {
        m_items.addAll( Arrays.asList( values ) );
    }

    public IM_Type getType() {
        return IM_Type.IM_STRING;
    }

    protected Object parse( String value ) {
        return value;
    }
}
/* vim:set et sw=4 ts=4: */
