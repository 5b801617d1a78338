// Stands in for the Restlet 1.1 API class org.restlet.resource.Resource.
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.restlet.Context;
import org.restlet.Server;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.util.Series;

/**
 * A resource that one request acts upon. A {@link org.restlet.Finder} creates one per request
 * and calls <code>allowX()</code> and then <code>handleX()</code> for the request's method X
 * (GET is "Get", MKCOL is "Mkcol"; HEAD is handled as GET). Subclasses add methods the same way.
 */
public class Resource {

    private Context context;
    private Request request;
    private Response response;
    private boolean modifiable;
    private final List<Variant> variants = new ArrayList<Variant>();

    public Resource() {
    }

    public Resource(Context context, Request request, Response response) {
        init(context, request, response);
    }

    public void init(Context context, Request request, Response response) {
        this.context = context;
        this.request = request;
        this.response = response;
    }

    public Context getContext() {
        return context;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public Logger getLogger() {
        return context != null ? context.getLogger() : Context.getCurrentLogger();
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    /**
     * @return The variants GET can choose from (a modifiable list).
     */
    public List<Variant> getVariants() {
        return variants;
    }

    /**
     * @return The representation of the resource in the given variant; this default gives the
     * variant itself when it is a representation, else null.
     */
    public Representation represent(Variant variant) throws ResourceException {
        return variant instanceof Representation ? (Representation) variant : null;
    }

    public boolean allowGet() {
        return true;
    }

    public boolean allowPost() {
        return false;
    }

    public boolean allowPut() {
        return isModifiable();
    }

    public boolean allowDelete() {
        return isModifiable();
    }

    public boolean allowOptions() {
        return true;
    }

    /**
     * Answer with the representation of the first variant whose media type the request accepts
     * (else the first variant); 404 when there is none.
     */
    public void handleGet() {
        List<Variant> list = getVariants();
        Variant chosen = list.isEmpty() ? null : list.get(0);
        Object headers = request.getAttributes().get(Server.HEADERS);
        String accept = headers instanceof Series ? ((Series<?>) headers).getFirstValue("Accept", true) : null;
        for (Variant v : list)
            if (accept != null && v.getMediaType() != null && accept.contains(v.getMediaType().getName())) {
                chosen = v;
                break;
            }
        try {
            Representation rep = chosen == null ? null : represent(chosen);
            if (rep == null)
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            else
                response.setEntity(rep);
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
    }

    public void handlePost() {
        try {
            acceptRepresentation(request.getEntity());
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
    }

    public void handlePut() {
        try {
            storeRepresentation(request.getEntity());
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
    }

    public void handleDelete() {
        try {
            removeRepresentations();
        }
        catch (ResourceException e) {
            response.setStatus(e.getStatus(), e);
        }
    }

    public void handleOptions() {
        updateAllowedMethods();
    }

    public void acceptRepresentation(Representation entity) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public void storeRepresentation(Representation entity) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public void removeRepresentations() throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Put the methods whose <code>allowX()</code> answers true into the response's allowed
     * methods.
     */
    public void updateAllowedMethods() {
        for (java.lang.reflect.Method m : getClass().getMethods())
            try {
                m.setAccessible(true);
                if (m.getName().startsWith("allow") && m.getParameterCount() == 0 &&
                    m.getReturnType() == boolean.class && (Boolean) m.invoke(this))
                    response.getAllowedMethods().add(Method.valueOf(m.getName().substring(5)));
            }
            catch (ReflectiveOperationException e) {
                getLogger().warning("Could not call " + m + ": " + e);
            }
    }
}
