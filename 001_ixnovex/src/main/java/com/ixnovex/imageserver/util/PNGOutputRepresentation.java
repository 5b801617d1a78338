/*
 * Encodes an image to PNG in memory when the object is constructed. write then copies the buffered
 * bytes to the target stream. An encoding IOException is held rather than thrown from the
 * constructor, and it is rethrown by each call to write.
 */
package com.ixnovex.imageserver.util;

import com.ixnovex.jai.utils.Functions;
import com.ixnovex.util.io.FastByteArrayOutputStream;
import com.objectplanet.image.PngEncoder;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.resource.OutputRepresentation;

public class PNGOutputRepresentation extends OutputRepresentation {

    private final FastByteArrayOutputStream m_baos;
    private IOException m_exceptionOnHold;

    public PNGOutputRepresentation(RenderedImage image)
    {
        super(MediaType.IMAGE_PNG);
        // Starts with a 32768-byte buffer that holds the whole encoded PNG.
        m_baos = new FastByteArrayOutputStream(32768);
        try {
            PngEncoder pngEncoder = new PngEncoder(2, 1);
            pngEncoder.encode(Functions.toFastBufferedImage(image), m_baos);
        } catch (IOException e) {
            // hold the exception and throw it if the write method gets called.
            m_exceptionOnHold = e;
            e.printStackTrace();
        }
    }

    /**
     * The buffer is not consumed, so repeated calls each write the same encoded bytes.
     */
    @Override
    public void write(OutputStream stream) throws IOException {
        if (m_exceptionOnHold != null) {
            throw m_exceptionOnHold;
        }

        // Only the first size() bytes are sent as the PNG data.
        stream.write(m_baos.getByteArray(false), 0, m_baos.size());

    }

}
