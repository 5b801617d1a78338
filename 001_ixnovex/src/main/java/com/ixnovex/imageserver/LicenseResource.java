/*
 * Handles license requests over REST. A POST builds a LicenseDTO from the request and passes its
 * action to LicenseManager. After TRY or LICENSE it also calls handleGet, which fills the response
 * entity with an XML document of the current key and expiry date, marshalled by LicenseInfo
 * through XStream using an ISO 8601 date converter. Any action that returns normally then sets
 * status 204, and a LicenseException from the manager becomes a 500.
 */
package com.ixnovex.imageserver;

import com.ixnovex.image.metadata.XMPConstants;
import com.ixnovex.license.LicenseException;
import com.ixnovex.license.LicenseManager;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.annotation.Required;
import com.ixnovex.util.xml.DOMUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.DomWriter;

import java.util.Date;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

/**
 * The {@link LicenseResource} class represents license information.
 * <p>
 * Methods: GET, POST
 */

public final class LicenseResource extends Resource {

    /**
     * This nested class defines an XStreamable local representation of
     * LicenseInfo data, for marshalling into a return document.
     */
    public static final class LicenseInfo {
        /**
         * Filled from LicenseManager.getLicenseKey() in handleGet.
         */
        public String key;                  // license key
        /**
         * Written to XML in the XMPConstants ISO 8601 pattern by the registered converter, not in
         * XStream's default date format.
         */
        public Date expires;                // license expiration date

        /**
         * Marshals into a new empty DOM document, so the document root is the LicenseInfo element
         * set by the alias.
         */
        public Document toDocument() {
            Document doc = DOMUtil.createDocument();
            newXStream().marshal(this, new DomWriter(doc));
            return doc;
        }

        /**
         * Creates a new XStream on each call. The converter uses an empty list of extra formats,
         * so only the one ISO pattern is accepted when reading dates.
         */
        private static XStream newXStream() {
            XStream xstream = new XStream(new DomDriver());
            xstream.registerConverter(ISO_8601_DATE_CONVERTER);
            xstream.alias("LicenseInfo", LicenseInfo.class);
            return xstream;
        }
    }

    /**
     * A {@link LicenseDTO} acts as a request for a license action.
     */
    public static final class LicenseDTO extends DTO {

        /**
         * Each constant selects one branch of the switch in acceptRepresentation.
         */
        public static enum Action {
            BUY,
            TRY,
            LICENSE,
            UNLICENSE,
        }

        @Required
        public Action action;           // license action
        public String key;              // license key
        ////////// Constructors //////////////////////////////////////////////

        LicenseDTO(Request request) throws ResourceException {
            // The DTO base constructor fills action and key from the request before this check
            // runs, so a LICENSE request without a key fails here with 400 before LicenseManager
            // is reached.
            super(request);
            if (action == Action.LICENSE && key == null)
                throw new ResourceException(
                    Status.CLIENT_ERROR_BAD_REQUEST, "'LICENSE' requires 'key'"
                );
        }
    }

    ////////// Constructors //////////////////////////////////////////////////

    /**
     * Construct a {@link LicenseResource}.
     *
     * @param context The context.
     * @param request The client's request.
     * @param response The server's response.
     */
    public LicenseResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    ////////// Resource implementation ///////////////////////////////////////

    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity)
        throws ResourceException {
        Response response = getResponse();

        try {
            LicenseDTO dto = new LicenseDTO(getRequest());
            switch (dto.action) {
                case BUY:
                    LicenseManager.buyNow();
                    break;
                case TRY:
                    LicenseManager.tryNow();
                    // Puts the license state after the trial starts into the response entity.
                    handleGet();
                    break;
                case LICENSE:
                    try {
                        LicenseManager.license(dto.key);
                    }
                    catch (IllegalArgumentException e) {
                        // An IllegalArgumentException from license() about the supplied key is
                        // reported as 400 Bad Request, not 500.
                        throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e );
                    }
                    handleGet();
                    break;
                case UNLICENSE:
                    LicenseManager.unlicense();
                    break;
            }
            // Also reached after handleGet has set an entity for TRY and LICENSE.
            response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
        catch (LicenseException e) {
            // Only LicenseException is mapped here. ResourceExceptions raised above propagate
            // unchanged.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
    }

    /**
     * Reports failures by setting 500 on the response instead of throwing. This lets
     * acceptRepresentation call it without extra handling.
     */
    public void handleGet() {

        Response response = getResponse();

        try {
            LicenseInfo info = new LicenseInfo();
            info.key = LicenseManager.getLicenseKey();
            info.expires = LicenseManager.getExpirationDate();
            response.setEntity(RestletUtil.getRepresentationOf(info.toDocument()));

        }
        catch (Throwable t) {
            response.setStatus(Status.SERVER_ERROR_INTERNAL, t);
        }
    }

    ////////// Private ///////////////////////////////////////////////////////

    private static final DateConverter ISO_8601_DATE_CONVERTER =
        new DateConverter(
            XMPConstants.ISO_8601_DATE_FORMAT_Z.toPattern(),
            new String[] { }  // no non-standard date formats
        );
}
// vim:et:sw=4:ts=4:
