// Stands in for the imaging library class com.ixnovex.mediax.jai.OperationRegistry.
package com.ixnovex.mediax.jai;

import java.awt.image.renderable.RenderedImageFactory;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations JAI.create knows, by name (ignoring case): the library's own and those
 * registered by their users.
 */
public class OperationRegistry {
    private final Map<String, RenderedImageFactory> factories = new ConcurrentHashMap<String, RenderedImageFactory>();

    OperationRegistry() {
        Operations.registerAll(this);
    }

    /** Makes JAI.create(operationName, ...) hand on to the factory. */
    public void registerFactory(String operationName, RenderedImageFactory factory) {
        factories.put(operationName.toLowerCase(Locale.ROOT), factory);
    }

    RenderedImageFactory getFactory(String operationName) {
        return factories.get(operationName.toLowerCase(Locale.ROOT));
    }
}
