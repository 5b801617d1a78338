/*
 * Handles a POST that sends mail through an SMTP service chosen from the request's "service"
 * attribute. Sender, recipients, credentials and optional attachment paths come from request
 * fields bound to MailDTO. Each attachment path is resolved against the server root directory,
 * rejected if it normalizes to a location outside that root, and optionally resized as an image
 * before MailUtil.sendMail receives the files. Address, authentication and argument errors become
 * 400, a ResourceException passes through unchanged, and anything else becomes 500.
 */
package com.ixnovex.imageserver;

import com.ixnovex.image.ImageUtil;
import com.ixnovex.util.mail.MailUtil;
import com.ixnovex.util.mail.SMTPService;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Required;

import java.io.File;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * This class extends {@link Resource #Resource Resource} to enable sending a
 * mail message via an SMTP server.
 *
 * @see SMTPService
 */
public final class MailServiceResource extends Resource {

    public static final class MailDTO extends DTO {
        @Required
        public String from;

        @Required
        public String[] to;

        public String[] cc, bcc, replyto;

        public String subject;

        public String body;

        public String[] attachment;

        @Required
        public String username, password;

        // Optional max dimension for any images attached:
        public Integer maxdimension;

        /**
         * The superclass fills the fields first, so this check sees the request value; a
         * maxdimension of 0 is turned into null, which means no resize rather than a resize to 0.
         */
        MailDTO( Request request ) throws ResourceException {
            super( request );
            if ( maxdimension!=null && maxdimension==0 )
                maxdimension = null;
        }
    }

    /**
     * Construct a <code>MailServiceResource</code> to enable mail delivery.
     *
     * @param context A {@link Context}.
     * @param request A {@link Request}.
     * @param response A {@link Response}.
     * @see SMTPService
     */
    public MailServiceResource( Context context, Request request,
                                Response response ) {

        super( context, request, response );
    }

    @Override
    public boolean allowGet() {
        return false;
    }

    @Override
    public boolean allowPost() {
        return true;
    }

    /**
     * Send the mail with an SMTP server.
     *
     * @throws ResourceException note that {@link
     * Status#CLIENT_ERROR_BAD_REQUEST Status.CLIENT_ERROR_BAD_REQUEST} is used
     * to indicate an authentication failure.
     */
    @Override
    public void acceptRepresentation( Representation notUsed )
    throws ResourceException {

        final Request request = getRequest();
        final Response response = getResponse();

        final File serverRoot = RestletUtil.getServerRootDirectory();

        try {
            // The attribute is upper-cased to match enum constant names in any case. An unknown
            // name makes valueOf throw IllegalArgumentException, which ends as 400. A missing
            // attribute throws NullPointerException, which falls to the Throwable catch and ends
            // as 500.
            SMTPService smtpService = SMTPService.valueOf(
                ( (String) request.getAttributes().get("service")).toUpperCase()
            );

            MailDTO dto = new MailDTO( request );

            // attachments stays null when no attachment field is sent or the array is empty, and
            // that null is what sendMail receives.
            File[] attachments = null;
            if ( dto.attachment!=null && dto.attachment.length > 0 ) {
                attachments = new File[ dto.attachment.length ];

                for ( int i = 0; i < dto.attachment.length; i++ ) {
                    // Each path is relative to the server root. A value such as ../x normalizes
                    // outside the root, and the IllegalArgumentException thrown for it is mapped
                    // to 400 below.
                    File f = new File( serverRoot, dto.attachment[ i ] );
                    if ( !isWithin( serverRoot, f ) )
                        throw new IllegalArgumentException(
                            "Invalid attachment: " + dto.attachment[ i ]
                        );

                    // Resizing runs only after the containment check passes. The file that gets
                    // attached is whatever resize returns, not necessarily the original path.
                    if ( dto.maxdimension != null )
                        f = ImageUtil.resize( f, dto.maxdimension );

                    attachments[ i ] = f;
                }
            }

            MailUtil.sendMail(
                dto.from,
                dto.to, dto.cc, dto.bcc, dto.replyto,
                dto.subject, dto.body, attachments,
                smtpService,
                dto.username,
                dto.password
            );

            // 204 with no body signals that sendMail returned without throwing.
            response.setStatus( Status.SUCCESS_NO_CONTENT );
        }
        catch ( AddressException e ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, e
            );
        }
        catch ( AuthenticationFailedException e ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, "Authentication failed"
            );
        }
        catch ( IllegalArgumentException e ) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, e
            );
        }
        catch ( final ResourceException e ) {
            // Rethrown as is, so the Throwable catch below doesn't rewrap it as 500; the MailDTO
            // constructor can throw one.
            throw e;
        }
        catch ( Throwable t ) {
            throw new ResourceException(
                Status.SERVER_ERROR_INTERNAL, t
            );
        }
    }

    /**
     * Compares normalized absolute URI paths. For root /srv/img the base becomes /srv/img/, while
     * /srv/img/../etc/x normalizes to /srv/etc/x and fails the prefix test. The added trailing
     * slash stops a sibling such as /srv/imgX from passing.
     */
    private static boolean isWithin( File root, File f ) {
        String base = root.getAbsoluteFile().toURI().normalize().getPath();
        String path = f.getAbsoluteFile().toURI().normalize().getPath();
        if ( !base.endsWith( "/" ) )
            base += "/";
        return path.startsWith( base );
    }
}
