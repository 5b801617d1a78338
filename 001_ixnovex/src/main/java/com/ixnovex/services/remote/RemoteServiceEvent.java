/*
 * Status message passed to RemoteStatusListener, naming a service or service/album path, the kind
 * of event and whether it starts or stops.
 */
package com.ixnovex.services.remote;

import java.util.Objects;

/** A status message from a photostore. */
public class RemoteServiceEvent {
   
    public enum SyncEvent{synchronize,offline,upload,error,confirmdelete,message};
    public enum SyncAction{start,stop};
    public String service;
    public SyncEvent event;
    public SyncAction action;
    public String data = "";
        
    public RemoteServiceEvent(String pservice, SyncEvent pevent, SyncAction paction) {
        service = pservice;
        event = pevent;
        action = paction;
    }
    
    /**
     * data is not compared, so events differing only in data are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteServiceEvent)) return false;
        RemoteServiceEvent evt = (RemoteServiceEvent)o;
        if (Objects.equals(service, evt.service) && (event == evt.event) && (action == evt.action))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so events that differ only in data hash
        // alike and collapse to one entry in hash-based sets and maps.
        return Objects.hash(service, event, action);
    }
    
}
