// Stands in for the Restlet 1.1 API class org.restlet.Component.
package org.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.util.ServerList;

/**
 * A component: server connectors whose requests go to the default host, where applications
 * are attached. Starting it starts the host (and so the applications) and then the servers.
 */
public class Component extends Restlet {

    private final List<Protocol> clients = new ArrayList<Protocol>();
    private final ServerList servers;
    private final VirtualHost defaultHost;

    public Component() {
        super(new Context());
        servers = new ServerList(getContext(), this);
        defaultHost = new VirtualHost(getContext());
    }

    /**
     * @return The protocols of the client connectors (files are read directly, so these are
     * only listed).
     */
    public List<Protocol> getClients() {
        return clients;
    }

    public ServerList getServers() {
        return servers;
    }

    public VirtualHost getDefaultHost() {
        return defaultHost;
    }

    @Override
    public synchronized void start() throws Exception {
        defaultHost.start();
        for (Server server : servers)
            server.start();
        super.start();
    }

    @Override
    public synchronized void stop() throws Exception {
        for (Server server : servers)
            server.stop();
        defaultHost.stop();
        super.stop();
    }

    @Override
    public void handle(Request request, Response response) {
        super.handle(request, response);
        defaultHost.handle(request, response);
    }
}
