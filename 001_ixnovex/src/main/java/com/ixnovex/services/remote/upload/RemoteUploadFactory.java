package com.ixnovex.services.remote.upload;

import com.ixnovex.services.remote.RemoteConstants;

import java.util.HashMap;

public class RemoteUploadFactory {

	/**
	 * Keep a hash of instances.
	 */

	public static HashMap<String,RemoteUpload> instances = new HashMap<String,RemoteUpload>();


	// --------------------------------------------------

	// get a singleton instance

	public static synchronized RemoteUpload getInstance(String service) {

		// get instance
		RemoteUpload upload = instances.get(service);

		String lowName = service.toLowerCase();
		String hiName = service;

		// not in registry so attempt creation
		
		if (upload==null) {
			
			try {
				
				// The class name is built from the service key:
				// "com.ixnovex.services.remote.<lowercase key>.<key as given>Upload". A failed
				// lookup only prints the stack trace, and null is returned.
				upload = (RemoteUpload)Class.forName("com.ixnovex.services.remote." + lowName + "." + hiName + "Upload").newInstance();
				
			} catch (Exception e) {
				e.printStackTrace();
			}							
		
		}
		
		// ok now put in the registry
		
		if (upload!=null) { instances.put(service,upload); }
		
		return upload;
	
	}
	
	
	// -------------------------------------------------------------------
	
	public static synchronized String getXML() {
		
		String xml = "<services>";

		// loop all known services
		
		for (String service : RemoteConstants.services) {
		
			// getInstance returns null when the class cannot be created: a service in
			// RemoteConstants.services with no upload here is left out.
			if (getInstance(service) != null)
				xml += getInstance(service).getXML();
		
		}
		
		return xml + "</services>";
	
	}
	
}
