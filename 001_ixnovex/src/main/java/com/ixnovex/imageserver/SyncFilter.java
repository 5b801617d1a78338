/*
 * Before a request moves on, checks whether its path falls under a web service and queues
 * synchronization work for it. beforeHandle resolves the request path against the current server
 * root and passes it to checkSync. checkSync asks WebService for a service name and, when there is
 * one, queues a task through that service's photo store at high priority and again at low
 * priority. Failures are printed and swallowed, so the request always proceeds.
 */
package com.ixnovex.imageserver;

import com.ixnovex.imageserver.util.queue.TaskQueue;
import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.restlet.AbortableFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

public class SyncFilter extends AbortableFilter {

    public SyncFilter(Context context, Restlet next) {
        super(context, next);
    }

    public SyncFilter(Context context, Class<? extends Resource> targetClass) {
        super(context, targetClass);
    }

    public void beforeHandle(Request request, Response response) {

        try {
            final File serverRoot = RestletUtil.getServerRootDirectory();
            final String filePath = RestletUtil.getPathOf(request);
            // Requests with no path are passed through untouched.
            if (filePath != null) {
                checkSync(serverRoot, filePath, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkSync(File dir, String filePath, boolean dirOnly) {
        final File resource = new File(dir, filePath);
        final String serviceName = WebService.getWebServiceName(resource);
        // A null name means the path is not tied to any web service, so nothing is queued.
        if (serviceName != null) {
            try {
                // Queue a synchronization task at high and at low priority
                PhotoStoreFactory.getInstance(serviceName).createSynchronizationTask(filePath, TaskQueue.HIGH_PRIORITY);
                PhotoStoreFactory.getInstance(serviceName).createSynchronizationTask(filePath, TaskQueue.LOW_PRIORITY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
