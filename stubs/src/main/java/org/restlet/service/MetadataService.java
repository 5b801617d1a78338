// Stands in for the Restlet 1.1 API class org.restlet.service.MetadataService.
package org.restlet.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.data.MediaType;

/**
 * The media types of file name extensions. An extension added later replaces a known one.
 */
public class MetadataService {

    private final Map<String, MediaType> mediaTypes = new ConcurrentHashMap<String, MediaType>();

    public MetadataService() {
        addExtension("gif", MediaType.IMAGE_GIF);
        addExtension("htm", MediaType.TEXT_HTML);
        addExtension("html", MediaType.TEXT_HTML);
        addExtension("jpeg", MediaType.IMAGE_JPEG);
        addExtension("jpg", MediaType.IMAGE_JPEG);
        addExtension("png", MediaType.IMAGE_PNG);
        addExtension("tif", MediaType.IMAGE_TIFF);
        addExtension("tiff", MediaType.IMAGE_TIFF);
        addExtension("txt", MediaType.TEXT_PLAIN);
        addExtension("uri", MediaType.TEXT_URI_LIST);
        addExtension("xml", MediaType.APPLICATION_XML);
    }

    public void addExtension(String extension, MediaType mediaType) {
        mediaTypes.put(extension.toLowerCase(), mediaType);
    }

    /**
     * @return The media type of the extension (any case), or null if it is unknown.
     */
    public MediaType getMediaType(String extension) {
        return mediaTypes.get(extension.toLowerCase());
    }
}
