package com.ixnovex.image.metadata.values;

import com.ixnovex.image.metadata.IM_Type;
import com.ixnovex.image.metadata.XMPConstants;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * An <code>IM_Date</code> is-an {@link IM_Value} of dates.  The string form
 * is ISO 8601 with the time zone ({@link XMPConstants#ISO_8601_DATE_FORMAT_Z});
 * ISO 8601 dates without a zone and EXIF dates
 * ("<code>yyyy:MM:dd HH:mm:ss</code>") are read in the local time zone.
 */
public final class IM_Date extends IM_Value {

    public Date getDate() {
        return (Date)m_items.get( 0 );
    }

    public IM_Type getType() {
        return IM_Type.IM_DATE;
    }

    protected String format( Object item ) {
        final SimpleDateFormat f = XMPConstants.ISO_8601_DATE_FORMAT_Z;
        synchronized ( f ) {
            return f.format( (Date)item );
        }
    }

    protected Object parse( String value ) {
        final String s =
            value.trim().replaceFirst( "^(\\d{4}):(\\d\\d):(\\d\\d) ", "$1-$2-$3T" );
        try {
            return Date.from( OffsetDateTime.parse( s ).toInstant() );
        }
        catch ( DateTimeParseException e ) {
            // try without a zone
        }
        try {
            return Date.from(
                ( s.indexOf( 'T' ) > 0 ?
                    LocalDateTime.parse( s ) : LocalDate.parse( s ).atStartOfDay()
                ).atZone( ZoneId.systemDefault() ).toInstant()
            );
        }
        catch ( DateTimeParseException e ) {
            throw new IllegalArgumentException( value + ": not a date", e );
        }
    }
}
/* vim:set et sw=4 ts=4: */
