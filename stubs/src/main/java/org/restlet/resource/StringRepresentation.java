// Stands in for the Restlet 1.1 API class org.restlet.resource.StringRepresentation.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/**
 * Text content, sent as UTF-8.
 */
public class StringRepresentation extends Representation {

    private final byte[] bytes;

    public StringRepresentation(CharSequence text, MediaType mediaType) {
        super(mediaType);
        // Encoded once here; unlike Restlet's StringRepresentation, this stub has no setText to
        // replace the text later.
        bytes = text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public String getText() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
