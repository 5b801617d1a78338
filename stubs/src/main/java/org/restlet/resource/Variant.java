// Stands in for the Restlet 1.1 API class org.restlet.resource.Variant.
package org.restlet.resource;

import org.restlet.data.MediaType;

/**
 * A form in which a resource can be represented, here known by its media type.
 */
public class Variant {

    private final MediaType mediaType;

    public Variant(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
