// Stands in for the Restlet 1.1 API class org.restlet.data.ReferenceList.
package org.restlet.data;

import java.util.ArrayList;

/**
 * A list of references, e.g. the content of a directory, with the reference of the list itself.
 */
public class ReferenceList extends ArrayList<Reference> {

    private Reference identifier;

    public Reference getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Reference identifier) {
        this.identifier = identifier;
    }

    /**
     * @return The list as "text/uri-list" text.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Reference ref : this)
            sb.append(ref).append("\r\n");
        return sb.toString();
    }
}
