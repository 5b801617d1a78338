package com.ixnovex.services.remote;

/** A listener to receive status messages from the photostores. */
public interface RemoteStatusListener {
    /**
     * Called on the syncing thread for each start and stop event.
     */
    public void statusChanged(RemoteServiceEvent evt);
}
