package com.ixnovex.image;

import java.io.File;
import java.io.IOException;

/**
 * An <code>ImagePrinter</code> prints images on the printer of the machine
 * the server runs on.
 */
public interface ImagePrinter {

    /**
     * Print an image file.
     *
     * @throws IOException if the file could not be handed to the printer.
     */
    void print( File file ) throws IOException;
}
/* vim:set et sw=4 ts=4: */
