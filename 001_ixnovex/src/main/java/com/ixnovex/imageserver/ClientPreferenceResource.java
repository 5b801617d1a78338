package com.ixnovex.imageserver;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.annotation.Required;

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
 * Handle the client's persistant preferences.  These are stored on the server
 * side just to keep them all together in one place.
 * <p>
 * <table border="1">
 *   <caption>HTTP method handling</caption>
 *   <tr>
 *     <th>Method</th>
 *     <th>Requires&nbsp;Local Host</th>
 *     <th>Description</th>
 *     <th>Return Status</th>
 *   </tr>
 *   <tr>
 *     <td align="center">DELETE</td>
 *     <td align="center">no</td>
 *     <td>Delete a client preferences file.<br><br>
 *       <table>
 *         <caption>Form parameters</caption>
 *         <tr>
 *           <th>Parameter</th>
 *           <th>Description</th>
 *         </tr>
 *         <tr>
 *           <td align="center">{@code key}</td>
 *           <td>The client preference key to delete.</td>
 *         </tr>
 *       </table>
 *     </td>
 *     <td>
 *       <table>
 *         <caption>Response</caption>
 *         <tr>
 *           <td>{@link Status#SUCCESS_NO_CONTENT}</th>
 *           <td>Client preferences file successfully deleted.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#SERVER_ERROR_INTERNAL}</td>
 *           <td>The client preferences file could not be deleted.</td>
 *         </tr>
 *       </table>
 *     </td>
 *   </tr>
 *   <tr>
 *     <td align="center">GET</td>
 *     <td align="center">no</td>
 *     <td>Get a client preferences file.<br><br>
 *       <table>
 *         <caption>Form parameters</caption>
 *         <tr>
 *           <th>Parameter</th>
 *           <th>Description</th>
 *         </tr>
 *         <tr>
 *           <td align="center">{@code key}</td>
 *           <td>The client preference key to retrieve.</td>
 *         </tr>
 *       </table>
 *     </td>
 *     <td>
 *       <table>
 *         <caption>Response</caption>
 *         <tr>
 *           <td>{@link Status#SUCCESS_OK}</th>
 *           <td>The client preferences file returned.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#CLIENT_ERROR_NOT_FOUND}</td>
 *           <td>The client preferences file does not exist.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#SERVER_ERROR_INTERNAL}</td>
 *           <td>I/O error.</td>
 *         </tr>
 *       </table>
 *     </td>
 *   </tr>
 *   <tr>
 *     <td align="center">PUT</td>
 *     <td align="center">no</td>
 *     <td>Create or replace a client preferences file.<br><br>
 *       <table>
 *         <caption>Form parameters</caption>
 *         <tr>
 *           <th>Parameter</th>
 *           <th>Description</th>
 *         </tr>
 *         <tr>
 *           <td align="center">{@code key}</td>
 *           <td>The client preference key to create.</td>
 *         </tr>
 *       </table>
 *     </td>
 *     <td>
 *       <table>
 *         <caption>Response</caption>
 *         <tr>
 *           <td>{@link Status#SUCCESS_CREATED}</th>
 *           <td>Client preferences file created.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#SUCCESS_NO_CONTENT}</th>
 *           <td>Client preferences file replaced.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#CLIENT_ERROR_LOCKED}</td>
 *           <td>The client preferences file exists but is read-only.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE}</td>
 *           <td>The form entity is not an XML file (application/xml).</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#SERVER_ERROR_INTERNAL}</td>
 *           <td>An I/O error occurred.</td>
 *         </tr>
 *       </table>
 *     </td>
 *   </tr>
 * </table>
 */
public final class ClientPreferenceResource extends Resource {

    ////////// public ////////////////////////////////////////////////////////

    public ClientPreferenceResource(
        Context context, Request request, Response response
    ) {
        super(context, request, response);
    }

    /**
     * Always allow DELETE.
     *
     * @return Returns {@code true}.
     */
    public boolean allowDelete() {
        return true;
    }

    /**
     * Always allow PUT.
     *
     * @return Returns {@code true}.
     */
    public boolean allowPut() {
        return true;
    }

    /**
     * Handle a GET request.
     */
    public void handleGet() {
        final Request request = getRequest();
        final Response response = getResponse();
        try {
            final PrefDTO dto = new PrefDTO( request );
            final File f = getPrefFile( dto, true );
            // All reads, writes and deletes lock on the class object rather than the instance. A
            // new resource instance is made for each request, so an instance lock would not
            // exclude a concurrent PUT.
            synchronized( ClientPreferenceResource.class ) {
                final FileInputStream fis = new FileInputStream( f );
                try {
                    final String s = FileUtil.readEntireStream( fis );
                    response.setEntity( s, MediaType.APPLICATION_XML );
                } finally {
                    fis.close();
                }
            }
        }
        catch ( ResourceException e ) {
            // Not-found and forbidden keys arrive here as ResourceExceptions and keep their own
            // status. Any other failure, including an I/O error, becomes 500.
            response.setStatus( e.getStatus(), e );
        }
        catch ( Throwable t ) {
            response.setStatus( Status.SERVER_ERROR_INTERNAL, t );
        }
    }

    /**
     * Delete the client preferences file.
     *
     * @throws ResourceException
     */
    public void removeRepresentations() throws ResourceException {
        final Request request = getRequest();
        final Response response = getResponse();
        try {
            final PrefDTO dto = new PrefDTO( request );
            final File f = getPrefFile( dto, true );
            synchronized( ClientPreferenceResource.class ) {
                // The existence check ran outside the lock, so a concurrent DELETE could remove
                // the file before this point. In that case delete returns false and the request
                // reports 500, not 404.
                if ( !f.delete() )
                    throw new IOException( '"' + dto.key + "\": delete failed" );
            }
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( IOException e ) {
            // ResourceExceptions from the DTO or from getPrefFile are not caught here and
            // propagate with their own status. Only I/O failures are mapped to 500.
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL, e
            );
        }
    }

    /**
     * Store the client preferences file.
     *
     * @param rep The {@link Representation} body to store representation from,
     * if any.
     * @throws ResourceException
     */
    public void storeRepresentation( Representation rep )
        throws ResourceException {

        final Request request = getRequest();
        final Response response = getResponse();
        try {
            // Anything other than application/xml is refused before the key is even parsed, so a
            // bad type gives 415 even when the key is invalid.
            if ( !MediaType.APPLICATION_XML.equals( rep.getMediaType() ) )
                throw new ResourceException(
                    Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE
                );
            final PrefDTO dto = new PrefDTO( request );
            final File f = getPrefFile( dto, false );
            // The existence flag is captured before the stream is opened. It picks 204 for a
            // replaced file and 201 for a new one, because opening the stream creates the file.
            final boolean exists = f.exists();
            // A read-only file gives 423 instead of failing later when the stream is opened.
            if ( exists && !f.canWrite() )
                throw new ResourceException(
                    Status.CLIENT_ERROR_LOCKED, f.getAbsolutePath()
                );
            synchronized( ClientPreferenceResource.class ) {
                // FileOutputStream truncates the file. If rep.write fails partway, the old
                // preferences are lost and the file is left partly written.
                final FileOutputStream fos = new FileOutputStream( f );
                try {
                    rep.write( fos );
                    // The status is set only after the whole body has been written, so a failed
                    // write never reports success.
                    response.setStatus( exists ?
                        Status.SUCCESS_NO_CONTENT : Status.SUCCESS_CREATED
                    );
                } finally {
                    fos.close();
                }
            }
        }
        catch ( IOException e ) {
            e.printStackTrace();
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL, e
            );
        }
    }

    /**
     * A {@link PrefDTO} isa {@link DTO} representing the URL-encoded form data
     * passed to {@link ClientPreferenceResource}.
     */
    public static class PrefDTO extends DTO {

        ////////// public ////////////////////////////////////////////////////

        // Cannot be final to be used by the DTO class.

        /**
         * The client preference key.
         */
        @Required
        public String key;

        ////////// package ///////////////////////////////////////////////////
        
        PrefDTO( Request request ) throws ResourceException {
            // The DTO superclass fills the public fields from the request, and the @Required key
            // is checked there. That is why key is read only after this call.
            super( request );
            // Appending the extension only when it is missing means the keys "foo" and "foo.xml"
            // both name the same file. Every handler builds its File from the normalized key.
            if ( !key.endsWith( ".xml" ) )
                key += ".xml";
        }
    }

    ////////// private ///////////////////////////////////////////////////////

    /**
     * Get the {@link File} of the preferences file for the given key.
     *
     * @param dto The {@link DTO} to get the key from.
     * @param mustExist If {@code true} and the file does not exist, throw a
     * {@link ResourceException}.
     * @return Returns said {@link File}.
     * @throws IOException
     * @throws ResourceException
     */
    private static File getPrefFile( PrefDTO dto, boolean mustExist )
        throws IOException, ResourceException {
        // Every key is resolved against the application preferences directory, so all client
        // preference files sit in that one folder.
        final File prefsDir =
            Platform.getPlatform().getApplicationPrefsDirectory();
        final File f =
            new File( prefsDir,
                      dto.key );
        // Reject keys that resolve to a file outside the preferences folder.
        if ( !f.getCanonicalPath().startsWith(
                prefsDir.getCanonicalPath() + File.separator ) )
            throw new ResourceException(
                Status.CLIENT_ERROR_FORBIDDEN, '"' + dto.key + "\": not allowed"
            );
        // Only GET and DELETE require the file to exist. PUT passes false so that it can create
        // the file.
        if ( mustExist && !f.exists() )
            throw new ResourceException(
                Status.CLIENT_ERROR_NOT_FOUND, '"' + dto.key + "\": not found"
            );
        return f;
    }
}
// vim:et:sw=4:ts=4
