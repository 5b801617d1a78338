/*
 * Requests notifications.get and collects the reply into three NotificationInfo counters
 * (messages, pokes, shares) and three lists of user ids (friend requests, group invites, event
 * invites). The handler from getHandler writes straight into these fields, so the getters only
 * return meaningful values after the reply has been parsed.
 */
package com.rendano.platform.lib.api.notifications;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GetNotifications extends BeboMethod {

	private NotificationInfo messages = new NotificationInfo();
	private NotificationInfo pokes = new NotificationInfo();
	private NotificationInfo shares = new NotificationInfo();
	private List<String> friendRequests = new ArrayList<String>();
	private List<String> groupInvites = new ArrayList<String>();
	private List<String> eventInvites = new ArrayList<String>();
	
	public GetNotifications(String sessionKey) {
		super(sessionKey);
	}
		
	@Override
	public String getMethodName() {
		return "notifications.get";
	}

	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {

			// Target list for uid text, switched by the last friend_requests, group_invites or
			// event_invites tag seen; one of those tags must open before any uid text arrives, or
			// the add below has no list.
			private List<String> currentList;
			// Receives unread and most_recent text; the last messages, pokes or shares tag opened
			// decides which, since end tags never reset it.
			private NotificationInfo currentInfo;
			
			@Override
			public void cdata(String tagName, String cdata) {
				if("uid".equals(tagName)) {
					currentList.add(cdata);
				} else if("unread".equals(tagName)) {
					// Integer.parseInt throws NumberFormatException when the unread text is not a
					// plain integer, for example when it is empty.
					currentInfo.setUnread(Integer.parseInt(cdata));
				} else if("most_recent".equals(tagName)) {
					currentInfo.setMostRecent(cdata);
				}
			}

			@Override
			public void tag(String tagName, Attributes attrs) {
				if("messages".equals(tagName)) {
					currentInfo = messages;
				}
				else if("pokes".equals(tagName)) {
					currentInfo = pokes;
				}
				else if("shares".equals(tagName)) {
					currentInfo = shares;
				}
				else if("friend_requests".equals(tagName)) {
					currentList = friendRequests;
				}
				else if("group_invites".equals(tagName)) {
					currentList = groupInvites;
				}
				else if("event_invites".equals(tagName)) {
					currentList = eventInvites;
				}
			}
		};
	}

	public NotificationInfo getMessages() {
		return messages;
	}

	public NotificationInfo getPokes() {
		return pokes;
	}

	public NotificationInfo getShares() {
		return shares;
	}

	public List<String> getFriendRequests() {
		return friendRequests;
	}
	
	public List<String> getGroupInvites() {
		return groupInvites;
	}
	
	public List<String> getEventInvites() {
		return eventInvites;
	}
	
}
