package com.ixnovex.image.types;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.ImageMetadata;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import javax.imageio.event.IIOReadProgressListener;

import org.restlet.data.MediaType;

/**
 * An <code>ImageType</code> is a kind of image file, known by its
 * extensions, that reads and writes the metadata of its files.
 */
public abstract class ImageType {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Get the type of the given file by its extension (case ignored).
     *
     * @return Returns the type or <code>null</code> if none has the
     * extension.
     */
    public static ImageType determineTypeByExtensionOf( File file ) {
        final String name = file.getName();
        final String ext = name.substring( name.lastIndexOf( '.' ) + 1 );
        if ( ext.length() == name.length() )
            return null;
        for ( ImageType t : getAllTypes() )
            for ( String e : t.getExtensions() )
                if ( e.equalsIgnoreCase( ext ) )
                    return t;
        return null;
    }

    /**
     * Get all the image types.
     */
    public static Collection<ImageType> getAllTypes() {
        return Collections.<ImageType>singletonList( JPEGImageType.INSTANCE );
    }

    /**
     * Get the file name extensions of this type, without the dot.
     */
    public abstract String[] getExtensions();

    /**
     * Read the image of a file of this type, as stored (its orientation not
     * applied) and at least maxSize on its longer side where it is that
     * large; it may be read smaller than whole to be quicker.
     *
     * @param listener Told of the reader's progress, if not
     * <code>null</code>.
     * @param maxSize The size wanted, or 0 for the whole image.
     */
    public abstract RenderedImage getImage( ImageInfo imageInfo,
                                            IIOReadProgressListener listener,
                                            int maxSize )
        throws IOException;

    /**
     * Get the edit document embedded in an image file of this type.
     *
     * @return Returns the document's bytes or <code>null</code> if none.
     */
    public abstract byte[] getLZNDocument( ImageInfo imageInfo )
        throws IOException;

    public abstract MediaType getMediaType();

    public abstract String getName();

    /**
     * Get the thumbnail embedded in an image file of this type.
     *
     * @return Returns the thumbnail or <code>null</code> if none.
     */
    public abstract RenderedImage getThumbnailImage( ImageInfo imageInfo )
        throws IOException;

    /**
     * Read the metadata of an image file of this type.
     *
     * @throws com.ixnovex.image.BadImageFileException if the file isn't of
     * this type.
     */
    public abstract ImageMetadata readMetadata( ImageInfo imageInfo )
        throws IOException;

    /**
     * Write the {@linkplain ImageInfo#getMetadata() metadata} of an
     * <code>ImageInfo</code> into its file, replacing the metadata there.
     */
    public abstract void writeMetadata( ImageInfo imageInfo )
        throws IOException, UnknownImageTypeException;
}
/* vim:set et sw=4 ts=4: */
