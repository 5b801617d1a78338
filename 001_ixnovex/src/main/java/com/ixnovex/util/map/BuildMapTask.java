package com.ixnovex.util.map;

import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.util.ArrayList;

/** Collects the ".lnk" files under the server root directory in the background
 * and stores them in {@link BuildMapService#linkList}.
 */
public class BuildMapTask implements Task {
	
	/** Flag that we wish to quit.  Stops any further directory scanning.*/
	private volatile Boolean quitNow = false;
	
	
    @Override
    public void dispose() {
        quitNow = true;
    }

    @Override
    public void doTask() {
        try {
            Thread.sleep(7000); 
        } catch (Exception e) {
            System.out.println("BuildMapTask delay failed.");
        }
        ArrayList<String> links = new ArrayList<String>();

        // Find dot-links in the root directory.
        File root = RestletUtil.getServerRootDirectory();
        getLinks(root, links);
        BuildMapService.linkList = links;
    }

    
    /** Collect links (".lnk" files) in the given directory and its subdirectories.
     * @param dir The directory to scan.
     * @param links The list the link paths are added to.
     */
    public void getLinks(File dir, ArrayList<String> links) {
        if (quitNow){
            return;
        }
        File[] files = FileUtil.listFiles(dir);
        if (files != null) for (File file : files) {
            if (file.getName().endsWith(".lnk")){
                links.add(file.getAbsolutePath());
            }
            if (file.isDirectory()){
                getLinks(file, links);
            }
        }
    }
}
