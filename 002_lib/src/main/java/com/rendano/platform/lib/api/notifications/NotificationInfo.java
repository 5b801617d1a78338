package com.rendano.platform.lib.api.notifications;

/**
 * The unread count and the id of the most recent one, for messages, pokes or shares.
 */
public class NotificationInfo {
	private int unread;
	private String mostRecent;

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public String getMostRecent() {
		return mostRecent;
	}

	public void setMostRecent(String mostRecent) {
		this.mostRecent = mostRecent;
	}
}
