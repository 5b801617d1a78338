// Stands in for the Restlet 1.1 API class org.restlet.data.ClientInfo.
package org.restlet.data;

/**
 * What is known of the client of a request.
 */
public final class ClientInfo {

    private String address;

    /**
     * @return The client's IP address, e.g. "127.0.0.1".
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
