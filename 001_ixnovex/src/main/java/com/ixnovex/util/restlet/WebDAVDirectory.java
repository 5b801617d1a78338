/*
 * Serves a modifiable directory tree in which every request is handled by a new WebDAVResource.
 * Both constructors hand their root to the superclass and then apply the same settings through
 * localInit. findTarget builds one resource per request, and when building it fails with an
 * IOException it logs a warning and returns null.
 */
package com.ixnovex.util.restlet;

import java.io.IOException;
import java.util.logging.Level;

import org.restlet.Context;
import org.restlet.data.LocalReference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

/**
 * A <code>WebDAVDirectory</code> is a modifiable directory whose resources
 * are {@link WebDAVResource}s.
 */
public final class WebDAVDirectory extends RootSettableDirectory {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * @see org.restlet.Directory#Directory(org.restlet.Context,String)
     */
    public WebDAVDirectory( Context context, String rootURI ) {
        super( context, rootURI );
        // Runs after the superclass constructor, so both constructors end with the same index and
        // modifiable settings; a new constructor should make this call too.
        localInit();
    }

    /**
     * @see org.restlet.Directory#Directory(org.restlet.Context,LocalReference)
     */
    public WebDAVDirectory( Context context, LocalReference rootLocalRef ) {
        super( context, rootLocalRef );
        localInit();
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods                                                   ////

    @Override
    public Resource findTarget( Request request, Response response ) {
        try {
            // A new resource is created for each request and bound to that request and response,
            // so instances are never shared between requests.
            return new WebDAVResource( this, request, response );
        }
        catch ( IOException ioe ) {
            getLogger().log( Level.WARNING,
                "Unable to find the directory's resource", ioe );
            // Null means no resource could be made for this request; the cause is only logged.
            return null;
        }
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private void localInit() {
        // Clearing the index name keeps a directory request from being mapped to an index file,
        // and making the directory modifiable allows the write operations WebDAVResource carries
        // out.
        setIndexName( null );
        setModifiable( true );
    }

}
