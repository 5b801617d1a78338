package com.ixnovex.imageserver;

import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers GET with an XML summary of host properties, currently the available processor count.
 */
public final class ServerPropertiesResource extends Resource {

    ////////// Public /////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public void handleGet() {
        final Response response = getResponse();

        final Document doc = DOMUtil.createDocument();
        final Element propElement =
            ServerPropertiesDOMGenerator.INSTANCE.toElement(
                ServerProperties.INSTANCE, doc
            );
        // toElement only creates the element, so it must be attached as the document root here
        // before serializing.
        doc.appendChild( propElement );

        response.setEntity( RestletUtil.getRepresentationOf( doc ) );
    }

    public ServerPropertiesResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }

    /**
     * A <code>ServerProperties</code> represent various properties about the
     * server.
     */
    public static final class ServerProperties {

        ////////// Public /////////////////////////////////////////////////////

        /**
         * Get the singleton instance.
         */
        public static final ServerProperties INSTANCE = new ServerProperties();

        /**
         * Get the number of available processors.
         *
         * @return Returns said number.
         */
        public static int getAvailableProcessors() {
            // Read on every call, so the value can change between requests if the JVM's processor
            // count changes.
            return Runtime.getRuntime().availableProcessors();
        }

        ////////// Private ////////////////////////////////////////////

        private ServerProperties() {
            // Creates a singleton using a static initializer and all creators
            // private to guarantee that only one instance was created.
        }
    }

    /**
     * A <code>ServerPropertiesDOMGenerator</code> converts {@link
     * ServerProperties} into elements.
     */
    private static final class ServerPropertiesDOMGenerator implements DOMGenerator<ServerProperties> {

        ////////// Public /////////////////////////////////////////////////////

        public Element toElement( ServerProperties prop, Document doc ) {
            // Built with the given document so the returned element can be appended to it by the
            // caller.
            final Element propElement = doc.createElement( "ServerProperties" );

            final Element proc = DOMUtil.addElementChildTo( propElement, "AvailableProcessors" );
            // The count is written as a decimal string attribute, for example value="8".
            proc.setAttribute( "value", Integer.toString( ServerProperties.getAvailableProcessors() ) );

            return propElement;
        }

        static final ServerPropertiesDOMGenerator INSTANCE = new ServerPropertiesDOMGenerator();
    }
}
