// Stands in for the Restlet 1.1 API class org.restlet.data.LocalReference.
package org.restlet.data;

import java.io.File;

/**
 * A reference to a local resource, here a "file:" URI.
 */
public class LocalReference extends Reference {

    public LocalReference(String uri) {
        super(uri);
    }

    public static LocalReference createFileReference(File file) {
        return new LocalReference(file.toURI().toString());
    }

    /**
     * @return The file this "file:" reference names.
     */
    public File getFile() {
        return new File(decode(getPath()));
    }
}
