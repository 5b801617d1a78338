package com.ixnovex.util.restlet;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * A <code>LocalhostFilter</code> passes on only requests from clients on
 * this machine (a loopback address); any other gets 403 (Forbidden).
 */
public class LocalhostFilter extends AbortableFilter {

    public LocalhostFilter( Context context, Restlet next ) {
        super( context, next );
    }

    public LocalhostFilter( Context context,
                            Class<? extends Resource> targetClass ) {
        super( context, targetClass );
    }

    @Override
    public void beforeHandle( Request request, Response response ) {
        final String address = request.getClientInfo().getAddress();
        try {
            if ( address != null &&
                 InetAddress.getByName( address ).isLoopbackAddress() )
                return;
        }
        catch ( UnknownHostException e ) {
            // not a loopback address
        }
        response.setStatus(
            Status.CLIENT_ERROR_FORBIDDEN, "only allowed from localhost"
        );
    }
}
/* vim:set et sw=4 ts=4: */
