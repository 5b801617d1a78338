package com.ixnovex.imageserver;

import com.ixnovex.image.ImagePrinter;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.filter.FileOnlyFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * The {@link LocalPrintResource} class represents a resource to print an
 * existing image on the local server.
 * <p>
 * Methods: GET
 */

public final class LocalPrintResource extends Resource {

    ////////// Constructors //////////////////////////////////////////////////

    /**
     * Construct a {@link LocalPrintResource}.
     *
     * @param context The context.
     * @param request The client's request.
     * @param response The server's response.
     */
    public LocalPrintResource(
        Context context, Request request, Response response
    ) {
        super(context, request, response);
    }

    ////////// Resource implementation ///////////////////////////////////////

    public void handleGet() {
        Response response = getResponse();

        try {
            File file =
                RestletUtil.getExistingFileOf(getRequest(), FileOnlyFilter.INSTANCE);
            ImagePrinter printer = Platform.getPlatform().getImagePrinter();
            if (printer == null) {
                throw new ResourceException(
                    Status.SERVER_ERROR_NOT_IMPLEMENTED,
                    "Local server printing has not been implemented for " +
                    Platform.getType()
                );
            }
            printer.print(file);
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
        catch (Throwable t) {
            t.printStackTrace();
            response.setStatus(Status.SERVER_ERROR_INTERNAL, t);
        }
    }
}
// vim:et:sw=4:ts=4:
