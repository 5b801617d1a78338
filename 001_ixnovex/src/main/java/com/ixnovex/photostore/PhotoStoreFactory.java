package com.ixnovex.photostore;

import com.ixnovex.services.remote.RemoteConstants;
import com.ixnovex.services.remote.auth.RemoteAuthFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The photo stores, one instance per service. A service's name is matched without case against
 * {@link RemoteConstants#photostores}; its store is the class
 * <code>com.ixnovex.services.remote.&lt;name in lower case&gt;.&lt;Name&gt;PhotoStore</code>, and a
 * service with no such class has no store (null). Every {@link PhotoStore} is a
 * <code>PhotoStoreFactory</code>, so whether a service's store supports tags can be asked
 * through either type.
 */
public interface PhotoStoreFactory {

    /** Whether the store keeps tags on its images. */
    boolean getSupportsTags();

    /**
     * The store of a service, or null for a service that has none.
     */
    static PhotoStore getInstance( String service ) {
        for ( String name : RemoteConstants.photostores )
            if ( name.equalsIgnoreCase( service ) )
                return Instances.STORES.computeIfAbsent( name, n -> {
                    try {
                        return (PhotoStore)Class.forName(
                            "com.ixnovex.services.remote." + n.toLowerCase() + '.' + n +
                            "PhotoStore"
                        ).getDeclaredConstructor().newInstance();
                    }
                    catch ( ClassNotFoundException e ) {
                        return null;
                    }
                    catch ( ReflectiveOperationException e ) {
                        e.printStackTrace();
                        return null;
                    }
                } );
        return null;
    }

    /**
     * Whether each photo store that has an account here is registered ("true" or "false").
     */
    static HashMap<String,String> getStatus() {
        final HashMap<String,String> states = RemoteAuthFactory.getStatus();
        states.keySet().retainAll( Arrays.asList( RemoteConstants.photostores ) );
        return states;
    }

    /**
     * The capabilities XML of a service's store, or "" for a service that has none.
     */
    static String getCapabilities( String service ) {
        final PhotoStore store = getInstance( service );
        return store != null ? store.getCapabilities() : "";
    }

    /** The instances, by service name. */
    final class Instances {
        private static final Map<String,PhotoStore> STORES = new ConcurrentHashMap<>();
        private Instances() { }
    }
}
/* vim:set et sw=4 ts=4: */
