package com.ixnovex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>DESUtil</code> encrypts text, such as preference values kept on disk,
 * with DES under a key fixed in the application, and decrypts it again.
 */
public final class DESUtil {

    /**
     * Encrypt text.
     *
     * @return Returns the encrypted text, in Base64.
     */
    public static String encrypt( String text ) {
        return Base64.getEncoder().encodeToString(
            run( Cipher.ENCRYPT_MODE, text.getBytes( StandardCharsets.UTF_8 ) )
        );
    }

    /**
     * Decrypt text that {@link #encrypt} made.
     *
     * @throws IllegalArgumentException if the text is not such.
     */
    public static String decrypt( String text ) {
        return new String(
            run( Cipher.DECRYPT_MODE, Base64.getDecoder().decode( text ) ),
            StandardCharsets.UTF_8
        );
    }

    private static byte[] run( int mode, byte[] input ) {
        try {
            final Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
            cipher.init( mode, new SecretKeySpec( KEY, "DES" ) );
            return cipher.doFinal( input );
        }
        catch ( GeneralSecurityException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    private static final byte[] KEY = {
        0x49, 0x73, 0x2d, 0x4b, 0x65, 0x79, 0x30, 0x31
    };

    private DESUtil() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
