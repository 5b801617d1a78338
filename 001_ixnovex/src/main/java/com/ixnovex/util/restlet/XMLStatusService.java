package com.ixnovex.util.restlet;

import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;

/**
 * An <code>XMLStatusService</code> provides a way for a server application
 * to report status via XML.
 */
public class XMLStatusService extends StatusService {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * Construct an <code>XMLStatusService</code>.
     *
     * @param domGenerator The {@link DOMGenerator} to use.  It must be
     * non-<code>null</code>.
     */
    public XMLStatusService( DOMGenerator<Status> domGenerator ) {
        super( true );
        if ( domGenerator == null )
            throw new NullPointerException();
        m_domGenerator = domGenerator;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods                                                  ////

    public Representation getRepresentation(
        Status status, Request request, Response response
    )
    {
        Document doc = DOMUtil.createDocument();
        m_domGenerator.toElement( status, doc );
        return DomRepresentationFactory.newInstance( doc );
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final DOMGenerator<Status> m_domGenerator;

}
