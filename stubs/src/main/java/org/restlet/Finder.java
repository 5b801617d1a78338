// Stands in for the Restlet 1.1 API class org.restlet.Finder.
package org.restlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Creates the {@link Resource} of a request and calls its <code>allowX()</code> and then its
 * <code>handleX()</code> for the request's method X ("Get", "Post", "Mkcol", ...; HEAD is
 * handled as GET). 404 when there is no resource; 405, with the allowed methods, when the
 * method is not allowed or the resource has no such methods.
 */
public class Finder extends Restlet {

    private final Class<? extends Resource> targetClass;

    public Finder(Context context) {
        this(context, null);
    }

    public Finder(Context context, Class<? extends Resource> targetClass) {
        super(context);
        this.targetClass = targetClass;
    }

    /**
     * @return The resource of the request, or null if there is none.
     */
    public Resource findTarget(Request request, Response response) {
        return createTarget(request, response);
    }

    /**
     * @return A new resource of the target class, made with its (Context, Request, Response)
     * constructor, or null.
     */
    public Resource createTarget(Request request, Response response) {
        if (targetClass == null)
            return null;
        try {
            Constructor<? extends Resource> ctor =
                targetClass.getDeclaredConstructor(Context.class, Request.class, Response.class);
            ctor.setAccessible(true);
            return ctor.newInstance(getContext(), request, response);
        }
        catch (InvocationTargetException e) {
            throw unchecked(e);
        }
        catch (ReflectiveOperationException e) {
            getLogger().log(Level.WARNING, "Could not create a " + targetClass.getName(), e);
            return null;
        }
    }

    @Override
    public void handle(Request request, Response response) {
        super.handle(request, response);
        final Resource target = findTarget(request, response);
        if (target == null) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        final String name = request.getMethod().getName();
        final String x = name.equals("HEAD") ? "Get" : name.charAt(0) + name.substring(1).toLowerCase();
        try {
            final Method allow = target.getClass().getMethod("allow" + x);
            final Method handle = target.getClass().getMethod("handle" + x);
            allow.setAccessible(true);
            handle.setAccessible(true);
            if ((Boolean) allow.invoke(target)) {
                handle.invoke(target);
                return;
            }
        }
        catch (NoSuchMethodException e) {
            // not allowed
        }
        catch (InvocationTargetException e) {
            throw unchecked(e);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        target.updateAllowedMethods();
    }

    private static RuntimeException unchecked(InvocationTargetException e) {
        final Throwable t = e.getCause();
        if (t instanceof Error)
            throw (Error) t;
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
