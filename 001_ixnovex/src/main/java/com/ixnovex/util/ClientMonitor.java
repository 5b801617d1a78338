package com.ixnovex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The <code>ClientMonitor</code> watches the client, the process that started
 * the server, and raises its {@link Alert}s once the client has ended.
 */
public final class ClientMonitor {

    /**
     * An <code>Alert</code> is raised when the client has ended.
     */
    public interface Alert {
        void clientTerminated();
    }

    public static void addAlert( Alert alert ) {
        m_alerts.add( alert );
    }

    public static void clearAlerts() {
        m_alerts.clear();
    }

    /**
     * Start watching the client.  A server that no process started has no
     * client to watch.
     */
    public static void start() {
        ProcessHandle.current().parent().ifPresent(
            client -> client.onExit().thenRun( () -> {
                for ( Alert alert : m_alerts )
                    alert.clientTerminated();
            } )
        );
    }

    private static final List<Alert> m_alerts = new CopyOnWriteArrayList<Alert>();

    private ClientMonitor() {
        // no instances
    }
}
/* vim:set et sw=4 ts=4: */
