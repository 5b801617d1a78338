package com.ixnovex.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * Text utilities.
 */
public final class TextUtil {

    /**
     * Format a date; a {@link DateFormat} is not safe for threads, so it is
     * used under its own lock.
     */
    public static String dateFormat( DateFormat format, Date date ) {
        synchronized ( format ) {
            return format.format( date );
        }
    }

    /**
     * Decode the %-escapes (UTF-8) of a URL; a '+' stays a '+'.
     */
    public static String decodeURL( String url ) {
        return URLDecoder.decode( url.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
    }

    /**
     * Get bytes as lower-case hexadecimal, two digits a byte.
     */
    public static String hexString( byte[] bytes ) {
        return HexFormat.of().formatHex( bytes );
    }

    private TextUtil() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
