package com.ixnovex.image.metadata.values;

import com.ixnovex.image.metadata.IM_Type;

/**
 * An <code>IM_Integer</code> is-an {@link IM_Value} of integers.
 */
public final class IM_Integer extends IM_Value {

    public IM_Type getType() {
        return IM_Type.IM_INTEGER;
    }

    public boolean isInteger() {
        return true;
    }

    protected Object parse( String value ) {
        return Integer.valueOf( value.trim() );
    }
}
/* vim:set et sw=4 ts=4: */
