// Stands in for the Restlet 1.1 API class org.restlet.data.MediaType.
package org.restlet.data;

/**
 * A media type such as "text/plain". Parameters (";charset=...") are dropped when parsed.
 */
public final class MediaType {

    public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");
    public static final MediaType APPLICATION_WWW_FORM = new MediaType("application/x-www-form-urlencoded");
    public static final MediaType APPLICATION_XML = new MediaType("application/xml");
    public static final MediaType IMAGE_GIF = new MediaType("image/gif");
    public static final MediaType IMAGE_JPEG = new MediaType("image/jpeg");
    public static final MediaType IMAGE_PNG = new MediaType("image/png");
    public static final MediaType IMAGE_TIFF = new MediaType("image/tiff");
    public static final MediaType TEXT_HTML = new MediaType("text/html");
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
    public static final MediaType TEXT_URI_LIST = new MediaType("text/uri-list");
    public static final MediaType TEXT_XML = new MediaType("text/xml");

    private final String name;

    public MediaType(String name) {
        this.name = name;
    }

    /**
     * Parse a Content-Type value; null for null or empty.
     */
    public static MediaType valueOf(String value) {
        if (value == null)
            return null;
        // Each call builds a new instance, whereas Restlet returns its registered instance for a
        // known name, so compare media types with equals here, never with ==.
        int semi = value.indexOf(';');
        String name = (semi < 0 ? value : value.substring(0, semi)).trim().toLowerCase();
        return name.isEmpty() ? null : new MediaType(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaType && ((MediaType) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
