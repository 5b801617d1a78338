package com.ixnovex.imageserver;

import com.ixnovex.imageserver.util.UserOrderFileComparator;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * A <code>UserOrderResource</code> handles a resource that accepts GET, PUT,
 * and DELETE requests that affect the user order file for the folder
 * specified in the URI.
 */
public final class UserOrderResource extends Resource {

    ////////// Public /////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public boolean allowDelete() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowPut() {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Open the user order file (if it can be opened) and spits out its
     * contents.
     */
    public void handleGet() {
        final Response response = getResponse();
        try {
            final File orderFile = getUserOrderFile(getRequest(), true);
            // The class lock serializes reads, writes and deletes across all requests, for every
            // folder.
            synchronized ( UserOrderResource.class ) {
                final FileInputStream fis = new FileInputStream( orderFile );
                try {
                    final String s = FileUtil.readEntireStream( fis );
                    response.setEntity( s, MediaType.TEXT_PLAIN );
                }
                finally {
                    fis.close();
                }
            }
        }
        catch ( IOException e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeRepresentations() throws ResourceException {
        final File orderFile = getUserOrderFile(getRequest(), true);
        synchronized ( UserOrderResource.class ) {
            // The file's existence was checked outside the lock, so a concurrent delete can make
            // this fail with 500.
            if ( !orderFile.delete() )
                throw new ResourceException(
                    Status.SERVER_ERROR_INTERNAL,
                    '"' + orderFile.getAbsolutePath() + "\": could not delete"
                );
        }
        getResponse().setStatus( Status.SUCCESS_NO_CONTENT );
    }

    /**
     * {@inheritDoc}
     */
    public void storeRepresentation(Representation rep) throws ResourceException {
        final Response response = getResponse();
        try {
            if (!MediaType.TEXT_PLAIN.equals(rep.getMediaType())) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
                    "Content-Type must be text/plain"
                );
            }
            final File orderFile = getUserOrderFile( getRequest(), false );
            // Existence is sampled before writing so the status can tell a replace (204) from a
            // create (201).
            final boolean exists = orderFile.exists();
            // A read-only existing file is reported as 423 Locked instead of failing on open.
            if ( exists && !orderFile.canWrite() )
                throw new ResourceException(
                    Status.CLIENT_ERROR_LOCKED, orderFile.getAbsolutePath()
                );
            synchronized (UserOrderResource.class) {
                // Opening truncates any existing file, so a failed write leaves it partly written.
                final FileOutputStream fos = new FileOutputStream(orderFile);
                try {
                    rep.write(fos);
                    if (!exists) {
                        // A newly created order file is hidden.
                        Platform.getPlatform().hideFile( orderFile );
                    }
                    response.setStatus(exists ? Status.SUCCESS_NO_CONTENT : Status.SUCCESS_CREATED);
                }
                finally {
                    fos.close();
                }
            }
        }
        catch ( IOException e ) {
            // Here IO failures are thrown as ResourceException, unlike GET, which sets the status
            // itself.
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
    }

    public UserOrderResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }

    ////////// Private ////////////////////////////////////////////////

    /**
     * Get the user order file that corresponds to the folder specified in the
     * URI.
     *
     * @param request the {@link Request} to get the URI from.
     * @param mustExist If <code>true</code>, the user order file must already
     * exist.
     * @return Returns said {@link File}.
     * @throws ResourceException Thrown if the folder specified in the URI
     * can't be obtained, or if <code>mustExist</code> is <code>true</code>
     * and the user order file does not exist.
     */
    private static File getUserOrderFile( Request request, boolean mustExist )
        throws ResourceException
    {
        // The URI must name an existing folder; the order file itself need only exist when
        // mustExist is true.
        final File dir = RestletUtil.getExistingFileOf( request );
        final File orderFile = new File( dir, UserOrderFileComparator.ORDER_FILENAME );
        if ( mustExist && !orderFile.exists() )
            throw new ResourceException(
                Status.CLIENT_ERROR_NOT_FOUND,
                '"' + orderFile.getAbsolutePath() + "\": not found"
            );
        return orderFile;
    }
}
