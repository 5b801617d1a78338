package com.ixnovex.util.file.cache;

import com.ixnovex.util.pref.PrefKeys;
import com.ixnovex.util.pref.Preferences;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A <code>FileCache</code> is a folder of cached files, one a key, in the
 * folder the TileCacheDirectory preference names (read anew each time, as
 * a change of it takes effect at once).  A cache that isn't used holds
 * nothing.
 */
public final class FileCache {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Delete all the cached files.
     */
    public synchronized void clear() {
        final File[] files = getDirectory().listFiles();
        if ( files != null )
            for ( File f : files )
                f.delete();
    }

    /**
     * Get the file that holds, or is to hold, what is cached under the key.
     *
     * @return Returns the file (it may not exist) or <code>null</code> if
     * the cache isn't used.
     */
    public File getFileFor( String key ) {
        if ( !m_used )
            return null;
        final File dir = getDirectory();
        dir.mkdirs();
        try {
            final byte[] hash = MessageDigest.getInstance( "SHA-1" ).digest(
                key.getBytes( StandardCharsets.UTF_8 )
            );
            return new File( dir, String.format( "%040x", new BigInteger( 1, hash ) ) );
        }
        catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    ////////// package ////////////////////////////////////////////////////////

    FileCache( boolean used ) {
        m_used = used;
    }

    ////////// private ////////////////////////////////////////////////////////

    private static File getDirectory() {
        final File dir = Preferences.getValue( PrefKeys.PREF_TILE_CACHE_DIR );
        return new File( dir, "ImageCache" );
    }

    private final boolean m_used;
}
/* vim:set et sw=4 ts=4: */
