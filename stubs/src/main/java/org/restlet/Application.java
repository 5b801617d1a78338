// Stands in for the Restlet 1.1 API class org.restlet.Application.
package org.restlet;

import java.util.logging.Level;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.service.MetadataService;
import org.restlet.service.StatusService;

/**
 * An application: the root restlet that {@link #createRoot()} gives when the application is
 * started, with its services. A request whose handling throws gets the status that the
 * status service gives; an error response without an entity gets the status service's one.
 */
public class Application extends Restlet {

    private static final ThreadLocal<Application> CURRENT = new ThreadLocal<Application>();

    private final MetadataService metadataService = new MetadataService();
    private StatusService statusService = new StatusService();
    private Restlet root;

    public Application() {
    }

    public Application(Context context) {
        super(context);
    }

    /**
     * @return The application handling the current thread's request, or null.
     */
    public static Application getCurrent() {
        return CURRENT.get();
    }

    /**
     * @return The restlet that handles the application's requests.
     */
    public Restlet createRoot() {
        return null;
    }

    public MetadataService getMetadataService() {
        return metadataService;
    }

    public StatusService getStatusService() {
        return statusService;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    @Override
    public synchronized void start() throws Exception {
        if (!isStarted()) {
            root = createRoot();
            if (root != null)
                root.start();
            super.start();
        }
    }

    @Override
    public void handle(Request request, Response response) {
        final Application previous = CURRENT.get();
        CURRENT.set(this);
        try {
            try {
                super.handle(request, response);
                if (root != null)
                    root.handle(request, response);
                else
                    response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            }
            catch (Throwable t) {
                getLogger().log(Level.WARNING, "Error while handling " + request.getResourceRef(), t);
                response.setEntity(null);
                response.setStatus(statusService != null ?
                    statusService.getStatus(t, request, response) :
                    new Status(Status.SERVER_ERROR_INTERNAL, t));
            }
            if (statusService != null && statusService.isEnabled() &&
                response.getStatus().isError() && response.getEntity() == null)
                response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
        }
        finally {
            CURRENT.set(previous);
        }
    }
}
