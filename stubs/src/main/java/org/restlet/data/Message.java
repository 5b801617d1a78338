// Stands in for the Restlet 1.1 API class org.restlet.data.Message.
package org.restlet.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

/**
 * What requests and responses share: an entity and attributes. The HTTP headers are the Form
 * in the attribute "org.restlet.http.headers" (received ones on a request, extra ones to send
 * on a response).
 */
public abstract class Message {

    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private Representation entity;

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }

    /** An entity made from an object: its text, as text/plain. */
    public void setEntity(Object value) {
        setEntity(String.valueOf(value), MediaType.TEXT_PLAIN);
    }

    public void setEntity(String value, MediaType mediaType) {
        setEntity(new StringRepresentation(value, mediaType));
    }
}
