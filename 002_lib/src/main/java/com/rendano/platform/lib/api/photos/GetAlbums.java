/*
 * Calls photos.getAlbums for a user, a set of album ids, or both, and gathers every album element
 * of the reply into a list. An album start tag opens a fresh Album, text callbacks fill its fields
 * by tag name, and the album end tag appends it, giving one entry per album element in document
 * order.
 */
package com.rendano.platform.lib.api.photos;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class GetAlbums extends BeboMethod {

	private List<Album> albums = new ArrayList<Album>();
	
	public GetAlbums(String sessionKey, String userId, String albumIds) {
		super(sessionKey);
		
		// Either filter may be null and is then left out of the request; the album ids are sent
		// under the pids key.
		if(userId != null) {
			addParameter("uid", userId);
		}
		if(albumIds != null) {
			addParameter("pids", albumIds);
		}
	}
	
	@Override
	public String getMethodName() {
		return "photos.getAlbums";
	}

	/**
	 * @return The albums of the reply.
	 */
	public List<Album> getAlbums() {
		return albums;
	}

	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {

			// Album being filled; text arriving outside an album element finds it null or still
			// pointing at the previous album.
			private Album album;
			
			@Override
			public void cdata(String tagName, String cdata) {
				if("aid".equals(tagName)) {
					album.setAid(cdata);
				}
				else if("cover_pid".equals(tagName)) {
					album.setCoverPid(cdata);
				}
				else if ("owner".equals(tagName)) {
					album.setOwner(cdata);
				}
				else if("name".equals(tagName)) {
					album.setName(cdata);
				}
				else if("modified".equals(tagName)) {
					album.setLastModified(new Date(Long.parseLong(cdata) * 1000));
				}
				else if("created".equals(tagName)) {
					album.setCreated(new Date(Long.parseLong(cdata) * 1000));
				}
				else if("description".equals(tagName)) {
					album.setDescription(cdata);
				}
				else if("location".equals(tagName)) {
					album.setLocation(cdata);
				}
				else if("link".equals(tagName)) {
					album.setLink(cdata);
				}
				else if("size".equals(tagName)) {
					album.setSize(Integer.parseInt(cdata));
				}
			}

			@Override
			public void tag(String tagName, Attributes attrs) {
				if("album".equals(tagName)) {
					album = new Album();
				}
			}

			@Override
			public void endTag(String tagName) {
				if("album".equals(tagName)) {
					albums.add(album);
				}
			}
		};
	}
}
