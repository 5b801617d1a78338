package com.ixnovex.image.importing;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An <code>ImageImporter</code> imports the images found on the removable
 * media, the camera cards (volumes with a DCIM folder), into a folder and
 * tells its {@link II_Listener}s how the import goes.  The platform says
 * which volumes there are.
 */
public abstract class ImageImporter {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Add an {@link II_Listener} to be told of every import.
     */
    public static void addListener( II_Listener l ) {
        m_listeners.add( l );
    }

    /**
     * Cancel the import in progress: no further image is imported.
     */
    public void cancelImport() {
        m_cancelled = true;
    }

    /**
     * Import the images in the DCIM folders of the removable media into a
     * folder, each under its own name or, if that is taken, a free one made
     * from it.  The listeners are told the number of images, each image
     * imported and the end of the import (also when cancelled); or the error
     * that stopped it, among them that no removable media were found.
     *
     * @param dir The folder to import into.
     * @param delete If <code>true</code>, each image imported is deleted from
     * the media.
     */
    public void importImagesTo( File dir, boolean delete ) {
        m_cancelled = false;
        try {
            final List<File> images = new ArrayList<File>();
            boolean found = false;
            for ( File volume : getVolumes() ) {
                final File dcim = new File( volume, "DCIM" );
                if ( !dcim.isDirectory() )
                    continue;
                found = true;
                final File[] files =
                    FileUtil.listFiles( dcim, ImageFileFilter.INSTANCE, true, false );
                if ( files == null )
                    throw new IOException( '"' + dcim.getAbsolutePath() + "\": could not list" );
                images.addAll( Arrays.asList( files ) );
            }
            if ( !found )
                throw new IOException( "No removable media with a DCIM folder found" );
            for ( II_Listener l : m_listeners )
                l.importAvailable( images.size() );
            for ( File image : images ) {
                if ( m_cancelled )
                    break;
                File to = new File( dir, image.getName() );
                for ( int i = 2; to.exists(); ++i )
                    to = new File( FileUtil.insertSuffix( new File( dir, image.getName() ), "-" + i ) );
                FileUtil.copyFile( image, to );
                for ( II_Listener l : m_listeners )
                    l.importedImage( to );
                if ( delete && !image.delete() )
                    throw new IOException( '"' + image.getAbsolutePath() + "\": could not delete" );
            }
            for ( II_Listener l : m_listeners )
                l.importCompleted();
        }
        catch ( IOException e ) {
            for ( II_Listener l : m_listeners )
                l.importError( e.getMessage() );
        }
    }

    ////////// protected //////////////////////////////////////////////////////

    /**
     * Get the mounted removable volumes; those with a DCIM folder are
     * imported from.
     */
    protected abstract Collection<File> getVolumes();

    ////////// private ////////////////////////////////////////////////////////

    private static final CopyOnWriteArrayList<II_Listener> m_listeners =
        new CopyOnWriteArrayList<II_Listener>();

    private volatile boolean m_cancelled;
}
/* vim:set et sw=4 ts=4: */
