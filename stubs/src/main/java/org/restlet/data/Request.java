// Stands in for the Restlet 1.1 API class org.restlet.data.Request.
package org.restlet.data;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A request: method, resource reference, client, entity and attributes (the values of
 * "{name}" route segments among them).
 */
public class Request extends Message {

    private final Method method;
    private final Reference resourceRef;
    private final ClientInfo clientInfo = new ClientInfo();
    private Form entityForm;

    public Request(Method method, String resourceUri) {
        this.method = method;
        this.resourceRef = new Reference(resourceUri);
    }

    public Method getMethod() {
        return method;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * @return The parameters of an "application/x-www-form-urlencoded" entity (read once), or an
     * empty form for any other entity or none.
     */
    public synchronized Form getEntityAsForm() {
        if (entityForm == null) {
            entityForm = new Form();
            if (getEntity() != null && MediaType.APPLICATION_WWW_FORM.equals(getEntity().getMediaType()))
                try {
                    entityForm = new Form(getEntity());
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
        }
        return entityForm;
    }
}
