// Stands in for the Restlet 1.1 API class org.restlet.Router.
package org.restlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Hands each request to the restlet attached with the URI template that matches the longest
 * start of the rest of the request's path (404 when none does). A "{name}" segment of the
 * template puts the matched text (still encoded) into the request's attributes; the matched
 * part is added to the request's base reference, so that
 * {@link Reference#getRemainingPart()} gives what follows it.
 */
public class Router extends Restlet {

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

    private static final class Route {
        final Pattern pattern;
        final List<String> names = new ArrayList<String>();
        final Restlet next;

        Route(String template, Restlet next) {
            StringBuilder regex = new StringBuilder();
            Matcher m = VARIABLE.matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/?#]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
            this.next = next;
        }
    }

    private final List<Route> routes = new CopyOnWriteArrayList<Route>();

    public Router() {
    }

    public Router(Context context) {
        super(context);
    }

    public void attach(String uriTemplate, Restlet target) {
        routes.add(new Route(uriTemplate, target));
    }

    /**
     * Attach a {@link Finder} that creates a resource of the class for each request.
     */
    public void attach(String uriTemplate, Class<? extends Resource> targetClass) {
        attach(uriTemplate, new Finder(getContext(), targetClass));
    }

    @Override
    public synchronized void start() throws Exception {
        for (Route route : routes)
            route.next.start();
        super.start();
    }

    @Override
    public void handle(Request request, Response response) {
        super.handle(request, response);
        final Reference ref = request.getResourceRef();
        final String remaining = ref.getRemainingPart();
        Route best = null;
        Matcher bestMatch = null;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(remaining);
            if (m.lookingAt() && (bestMatch == null || m.end() > bestMatch.end())) {
                best = route;
                bestMatch = m;
            }
        }
        if (best == null) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        for (int i = 0; i < best.names.size(); i++)
            request.getAttributes().put(best.names.get(i), bestMatch.group(i + 1));
        final Reference base = ref.getBaseRef();
        final String baseId = base != null ? base.getIdentifier() :
            ref.getHostIdentifier() != null ? ref.getHostIdentifier() : "";
        ref.setBaseRef(new Reference(baseId + remaining.substring(0, bestMatch.end())));
        best.next.handle(request, response);
    }
}
