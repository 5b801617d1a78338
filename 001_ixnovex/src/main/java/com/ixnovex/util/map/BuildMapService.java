package com.ixnovex.util.map;

import com.ixnovex.imageserver.util.queue.TaskQueue;
import com.ixnovex.imageserver.util.queue.TaskThreadController;
import com.ixnovex.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/** Build file aliasing map for equating symbolic links with their target. */

public class BuildMapService {

    /** Start the whole process. */
    public static void initBuildMapService() {

        // Build a list of links in the background.
        BuildMapTask buildMapTask = new BuildMapTask();
        TaskThreadController.addToQueue(buildMapTask, TaskQueue.GENERAL_SYNC);
    }

    
    /** For a given file, return all equivalent paths: symbolic
      * and alias paths.
      * @param root The root file to start back-alias searching from.
      * @return The equivalent paths found, never null.
      */
    public static ArrayList<String> listEquivalents(String root) {
        ArrayList<String> equivalents = new ArrayList<String>();

        // Add the alias path equivalent, if any.
        String resolvedroot = FileUtil.resolveAliasFile(new File(root)).getAbsolutePath();
        if (!resolvedroot.equals(root)) {
            equivalents.add(resolvedroot);
            root = resolvedroot; // Now find symlinks of the alias.
        }

        if (linkList != null) {
            Iterator<String> i = linkList.iterator();
            while (i.hasNext()) {
                String path = i.next();
                if (path.indexOf(root) == 0) {
                    String resolved = FileUtil.resolveAliasFile(new File (path)).getAbsolutePath();
                    if (!resolved.equals(path)) {
                        equivalents.add(resolved);
                        // Recurse, but not into this folder or one of its ancestors.
                        if (!(root + File.separator).startsWith(resolved + File.separator))
                            equivalents.addAll(listEquivalents(resolved));
                    }
                }
            }
        }
        // Avoid returning a null array in order to clean up the caller logic. 
        return equivalents;
    }
    
    // List of all links in root dir.
    public static volatile ArrayList<String> linkList = null;
    
}
