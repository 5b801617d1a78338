package com.ixnovex.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A <code>DOMGenerator</code> converts an object to an XML {@link Element}.
 */
public interface DOMGenerator<T> {

    /**
     * Convert an object to an {@link Element}.
     *
     * @param obj The object to convert.
     * @param doc The {@link Document} to create the {@link Element} with.
     * @return Returns said {@link Element}.
     */
    Element toElement( T obj, Document doc );
}
/* vim:set et sw=4 ts=4: */
