/*
 * Encodes an image, with its metadata and export options, to JPEG in memory when the object is
 * constructed. write then copies the buffered bytes to the target stream. An encoding IOException
 * is held rather than thrown from the constructor, and it is rethrown by each call to write.
 */
package com.ixnovex.imageserver.util;

import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.types.JPEGImageType;
import com.ixnovex.util.io.FastByteArrayOutputStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.resource.OutputRepresentation;

public class JPEGOutputRepresentation extends OutputRepresentation {

    private final FastByteArrayOutputStream m_baos;
    private IOException m_exceptionOnHold;

    public JPEGOutputRepresentation(RenderedImage image, ImageMetadata metadata,
                                    JPEGImageType.ExportOptions options, byte[] lznDoc) {
        super(MediaType.IMAGE_JPEG);
        // Starts with a 32768-byte buffer that holds the whole encoded JPEG.
        m_baos = new FastByteArrayOutputStream(32768);
        try {
            JPEGImageType.putImageToStream(m_baos, image, metadata, options, lznDoc, null);
        } catch (IOException e) {
            // hold the exception and throw it if the write method gets called.
            m_exceptionOnHold = e;
            e.printStackTrace();
        }
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        if (m_exceptionOnHold != null) {
            throw m_exceptionOnHold;
        }

        // Only the first size() bytes are sent. The buffer is not consumed, so each call writes
        // the same bytes again.
        stream.write(m_baos.getByteArray(false), 0, m_baos.size());

    }

}
