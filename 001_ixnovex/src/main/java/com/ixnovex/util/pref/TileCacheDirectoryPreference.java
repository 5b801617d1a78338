/*
 * Defines the tile-cache directory preference as a File whose default is FileUtil's temporary
 * directory. getValue reads the stored path from LCPreferences and uses that default path when
 * nothing is stored. parseValue wraps the text in a File and calls setValue. setValue runs
 * checkValue, stores the path and notifies listeners. The checks accept only an existing,
 * absolute, readable and writable directory.
 */
package com.ixnovex.util.pref;

import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

final class TileCacheDirectoryPreference extends Preference<File> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The singleton instance.
     */
    public static final TileCacheDirectoryPreference INSTANCE =
        new TileCacheDirectoryPreference();

    ////////// private ////////////////////////////////////////////////////////

    private TileCacheDirectoryPreference() {
        // Creating the singleton registers it with Preferences under this key. A second instance
        // would trip the duplicate-key assertion there.
        super( PrefKeys.PREF_TILE_CACHE_DIR, ChangeEffective.IMMEDIATELY );
    }

    //////////////////////////////////////////////////////////////////////////////                                                     

    public File getDefault() {
        // The default comes from FileUtil on each call and is not itself stored.
        return FileUtil.getTempDir();
    }

    //////////////////////////////////////////////////////////////////////////////                                                    

    public File getValue() {
        // Returns the stored path if there is one, else the temp directory's absolute path.
        return new File( LCPreferences.get( getKey(), getDefault().getAbsolutePath() ) );
    }

    //////////////////////////////////////////////////////////////////////////////                                                    

    public void checkValue( File value ) {
        // The checks run in order, so a missing path is reported as "not a directory" before
        // anything else.
        if ( !value.isDirectory() )
            throw new IllegalArgumentException(
                "\"" + value + "\": not a directory"
            );

        if ( !value.isAbsolute() )
            throw new IllegalArgumentException(
                "\"" + value + "\": not an absolute path"
            );

        if ( !value.canRead() )
            throw new IllegalArgumentException(
                "\"" + value + "\": not readable"
            );

        if ( !FileUtil.canWrite( value ) )
            throw new IllegalArgumentException(
                "\"" + value + "\": not writable"
            );
    }

    //////////////////////////////////////////////////////////////////////////////                                                    

    public void parseValue( String newValue ) throws IOException {
        // Invalid text throws IllegalArgumentException from checkValue before anything is stored.
        setValue( new File( newValue ) );
    }
}
/* vim:set et sw=4 ts=4: */
