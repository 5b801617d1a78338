/*
 * Keeps mirror pairs in mirrors.txt under the platform application data directory, one "from|to"
 * line per pair, and queues MirrorTask to act on them. GET returns the file's lines as plain text,
 * or an empty body if the file is absent. POST adds the pair from the request's from and to fields
 * and answers Success, Exists or Failure as plain text. POSTs hold the class lock, so their
 * read-modify-write of the file never interleaves; GET does not take the lock. monitorMirrors
 * queues the same task at general sync priority.
 */
package com.ixnovex.imageserver;

import com.ixnovex.imageserver.util.queue.TaskQueue;
import com.ixnovex.imageserver.util.queue.TaskThreadController;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.restlet.DTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

/**
 * A HTTP resource that records a new mirror path.
 *
 */
public class MirrorResource extends Resource {
    
    /**
     * Creates a new <code>MirrorResource</code> with the given
     * context, request, and response.
     */
    public MirrorResource(Context context, Request request,
                          Response response) {
        
        super(context, request, response);
    }
    
    
    //////////// Methods ////////////
    
    /**
     * Post
     */
    @Override
    public boolean allowPost() {
        return true;
    }
    
    /**
     * Get
     */
    @Override
    public boolean allowGet() {
        return true;
    }
    
    /** 
     * Process a <code>GET</code>.
     */
    public void handleGet() {
        StringBuffer result = new StringBuffer("");
        try {
            File mirrorFile = new File(Platform.getPlatform().getApplicationDataDirectory(null),"mirrors.txt");
            if(mirrorFile.exists()){
                BufferedReader reader = new BufferedReader(new FileReader(mirrorFile));
                String line = null;
                while((line = reader.readLine()) != null){
                    // readLine strips line endings, so a newline is re-added to every line,
                    // including the last one.
                    result.append(line+"\n");
                }
                reader.close();
            }
        }
        catch (Exception e) {
            // Read errors are only printed, so the reply holds whatever lines were appended before
            // the failure.
            e.printStackTrace();
        }
        
        getResponse().setEntity(result.toString(), MediaType.TEXT_PLAIN);
        
    }
    
    /**
     * Appends an entry to the mirror file and queues the mirroring task.
     */
    public void handlePost() {
        String result = "Success";
        FileWriter ostream = null;
        // One request at a time reads and rewrites the mirror file.
        synchronized (MirrorResource.class) {
        try{
            // Parse arguments.
            MirrorResourceDTO mirrorDTO = new MirrorResourceDTO(getRequest());
            String oldname = mirrorDTO.from;
            String newname = mirrorDTO.to;
            
            // A pair that maps a path to itself answers Exists without touching the file or
            // queuing a task.
            if(oldname.equals(newname)){
                result = "Exists";
            }else{
                StringBuffer mirrors = new StringBuffer("");
                File mirrorFile = new File(Platform.getPlatform().getApplicationDataDirectory(null),"mirrors.txt");
                // The first pair is written without a trailing newline. Later appends rely on the
                // read loop re-adding one to each line: a file "a|b" is read back as "a|b\n", and
                // appending "c|d" gives "a|b\nc|d".
                if(!mirrorFile.exists()){
                    // and it is the first mirror set
                    ostream = new FileWriter(mirrorFile);
                    ostream.write(oldname + "|" + newname);
                    ostream.flush();
                    ostream.close();
                }else{
                    BufferedReader reader = new BufferedReader(new FileReader(mirrorFile));
                    String line = null;
                    boolean isThere = false;
                    while((line = reader.readLine()) != null){
                        mirrors.append(line+"\n");
                        // The whole line must match exactly, so a line with extra spaces counts as
                        // a different pair.
                        if(line.equals(oldname + "|" + newname)){
                            isThere = true;
                        }
                    }
                    reader.close();
                    if(isThere){
                        result = "Exists";
                    }else{
                        mirrors.append(oldname + "|" + newname);
                        ostream = new FileWriter(mirrorFile);
                        ostream.write(mirrors.toString());
                        ostream.flush();
                        ostream.close();                    
                    }
                }
                // Reached whenever from and to differ, including when the pair already existed, so
                // posting an existing pair still queues a high-priority mirroring run.
                TaskThreadController.addToQueue(new MirrorTask(),TaskQueue.HIGH_PRIORITY);
            }
        }catch(Exception e){
            e.printStackTrace();
            // Any exception, including failed DTO parsing, is answered as the text Failure in a
            // normal response rather than as an error status.
            result = "Failure";
        }finally{
            // Covers a failure between opening the writer and its explicit close. Closing an
            // already-closed FileWriter does nothing, and errors here are ignored.
            if (ostream != null){ 
                try{
                    ostream.close();
                }catch(Exception e2){
                }
            }
        }
        }
        getResponse().setEntity(result, MediaType.TEXT_PLAIN);        
    }
    
    /**
     * Neither field is marked Required. A missing from reaches oldname.equals and throws, which
     * ends as Failure.
     */
    public static final class MirrorResourceDTO extends DTO {
        public String from;
        public String to;

        MirrorResourceDTO( Request request ) throws ResourceException {
            super( request );
        }
    }
    
    /**
     * Queues a task that mirrors all recorded paths.
     */
    public static void monitorMirrors(){
        // Uses GENERAL_SYNC, whereas a POST queues the task with HIGH_PRIORITY.
        TaskThreadController.addToQueue(new MirrorTask(),TaskQueue.GENERAL_SYNC);
    }
    
}
