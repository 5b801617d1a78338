package com.ixnovex.util.restlet;

import org.restlet.Context;
import org.restlet.Finder;
import org.restlet.Restlet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

/**
 * An <code>AbortableFilter</code> passes requests on to the next
 * {@link Restlet} with work before and after.  Handling is aborted as soon
 * as the response has an error status: {@link #beforeHandle(Request,Response)}
 * aborts by setting one, and {@link #afterHandle(Request,Response)} is not
 * called for a request the next {@link Restlet} failed.
 */
public class AbortableFilter extends Restlet {

    ////////// public /////////////////////////////////////////////////////////

    /**
     * @param context The parent context.
     * @param next The {@link Restlet} to pass requests on to.
     */
    public AbortableFilter( Context context, Restlet next ) {
        super( context );
        m_next = next;
    }

    /**
     * @param context The parent context.
     * @param targetClass The class of the {@link Resource}s to pass
     * requests on to.
     */
    public AbortableFilter( Context context,
                            Class<? extends Resource> targetClass ) {
        this( context, new Finder( context, targetClass ) );
    }

    /**
     * Called after the next {@link Restlet} handled the request
     * successfully.  This default does nothing.
     */
    public void afterHandle( Request request, Response response ) {
    }

    /**
     * Called before the request is passed on; setting an error status on the
     * response aborts the request.  This default does nothing.
     */
    public void beforeHandle( Request request, Response response ) {
    }

    @Override
    public void handle( Request request, Response response ) {
        super.handle( request, response );
        beforeHandle( request, response );
        if ( response.getStatus().isError() )
            return;
        m_next.handle( request, response );
        if ( !response.getStatus().isError() )
            afterHandle( request, response );
    }

    ////////// private ////////////////////////////////////////////////////////

    private final Restlet m_next;
}
/* vim:set et sw=4 ts=4: */
