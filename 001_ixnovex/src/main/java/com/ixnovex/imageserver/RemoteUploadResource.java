/*
 * Lists photo-store albums and runs remote album, upload and delete actions over HTTP. GET returns
 * an upload XML document holding the albums of each photo store whose status is "true". PUT parses
 * an XML body and adds or deletes an album, or, for each known service named in a service
 * attribute, runs an upload or a delete through RemoteUploadFactory. Each upload is bracketed by
 * start and stop RemoteServiceEvents sent to every WebService listener. Both methods answer
 * "offline" when there is no connectivity.
 */
package com.ixnovex.imageserver;

import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.RemoteConstants;
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.upload.RemoteUploadFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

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
import org.xml.sax.InputSource;

/**
 * A HTTP resource for uploading files to a remote service.
 */
public class RemoteUploadResource extends Resource {

    /**
     * Creates a new <code>RemoteUploadResource</code> with the given context, request, and response.
     */
     public RemoteUploadResource( Context context, Request request, Response response ) {
        super( context, request, response );
    }


    //////////// Methods ////////////

    /**
     * Put
     */
    @Override
    public boolean allowPut() {
        return true;
    }

    /**
     * Get : list the albums of each connected photo store
     */
    public void handleGet(){
        try {
            if(!WebService.isConnectivity()){
                getResponse().setEntity("offline", MediaType.TEXT_PLAIN);
                return;
            }
            StringBuffer resp = new StringBuffer("<upload>");
            HashMap<String,String> states = PhotoStoreFactory.getStatus();
            System.out.println("Got states : "+states.keySet().size());
            for (String name : states.keySet()) {
                // Only stores whose status string equals "true" are listed. Album names have & and
                // < escaped: an album "A & B" in store S yields <service name='S'>, then <album>A
                // &amp; B</album>, then </service>.
                if(states.get(name).equals("true")){
                    resp.append("<service name='"+name+"'>\n");
                    List<String> list = PhotoStoreFactory.getInstance(name).getAlbums("");
                    for(String album: list){
                        resp.append("<album>"+album.replace("&", "&amp;").replace("<", "&lt;")+"</album>");
                    }
                    resp.append("</service>\n");
                }
            }
            resp.append("</upload>");
            System.out.println(resp.toString());
            getResponse().setEntity(resp.toString(), MediaType.TEXT_XML);
        } catch (Exception e) {
            // Errors are only printed, so the response is left without the XML entity.
            e.printStackTrace();
        }
    }

    public void storeRepresentation( Representation entity ) throws ResourceException {

        final Response response = getResponse();

        String result = "";

        try {
            if(!WebService.isConnectivity()){
                response.setEntity("offline", MediaType.TEXT_PLAIN);
                return;
            }
            String xml = entity.getText();

            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));
                // AddAlbum takes precedence over DeleteAlbum when both are present, and only the
                // first element of either kind is read.
                if(doc.getElementsByTagName("AddAlbum").getLength() > 0){
                    String album = doc.getElementsByTagName("AddAlbum").item(0).getTextContent();
                    System.out.println("Got payload: "+album);
                    // The text splits at the first '/', so "S/trips/one" goes to service S as
                    // album "trips/one". Text with no '/' makes substring throw, which ends as
                    // 400.
                    String service = album.substring(0,album.indexOf("/"));
                    album = album.substring(album.indexOf("/")+1);
                    PhotoStoreFactory.getInstance(service).addContainer(album,null);
                } else if(doc.getElementsByTagName("DeleteAlbum").getLength() > 0){
                    String album = doc.getElementsByTagName("DeleteAlbum").item(0).getTextContent();
                    System.out.println("Got dpayload: "+album);
                    String service = album.substring(0,album.indexOf("/"));
                    album = album.substring(album.indexOf("/")+1);
                    PhotoStoreFactory.getInstance(service).removeContainer(album);
                }else{
                    for(String service: RemoteConstants.services){
                        // Services are selected by a plain text search of the body for
                        // service="name" or service='name', not by a DOM lookup. Each entry of
                        // RemoteConstants.services found anywhere in the body is processed in
                        // turn.
                        if(xml.indexOf("service=\""+service+"\"") > -1 || xml.indexOf("service='"+service+"'") > -1){
                            // Any upload element makes this an upload; otherwise the same document
                            // is handed to delete.
                            if(doc.getElementsByTagName("upload").getLength() > 0){
                                RemoteServiceEvent evt = new RemoteServiceEvent(service, RemoteServiceEvent.SyncEvent.upload, RemoteServiceEvent.SyncAction.start);
                                for(RemoteStatusListener listener: WebService.listeners){
                                    listener.statusChanged(evt);
                                }
                                boolean success = true;
                                // Upload exceptions are caught here so the stop event is always
                                // sent. success becomes false on an exception or a false return,
                                // which sets evt.data.
                                try{
                                    success = RemoteUploadFactory.getInstance(service).upload(doc);
                                }catch(Exception e){
                                    e.printStackTrace();
                                    success = false;
                                }
                                evt = new RemoteServiceEvent(service, RemoteServiceEvent.SyncEvent.upload, RemoteServiceEvent.SyncAction.stop);
                                if(!success){
                                    evt.data = "Upload failed.";
                                }
                                for(RemoteStatusListener listener: WebService.listeners){
                                    listener.statusChanged(evt);
                                }                           
                            } else{
                                RemoteUploadFactory.getInstance(service).delete(doc);
                            }
                        }
                    }
                }
            }catch(Exception ioe){
                // Printed and rethrown, so the outer catch wraps it as a 400.
                ioe.printStackTrace();
                throw ioe;
            }            
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }
        // Nothing in this method sets result, so a successful PUT answers with an empty plain-text
        // body.
        response.setEntity(result, MediaType.TEXT_PLAIN);
    }
}
