// Stands in for the Restlet 1.1 API class org.restlet.resource.InputRepresentation.
package org.restlet.resource;

import java.io.InputStream;

import org.restlet.data.MediaType;

/**
 * Content read once from a stream, e.g. a request's body.
 */
public class InputRepresentation extends Representation {

    private final InputStream stream;
    private final long size;

    public InputRepresentation(InputStream stream, MediaType mediaType, long size) {
        super(mediaType);
        this.stream = stream;
        this.size = size;
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public long getSize() {
        return size;
    }
}
