/*
 * Serves an image's metadata as an XMP document on GET and replaces it with metadata parsed from
 * an uploaded XMP document on PUT. Both handlers resolve the request to an existing file and use
 * its ImageInfo inside a lock on XMPResource.class, which orders requests of this class only.
 * Unlike IM_Resource, PUT does not merge: the parsed metadata replaces what the image had and is
 * written out through the image's type.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.XMPMetadataReader;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.FileOnlyFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.IOException;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

/**
 * An <code>XMPResource</code> is a network-accessible {@link
 * org.restlet.resource.Resource Resource} for reading and writing metadata in
 * images in XMP format.
 */
public final class XMPResource extends Resource {

    ////////// Public methods /////////////////////////////////////////////////

    /**
     * Construct a new <code>XMPResource</code>.  This constructor is required
     * by Restlet.
     *
     * @param context The {@link Context}.
     * @param request The {@link Request}.
     * @param response The {@link Response}.
     */
    public
    XMPResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowPut() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void handleGet() {
        // Failures become a status on the response: I/O errors 500, a ResourceException its own
        // status, an unrecognised image type 415.
        Response response = getResponse();
        try {
            File imageFile =
                RestletUtil.getExistingFileOf( getRequest(), FileOnlyFilter.INSTANCE );

            ImageMetadata metadata;
            // Only fetching the metadata is locked; building the XMP document from it happens
            // after the lock is released.
            synchronized( XMPResource.class ) {
                ImageInfo imageInfo = ImageInfo.getInstanceFor( imageFile );
                metadata = imageInfo.getMetadata();
            }
            Document xmpDoc = metadata.toXMP( false, false );
            response.setEntity( RestletUtil.getRepresentationOf( xmpDoc ) );
        }
        catch ( IOException e ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
        catch ( UnknownImageTypeException e ) {
            response.setStatus( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void storeRepresentation( Representation rep )
        throws ResourceException
    {
        Response response = getResponse();
        try {
            // Only a body declared as application/xml is taken; others get 415 before any file is
            // looked up.
            if ( !MediaType.APPLICATION_XML.equals( rep.getMediaType() ) )
                throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );
            // Unlike handleGet, no file-only filter is passed here.
            File imageFile = RestletUtil.getExistingFileOf( getRequest() );
            synchronized( XMPResource.class ) {
                ImageMetadata metadata;
                try {
                    DomRepresentation xml = new DomRepresentation( rep );
                    // XMP is RDF/XML, whose elements and attributes are identified by namespace,
                    // so the parser must keep namespaces for the reader to find them.
                    xml.setNamespaceAware( true );
                    Document xmpDoc = xml.getDocument();
                    metadata = XMPMetadataReader.readFrom( xmpDoc );
                    // A document with no recognisable XMP, like one that fails to parse, ends as
                    // 400, because this IOException is caught just below rather than by the outer
                    // handler, which turns write errors into 500.
                    if ( metadata == null )
                        throw new IOException( "No XMP metadata found." );
                }
                catch ( IOException e ) {
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
                }
                ImageInfo imageInfo = ImageInfo.getInstanceFor( imageFile );
                // The parsed metadata replaces the existing metadata outright and is set on the
                // ImageInfo before the image's type writes it out.
                imageInfo.setMetadata( metadata );
                imageInfo.getImageType().writeMetadata( imageInfo );
                // The parent directory is touched only after a successful write, still under the
                // lock.
                FileUtil.touch( imageFile.getParentFile() );
            }
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( IOException e ) {
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( UnknownImageTypeException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, e );
        }
    }
}
/* vim:set et sw=4 ts=4: */
