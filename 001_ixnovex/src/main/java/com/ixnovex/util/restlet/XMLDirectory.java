package com.ixnovex.util.restlet;

import com.ixnovex.util.xml.DOMGenerator;
import com.ixnovex.util.xml.DOMUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.restlet.Context;
import org.restlet.data.LocalReference;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.ReferenceList;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDirectory extends RootSettableDirectory {

    //////////////////////////////////////////////////////////////////////////
    ////  public constructors                                              ////

    /**
     * Construct an <code>XMLDirectory</code>.
     *
     * @param context The parent context.
     * @param rootURI The root URI.
     * @param dirRsrcFactory A {@link DirectoryResourceFactory} that will be
     * used to create a {@link DirectoryResource}.
     * @param domGenerator A {@link DOMGenerator} to convert {@link File}s
     * to XML {@link Element}s.
     */
    public XMLDirectory(
        Context context, String rootURI,
        DirectoryResourceFactory dirRsrcFactory,
        DOMGenerator<File> domGenerator
    )
    {
        super( context, rootURI );
        localInit();
        m_dirRsrcFactory = dirRsrcFactory;
        m_domGenerator = domGenerator;
    }

    /**
     * Construct an <code>XMLDirectory</code>.
     *
     * @param context The parent context.
     * @param rootLocalRef The local reference.
     * @param dirRsrcFactory A {@link DirectoryResourceFactory} that will be
     * used to create a {@link DirectoryResource}.
     * @param domGenerator A {@link DOMGenerator} to convert {@link File}s
     * to XML {@link Element}s.
     */
    public XMLDirectory(
        Context context, LocalReference rootLocalRef,
        DirectoryResourceFactory dirRsrcFactory,
        DOMGenerator<File> domGenerator
    )
    {
        super( context, rootLocalRef );
        localInit();
        m_dirRsrcFactory = dirRsrcFactory;
        m_domGenerator = domGenerator;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    ////  public methods                                                  ////

    @Override
    public Resource findTarget( Request request, Response response ) {
        try {
            return m_dirRsrcFactory.newInstance( this, request, response );
        }
        catch ( RuntimeException e ) {
            throw e;                                                    // wasn't checked
        }
        catch ( Exception e ) {                                         // was checked
            getLogger().log( Level.WARNING,
                "Unable to find the directory's resource", e
            );
            return null;
        }
    }

    @Override
    public Representation getIndexRepresentation( Variant variant, ReferenceList indexContent ) {
        if ( MediaType.APPLICATION_XML.equals( variant.getMediaType() ) )
            return getXMLRepresentationOf( indexContent );
        return super.getIndexRepresentation( variant, indexContent );
    }

    @Override
    public List<Variant> getIndexVariants( ReferenceList indexContent ) {
        List<Variant> list = super.getIndexVariants( indexContent );
        list.add( new Variant( MediaType.APPLICATION_XML ) );
        return list;
    }

    //
    //////////////////////////////////////////////////////////////////////////
    // private:

    private final DirectoryResourceFactory m_dirRsrcFactory;
    private final DOMGenerator<File> m_domGenerator;

    /**
     * Get an XML representation of a <code>ReferenceList</code>.
     *
     * @param list The <code>ReferenceList</code> to
     * create the representation of.
     * @return Returns said representation.
     */
    private Representation getXMLRepresentationOf( ReferenceList list ) {
        Reference id = list.getIdentifier();
        File idFile = new File( id.getPath() );
        Document doc = DOMUtil.createDocument();
        Element dirElement = m_domGenerator.toElement( idFile, doc );
        doc.appendChild( dirElement );
        for ( Reference ref : list ) {
            File refFile = new File( ref.getRelativeRef( id ).getPath() );
            Element refElement = m_domGenerator.toElement( refFile, doc );
            dirElement.appendChild( refElement );
        }
        return new DomRepresentation( MediaType.APPLICATION_XML, doc );
    }

    private void localInit() {
        setIndexName( null );
        setListingAllowed( true );
    }
}
