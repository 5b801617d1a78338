/*
 * Serves an image's metadata as XML on GET and merges XML metadata sent by PUT back into the image
 * file. Both handlers first map the request to an existing regular file, then read or write its
 * ImageInfo inside a lock on IM_Resource.class, which orders requests of this class only. GET
 * turns the metadata into a DOM tree with IM_DOMConverter and adds any image transform. PUT runs
 * the converter the other way, merges the result into the stored metadata and writes it through
 * the image's type.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.imageserver.ImageTransform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.FileOnlyFilter;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMUtil;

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
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An <code>IM_Resource</code> is a network-accessible {@link
 * org.restlet.resource.Resource Resource} for reading and writing metadata in
 * images in XML format.
 */
public final class IM_Resource extends Resource {

    ////////// Public methods /////////////////////////////////////////////////

    /**
     * Construct a new <code>IM_Resource</code>.  This constructor is required
     * by Restlet.
     *
     * @param context The {@link Context}.
     * @param request The {@link Request}.
     * @param response The {@link Response}.
     */
    public
    IM_Resource( Context context, Request request, Response response ) {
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
        // Errors are set on the response rather than thrown: DOM and argument errors become 400,
        // I/O errors 500, a ResourceException keeps its own status, and an unrecognised image type
        // becomes 415.
        Response response = getResponse();
        try {
            File imageFile =
                RestletUtil.getExistingFileOf( getRequest(), FileOnlyFilter.INSTANCE );

            ImageInfo imageInfo;
            ImageType imageType;
            ImageMetadata metadata;

            // Info, type and metadata are fetched together under the class lock so a concurrent
            // PUT cannot change them midway; export preparation and XML building then run outside
            // the lock.
            synchronized( IM_Resource.class ) {
                imageInfo = ImageInfo.getInstanceFor( imageFile );
                imageType = imageInfo.getImageType();
                metadata = imageInfo.getMetadata();
            }
            metadata.prepForExport( imageType, false );

            Document xmluDoc = DOMUtil.createDocument();
            // The element is built in xmluDoc but attached only at the end, after the transform
            // child has been added.
            Element metadataElement = IM_DOMConverter.INSTANCE.toElement( metadata, xmluDoc );

            // Insert Image Transformations, if any, in special <transform> XML
            // element, separate from the normal metadata elements:

            String xmlTransform = ImageTransform.getImageTransform( imageInfo );
            // A null string means the image has no transform, and the element is then left out. A
            // node parsed into a separate document must be imported, deep so its whole subtree
            // comes along, before DOM allows appending it under xmluDoc.
            if ( xmlTransform != null ) {
                Document xmltDoc = DOMUtil.readDocumentFrom( xmlTransform );
                Node transformElement = xmluDoc.importNode( xmltDoc.getDocumentElement(), /*deep*/true );
                metadataElement.appendChild( transformElement );
            }

            xmluDoc.appendChild( metadataElement );

            response.setEntity( RestletUtil.getRepresentationOf( xmluDoc ) );
        }
        catch ( DOMException e ) {
            e.printStackTrace();
            response.setStatus( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( IllegalArgumentException e ) {
            e.printStackTrace();
            response.setStatus( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( IOException e ) {
            e.printStackTrace();
            response.setStatus( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( ResourceException e ) {
            e.printStackTrace();
            response.setStatus( e.getStatus(), e );
        }
        catch ( UnknownImageTypeException e ) {
            e.printStackTrace();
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
            // Only a body declared as application/xml is accepted; anything else gets 415 before
            // the file is looked up.
            if ( !MediaType.APPLICATION_XML.equals( rep.getMediaType() ) )
                throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );
            Request request = getRequest();
            File imageFile =
                RestletUtil.getExistingFileOf( request, FileOnlyFilter.INSTANCE );

            ImageMetadata metadata;
            synchronized( IM_Resource.class ) {
                // Convert the XML to ImageMetadata:
                try {
                    DomRepresentation xml = new DomRepresentation( rep );
                    Document xmldoc = xml.getDocument();

                    metadata = IM_DOMConverter.INSTANCE.toObject(
                        xmldoc.getDocumentElement()
                    );
                    // The parsed document is put back on the request as its entity so a filter
                    // running after this resource, such as RemoteMetadataFilter, can read the
                    // uploaded XML again.
                    request.setEntity( RestletUtil.getRepresentationOf( xmldoc ) );

                    // The entity was already replaced at this point. This IOException is caught
                    // just below, so XML yielding no metadata ends as 400, while an IOException
                    // from the later write reaches the outer handler and becomes 500.
                    if ( metadata == null )
                        throw new IOException( "No XML metadata found." );
                }
                catch ( IllegalArgumentException e ) {
                    e.printStackTrace();
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                    throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
                }
                ImageInfo imageInfo = ImageInfo.getInstanceFor( imageFile );
                writeMetadata( imageInfo, metadata );
                // The parent directory is touched only after the metadata write succeeded, still
                // under the lock.
                FileUtil.touch( imageFile.getParentFile() );
            }
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( IOException e ) {
            e.printStackTrace();
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( UnknownImageTypeException e ) {
            e.printStackTrace();
            throw new ResourceException( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE );
        }
    }

    ////////// Private methods ////////////////////////////////////////////////

    private static void writeMetadata(
        ImageInfo imageInfo,
        ImageMetadata newMetadata
    )
        throws IOException, UnknownImageTypeException
    {
        // Merges the uploaded tags into the file's current metadata instead of replacing it. The
        // merged metadata is prepared for the image's own type and set on the ImageInfo before the
        // type's writeMetadata, which is given only the ImageInfo, writes it to the file.
        ImageType imageType = imageInfo.getImageType();
        ImageMetadata oldMetadata = imageInfo.getMetadata();
        oldMetadata.mergeFrom( newMetadata );
        oldMetadata.prepForExport( imageType, false );
        imageInfo.setMetadata( oldMetadata );
        imageType.writeMetadata( imageInfo );
    }
}
/* vim:set et sw=4 ts=4: */
