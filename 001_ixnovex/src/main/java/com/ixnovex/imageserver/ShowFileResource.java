package com.ixnovex.imageserver;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * A <code>ShowFileResource</code> handles a resource that accepts GET requests
 * having a file path in the URI path and shows that file and highlights it in
 * the OS's native file explorer.
 */
public final class ShowFileResource extends Resource {

    ////////// Public /////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public void handleGet() {
        final Response response = getResponse();
        try {
            final File file = RestletUtil.getExistingFileOf( getRequest() );
            final String filePath = file.getAbsolutePath();
            // A false return from the platform means it could not show the file, reported as 503.
            if ( !Platform.getPlatform().showFileInFolder( filePath ) )
                throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE );
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
        catch ( Throwable t ) {
            // Unexpected failures are logged and returned as 500; ResourceExceptions keep their
            // own status.
            t.printStackTrace();
            response.setStatus( Status.SERVER_ERROR_INTERNAL, t );
        }
    }

    public ShowFileResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }
}
