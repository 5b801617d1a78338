// Stands in for the Restlet 1.1 API class org.restlet.util.ServerList.
package org.restlet.util;

import java.util.ArrayList;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

/**
 * The server connectors of a component; each hands its requests to the component.
 */
public final class ServerList extends ArrayList<Server> {

    private final Context context;
    private final Restlet target;

    public ServerList(Context context, Restlet target) {
        this.context = context;
        this.target = target;
    }

    public Server add(Protocol protocol, int port) {
        final Server server = new Server(context, protocol, port, target);
        add(server);
        return server;
    }
}
