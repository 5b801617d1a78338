package com.ixnovex.image;

import java.io.File;
import java.io.IOException;

/**
 * A <code>BadImageFileException</code> is thrown for a file of a known image
 * type whose contents can't be read as that type.
 */
public final class BadImageFileException extends IOException {

    /**
     * Construct a <code>BadImageFileException</code>.
     *
     * @param file The bad file.
     * @param cause What was wrong, or <code>null</code>.
     */
    public BadImageFileException( File file, Throwable cause ) {
        super( file.getName() + ": bad image file", cause );
    }
}
/* vim:set et sw=4 ts=4: */
