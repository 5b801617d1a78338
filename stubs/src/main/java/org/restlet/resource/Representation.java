// Stands in for the Restlet 1.1 API class org.restlet.resource.Representation.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/**
 * The content of a message: bytes of some media type, read as a stream or written out.
 */
public abstract class Representation extends Variant {

    /** The size when it is not known. */
    public static final long UNKNOWN_SIZE = -1;

    protected Representation(MediaType mediaType) {
        super(mediaType);
    }

    public abstract InputStream getStream() throws IOException;

    /**
     * @return The size in bytes, or {@link #UNKNOWN_SIZE}.
     */
    public long getSize() {
        return UNKNOWN_SIZE;
    }

    public void write(OutputStream out) throws IOException {
        try (InputStream in = getStream()) {
            in.transferTo(out);
        }
    }

    /**
     * @return The content as UTF-8 text.
     */
    public String getText() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
