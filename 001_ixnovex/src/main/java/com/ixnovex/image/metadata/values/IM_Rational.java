package com.ixnovex.image.metadata.values;

import com.ixnovex.image.metadata.IM_Type;

import java.math.BigDecimal;

/**
 * An <code>IM_Rational</code> is-an {@link IM_Value} of fractions, each kept
 * as its numerator and denominator; the string form is
 * "<i>numerator</i>/<i>denominator</i>" (or a decimal number when parsed).
 */
public final class IM_Rational extends IM_Value {

    public double getDouble() {
        final long[] r = (long[])m_items.get( 0 );
        return (double)r[0] / r[1];
    }

    public IM_Type getType() {
        return IM_Type.IM_RATIONAL;
    }

    protected String format( Object item ) {
        final long[] r = (long[])item;
        return r[1] == 1 ? Long.toString( r[0] ) : r[0] + "/" + r[1];
    }

    protected Object parse( String value ) {
        final String[] nd = value.trim().split( "/" );
        if ( nd.length == 2 ) {
            final long d = Long.parseLong( nd[1].trim() );
            if ( d == 0 )
                throw new IllegalArgumentException( value + ": zero denominator" );
            return new long[]{ Long.parseLong( nd[0].trim() ), d };
        }
        BigDecimal b = new BigDecimal( value.trim() );
        if ( b.scale() < 0 )
            b = b.setScale( 0 );
        return new long[]{
            b.unscaledValue().longValue(), BigDecimal.TEN.pow( b.scale() ).longValue()
        };
    }
}
/* vim:set et sw=4 ts=4: */
