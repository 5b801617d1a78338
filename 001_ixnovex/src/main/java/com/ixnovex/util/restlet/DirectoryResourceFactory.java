package com.ixnovex.util.restlet;

import com.noelios.restlet.local.DirectoryResource;

import java.io.IOException;

import org.restlet.Directory;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;

/**
 * A <code>DirectoryResourceFactory</code> makes the
 * {@link DirectoryResource} of a request on a {@link Directory}.
 *
 * @see XMLDirectory
 */
public interface DirectoryResourceFactory {

    /**
     * Make a {@link DirectoryResource}.
     *
     * @param dir The {@link Directory} the request is on.
     * @param request The {@link Request}.
     * @param response The {@link Response}.
     * @return Returns the new {@link DirectoryResource}.
     */
    DirectoryResource newInstance( Directory dir, Request request,
                                   Response response )
        throws IOException, ResourceException;
}
/* vim:set et sw=4 ts=4: */
