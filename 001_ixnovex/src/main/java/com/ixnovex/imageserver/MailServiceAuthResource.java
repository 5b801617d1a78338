package com.ixnovex.imageserver;

import com.ixnovex.util.mail.MailUtil;
import com.ixnovex.util.mail.SMTPService;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.annotation.Required;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * The {@link MailServiceAuthResource} class lets a server authenticate mailing
 * with an SMTP mail service.
 * <p>
 * Methods: POST
 * <p>
 * Parameters:
 * <p>
 * {service}
 *      The name of the SMTP service to use.
 * <p>
 * POSTed data: a user name and a password.
 * <p>
 * Return codes:
 * <p>
 * 204 (No Content)
 *      If authentication succeeded.
 * <p>
 * 400 (Client Error (Bad Request))
 *      If the user name and/or password is invalid, or the specified SMTP
 *      service is unknown.
 * <p>
 * 500 (Server Error (Internal))
 *      If any other mail error occurred.
 */

public final class MailServiceAuthResource extends Resource {

    /**
     * A {@link MailDTO} acts as a request to the local server to
     * log into a mail service.
     */
    public static final class MailDTO extends DTO {
        @Required
        public String username;
        @Required
        public String password;

        ////////// Constructors //////////////////////////////////////////////

        MailDTO(Request request) throws ResourceException {
            super(request);
        }
    }

    ////////// Constructors //////////////////////////////////////////////////

    /**
     * Construct a {@link MailServiceAuthResource}.
     *
     * @param context The context.
     * @param request The client's request.
     * @param response The server's response.
     */
    public MailServiceAuthResource(
        Context context, Request request, Response response
    ) {
        super(context, request, response);
    }

    ////////// Resource implementation ///////////////////////////////////////

    public boolean allowGet() {
        return false;
    }

    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation unused)
        throws ResourceException {
        Request request = getRequest();
        Response response = getResponse();

        try {
            SMTPService smtpService = SMTPService.valueOf(
                ((String)request.getAttributes().get("service")).toUpperCase()
            );
            MailDTO dto = new MailDTO(request);
            MailUtil.authenticate(smtpService, dto.username, dto.password);
            response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
        catch (AuthenticationFailedException e) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, "Authentication failed"
            );
        }
        catch (IllegalArgumentException e) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
        }
        catch (MessagingException e) {
            e.printStackTrace();
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
    }
}
// vim:et:sw=4:ts=4:
