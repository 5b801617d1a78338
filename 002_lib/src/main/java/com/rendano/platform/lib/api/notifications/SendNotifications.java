/*
 * Sends an SNML notification to the given uids through notifications.send with e-mail turned off,
 * and reads back either plain success or a confirmation url.
 */
package com.rendano.platform.lib.api.notifications;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import org.xml.sax.Attributes;

public class SendNotifications extends BeboMethod {

	private String confirmationUrl;
	
	public SendNotifications(String sessionKey, String uids, String snml) {
		super(sessionKey);
		
		addParameter("to_ids", uids);
		addParameter("notification", snml);
		// Always Y, so every send made through this class asks for no e-mail.
		addParameter("no_email", "Y");
	}
	
	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {
			
			
			public void cdata(String tagName, String cdata) {
				if(tagName.equals("notifications_send_response")) {
					// Only the comparison trims whitespace; the url stored below keeps the raw
					// text, and it stays null when the reply is 1.
					if("1".equals(cdata.trim())) {
						// success, no confirmation url is given.
					} else {
						// any other response is the confirmation url
						confirmationUrl = cdata;
					}
				}
			}

			public void tag(String tagName, Attributes attrs) { }
			
		};
	}
	
	@Override
	public String getMethodName() {
		return "notifications.send";
	}

	/**
	 * The confirmation url
	 */
	public String getConfirmationUrl() {
		return confirmationUrl;
	}

	/** 
	 * @param confirmationUrl The confirmation url 
	 */
	public void setConfirmationUrl(String confirmationUrl) {
		this.confirmationUrl = confirmationUrl;
	}

}
