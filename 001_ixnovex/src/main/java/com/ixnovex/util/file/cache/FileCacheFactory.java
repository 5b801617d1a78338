package com.ixnovex.util.file.cache;

import com.ixnovex.util.pref.PrefKeys;
import com.ixnovex.util.pref.Preferences;

/**
 * The <code>FileCacheFactory</code> gives the global {@link FileCache} that
 * the {@link ObjectFileCache}s keep their files in; the UseLocalFileCache
 * preference, read once, says whether it is used.
 */
public final class FileCacheFactory {

    public static synchronized FileCache getGlobalCache() {
        if ( m_globalCache == null ) {
            final Boolean used =
                Preferences.getValue( PrefKeys.PREF_USE_LOCAL_FILE_CACHE );
            m_globalCache = new FileCache( used );
        }
        return m_globalCache;
    }

    ////////// private ////////////////////////////////////////////////////////

    private FileCacheFactory() {
    }

    private static FileCache m_globalCache;
}
/* vim:set et sw=4 ts=4: */
