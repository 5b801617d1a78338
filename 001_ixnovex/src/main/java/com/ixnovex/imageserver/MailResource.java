/*
 * Mails a list of local image files as attachments. A POST must carry a text/uri-list body, and
 * each non-blank, non-comment line is taken as a URI. Its decoded path is resolved under the
 * server root and checked to stay inside it after canonicalization. Each path then has aliases
 * resolved and is optionally resized so it fits maxdimension. The whole list goes to the platform
 * mailer in one call, and a wrong media type gives 415, a path outside the root 403, a malformed
 * URI 400 and an I/O failure 500.
 */
package com.ixnovex.imageserver;

import com.ixnovex.image.ImageUtil;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * The {@link MailResource} class represents mailing of messages.
 * <p>
 * Methods: POST
 */

public final class MailResource extends Resource {

    /**
     * A {@link MailDTO} acts as a request for a local server to
     * mail image data.
     */
    public static final class MailDTO extends DTO {
        /**
         * Optional size limit for the resize step. A null value means files are sent unresized.
         */
        public Integer maxdimension;

        ////////// Constructors //////////////////////////////////////////////

        MailDTO(Request request) throws ResourceException {
            super(request);
            // A value of zero is turned into null, so maxdimension=0 skips resizing instead of
            // resizing to zero.
            if (maxdimension != null && maxdimension == 0) {
                maxdimension = null;
            }
        }
    }

    ////////// Constructors //////////////////////////////////////////////////

    /**
     * Construct a {@link MailResource}.
     *
     * @param context The context.
     * @param request The client's request.
     * @param response The server's response.
     */
    public MailResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    ////////// Resource implementation ///////////////////////////////////////

    public boolean allowGet() {
        return false;
    }

    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity)
        throws ResourceException {
        Response response = getResponse();
        // When this is null, new File(null, path) uses the path on its own and the within-root
        // check below is skipped.
        File serverRoot = RestletUtil.getServerRootDirectory();

        try {
            // The media type is checked before the DTO is parsed or any line of the body is read.
            if ( !MediaType.TEXT_URI_LIST.equals( entity.getMediaType() ) ) {
                throw new ResourceException(
                    Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
                    "Content-Type must be text/uri-list"
                );
            }

            MailDTO dto = new MailDTO( getRequest() );
            List<File> files = new LinkedList<File>();

            InputStream is = entity.getStream();
            // Decodes the body with the platform default charset.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            try {
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    // Matches text/uri-list rules, under which lines starting with # are comments.
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    // URI.getPath() decodes any escaped characters.
                    String decodedURI = new URI( line ).getPath();
                    // The path is joined under the root. For example, a line "/pics/a%20b.jpg"
                    // decodes to "/pics/a b.jpg" and becomes root/pics/a b.jpg.
                    File file = new File(serverRoot, decodedURI);
                    // Uses canonical paths, so "/../etc/x" under root /srv resolves to /etc/x and
                    // is refused with 403. The first bad line aborts the whole request.
                    if (serverRoot != null && !isWithin(serverRoot, file)) {
                        throw new ResourceException(
                            Status.CLIENT_ERROR_FORBIDDEN,
                            "File is outside the server root: " + line
                        );
                    }
                    file = FileUtil.resolveAliasFile(file);
                    files.add(file);
                }
            }
            finally {
                // Closes the reader even when a line fails. No mail is sent in that case, because
                // mailing happens only after the loop.
                br.close();
            }

            if ( dto.maxdimension != null ) {
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    // Each entry is replaced by the file ImageUtil.resize returns, so later steps
                    // mail the resized files.
                    file = ImageUtil.resize(file, dto.maxdimension);
                    files.set(i, file);
                }
            }

            Platform.getPlatform().mailAsAttachments(files);
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch (IOException e) {
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
        catch (URISyntaxException e) {
            // Raised by new URI(line) when a line is not a valid URI.
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
        }
    }

    /**
     * Compares canonical paths, and the root itself counts as within.
     */
    private static boolean isWithin(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(rootPath)) {
            return true;
        }
        // A separator is appended unless the root already ends in one, as the filesystem root "/"
        // does. This keeps /srv/photos2 from matching root /srv/photos.
        String prefix = rootPath.endsWith(File.separator) ?
            rootPath : rootPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
// vim:et:sw=4:ts=4:
