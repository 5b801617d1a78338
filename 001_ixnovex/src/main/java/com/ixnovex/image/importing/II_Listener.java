package com.ixnovex.image.importing;

import java.io.File;

/**
 * An <code>II_Listener</code> is told how an import by the
 * {@link ImageImporter} goes.
 */
public interface II_Listener {

    /**
     * An import has found its images.
     *
     * @param imageCount The number of images to import.
     */
    void importAvailable( int imageCount );

    /**
     * An import has ended, all its images imported or the import cancelled.
     */
    void importCompleted();

    /**
     * An import has stopped on an error.
     *
     * @param message What went wrong.
     */
    void importError( String message );

    /**
     * An image has been imported.
     *
     * @param imageFile The imported image in the folder imported to.
     */
    void importedImage( File imageFile );
}
/* vim:set et sw=4 ts=4: */
