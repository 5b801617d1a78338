// Stands in for the Restlet 1.1 API class org.restlet.VirtualHost.
package org.restlet;

/**
 * The router of a {@link Component} for the requests of its host.
 */
public class VirtualHost extends Router {

    public VirtualHost(Context context) {
        super(context);
    }

    /**
     * Attach a restlet (usually an {@link Application}) that gets every request.
     */
    public void attach(Restlet target) {
        attach("", target);
    }
}
