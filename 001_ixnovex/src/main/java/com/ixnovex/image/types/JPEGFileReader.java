package com.ixnovex.image.types;

import com.ixnovex.image.BadImageFileException;
import com.ixnovex.util.file.cache.ObjectFileCache;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A <code>JPEGFileReader</code> reads the images an {@link ObjectFileCache}
 * keeps as JPEG files.
 */
public final class JPEGFileReader implements ObjectFileCache.Reader<RenderedImage> {

    public RenderedImage read( File file ) throws IOException {
        final RenderedImage image = ImageIO.read( file );
        if ( image == null )
            throw new BadImageFileException( file, null );
        return image;
    }
}
/* vim:set et sw=4 ts=4: */
