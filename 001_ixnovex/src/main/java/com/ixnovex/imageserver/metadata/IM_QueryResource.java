package com.ixnovex.imageserver.metadata;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.IM_Directory;
import com.ixnovex.image.metadata.IM_TagInfo;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.search.IM_IndexManager;
import com.ixnovex.image.metadata.search.IM_IndexUtil;
import com.ixnovex.image.metadata.search.IM_QueryIterator;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Forbidden;
import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An IM_QueryResource handles all requests for metadata queries.
 */
public final class IM_QueryResource extends Resource {

    ////////// QueryDTO inner class ///////////////////////////////////////////

    public static final class QueryDTO extends DTO {

        public String q, order;
        public Boolean desc;
        @Forbidden(onlyIf = { "desc", "order" } )
        public Boolean countonly;
        public String[] field;

        QueryDTO( Request request ) throws ResourceException {
            super( request );

            //
            // Set defaults for non-required parameters.
            //
            if ( countonly == null )
                countonly = false;
            if ( desc == null )
                desc = false;
        }
    }

    ////////// public ////////////////////////////////////////////////////////

    /**
     * Construct and initialize an {@link IM_QueryResource} to handle
     * <code>query</code> requests.
     */
    public IM_QueryResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    /**
     * Processes all metadata query requests for files.
     */
    public void handleGet() {
        Request request = getRequest();
        Response response = getResponse();

        try {
            QueryDTO dto = new QueryDTO( request );
            Document doc = getQueryResults( dto );
            response.setEntity( RestletUtil.getRepresentationOf( doc ) );
        }
        catch ( ResourceException e ) {
            response.setStatus( e.getStatus(), e );
        }
    }

    ////////// private ////////////////////////////////////////////////////////

    /**
     * Adds the values of the given metadata fields of the given {@code File}
     * as XML {@link Element}s to the given {@code fileElement}.
     *
     * @param fields The name of the metadata fields to get the values for.
     * @param fileElement The XML {@link Element} to add the field values to.
     * @param file The {@link File} to get the values from.
     * @param doc The XML {@link Document} to get the {@link Element}s from.
     * @throws ResourceException Thrown if any field isn't a valid field
     * representation.
     */
    private static void addMetadata( String[] fields, Element fileElement,
                                     File file, Document doc )
        throws ResourceException
    {
        try {
            ImageInfo imageInfo = ImageInfo.getInstanceFor( file );
            ImageMetadata metadata = imageInfo.getMetadata();
            for ( String field : fields ) {
                IM_Directory dir = metadata.getDirectoryFor( getDirClass( field ) );
                if ( dir != null ) {
                    int tagID = getTagID( dir, field );
                    IM_Value value = dir.getValue( tagID );
                    if ( value != null ) {
                        Element valueElement =
                            IM_ValueDOMConverter.INSTANCE.toElement( value, doc );
                        fileElement.appendChild( valueElement );
                    }
                }
            } // for each field
        }
        catch ( IOException e ) {
            // fall through
        }
        catch ( UnknownImageTypeException e ) {
            // fall through
        }
    }

    /**
     * Get the {@link Class} of the {@link IM_Directory} referred to by the
     * given <code>field</code> name.
     *
     * @param field The name of the metadata field; for example,
     * "<i>dir</i>.<i>tag</i>".
     * @return Returns the {@link Class} of the directory.
     * @throws ResourceException Thrown if the <code>field</code> is an invalid
     * representation.
     */
    private static Class<? extends IM_Directory> getDirClass( String field )
        throws ResourceException
    {
        String dirName = IM_IndexUtil.getDirectoryNameFrom( field );
        if ( dirName == null )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST,
                '"' + field + "\": invalid field name"
            );
        Class<? extends IM_Directory> dirClass = IM_Directory.getClassFor( dirName );
        if ( dirClass == null )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST,
                '"' + dirName + "\": invalid directory name"
            );
        return dirClass;
    }

    /**
     * Get the query results for the given search.
     *
     * @param dto A {@link QueryDTO} describing the search.
     */
    private static Document getQueryResults( QueryDTO dto )
        throws ResourceException
    {
        try {
            IndexSearcher searcher = IM_IndexManager.getSearcher();
            if(searcher == null) {
                throw new ResourceException(Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
            }

            IM_QueryIterator qi =
                new IM_QueryIterator( searcher, dto.q, dto.order, dto.desc );
            try {
                int results = qi.results();
                if ( results == 0 )
                    throw new ResourceException( Status.SUCCESS_NO_CONTENT );

                Document doc = DOMUtil.createDocument();
                Element dirElement = doc.createElement( "queryresults" );
                dirElement.setAttribute( "count", String.valueOf( results ) );
                doc.appendChild( dirElement );

                if ( dto.countonly )
                    return doc;

                while ( qi.hasNext() ) {
                    File file = qi.next();
                    if ( file == null )
                        continue;
                    Element fileElement = m_gen.toElement( file, doc );
                    dirElement.appendChild( fileElement );
                    if ( dto.field != null && dto.field.length > 0 ) {
                        addMetadata( dto.field, fileElement, file, doc );
                    }
                }

                return doc;
            }
            finally {
                qi.dispose();
            }
        }
        catch ( CorruptIndexException e ) {
            IM_IndexManager.reindex();
            throw new ResourceException( Status.SERVER_ERROR_SERVICE_UNAVAILABLE, e );
        }
        catch ( IllegalArgumentException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        catch ( IOException e ) {
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch ( ParseException e ) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }
    
    /**
     * Get the ID of the tag that corresponds to the given <code>field</code>.
     *
     * @param dir The {@link IM_Directory} to look the tag up in.
     * @param field The metadata field name
     * @return Returns the requested tag ID.
     * @throws ResourceException Thrown if the <code>field</code> or its tag
     * name is invalid.
     */
    private static int getTagID( IM_Directory dir, String field )
        throws ResourceException
    {
        String tagName = IM_IndexUtil.getTagNameFrom( field );
        if ( tagName == null )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST,
                '"' + field + "\": invalid field name"
            );
        IM_TagInfo tagInfo = dir.getTagInfoFor( tagName );
        if ( tagInfo == null )
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST,
                '"' + tagName + "\": invalid tag name"
            );
        return tagInfo.getID();
    }

    ////////// private data  //////////////////////////////////////////////////

    private static final DOMGenerator<File> m_gen =
        Platform.getPlatform().getFileDOMGenerator();
}
/* vim:set et sw=4 ts=4: */
