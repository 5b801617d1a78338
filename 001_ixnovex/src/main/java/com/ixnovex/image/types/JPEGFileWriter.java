package com.ixnovex.image.types;

import com.ixnovex.util.file.cache.ObjectFileCache;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

/**
 * A <code>JPEGFileWriter</code> writes the images an {@link ObjectFileCache}
 * keeps as JPEG files, with the given options and no metadata.
 */
public final class JPEGFileWriter implements ObjectFileCache.Writer<RenderedImage> {

    public JPEGFileWriter( JPEGImageType.ExportOptions options ) {
        m_options = options;
    }

    public void write( File file, RenderedImage image ) throws IOException {
        JPEGImageType.putImageToFile( file, image, null, m_options, null, null );
    }

    private final JPEGImageType.ExportOptions m_options;
}
/* vim:set et sw=4 ts=4: */
