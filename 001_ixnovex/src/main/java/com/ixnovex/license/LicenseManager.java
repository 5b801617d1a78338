package com.ixnovex.license;

import com.ixnovex.util.pref.LCPreferences;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * The <code>LicenseManager</code> keeps the licence key and its expiration
 * date in the server preferences.  Only the licence server grants a key or a
 * trial, and only the store sells a key.
 */
public final class LicenseManager {

    /**
     * Ask the store for this installation's purchase.  An unpaid purchase
     * changes nothing; a paid one answers the key bought, which is then
     * licensed.
     */
    public static void buyNow() throws LicenseException {
        final String key = post( STORE_URL, "", HttpURLConnection.HTTP_PAYMENT_REQUIRED );
        if ( key != null )
            license( key );
    }

    /**
     * Get the expiration date of the licence or trial.
     *
     * @return Returns said date, or <code>null</code> if there is none.
     */
    public static Date getExpirationDate() {
        final long expires = LCPreferences.getLong( PREF_EXPIRES, 0 );
        return expires != 0 ? new Date( expires ) : null;
    }

    /**
     * Get the licence key.
     *
     * @return Returns said key, or <code>null</code> if there is none.
     */
    public static String getLicenseKey() {
        return LCPreferences.get( PREF_KEY, null );
    }

    /**
     * Have the licence server check a key; keep it with the expiration date
     * the server answers.
     *
     * @param key The licence key.
     * @throws IllegalArgumentException if the server refuses the key.
     */
    public static void license( String key ) throws LicenseException {
        final String expires = post(
            LICENSE_URL, "key=" + URLEncoder.encode( key, UTF_8 ),
            HttpURLConnection.HTTP_FORBIDDEN
        );
        if ( expires == null )
            throw new IllegalArgumentException( "licence key refused" );
        keep( key, expires );
    }

    /**
     * Ask the licence server for a trial; keep the expiration date it
     * answers.
     */
    public static void tryNow() throws LicenseException {
        final String expires = post( TRIAL_URL, "", HttpURLConnection.HTTP_FORBIDDEN );
        if ( expires == null )
            throw new LicenseException( "trial refused" );
        keep( null, expires );
    }

    /**
     * Forget the licence key and its expiration date.
     */
    public static void unlicense() throws LicenseException {
        try {
            LCPreferences.remove( PREF_KEY );
            LCPreferences.remove( PREF_EXPIRES );
        }
        catch ( IOException e ) {
            throw new LicenseException( "cannot change the preferences", e );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    private LicenseManager() {
        // do nothing
    }

    /**
     * Keep a key (if any) and the expiration date, in milliseconds, that the
     * licence server answered.
     */
    private static void keep( String key, String expires )
        throws LicenseException
    {
        try {
            final long time = Long.parseLong( expires.trim() );
            if ( key != null )
                LCPreferences.put( PREF_KEY, key );
            LCPreferences.putLong( PREF_EXPIRES, time );
        }
        catch ( NumberFormatException e ) {
            throw new LicenseException( "bad expiration date: " + expires, e );
        }
        catch ( IOException e ) {
            throw new LicenseException( "cannot change the preferences", e );
        }
    }

    /**
     * Post a form to a server.
     *
     * @param url The server's URL.
     * @param form The URL-encoded form.
     * @param refused The status with which the server refuses.
     * @return Returns the text the server answers, or <code>null</code> if
     * it answers the refusing status.
     */
    private static String post( String url, String form, int refused )
        throws LicenseException
    {
        try {
            final HttpURLConnection c =
                (HttpURLConnection)new URL( url ).openConnection();
            c.setConnectTimeout( TIMEOUT );
            c.setReadTimeout( TIMEOUT );
            c.setDoOutput( true );
            c.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            );
            try ( OutputStream out = c.getOutputStream() ) {
                out.write( form.getBytes( UTF_8 ) );
            }
            final int status = c.getResponseCode();
            if ( status == refused )
                return null;
            if ( status != HttpURLConnection.HTTP_OK )
                throw new LicenseException( url + " answered " + status );
            try ( InputStream in = c.getInputStream() ) {
                return new String( in.readAllBytes(), UTF_8 );
            }
        }
        catch ( IOException e ) {
            throw new LicenseException( "cannot reach " + url, e );
        }
    }

    private static final String PREF_KEY = "license.key";
    private static final String PREF_EXPIRES = "license.expires";

    private static final String LICENSE_URL =
        "https://licensing.example/license";
    private static final String TRIAL_URL =
        "https://licensing.example/trial";
    private static final String STORE_URL = "https://store.example/buy";

    private static final int TIMEOUT = 10000;
}
/* vim:set et sw=4 ts=4: */
