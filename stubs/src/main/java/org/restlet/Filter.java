// Stands in for the Restlet 1.1 API class org.restlet.Filter.
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Passes requests on to the next restlet, with work before and after. {@link #beforeHandle}
 * answers {@link #CONTINUE} (pass on, then {@link #afterHandle}), {@link #SKIP} (only
 * {@link #afterHandle}) or {@link #STOP} (neither).
 */
public class Filter extends Restlet {

    public static final int CONTINUE = 0;
    public static final int SKIP = 1;
    public static final int STOP = 2;

    private Restlet next;

    public Filter() {
    }

    public Filter(Context context) {
        super(context);
    }

    public Filter(Context context, Restlet next) {
        super(context);
        this.next = next;
    }

    public Restlet getNext() {
        return next;
    }

    public void setNext(Restlet next) {
        this.next = next;
    }

    /**
     * Pass requests on to a {@link Finder} of resources of the class.
     */
    public void setNext(Class<? extends Resource> targetClass) {
        setNext(new Finder(getContext(), targetClass));
    }

    @Override
    public void handle(Request request, Response response) {
        super.handle(request, response);
        switch (beforeHandle(request, response)) {
        case CONTINUE:
            doHandle(request, response);
            afterHandle(request, response);
            break;
        case SKIP:
            afterHandle(request, response);
            break;
        default:
            break;
        }
    }

    protected int beforeHandle(Request request, Response response) {
        return CONTINUE;
    }

    /**
     * Hand the request to the next restlet (404 when there is none).
     */
    protected int doHandle(Request request, Response response) {
        if (next != null)
            next.handle(request, response);
        else
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return CONTINUE;
    }

    protected void afterHandle(Request request, Response response) {
    }
}
