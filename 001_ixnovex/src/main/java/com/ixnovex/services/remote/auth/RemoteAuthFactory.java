package com.ixnovex.services.remote.auth;

import com.ixnovex.services.remote.RemoteConstants;

import java.util.HashMap;

public class RemoteAuthFactory {

	/**
	 * Keep a hash of instances, by the service's name as RemoteConstants.services spells it.
	 */

	public static HashMap<String,RemoteAuth> instances = new HashMap<String,RemoteAuth>();

	// get a singleton instance

	public static synchronized RemoteAuth getInstance(String service) {

		for (String name : RemoteConstants.services) {
			if (!name.equalsIgnoreCase(service))
				continue;
			RemoteAuth auth = instances.get(name);
			// The class is "com.ixnovex.services.remote.<lowercase name>.<Name>Auth"; a service
			// with no such class (yet) has no account here, and null is returned.
			if (auth == null) {
				try {
					auth = (RemoteAuth)Class.forName("com.ixnovex.services.remote." + name.toLowerCase() + "." + name + "Auth").newInstance();
					instances.put(name, auth);
				} catch (ClassNotFoundException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return auth;
		}
		return null;
	}

	/**
	 * "true" or "false" for each service that has an account here: whether one is registered.
	 */
	public static synchronized HashMap<String,String> getStatus() {
		HashMap<String,String> states = new HashMap<String,String>();
		for (String name : RemoteConstants.services) {
			RemoteAuth auth = getInstance(name);
			if (auth != null)
				states.put(name, Boolean.toString(auth.isAuthorized()));
		}
		return states;
	}

}
