package com.ixnovex.services.remote.digibug;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * A <code>DigibugPrint</code> is a print order: the images are sent to the
 * print service, which answers where the order is completed.
 */
public final class DigibugPrint {

    /**
     * Send a print order for the given files.
     *
     * @param files The image files to print.
     * @return Returns the URL of the page where the order is completed.
     */
    public String getPrintURL( List<File> files ) throws IOException {
        final Part[] parts = new Part[ files.size() ];
        for ( int i = 0; i < parts.length; ++i ) {
            final File file = files.get( i );
            parts[i] = new FilePart(
                "image", file,
                URLConnection.guessContentTypeFromName( file.getName() ), null
            );
        }
        final PostMethod post = new PostMethod( ORDER_URL );
        try {
            post.setRequestEntity(
                new MultipartRequestEntity( parts, post.getParams() )
            );
            final int status = new HttpClient().executeMethod( post );
            final String body = post.getResponseBodyAsString();
            final Header location = post.getResponseHeader( "Location" );
            if ( status != HttpStatus.SC_CREATED || location == null )
                throw new IOException(
                    "print service answered " + status + ": " + body
                );
            return location.getValue();
        }
        finally {
            post.releaseConnection();
        }
    }

    private static final String ORDER_URL = "https://print.example/order";
}
/* vim:set et sw=4 ts=4: */
