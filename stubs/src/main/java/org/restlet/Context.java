// Stands in for the Restlet 1.1 API class org.restlet.Context.
package org.restlet;

import java.util.logging.Logger;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * What a group of restlets shares: a logger and parameters.
 */
public class Context {

    private final Logger logger;
    private final Series<Parameter> parameters = new Series<Parameter>();

    public Context() {
        this(getCurrentLogger());
    }

    public Context(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return The logger used where no context is at hand.
     */
    public static Logger getCurrentLogger() {
        return Logger.getLogger("org.restlet");
    }

    /**
     * @return A new context with the same logger and a copy of the parameters.
     */
    public Context createChildContext() {
        Context child = new Context(logger);
        child.parameters.addAll(parameters);
        return child;
    }

    public Logger getLogger() {
        return logger;
    }

    public Series<Parameter> getParameters() {
        return parameters;
    }
}
