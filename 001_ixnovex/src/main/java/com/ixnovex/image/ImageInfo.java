package com.ixnovex.image;

import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.types.ImageType;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.event.IIOReadProgressListener;

/**
 * An <code>ImageInfo</code> gives access to one image file: its {@link
 * ImageType}, its image, its metadata (read once, then kept until set anew), the edit
 * document (LZN) embedded in it and its embedded thumbnail.
 */
public final class ImageInfo {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * Get an <code>ImageInfo</code> for the given file.
     *
     * @param file The image file.
     * @return Returns a new <code>ImageInfo</code>.
     */
    public static ImageInfo getInstanceFor( File file ) {
        return new ImageInfo( file );
    }

    /**
     * Get the image file.
     */
    public File getFile() {
        return m_file;
    }

    /**
     * Get the image of the file, as stored; see {@link
     * ImageType#getImage(ImageInfo,IIOReadProgressListener,int)}.
     */
    public RenderedImage getImage( IIOReadProgressListener listener,
                                   int maxSize )
        throws IOException, UnknownImageTypeException
    {
        return getImageType().getImage( this, listener, maxSize );
    }

    /**
     * Get the {@link ImageType} of the file by its extension.
     *
     * @throws UnknownImageTypeException if the type is unknown.
     */
    public ImageType getImageType() throws UnknownImageTypeException {
        final ImageType t = ImageType.determineTypeByExtensionOf( m_file );
        if ( t == null )
            throw new UnknownImageTypeException( m_file );
        return t;
    }

    /**
     * Get the edit document embedded in the file.
     *
     * @return Returns the document's bytes or <code>null</code> if none.
     */
    public byte[] getLZNDocument()
        throws IOException, UnknownImageTypeException
    {
        return getImageType().getLZNDocument( this );
    }

    /**
     * Get the metadata of the file: read from the file the first time, else
     * the metadata last {@linkplain #setMetadata(ImageMetadata) set}.
     *
     * @throws BadImageFileException if the file can't be read as its type.
     */
    public synchronized ImageMetadata getMetadata()
        throws IOException, UnknownImageTypeException
    {
        if ( m_metadata == null )
            m_metadata = getImageType().readMetadata( this );
        return m_metadata;
    }

    /**
     * Get the thumbnail embedded in the file.
     *
     * @return Returns the thumbnail or <code>null</code> if none.
     */
    public RenderedImage getThumbnailImage()
        throws IOException, UnknownImageTypeException
    {
        return getImageType().getThumbnailImage( this );
    }

    /**
     * Set the metadata that {@link ImageType#writeMetadata(ImageInfo)} writes
     * into the file.
     */
    public synchronized void setMetadata( ImageMetadata metadata ) {
        m_metadata = metadata;
    }

    ////////// private ////////////////////////////////////////////////////////

    private ImageInfo( File file ) {
        m_file = file;
    }

    private final File m_file;
    private ImageMetadata m_metadata;
}
/* vim:set et sw=4 ts=4: */
