// Stands in for the Restlet 1.1 API class org.restlet.data.Method.
package org.restlet.data;

/**
 * A request method: the standard ones and any other (MKCOL, COPY, MOVE, ...).
 */
public final class Method {

    public static final Method GET = new Method("GET");
    public static final Method POST = new Method("POST");

    private final String name;

    private Method(String name) {
        this.name = name;
    }

    public static Method valueOf(String name) {
        return new Method(name.toUpperCase());
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Method && ((Method) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
