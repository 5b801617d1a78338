/*
 * After a non-GET request has been handled, pushes the uploaded metadata document to the remote
 * web service the image file belongs to, if that service's photo store supports tags. It relies on
 * the request entity holding the DOM document that IM_Resource.storeRepresentation puts back on
 * the request. Failures are only printed and never change the response.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.upload.RemoteUploadFactory;
import com.ixnovex.util.restlet.AbortableFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Resource;
import org.w3c.dom.Document;

public class RemoteMetadataFilter extends AbortableFilter {

    ////////// Public constructors ////////////////////////////////////////////

    public
    RemoteMetadataFilter( Context context, Restlet next ) {
        super( context, next );
    }

    public
    RemoteMetadataFilter(
        Context context,
        Class<? extends Resource> targetClass
    ) {
        super( context, targetClass );
    }

    ////////// Restlet methods ////////////////////////////////////////////////

    @Override
    public void afterHandle( Request request, Response response ) {
        try {
            if ( !request.getMethod().equals( Method.GET ) ) {
                File imageFile = RestletUtil.getFileOf( request );
                String serviceName = WebService.getWebServiceName( imageFile );

                if ( serviceName != null ) {
                    // The cast expects a DomRepresentation; any other entity throws and falls into
                    // the catch below.
                    DomRepresentation metaxml =
                        (DomRepresentation)request.getEntity();
                    Document doc = metaxml.getDocument();

                    // The photo store factory is looked up by the service name with its first
                    // letter lower-cased, e.g. "ServiceName" becomes "serviceName", while the
                    // upload factory takes the name unchanged.
                    String lowname = serviceName.substring( 0,1 )
                        .toLowerCase()
                        + serviceName.substring( 1 )
                    ;
                    PhotoStoreFactory factory =
                        PhotoStoreFactory.getInstance( lowname );
                    boolean supported = factory.getSupportsTags();
                    if ( supported ) {
                        RemoteUploadFactory.getInstance( serviceName )
                            .updateMetadata( imageFile.getAbsolutePath(), doc );
                    }
                }
            }
        }
        catch ( Throwable t ) {
            // Catching Throwable keeps any failure of the remote update out of the already
            // completed response.
            t.printStackTrace();
        }
    }
}
/* vim:set et sw=4 ts=4: */
