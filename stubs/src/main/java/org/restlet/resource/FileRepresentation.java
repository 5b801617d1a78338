// Stands in for the Restlet 1.1 API class org.restlet.resource.FileRepresentation.
package org.restlet.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/**
 * The content of a file.
 */
public class FileRepresentation extends Representation {

    private final File file;

    /**
     * @param timeToLive Seconds the content may be cached (not sent on here).
     */
    public FileRepresentation(File file, MediaType mediaType, int timeToLive) {
        super(mediaType);
        this.file = file;
    }

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getSize() {
        return file.length();
    }
}
