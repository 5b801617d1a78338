/*
 * Dispatches remote service account actions named by the action, service and token fields bound to
 * RemoteAuthDTO. Action "true" returns either the overall status string (service "na") or the
 * named service's auth XML. "updates" reports whether a stored session needs reconnecting, and
 * "remove", "refresh" and "test" act on the named service. Any other action value registers the
 * service with the token. Without connectivity, everything except the status query answers
 * "offline". Exceptions become 400; otherwise the plain-text result is sent, empty for actions
 * that set none.
 */
package com.ixnovex.imageserver;

import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.auth.RemoteAuthFactory;
import com.ixnovex.sync.s3.Synchronizer;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.DTORestlet;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.util.HashMap;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * Request social network service authorization.
 *
 * @see DTORestlet
 */
public class RemoteAuthService extends DTORestlet {

    public static final class RemoteAuthDTO extends DTO {
        public String action;
        public String token;
        public String service;

        RemoteAuthDTO( Request request ) throws ResourceException {
            super( request );
        }
    }

    public RemoteAuthService( Context context ) {
        super( context );
    }

    ///////////////////////////////////////////////////////

    //////////// IMPLEMENTATION


    /**
     * Handles the RemoteAuth service request.  Defined by <code>DTORestlet</code>.
     *
     * @param request incoming request
     * @param data {@link DTO} extracted from the request
     * @param response outgoing response
     * @throws ResourceException for unexpected results
     */
    protected void handle( Request request, DTO data, Response response )
    throws ResourceException {

        String result = "";

        try{
            RemoteAuthDTO raDTO = (RemoteAuthDTO) data;
            // While offline, only the overall status query is allowed.
            if((!(raDTO.action.equals("true") && raDTO.service.equals("na"))) && !WebService.isConnectivity()){
                response.setEntity("offline", MediaType.TEXT_PLAIN);
                return;
            }
            if (raDTO.action.equals("updates")) {
                // The reconnect message is sent only when an encrypted session key is stored and
                // fb.update1 is not "true". The message is a service name and text separated by
                // '|'; otherwise the reply is empty.
                if(!LCPreferences.getEncrypted("fb.sessionkey","").equals("") && !LCPreferences.getEncrypted("fb.update1","").equals("true")){

                    result = "Facebook|The Facebook authorization system has changed, and you will "+
                             "need to reconnect to Facebook to continue using it.";
                    response.setEntity(result, MediaType.TEXT_PLAIN);
                    return;
                }else{
                    response.setEntity("", MediaType.TEXT_PLAIN);
                    return;
                }
            }
            if(raDTO.action.equals("true")){
                if(raDTO.service.equals("na")){
                    result = getStatus();
                } else{
                    result = getAuthXML(raDTO.service);
                }
            }else if (raDTO.action.equals("na")) {
            } else { //Need to authorize this service.
                if ( raDTO.action.equals("remove") ) {
                    // A token of "1" passes true to remove; any other token passes false.
                    RemoteAuthFactory.getInstance(raDTO.service).remove(raDTO.token.equals("1"));
                    result = "Removed";
                } else if (raDTO.action.equals("refresh")) {
                    // One service name is special-cased to Synchronizer.refresh. Any other name is
                    // treated as a photo store: it is synchronized and then given a full
                    // synchronization task. This action leaves the result empty.
                    if(raDTO.service.equals("Amazon"))
                        Synchronizer.refresh();
                    else{
                        PhotoStore ps = PhotoStoreFactory.getInstance(raDTO.service);
                        ps.synchronize(true);
                        ps.createFullSynchronizationTask(false);
                    }
                } else if (raDTO.action.equals("test")){
                    // A failed test answers TestFailure, except for the special-cased service,
                    // whose result stays empty.
                    if(RemoteAuthFactory.getInstance(raDTO.service).testAccess()){
                        result = "TestSuccess";
                    }else if(!raDTO.service.equals("Amazon"))
                        result = "TestFailure";
                }else{
                    // On successful registration, a directory named after the service is created
                    // under the server root after alias resolution if it is absent. A full sync
                    // task is then attempted.
                    if ( RemoteAuthFactory.getInstance(raDTO.service).register(raDTO.token) ) {
                        result = "RegistrationSuccess";
                        File tmp = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), raDTO.service));
                        if (!tmp.exists()) {
                            tmp.mkdir();
                        }
                        try {
                            PhotoStoreFactory.getInstance(raDTO.service).createFullSynchronizationTask(false);
                        }
                        catch (Exception e) {
                            // A service that isn't a photo store is only reported on stderr; the
                            // result stays RegistrationSuccess.
                            System.err.println( raDTO.service + " is not a photostore.");
                        }
                    }
                    else
                        result = "RegistrationFailure";
                }
            }
        } catch( Exception e ){
            e.printStackTrace();
            // Every failure, including a ClassCastException from the cast above, is reported as a
            // client error.
            throw new ResourceException( Status.CLIENT_ERROR_BAD_REQUEST, e );
        }

        response.setEntity(result, MediaType.TEXT_PLAIN);
    }

    /**
     * Factory method for the RemoteAuthDTO.  This overrides the DTORestlet
     * method and is called from there.
     *
     * @param request incoming request
     * @return RemoteAuthDTO
     * @throws ResourceException for errors
     */
    protected DTO newDTO( Request request ) throws ResourceException {
        // handle casts its data to RemoteAuthDTO, so this factory must keep returning that type.
        return new RemoteAuthDTO( request );
    }

    private static String getStatus(){
        HashMap<String,String> states = RemoteAuthFactory.getStatus();
        StringBuilder result = new StringBuilder();
        // Each entry is name:state:capabilities followed by '|'. Two services give
        // "A:s1:c1|B:s2:c2|", with a trailing '|'. An empty map gives an empty string. HashMap
        // iteration gives no fixed order.
        for (String name : states.keySet()) {
            result.append(name).append(':').append(states.get(name)).append(':').append(PhotoStoreFactory.getCapabilities(name)).append('|');
        }
        return result.toString();
    }

    private static String getAuthXML(String service){
        return RemoteAuthFactory.getInstance(service).getAuthXML();
    }

}
