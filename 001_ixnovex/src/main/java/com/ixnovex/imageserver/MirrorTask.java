/*
 * Reads every from|to line of mirrors.txt and, for each pair, rebuilds the from directory tree
 * under the to path inside the server root. Missing target directories are created, and platform
 * aliases are created for image files not already present at the target. Existing target entries
 * are left alone, so repeated runs only fill gaps. dispose sets a flag checked after each line is
 * read, so stopping takes effect between pairs, not inside a recursion.
 */
package com.ixnovex.imageserver;

import com.ixnovex.image.ImageFileFilter;
import com.ixnovex.imageserver.util.queue.Task;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.filter.DirectoryOnlyFilter;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class MirrorTask implements Task {
    
    private boolean stopNow = false;
    
    public void doTask(){
        try{
            System.out.println("MIRRORING");
            File mirrorFile = new File(Platform.getPlatform().getApplicationDataDirectory(null),"mirrors.txt");
            if(!mirrorFile.exists()){
                System.out.println("NO MIRRORS");
                return;
            }
            System.out.println("MIRRORS FOUND");
            BufferedReader reader = new BufferedReader(new FileReader(mirrorFile));
            String line = null;
            while((line = reader.readLine()) != null && !stopNow){
                // Splits on the first '|'. A line without one makes indexOf return -1 and
                // substring throw, and the outer catch then ends all remaining lines.
                String oldpath = line.substring(0,line.indexOf("|"));
                String newpath = line.substring(line.indexOf("|")+1);
                recurseMirror(oldpath,newpath);
            }
            reader.close();                
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void recurseMirror(String oldpath, String newpath){
        try{
            File serverRoot = RestletUtil.getServerRootDirectory();
            // Both paths must normalize to locations inside the server root; otherwise the pair,
            // and with it the whole subtree, is skipped without output.
            if(!isWithin(serverRoot, new File(serverRoot, oldpath)) || !isWithin(serverRoot, new File(serverRoot, newpath))){
                return;
            }
            File[] toplevel = FileUtil.listFiles(new File(RestletUtil.getServerRootDirectory(), oldpath),new ImageFileFilter(),false,false);
            File newtoplevel = new File(RestletUtil.getServerRootDirectory(),newpath);
            if(!newtoplevel.exists()){
                FileUtil.mkdirs(newtoplevel);
            }
            for(File file: toplevel){
                // Only missing names get an alias, so a real file or an earlier alias at the
                // target is kept.
                if(!(new File(newtoplevel,file.getName()).exists())){
                    Platform.getPlatform().createAlias(file,new File(newtoplevel,file.getName()));
                }
            }
            toplevel = FileUtil.listFiles(new File(RestletUtil.getServerRootDirectory(), oldpath),new DirectoryOnlyFilter(),false,false);
            for(File file: toplevel){
                // Paths are built by appending the subdirectory name: for the pair a|b with
                // subfolder x, the walk continues as a/x to b/x, and each level repeats the
                // containment check.
                recurseMirror(oldpath + "/" + file.getName(), newpath + "/" + file.getName());
            }
        }catch(Exception e){
            // Errors are caught per level, so a failing subdirectory doesn't stop its siblings in
            // the caller's loop.
            e.printStackTrace();
        }
    }
    
    public void dispose(){
        stopNow = true;
    }

    private static boolean isWithin(File root, File f){
        String base = root.getAbsoluteFile().toURI().normalize().getPath();
        String path = f.getAbsoluteFile().toURI().normalize().getPath();
        if(!base.endsWith("/")){
            base += "/";
        }
        return path.startsWith(base);
    }
    
}
