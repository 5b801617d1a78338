package com.ixnovex.image;

import java.io.File;

/**
 * An <code>UnknownImageTypeException</code> is thrown for a file whose type
 * isn't one of the {@linkplain com.ixnovex.image.types.ImageType image types}.
 */
public final class UnknownImageTypeException extends Exception {

    /**
     * Construct an <code>UnknownImageTypeException</code>.
     *
     * @param file The file whose type is unknown.
     */
    public UnknownImageTypeException( File file ) {
        super( file.getName() + ": unknown image type" );
    }
}
/* vim:set et sw=4 ts=4: */
