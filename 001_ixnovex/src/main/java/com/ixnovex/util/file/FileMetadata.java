package com.ixnovex.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * <code>FileMetadata</code> keeps key/value properties per folder, in a
 * hidden file in the folder.  A folder whose file can not be read has no
 * properties; one whose file can not be written keeps none.
 */
public final class FileMetadata {

    /**
     * The name of the file in a folder that holds its properties.
     */
    public static final String FILE_NAME = ".metadata";

    ////////// public /////////////////////////////////////////////////////////

    public static String getProperty( String key, File dir ) {
        return getProperty( key, dir, null );
    }

    public static synchronized String getProperty( String key, File dir,
                                                   String defaultValue ) {
        return load( dir ).getProperty( key, defaultValue );
    }

    /**
     * Remove the properties whose keys are a prefix followed by '.', or
     * one key part, the prefix and '.' (an album's "Service.album." keys
     * for its bare name).
     */
    public static synchronized void removeAllProperties( String prefix,
                                                         File dir ) {
        final Properties props = load( dir );
        if ( props.keySet().removeIf( k -> ((String)k).startsWith( prefix + '.' ) ||
                 ((String)k).startsWith( prefix + '.', ((String)k).indexOf( '.' ) + 1 ) ) )
            store( props, dir );
    }

    /**
     * Remove all of a folder's properties.
     */
    public static synchronized void removeProperties( File dir ) {
        new File( dir, FILE_NAME ).delete();
    }

    public static synchronized void setProperties( Map<String,String> keyValues,
                                                   File dir ) {
        final Properties props = load( dir );
        props.putAll( keyValues );
        store( props, dir );
    }

    public static synchronized void setProperty( String key, File dir,
                                                 String value ) {
        final Properties props = load( dir );
        props.setProperty( key, value );
        store( props, dir );
    }

    ////////// private ////////////////////////////////////////////////////////

    private static Properties load( File dir ) {
        final Properties props = new Properties();
        final File file = new File( dir, FILE_NAME );
        if ( file.exists() )
            try {
                final InputStream in = new FileInputStream( file );
                try {
                    props.load( in );
                }
                finally {
                    in.close();
                }
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        return props;
    }

    private static void store( Properties props, File dir ) {
        try {
            dir.mkdirs();
            final OutputStream out =
                new FileOutputStream( new File( dir, FILE_NAME ) );
            try {
                props.store( out, null );
            }
            finally {
                out.close();
            }
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    private FileMetadata() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
