package com.ixnovex.imageserver;

import com.ixnovex.image.importing.ImageImporter;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Forbidden;

import java.io.File;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * Import images into the server image collection.
 * <p/>
 * <table border="1">
 *   <caption>HTTP method handling</caption>
 *   <tr>
 *     <th>Method</th>
 *     <th>Requires&nbsp;Local Host</th>
 *     <th>Description</th>
 *     <th>Return Status</th>
 *   </tr>
 *   <tr>
 *     <td align="center">POST</td>
 *     <td align="center">no</td>
 *     <td>Import some images into the collection.<br><br>
 *       <table>
 *         <caption>Form parameters</caption>
 *         <tr>
 *           <th>Parameter</th>
 *           <th>Description</th>
 *         </tr>
 *         <tr>
 *           <td align="center">{@code cancel}</td>
 *           <td>
 *             If set, cancel an import currently in progress.  May not be set
 *             together with {@code delete}.
 *           </td>
 *         </tr>
 *         <tr>
 *           <td align="center">{@code delete}</td>
 *           <td>
 *             If set, delete images from the import device that were
 *             successfully imported.  May not be set together with
 *             {@code cancel}.
 *           </td>
 *         </tr>
 *       </table>
 *     </td>
 *     <td>
 *       <table>
 *         <caption>Response</caption>
 *         <tr>
 *           <td>{@link Status#CLIENT_ERROR_CONFLICT}</td>
 *           <td>An import session is currently in progress.</td>
 *         </tr>
 *         <tr>
 *           <td>{@link Status#SUCCESS_ACCEPTED}</th>
 *           <td>The import request scheduled to imported.</td>
 *         </tr>
 *       </table>
 *     </td>
 *   </tr>
 * </table>
 */
public final class II_Resource extends Resource {

    ////////// public ////////////////////////////////////////////////////////

    public II_Resource(Context context, Request request, Response response) {
        super( context, request, response );
    }

    /**
     * Never allow GET.
     *
     * @return Returns {@code false}.
     */
    public boolean allowGet() {
        return false;
    }

    /**
     * Always allow POST.
     *
     * @return Returns {@code true}.
     */
    public boolean allowPost() {
        return true;
    }

    /**
     * Handle a POST request.
     */
    public void handlePost() {
        final Request request = getRequest();
        final Response response = getResponse();
        try {
            final ImportDTO dto = new ImportDTO(request);
            final ImageImporter imageImporter = Platform.getPlatform().getImageImporter();
            // A platform with no importer gets 501 before any directory is touched.
            if (imageImporter == null) {
                throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED,
                        "Image importing has not been implemented for " + Platform.getType());
            }
            final File dir = RestletUtil.getRequiredFileOf(request);
            if (dir.isFile()) {
                throw new ResourceException(Status.CLIENT_ERROR_CONFLICT,
                                            '"' + dir.getAbsolutePath() + "\": not a directory");
            }
            synchronized (II_Resource.class) {
                // The check and the assignment of the thread happen under the class lock, so two
                // concurrent POSTs cannot both start an import.
                if (m_importerThread != null) {
                    // Cancel is honoured only while an import thread exists. Without a running
                    // import, a cancel request does nothing.
                    if (Boolean.TRUE.equals(dto.cancel))
                        imageImporter.cancelImport();
                    else
                        response.setStatus(Status.CLIENT_ERROR_CONFLICT, "Import currently in progress.");
                }
                else if (!Boolean.TRUE.equals(dto.cancel)) {
                    // Only an existing regular file is rejected above. A missing directory is
                    // created here, just before the import writes into it.
                    FileUtil.mkdirs(dir);
                    m_importerThread = new Thread("importImages") {
                        @Override
                        public void run() {
                            try {
                                imageImporter.importImagesTo(dir, dto.delete);
                            }
                            finally {
                                // The field is cleared without the class lock, and it is volatile
                                // so the next POST sees it, also when importImagesTo throws.
                                m_importerThread = null;
                            }
                        }
                    };
                    m_importerThread.start();
                    response.setStatus(Status.SUCCESS_ACCEPTED);
                }
            }
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
        catch (Throwable t) {
            response.setStatus(Status.SERVER_ERROR_INTERNAL, t);
        }
    }

    /**
     * A {@link ImportDTO} isa {@link DTO} representing the URL-encoded form
     * data passed to {@link II_Resource}.
     */
    public static class ImportDTO extends DTO {

        ////////// public ////////////////////////////////////////////////////

        // Cannot be final to be used by the DTO class.

        /**
         * If {@code true}, cause the import session (if in progress) to be
         * cancelled.
         */
        @Forbidden(onlyIf = "delete")
        public Boolean cancel;

        /**
         * If {@code true}, cause the files that were successfully imported to
         * be deleted from the import device.
         */
        @Forbidden(onlyIf = "cancel")
        public Boolean delete;

        ////////// package ///////////////////////////////////////////////////
        
        ImportDTO( Request request ) throws ResourceException {
            super( request );
            // Cancel may stay null, and the check above compares it with Boolean.TRUE. Delete is
            // defaulted here because importImagesTo takes a primitive boolean, and unboxing null
            // would throw.
            if ( delete == null )
                delete = Boolean.FALSE;
        }
    }

    ////////// private ///////////////////////////////////////////////////////

    /**
     * The thread that runs {@link ImageImporter#importImagesTo(java.io.File, boolean)}.
     * It is used to see if an import presently is in progress.
     */
    private static volatile Thread m_importerThread;
}
// vim:et:sw=4:ts=4
