// Stands in for the Restlet 1.1 API class org.restlet.data.Parameter.
package org.restlet.data;

/**
 * A name and value pair.
 */
public class Parameter {

    private final String name;
    private String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
