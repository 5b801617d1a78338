/*
 * Accepts a PUT of XML whose file elements name paths relative to the server root, and answers
 * with the plain-text print URL that DigibugPrint builds from the listed files that exist inside
 * that root. GET is refused. Parse failures and any other error become 400.
 */
package com.ixnovex.imageserver;

import com.ixnovex.services.remote.digibug.DigibugPrint;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Print service.
 */
public class RemotePrintResource extends Resource {

    /**
     * Create a print resource.
     *
     * @param context The base {@link Context}.
     * @param request The wrapping {@link Request}.
     * @param response The wrapping {@link Response}.
     */
    public RemotePrintResource(
        Context context,
        Request request,
        Response response
    ) {
        super( context, request, response );
    }

    ///////////////////////////////////////////////////////

    /**
     * <code>GET</code> not supported.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean allowGet() {
        return false;
    }

    /**
     * <code>PUT</code> supported.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean allowPut() {
        return true;
    }

    ///////////////////////////////////////////////////////

    //////////// IMPLEMENTATION

    public void storeRepresentation( Representation entity ) throws ResourceException {

        final Response response = getResponse();

        String result = "";

        try {
            String xml = entity.getText();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, any document containing one fails to parse, so
            // its entities are never expanded. setFeature throws ParserConfigurationException on
            // parsers that don't recognize this feature name.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            // getElementsByTagName finds file elements at any depth in the document, in document
            // order.
            NodeList files = doc.getElementsByTagName("file");
            ArrayList<File> fileList = new ArrayList<File>();
            for(int i = 0;i < files.getLength(); i++){
                String file = files.item( i ).getTextContent();
                try {
                    // URL-decoding turns %20 and + into spaces. UTF-8 is a required Java charset,
                    // so the catch is not expected to run. A malformed % sequence throws
                    // IllegalArgumentException instead, which ends as 400.
                    file = URLDecoder.decode( file, "UTF-8" );
                } catch (UnsupportedEncodingException uee) {
                    // no biggie: keep going.
                }
                File realone = new File( RestletUtil.getServerRootDirectory(), file );
                // Paths outside the root and files that don't exist are dropped without notice, so
                // the list passed to getPrintURL may be empty.
                if(isWithin(RestletUtil.getServerRootDirectory(), realone) && realone.exists()){
                    fileList.add(realone);
                }
            }
            DigibugPrint print = new DigibugPrint();
            result = print.getPrintURL(fileList);
            response.setEntity(result, MediaType.TEXT_PLAIN);
        }
        catch ( Exception e ) {
            e.printStackTrace();
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
    }

    /**
     * Normalized prefix test: root /r becomes /r/, and /r/../x normalizes to /x and fails. The
     * trailing slash keeps /rx from passing.
     */
    private static boolean isWithin( File root, File f ) {
        String base = root.getAbsoluteFile().toURI().normalize().getPath();
        String path = f.getAbsoluteFile().toURI().normalize().getPath();
        if ( !base.endsWith( "/" ) )
            base += "/";
        return path.startsWith( base );
    }
}
