// Stands in for the Restlet 1.1 API class org.restlet.Restlet.
package org.restlet;

import java.util.logging.Logger;

import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Something that handles requests. It is started before it handles its first one.
 */
public class Restlet {

    private final Context context;
    private volatile boolean started;

    public Restlet() {
        this(null);
    }

    public Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return context != null ? context.getLogger() : Context.getCurrentLogger();
    }

    /**
     * Handle a request; this base starts the restlet if it is not started yet.
     */
    public void handle(Request request, Response response) {
        if (!started)
            try {
                start();
            }
            catch (Exception e) {
                throw new IllegalStateException("Could not start " + this, e);
            }
    }

    public synchronized void start() throws Exception {
        started = true;
    }

    public synchronized void stop() throws Exception {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
