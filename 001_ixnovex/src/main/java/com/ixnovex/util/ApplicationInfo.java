package com.ixnovex.util;

import java.net.URL;

/**
 * What the application tells of itself.
 */
public final class ApplicationInfo {

    public static String getAppName() {
        return "ImageServer";
    }

    public static String getAppVersion() {
        return "1.0";
    }

    /**
     * Get the suffix that marks an edited copy of an image: the copy of
     * "a.jpg" is "a" + suffix + ".jpg".
     */
    public static String getEditFileSuffix() {
        return "_edited";
    }

    public static String getRevisionNumber() {
        return "1";
    }

    public static String getSupportEmail() {
        return "support@vendor-site.example";
    }

    /**
     * @return Returns <code>null</code>: no support URL is configured.
     */
    public static URL getSupportURL() {
        return null;
    }

    private ApplicationInfo() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
