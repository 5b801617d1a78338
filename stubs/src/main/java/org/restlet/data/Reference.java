// Stands in for the Restlet 1.1 API class org.restlet.data.Reference.
package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A URI reference such as "http://host:8182/list/a%20b?order=NAME" or "file:///home/x/".
 * Parts are kept as given (still encoded); {@link #decode(String)} decodes them.
 */
public class Reference {

    private final String uri;
    private Reference baseRef;

    public Reference(String uri) {
        this.uri = uri;
    }

    /**
     * Decode "%xx" escapes (UTF-8); "+" stays as it is.
     */
    public static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * @return The reference without its fragment.
     */
    public String getIdentifier() {
        int hash = uri.indexOf('#');
        return hash < 0 ? uri : uri.substring(0, hash);
    }

    /**
     * @return The scheme and authority, e.g. "http://host:8182", or null for a relative reference.
     */
    public String getHostIdentifier() {
        String s = beforeQuery();
        int colon = s.indexOf(':');
        if (colon <= 0 || s.indexOf('/') < colon || !s.startsWith("//", colon + 1))
            return null;
        int slash = s.indexOf('/', colon + 3);
        return slash < 0 ? s : s.substring(0, slash);
    }

    /**
     * @return The path, still encoded.
     */
    public String getPath() {
        String s = beforeQuery();
        String host = getHostIdentifier();
        if (host != null)
            return s.substring(host.length());
        int colon = s.indexOf(':');
        return colon > 0 && s.indexOf('/') > colon ? s.substring(colon + 1) : s;
    }

    /**
     * @return The query without "?", still encoded, or null.
     */
    public String getQuery() {
        String id = getIdentifier();
        int q = id.indexOf('?');
        return q < 0 ? null : id.substring(q + 1);
    }

    public Form getQueryAsForm() {
        return new Form(getQuery());
    }

    public Reference getBaseRef() {
        return baseRef;
    }

    public void setBaseRef(Reference baseRef) {
        this.baseRef = baseRef;
    }

    /**
     * @return What follows the base reference, without the query (the path when there is no
     * base reference).
     */
    public String getRemainingPart() {
        if (baseRef == null)
            return getPath();
        String base = baseRef.beforeQuery();
        String all = beforeQuery();
        return all.startsWith(base) ? all.substring(base.length()) : null;
    }

    /**
     * @return This reference relative to the folder of the given one (its path after that folder).
     */
    public Reference getRelativeRef(Reference base) {
        String path = getPath();
        String basePath = base.getPath();
        String folder = basePath.substring(0, basePath.lastIndexOf('/') + 1);
        return new Reference(path.startsWith(folder) ? path.substring(folder.length()) : path);
    }

    @Override
    public String toString() {
        return uri;
    }

    private String beforeQuery() {
        String id = getIdentifier();
        int q = id.indexOf('?');
        return q < 0 ? id : id.substring(0, q);
    }
}
