package com.ixnovex.imageserver;

import java.io.IOException;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Immediately flush all persistent caches to disk, and rescan the file system
 * for changes made outside of the server's knowledge.
 *
 */
public final class ResetResource extends Resource {

    /**
     * The create a resource immediately flush all caches to disk and initiate
     * a rescan of the filesystem.
     *
     * @param context The base Context.
     * @param request The wrapping Request.
     * @param response The wrapping Response.
     */
    public ResetResource(
        Context context,
        Request request,
        Response response
    ) {
        super(context, request, response);
    }

    /**
     * Process the request immediately flush all caches to disk and initiate
     * a rescan of the filesystem.
     */
    @Override
    public void handleGet() {
        final Response response = getResponse();
        try {
            ImageServer.reset();
            response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
        catch ( IOException e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
    }
}
