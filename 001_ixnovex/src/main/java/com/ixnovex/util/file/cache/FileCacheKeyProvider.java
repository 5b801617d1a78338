package com.ixnovex.util.file.cache;

import java.io.File;

/**
 * A <code>FileCacheKeyProvider</code> gives the key under which an {@link
 * ObjectFileCache} keeps what it holds for a file.
 */
public interface FileCacheKeyProvider {

    /**
     * Get the key for the given file; different files and different kinds
     * of cached objects must get different keys.
     */
    String getKeyFor( File file );
}
/* vim:set et sw=4 ts=4: */
