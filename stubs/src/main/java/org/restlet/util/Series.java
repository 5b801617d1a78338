// Stands in for the Restlet 1.1 API class org.restlet.util.Series.
package org.restlet.util;

import java.util.ArrayList;

import org.restlet.data.Parameter;

/**
 * A list of named parameters where a name may occur more than once.
 */
public class Series<E extends Parameter> extends ArrayList<E> {

    /** When set, names are compared ignoring case (as HTTP header names are). */
    protected boolean ignoreCase;

    @SuppressWarnings("unchecked")
    public boolean add(String name, String value) {
        return add((E) new Parameter(name, value));
    }

    public E getFirst(String name) {
        return getFirst(name, ignoreCase);
    }

    public E getFirst(String name, boolean ignoreCase) {
        for (E p : this)
            if (ignoreCase ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name))
                return p;
        return null;
    }

    public String getFirstValue(String name) {
        return getFirstValue(name, ignoreCase);
    }

    public String getFirstValue(String name, boolean ignoreCase) {
        E p = getFirst(name, ignoreCase);
        return p == null ? null : p.getValue();
    }

    /** All values of the name joined with commas, or null if there are none. */
    public String getValues(String name) {
        String[] values = getValuesArray(name);
        return values.length == 0 ? null : String.join(",", values);
    }

    public String[] getValuesArray(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (E p : this)
            if (ignoreCase ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name))
                values.add(p.getValue());
        return values.toArray(new String[0]);
    }

    /** Set the value of the first parameter of the name, or add one. */
    public E set(String name, String value, boolean ignoreCase) {
        E first = getFirst(name, ignoreCase);
        if (first == null)
            add(name, value);
        else
            first.setValue(value);
        return first;
    }
}
