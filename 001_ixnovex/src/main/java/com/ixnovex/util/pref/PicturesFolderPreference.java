/*
 * Defines the pictures-folder preference as a File. Its default is the "rootdir" system property
 * when that is set and non-empty, or else the platform's pictures folder. getValue reads the
 * stored path string from LCPreferences and uses the default path if none is stored. parseValue
 * wraps the text in a File and hands it to setValue, which runs checkValue, stores the path and
 * notifies listeners. Only an existing, absolute, readable and writable directory is accepted.
 */
package com.ixnovex.util.pref;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Building INSTANCE runs the Preference constructor, which registers this object under its key in
 * Preferences.
 */
final class PicturesFolderPreference extends Preference<File> {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * The singleton instance.
     */
    public static final PicturesFolderPreference INSTANCE =
        new PicturesFolderPreference();

    ////////// private ////////////////////////////////////////////////////////

    private PicturesFolderPreference() {
        super( PrefKeys.PREF_PICTURES_FOLDER, ChangeEffective.IMMEDIATELY );
    }

    //////////////////////////////////////////////////////////////////////////////                                                      

    public File getDefault() {
        // The system property is read on every call, so changing it affects later defaults as long
        // as no value is stored.
        File prop = getProperty();
        if (prop != null) return prop;
        return Platform.getPlatform().getPicturesFolder();
    }

    //////////////////////////////////////////////////////////////////////////////                                                     

    public File getValue() {
        // The default is computed on every call, even when a stored path will be used.
        return new File( LCPreferences.get( getKey(), getDefault().getAbsolutePath() ) );
    }

    //////////////////////////////////////////////////////////////////////////////                                                      

    public void checkValue( File value ) {
        // The directory check comes first, so a path that does not exist is reported as "not a
        // directory" rather than for any later reason.
        if ( !value.isDirectory() )
            throw new IllegalArgumentException(
                "\"" + value + "\": not a directory"
            );

        // A relative path that does name a directory still fails here.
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
        // The string is not trimmed or resolved here, so a relative path fails the absolute check
        // in setValue.
        setValue( new File( newValue ) );
    }

    //////////////////////////////////////////////////////////////////////////////                                                     

    private static File getProperty() {
        String path = System.getProperty("rootdir");
        // An empty property counts as unset, so the default falls through to the platform folder.
        return ((path == null) || (path.length() <= 0)) ? null : new File(path);
    }
}
/* vim:set et sw=4 ts=4: */
