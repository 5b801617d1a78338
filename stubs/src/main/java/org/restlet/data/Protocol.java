// Stands in for the Restlet 1.1 API class org.restlet.data.Protocol.
package org.restlet.data;

/**
 * A protocol of a client or server connector.
 */
public final class Protocol {

    public static final Protocol FILE = new Protocol("FILE");
    public static final Protocol HTTP = new Protocol("HTTP");

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
