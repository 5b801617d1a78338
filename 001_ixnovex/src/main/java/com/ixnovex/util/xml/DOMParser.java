package com.ixnovex.util.xml;

import org.w3c.dom.Element;

/**
 * A <code>DOMParser</code> converts an XML {@link Element} to an object.
 */
public interface DOMParser<T> {

    /**
     * Convert an {@link Element} to an object.
     *
     * @param element The {@link Element} to convert.
     * @return Returns said object.
     * @throws XMLException if the {@link Element} is not as expected.
     */
    T toObject( Element element ) throws XMLException;
}
/* vim:set et sw=4 ts=4: */
