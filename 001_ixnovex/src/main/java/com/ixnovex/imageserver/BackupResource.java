package com.ixnovex.imageserver;

import com.ixnovex.platform.Platform;
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.sync.s3.LocalFileHandle;
import com.ixnovex.sync.s3.Synchronizer;
import com.ixnovex.sync.s3.SynchronizerUtils;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public class BackupResource extends Resource {

  @Override
  public boolean allowPost() {
    return true;
  }

  @Override
  public boolean allowGet() {
    return false;
  }
  
  @Override
  public void handlePost() {

    String result = "LinkSuccess";

    try {
      BackupDTO bDTO = new BackupDTO(getRequest());
      checkRelativePath(bDTO.from);
      checkRelativePath(bDTO.to);

      if ( bDTO.action.equals("stop") ) {
        Synchronizer.stop();
        result = "success";
      }

      if ( bDTO.action.equals("getspace") ) {
     	Synchronizer.sum = 0;
    	Synchronizer.num = 0;
    	Synchronizer.recursivelySum(RestletUtil.getServerRootDirectory());
        result = Synchronizer.sum + ":" + Synchronizer.num;
      }

      if ( bDTO.action.equals("approve") ) {
    	LCPreferences.put("amazonOverage", "approved");
      }

      if ( bDTO.action.equals("save") ) {
    	File from = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), bDTO.from));
        if ( markForDelete(from, false) ) {
          getResponse().setEntity("success", MediaType.TEXT_PLAIN);
          return;
        }
        else {
          getResponse().setEntity("failure", MediaType.TEXT_PLAIN);
          return;
        }
      }

      if ( bDTO.action.equals("delete") ) {
    	File from = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), bDTO.from));

        if ( markForDelete(from, true) ) {
          getResponse().setEntity("success", MediaType.TEXT_PLAIN);
          return;
        }
        else {
          getResponse().setEntity("failure", MediaType.TEXT_PLAIN);
          return;
        }
      }
      
      if ( bDTO.action.equals("deletedir") ) {
        Synchronizer.stop();
        try {
    	System.out.println("Got to deletedir: from = "+bDTO.from);
    	
    	if (bDTO.from.startsWith("/Amazon/"))
       	   bDTO.from = bDTO.from.substring(8);
        File dir = new File(SynchronizerUtils.propertyroot, bDTO.from);
    	System.out.println("Property file: "+dir.getAbsolutePath());

        if (dir.exists() && FileUtil.listFiles(dir).length != 0) {
          File realone = new File(RestletUtil.getServerRootDirectory(), bDTO.from);
    	  System.out.println("Deleting dir: "+realone.getAbsolutePath());
          markDirForDelete(realone, true);
        } else {
        	// For deleting service directories with no files
          	if (bDTO.from.startsWith("/"))
	          Synchronizer.nuke(bDTO.from.substring(1));
          	else
	          Synchronizer.nuke(bDTO.from);
        }

        result = "success";
        }
        finally {
          Synchronizer.startSynchronizationService();
        }
      }

      if ( bDTO.action.equals("savedir") ) {
       	System.out.println("Got to savedir: from = "+bDTO.from);
       	
        File dir = new File(SynchronizerUtils.propertyroot, bDTO.from);
        if (dir.exists()) {
    	  System.out.println("Saving dir: "+dir.getAbsolutePath());
          markDirForDelete(dir, false);
        }

        result = "success";
      }
      
      if ( bDTO.action.equals("deletelinkandfile") ) {
    	Synchronizer.stop();
        try {
        File from = new File(RestletUtil.getServerRootDirectory(), bDTO.from);
        
        if (!from.exists())
          from = new File(RestletUtil.getServerRootDirectory(), bDTO.from+".lnk");
          
        File resolved = SynchronizerUtils.getResolvedFile(from);
        FileUtil.delete(resolved, null, true, null);
        FileUtil.delete(from, null, true, null);
        }
        finally {
          Synchronizer.startSynchronizationService();
        }
      }

      if ( bDTO.action.equals("rename") ) {
        File from = new File(RestletUtil.getServerRootDirectory(), bDTO.from);
        File tofile = new File(RestletUtil.getServerRootDirectory(), bDTO.to);
        File key = from;
        String pathToKey = "";
        
        while (key != null && !SynchronizerUtils.getResolvedFile(new File(RestletUtil.getServerRootDirectory(), "Amazon/"+key.getName())).equals(key)) {
          pathToKey = (pathToKey == "" ? "/"+key.getName() : "/"+key.getName()+pathToKey);
          key = key.getParentFile();
        }
        
        if (key == null){
          return;
        }
        
        if (SynchronizerUtils.getResolvedFile(new File(RestletUtil.getServerRootDirectory(), "Amazon/"+from.getName())).equals(from)) {
          File link = new File(RestletUtil.getServerRootDirectory(), "Amazon/"+from.getName());
                
          if (!link.exists()) {
            link = new File(link.getParentFile(), link.getName()+".lnk");
          }
        
          try {
            // Write a ".renamed" marker file for the old name
            File renamed = new File(SynchronizerUtils.getPropertyRoot(), from.getName() + ".renamed");
            BufferedWriter write = new BufferedWriter(new FileWriter(renamed));
            write.write("renamed");
            write.flush(); 
            write.close(); 
          }
          catch(Exception e) {
            e.printStackTrace();
          }
          
          FileUtil.delete(link, null, false, null);
        
          FileUtil.symlink(tofile, new File(RestletUtil.getServerRootDirectory(), "Amazon/"+tofile.getName()));
        
          File linkto = new File(RestletUtil.getServerRootDirectory(), "Amazon/"+from.getName()+".linkto");
          
          if (linkto.exists()) {
            try {
              File newlinkto = new File(RestletUtil.getServerRootDirectory(), "Amazon/"+tofile.getName()+".linkto");
              BufferedWriter writer = new BufferedWriter(new FileWriter(newlinkto));
              writer.write(tofile.getAbsolutePath());
              writer.flush(); 
              writer.close();
            
              FileUtil.delete(linkto, null, false, null);
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          
        }
        
        System.out.println("From = "+from.getAbsolutePath());
        System.out.println("To = "+tofile.getAbsolutePath());
        
        recursiveRename(from,tofile,"aurora."+key.getName()+":"+key.getName()+pathToKey);
         
        try {
          // Move
          FileUtil.move(new File(SynchronizerUtils.getPropertyRoot(), bDTO.from), new File(SynchronizerUtils.getPropertyRoot(), bDTO.to));
        } catch (Exception e) {
          try {
            // Copy instead
            FileUtil.copyFile(new File(SynchronizerUtils.getPropertyRoot(), bDTO.from), new File(SynchronizerUtils.getPropertyRoot(), bDTO.to));
                  
            // Now remove previous file
            Platform.getPlatform().moveFilesToTrash(new File(SynchronizerUtils.getPropertyRoot(), bDTO.from));
            
          } catch (Exception e2) {
                
            // That was a tough nut to crack, no solution found
            System.out.println("Failed to move from " + new File(SynchronizerUtils.getPropertyRoot(), bDTO.from).getCanonicalPath() + " to " + new File(SynchronizerUtils.getPropertyRoot(), bDTO.to).getCanonicalPath());
          
          }
         
        }
        
        SynchronizerUtils.refresh();
        Synchronizer.startSynchronizationService();
      }

      if ( ! WebService.isConnectivity() ) {
        RemoteServiceEvent evt = 
                new RemoteServiceEvent(
                        "Amazon", 
                        RemoteServiceEvent.SyncEvent.offline, 
                        RemoteServiceEvent.SyncAction.start);
        for ( RemoteStatusListener listener : WebService.listeners ) {
            listener.statusChanged(evt);
        }
        getResponse().setEntity("LinkFailure", MediaType.TEXT_PLAIN);
        return;
      }

      if ( bDTO.action.equals("link") ) {
        try {
        
          File from = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), bDTO.from));
          File to = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), bDTO.to));
          
          if (to.exists() || (new File(to.getParentFile(), to.getName()+".lnk")).exists()) {  
            WebService.sendError(
                "Amazon", 
                "A remote folder already exists with that name.  Please rename this folder or remove the remote folder from the Online Backup.");

            result = "LinkFailure";
            getResponse().setEntity(result, MediaType.TEXT_PLAIN);
            return;
          }
        
          System.out.println("From: "+from.getAbsolutePath());
          System.out.println("To: "+to.getAbsolutePath());
          
          if(from.equals(RestletUtil.getServerRootDirectory())) {
        	  FileUtil.mkdirs(new File(SynchronizerUtils.getPropertyRoot(), ".fullbackup"));
        	  FileUtil.symlink(new File(SynchronizerUtils.getPropertyRoot(), ".fullbackup"), to);
          } else {
        	  FileUtil.symlink(from, to);
          }
          
          BufferedWriter writer = new BufferedWriter(new FileWriter(new File(to.getParentFile(), to.getName()+".linkto")));
          writer.write(from.getAbsolutePath());
          writer.flush(); 
          writer.close();
          
          SynchronizerUtils.backedup.add(to.getName());
          Synchronizer.refreshLists();
          Synchronizer.refresh();
        } catch (Exception e) {
                    e.printStackTrace();
                    WebService.sendError("Amazon", "Unable to create Amazon backup folder.");
                    result = "LinkFailure";
        }
      }

      else if ( bDTO.action.equals("refresh") ) {
        Synchronizer.refreshLists();
        result = "success";
              }

      else if ( bDTO.action.equals("status") ) {
        result = Synchronizer.getStatus();
      }

      //
      // An unlink action is a folder-specific action
      //
      else if ( bDTO.action.equals("unlink") ) {
        
        Synchronizer.stop();
        
        try {
          String path = bDTO.from;
                    
          if ( path.equals("") ) {
            path = (InetAddress.getLocalHost()).getHostName();
          }
          
          Synchronizer.nuke(path);
          Synchronizer.refreshLists();

          result = "UnlinkSuccess";
        }
        catch (Exception e) {
          e.printStackTrace();
          WebService.sendError("Amazon", "Unable to remove Amazon backup directory.");
          result = "LinkFailure";
        }
        
        Synchronizer.startSynchronizationService();
      }

      else if ( bDTO.action.equals("sync") ) {
        try {
          
          File from = new File(RestletUtil.getServerRootDirectory(), bDTO.from);
          
          File props = SynchronizerUtils.getPropertyFile(
                  new File ( from, "tmp"));
          props = props.getParentFile();
          System.out.println("props: "+props.getAbsolutePath());
          FileUtil.delete(props, null, true, null);
          
          FileUtil.delete(from, null, true, null);
          
          File newFile = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), from.getName()));
          File markerFile = FileUtil.resolveAliasFile(new File(newFile, ".fromAmazon"));
          
          int i = 2;
          
          File oldfile = null;
          if (newFile.exists() && !markerFile.exists()) {
            oldfile = new File(newFile.getParentFile(), newFile.getName()+"-"+1);
            while (oldfile.exists()) {
              oldfile = new File(oldfile.getParentFile(), oldfile.getName().substring(0, oldfile.getName().length()-2) + "-" + i);
              i++;
            }
          }
          
          if ( oldfile != null ) {
            FileUtil.rename(newFile, oldfile);
          }
          
          System.out.println("Working with file "+newFile.getAbsolutePath());
          
          if ( ! newFile.exists() ) {
            FileUtil.mkdirs(newFile);
            markerFile = new File(newFile, ".fromAmazon");
            markerFile.createNewFile();
          }
          
          FileUtil.symlink(newFile, from);
          
          SynchronizerUtils.needsSync.remove(newFile.getName());
          SynchronizerUtils.backedup.add(newFile.getName());
          
          Synchronizer.refreshLists();
          Synchronizer.refresh();
          
          result = "SyncSuccess";
        }
        catch (Exception e) {
          e.printStackTrace();
          WebService.sendError("Amazon", "Unable to download Amazon data.");
          result = "LinkFailure";
        }
      }
    }
    catch ( Exception e ) {
        e.printStackTrace();
    	result = "LinkFailure";
    }
    getResponse().setEntity(result, MediaType.TEXT_PLAIN);
  }
    
  private static void checkRelativePath( String path ) throws IOException {
    if ( path == null ) {
      return;
    }
    for ( String part : path.split("[/\\\\]") ) {
      if ( part.equals("..") ) {
        throw new IOException("Path leaves its base directory: " + path);
      }
    }
  }

  private static void markDirForDelete( File file, boolean doDelete ) {
    if ( file.isDirectory() ) {
      for ( File child : FileUtil.listFiles(file) ) {
        markDirForDelete(child,doDelete);
      }
    } else {
      markForDelete(file,doDelete);
    }
  }
  private static boolean markForDelete( File from, boolean doDelete ) {
    try {
      Properties props = new Properties();
      try ( FileInputStream in = new FileInputStream( SynchronizerUtils.getPropertyFile(from) ) ) {
        props.load( in );
      }
      props.setProperty("ixnovex-confirm-delete", doDelete ? "TRUE" : "FALSE" );
      try ( FileOutputStream out = new FileOutputStream( SynchronizerUtils.getPropertyFile(from) ) ) {
        props.store( out, "Automatically created by S3 Synchronizer -- DO NOT EDIT" );
      }
    }
    catch ( Exception e ) {
    	e.printStackTrace();
    	return false;
    }
    return true;
  }

  public static final class BackupDTO extends DTO {
    public String action;
    public String from;
    public String to;

    BackupDTO( Request request ) throws ResourceException {
      super( request );
    }
  }
    
  protected static DTO newDTO( Request request ) throws ResourceException {
    return new BackupDTO(request);
  }
    
  public BackupResource( Context context, Request request, Response response ) {
    super( context, request, response );
  }

  private static void recursiveRename (File dir, File tofile, String key) {
    if (!tofile.isDirectory())
      return;
    for (File file : tofile.listFiles()) {
      System.out.println("Analyzing file "+file.getName());
      if (file.isDirectory()) {
        System.out.println("Recursing.");
        recursiveRename(new File(dir, file.getName()), new File(tofile, file.getName()), key+"/"+file.getName());
      } else {
        System.out.println("Moving.");
        File oldloc = new File(dir, file.getName());
        LocalFileHandle props = new LocalFileHandle(key+"/"+file.getName(), oldloc);
        props.setProperty("RENAME", key+"/"+file.getName());
        props.flush();
      }
    }
  }
}
