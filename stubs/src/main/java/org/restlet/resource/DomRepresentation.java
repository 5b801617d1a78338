// Stands in for the Restlet 1.1 API class org.restlet.resource.DomRepresentation.
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An XML document: either given, or parsed (on first use) from another representation.
 */
public class DomRepresentation extends OutputRepresentation {

    private Document document;
    private Representation xmlRepresentation;
    private boolean namespaceAware;

    public DomRepresentation(MediaType mediaType, Document document) {
        super(mediaType);
        this.document = document;
    }

    public DomRepresentation(Representation xmlRepresentation) {
        super(xmlRepresentation.getMediaType());
        this.xmlRepresentation = xmlRepresentation;
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }

    public Document getDocument() throws IOException {
        if (document == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            try (InputStream in = xmlRepresentation.getStream()) {
                // With this feature set, a document that has a DOCTYPE declaration fails to parse
                // and reaches the caller as an IOException, whereas Restlet 1.1 parses such
                // documents.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                document = factory.newDocumentBuilder().parse(in);
            }
            catch (ParserConfigurationException | SAXException e) {
                throw new IOException(e);
            }
        }
        return document;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(getDocument()), new StreamResult(out));
        }
        catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
