package com.ixnovex.imageserver;

import com.ixnovex.util.mail.SMTPService;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Required;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * The {@link MailServiceContactsResource} class lets a server get a user's
 * contacts from a mailing service.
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
 * 200 (OK)
 *      If success and the response entity contains the contacts.
 * <p>
 * 400 (Client Error (Bad Request))
 *      If the user name and/or password is invalid, or the specified service
 *      is unknown.
 * <p>
 * 500 (Server Error (Internal))
 *      If an I/O error occurred.
 * <p>
 * 501 (Server Error (Not Implemented))
 *      If the specified service does not support getting contacts.
 */
public final class MailServiceContactsResource extends Resource {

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
     * Construct a {@link MailServiceContactsResource}.
     *
     * @param context The context.
     * @param request The client's request.
     * @param response The server's response.
     */
    public MailServiceContactsResource(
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
            SMTPService service = SMTPService.valueOf(
                ((String)request.getAttributes().get("service")).toUpperCase()
            );
            MailDTO dto = new MailDTO(request);
            response.setEntity(
                RestletUtil.getRepresentationOf(
                    service.getContactsFor(dto.username, dto.password)
                )
            );
        }
        catch (AuthenticationFailedException e) {
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST, "Authentication failed"
            );
        }
        catch (IllegalArgumentException e) {
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        } 
        catch (IOException e) {
            e.printStackTrace();
            throw new ResourceException( Status.SERVER_ERROR_INTERNAL, e );
        }
        catch (UnsupportedOperationException e) {
            throw new ResourceException( Status.SERVER_ERROR_NOT_IMPLEMENTED, e );
        }
    }
}
// vim:et:sw=4:ts=4:
