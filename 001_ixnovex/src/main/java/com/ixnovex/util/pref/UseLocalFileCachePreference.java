/*
 * A Boolean preference under the UseLocalFileCache key, defaulting to true, that accepts only the
 * exact strings "true" or "false" and applies after a restart.
 */
package com.ixnovex.util.pref;

import java.io.IOException;

final class UseLocalFileCachePreference extends Preference<Boolean> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The singleton instance.
     */
    public static final UseLocalFileCachePreference INSTANCE =
        new UseLocalFileCachePreference();

    ////////// private ////////////////////////////////////////////////////////

    private UseLocalFileCachePreference() {
        // ON_RESTART fits FileCacheFactory, which reads this preference once, when it first builds
        // the global cache.
        super( PrefKeys.PREF_USE_LOCAL_FILE_CACHE, ChangeEffective.ON_RESTART );
    }

    //////////////////////////////////////////////////////////////////////////////

    public Boolean getDefault() {
        return Boolean.TRUE;
    }

    //////////////////////////////////////////////////////////////////////////////

    public Boolean getValue() {
        // The default is passed along so an unset key reads as TRUE.
        return LCPreferences.getBoolean( getKey(), getDefault() );
    }

    //////////////////////////////////////////////////////////////////////////////

    public void checkValue( Boolean value ) {
        if ( value == null )
            throw new IllegalArgumentException( "value required" );
    }

    //////////////////////////////////////////////////////////////////////////////

    public void parseValue( String newValue ) throws IOException {
        // The comparison is case-sensitive, so "TRUE" is rejected here although Boolean.valueOf
        // would accept it.
        if ( !newValue.equals( "true" ) && !newValue.equals( "false" ) )
            throw new IllegalArgumentException(
                "\"" + newValue + "\": not true or false"
            );
        // Reached only for exactly "true" or "false".
        setValue( Boolean.valueOf( newValue ) );
    }
}
/* vim:set et sw=4 ts=4: */
