/*
 * Answers GET with every value the search index holds for one metadata tag, optionally without
 * duplicates and sorted. handleGet checks that the index is available, reads the options from the
 * request into a TagValuesDTO and passes both to getTagValues, whose ResourceExceptions become the
 * response status.
 */
package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.image.metadata.search.IM_IndexUtil;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Required;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.Directory;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public final class IM_TagValuesResource extends Resource {

    ////////// Public methods /////////////////////////////////////////////////

    public
    IM_TagValuesResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }

    public void handleGet() {
        Response response = getResponse();
        try {
            Directory indexDir = IM_IndexManager.getIndex();
            // A null index is answered with 503.
            if ( indexDir == null )
                throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE );

            TagValuesDTO dto = new TagValuesDTO( getRequest() );
            String[] tagValues = getTagValues( indexDir, dto );
            response.setEntity(
                RestletUtil.getRepresentationOf( tagValues )
            );
        }
        catch ( ResourceException e ) {
            // Any status chosen below, including 204 for no values, is set here and no entity is
            // attached.
            response.setStatus( e.getStatus(), e );
        }
    }

    ////////// Private methods ////////////////////////////////////////////////

    private static String[] getTagValues( Directory indexDir, TagValuesDTO dto )
        throws ResourceException
    {
        String[] result;
        try {
            String tag = dto.tag;
            boolean unique = dto.unique;
            result = IM_IndexUtil.getAllTagValuesOf( indexDir, tag, unique );
            // An empty result goes through the exception path, so handleGet sets 204 No Content
            // instead of sending an empty list.
            if ( result.length == 0 )
                throw new ResourceException( Status.SUCCESS_NO_CONTENT );
        }
        catch ( CorruptIndexException e ) {
            // A corrupt index triggers a reindex and the caller gets 503 instead of results.
            IM_IndexManager.reindex();
            throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE );
        }
        catch ( IOException e ) {
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
        // Sorting ignores case, so ["b", "A", "c"] comes back as ["A", "b", "c"].
        if ( dto.sorted )
            Arrays.sort( result, String.CASE_INSENSITIVE_ORDER );
        return result;
    }

    ////////// Inner classes //////////////////////////////////////////////////

    public static final class TagValuesDTO extends DTO {
        @Required
        public String tag;
        public Boolean unique;
        public Boolean sorted;

        /**
         * Flags the base DTO left null default to false, which lets getTagValues unbox them
         * without a NullPointerException; tag is marked required.
         */
        TagValuesDTO( Request request ) throws ResourceException {
            super( request );
            if ( unique == null )
                unique = Boolean.FALSE;
            if ( sorted == null )
                sorted = Boolean.FALSE;
        }
    } // TagValuesDTO
}
/* vim:set et sw=4 ts=4: */
