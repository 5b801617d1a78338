// Stands in for the Restlet 1.1 API class org.restlet.resource.OutputRepresentation.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/**
 * Content that subclasses write out; its size is not known beforehand.
 */
public abstract class OutputRepresentation extends Representation {

    public OutputRepresentation(MediaType mediaType) {
        super(mediaType);
    }

    @Override
    public abstract void write(OutputStream out) throws IOException;

    @Override
    public InputStream getStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
