// Stands in for the Restlet 1.1 API class org.restlet.data.Form.
package org.restlet.data;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.restlet.resource.Representation;
import org.restlet.util.Series;

/**
 * Parameters of a query string or of a "application/x-www-form-urlencoded" entity.
 */
public class Form extends Series<Parameter> {

    public Form() {
    }

    /**
     * Parse a query string ("a=1&amp;b=x+y"); null gives an empty form.
     */
    public Form(String queryString) {
        if (queryString == null)
            return;
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
        }
    }

    /**
     * Parse a form entity.
     */
    public Form(Representation entity) throws IOException {
        this(entity.getText());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
