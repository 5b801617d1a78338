package com.ixnovex.sync.s3;

import com.ixnovex.platform.Platform;
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * 
 * Runs S3 syncs in background and sends status events back to webservice
 * via  listeners.
 *
 */

class S3Thread extends Thread {

	/**
	 * The thread only reads these fields; stopit is written from another thread through dispose.
	 */
	private Synchronizer sync;
	private File root;
	private String prefix;
	private SyncTaskProgressMonitor monitor;
	public ArrayList<RemoteStatusListener> listeners;
	/**
	 * Volatile, so a stop set by another thread is seen at once. It is checked only between tasks.
	 */
	private volatile boolean stopit = false;
	
    /**
     * Public constructor: thread which will run the synchronization
     * so we don't block.
     * 
     * @param psync
     * @param proot
     * @param pprefix
     * @param pmonitor
     * @param plisteners
     */
	public S3Thread(
			Synchronizer psync,
			File proot,
			String pprefix,
			SyncTaskProgressMonitor pmonitor,
			ArrayList<RemoteStatusListener> plisteners
	) {
		super();
		sync = psync;
		root = proot;
		prefix = pprefix;
		monitor = pmonitor;
		listeners = plisteners;
	}
	
	/**
	 * Go through all S3 backup directories and build sync tasks. If a backup.xml
	 * file exists, directories marked sync="false" in it are ignored. Send status
	 * to the web services framework via listeners;
	 */
	
	@SuppressWarnings("static-access")
	public void run() {
		
		try {
		
			// wait 10 seconds before starting
			
			System.out.println("Starting thread: " + new Date());
			
			// The sync starts 10 seconds after the thread starts.
			Thread.currentThread().sleep(1000*10);

			System.out.println("Getting backedup: " + new Date());

			ArrayList<String> dirs = SynchronizerUtils.getBackedupFiles();
			
			// eliminate stuff that has sync="false"
			
			File file = new File(Platform.getPlatform().getApplicationPrefsDirectory(),"backup.xml");
			
			if (file.exists()) {
				
				BufferedReader reader = new BufferedReader(new FileReader(file));
				
				String line = null;

				while( (line = reader.readLine()) != null ) {
					
					// This is a line-based scan, not XML parsing. The directory must sit on the
					// same line as the attribute, between the first '>' and the next '<'.
					if ((line.indexOf("sync='false'") > -1) || (line.indexOf("sync=\"false\"") > -1)) {
						
						// pattern of <directory sync=>dir</directory>
						
						String dir = line.substring(line.indexOf(">") + 1);
						
						// If the line has no '<' after that '>', indexOf returns -1 and substring
						// throws. This ends the whole run through the outer catch.
						dir = dir.substring(0,dir.indexOf("<"));
						
						// The excluded path must match an entry from getBackedupFiles exactly.
						dirs.remove(dir);
						
					}
				
				}
				
			}
			
			// OK signal start
		
			RemoteServiceEvent evt = new RemoteServiceEvent(
				"Amazon",
				RemoteServiceEvent.SyncEvent.synchronize,
				RemoteServiceEvent.SyncAction.start
			);
			
			// send status to web service via web listener
			
			for (RemoteStatusListener listener : listeners) {
    			
				listener.statusChanged(evt);
    		
			}
		
			System.out.println("Starting tasks: " + new Date());
			
			for (String dir : dirs) {
				
				Collection<SyncTask> syncTasks = sync.createSyncTasks(prefix, root, dir);
				
				// A directory with no tasks still gets a per-folder stop event below, without a
				// start.
				System.out.println("Tasks left for " + dir + ": " + syncTasks.size());
				
				if (syncTasks.size() > 0) {
					
				    // signal new folder
					
					evt = new RemoteServiceEvent(
						"Amazon:" + dir,
						RemoteServiceEvent.SyncEvent.synchronize,
						RemoteServiceEvent.SyncAction.start
					);
					
					// add # of files as the data

					evt.data = new Integer(syncTasks.size()).toString();
					
					// send status to web service via web listener
					
					for (RemoteStatusListener listener : listeners) {
		    			
						listener.statusChanged(evt);
		    		
					}
					
					int i = 0;
					
					for (SyncTask task : syncTasks) {
				    	
						// check whether a stop was requested
						
						if (stopit) {
					    	
							// stop dir
							
							evt = new RemoteServiceEvent("Amazon:" + dir, RemoteServiceEvent.SyncEvent.synchronize, RemoteServiceEvent.SyncAction.stop);
					    	// Stopping sends both the folder-level stop and the global stop, so
					    	// listeners see closed start/stop pairs. checkSpace is skipped.
					    	for (RemoteStatusListener listener : listeners) {		
					    		listener.statusChanged(evt);
					    	}
				    		
					    	// stop global
					    	
					    	evt = new RemoteServiceEvent("Amazon", RemoteServiceEvent.SyncEvent.synchronize, RemoteServiceEvent.SyncAction.stop);
					    	for (RemoteStatusListener listener : listeners) {		
					    		listener.statusChanged(evt);
					    	}
					    	
					    	
	    					System.out.println("Amazon sync thread stopped." + new Date());

							return;
					    	
					    }
				    	
						// Task failures are reported to the monitor rather than thrown, so one bad
						// file does not end the loop.
						task.runTask(monitor);
					
						i++;
						
						WebService.sendMessage("Amazon","Sync tasks:" + new Integer(i).toString());
						
					}
					
				} // end got tasks
				
			    // signal finished this folder
				
				evt = new RemoteServiceEvent(
					"Amazon:" + dir,
					RemoteServiceEvent.SyncEvent.synchronize,
					RemoteServiceEvent.SyncAction.stop
				);
				
				// send status to web service via web listener
				
				for (RemoteStatusListener listener : listeners) {
	    			
					listener.statusChanged(evt);
	    		
				}
					
			}
			
		    // signal finished
		
			evt = new RemoteServiceEvent(
				"Amazon",
				RemoteServiceEvent.SyncEvent.synchronize,
				RemoteServiceEvent.SyncAction.stop
			);
			
			// send status to web service via web listener
			
			for (RemoteStatusListener listener : listeners) {
    			
				listener.statusChanged(evt);
    		
			}

			System.out.println("Finished and sent Amazon update: " + new Date());

			// now check to make sure space is ok
			
			sync.checkSpace();

			System.out.println("Checked space: " + new Date());

		} catch (Exception ex) {
			
			// Any exception here ends the run without sending stop events.
			ex.printStackTrace();
		
		}
	}

	// Hooks for stopping the sync.
	
	public void dispose() {
		
		// Takes effect only at the next task boundary; a running transfer is not interrupted.
		stopit = true;
		
	}
	
}
