package com.ixnovex.util.pref;

public interface PrefKeys {

    /**
     * Use ChangeEffective.IMMEDIATELY for this.
     */
    public static final String  PREF_PICTURES_FOLDER =
        "PicturesFolder";

    public static final String PREF_TILE_CACHE_DIR =
        "TileCacheDirectory";

    public static final String PREF_USE_LOCAL_FILE_CACHE =
        "UseLocalFileCache";
}
/* vim:set et sw=4 ts=4: */
