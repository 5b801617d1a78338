package com.ixnovex.imageserver;

import com.ixnovex.util.ClientMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Terminates this HTTP server.
 */
public final class QuitResource extends Resource {

    /**
     * Create a resource that terminates this HTTP server.
     *
     * @param context The base {@link Context}.
     * @param request The wrapping {@link Request}.
     * @param response The wrapping {@link Response}.
     */
    public QuitResource(
        Context context,
        Request request,
        Response response
    ) {
        super(context, request, response);
    }

    /**
     * Shuts down this HTTP server.
     */
    public void handleGet() {
        ClientMonitor.clearAlerts();

        if ( !m_quitting.getAndSet( true) ) {
            Thread t = new Thread() {
                public void run() {
                    //
                    // Exit after the response has been sent back to the client.
                    //
                    try { sleep( QUIT_DELAY ); } catch ( InterruptedException e ) { }
                    ImageServer.shutdown();
                }
            };
            t.start();
        }
        getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
    }

    //////////// PRIVATE STATIC

    private static AtomicBoolean m_quitting = new AtomicBoolean();

    /**
     * The quit operation is started asynchronously so the request can be
     * returned asynchronously. This constant is how long to delay quitting
     * after the request is complete.
     */
    private static final int QUIT_DELAY = 1000; // milliseconds
}
