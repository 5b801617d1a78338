/*
 * Runs before every request on an album or file. It resolves the request path against the server
 * root, following aliases. The first time any instance runs, it creates or retires the per-service
 * directories under that root. If the resolved file maps to a web service that is authorized, it
 * queues a full synchronization for that service. Exceptions are only printed, so the request
 * always continues to the next handler.
 */
package com.ixnovex.imageserver;

import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.auth.RemoteAuthFactory;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.util.HashMap;

import org.restlet.Filter;
import org.restlet.data.Request;
import org.restlet.data.Response;

/** A filter for requests on any album or file. */

public class AlbumFilter extends Filter {
    
    /**
     * Shared by all filter instances and read or written only under the AlbumFilter.class lock.
     * The flag is set before createServiceDirectories is called, so if that call throws, the setup
     * is not retried on later requests.
     */
    static Boolean everRun = false;
    
    @Override
    public int beforeHandle(Request request, Response response) {
        try {
            File serverRoot = RestletUtil.getServerRootDirectory();
            String filePath = RestletUtil.getPathOf(request);
            File file =
                FileUtil.resolveAliasFile(new File(serverRoot, filePath));

            synchronized (AlbumFilter.class) {
                if(!everRun) {
                    everRun = true;
                    createServiceDirectories(serverRoot);
                }
            }
            
            // Try to sync in case any  services have reappeared for which
            // we are authenticated.
            String serviceName = WebService.getWebServiceName(file);
            // A null service name skips the sync, and so does a service that is not authorized.
            if (
                serviceName != null &&
                RemoteAuthFactory.getInstance(serviceName).isAuthorized()
            ) {
                PhotoStoreFactory
                    .getInstance(serviceName)
                        .createFullSynchronizationTask(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Continue on with the request
        return CONTINUE;
    }

    /**
     * Brings the directories under dir in line with each service's status. The "Amazon" directory
     * is created when RemoteAuthFactory reports "true" for it. For each entry in
     * PhotoStoreFactory's status map, a "true" value makes sure the directory exists and queues a
     * full sync. Any other value renames an existing directory to an unused "-offlineN" name.
     */
    public static void createServiceDirectories(File dir) {
        HashMap<String,String> states =
            PhotoStoreFactory.getStatus();  

        // Make sure the Amazon service directory exists, if we are authenticated
        // to Amazon S3.
        String state = RemoteAuthFactory.getStatus().get("Amazon");
        if ( state != null && state.equals("true") ) {
            File tmp = new File(dir, "Amazon");
            if ( ! tmp.exists() ) {
                tmp.mkdir();
            }
        }

        for (String serviceName : states.keySet()) {
            File tmp = new File(dir, serviceName);
            if (states.get(serviceName).equals("true")) {
                // Make sure the service directory exists
                if ( ! tmp.exists() ) {
                    tmp.mkdir();
                }

                // Try to sync in case any reappeared services have reappeared
                // for which we are authenticated.
                PhotoStoreFactory
                    .getInstance(serviceName)
                        .createFullSynchronizationTask(false);
            }
            else {
                try {
                    if (tmp.exists()) {
                        // Finds a free name by stripping back to the last "-" and trying the next
                        // number. Example: for "Photos", if Photos-offline1 and Photos-offline2
                        // both exist, the loop tries offline1, then offline2, and stops at
                        // Photos-offline3. The counter caps the search at offline99.
                        int i = 2;
                        File newtmp = null;
                        newtmp = new File(tmp.getParentFile(), tmp.getName() + "-offline1");
                        while (newtmp.exists() && i < 100) {
                            newtmp = new File(newtmp.getParentFile(), newtmp.getName().substring(0, newtmp.getName().lastIndexOf("-")) + "-offline" + i);
                            i++;
                        }
                        if (newtmp != null) {
                            FileUtil.rename(tmp, newtmp);
                        }
                    }
                } catch (Exception e) {
                    // A failure to rename one service directory is printed, and the loop moves on
                    // to the remaining services.
                    e.printStackTrace();
                    
                }
            }
        }       
    }
}
