/*
 * Calls photos.get, filtered by any mix of photo ids, album id and subject user id, and collects
 * one Photo per photo element of the reply. Each photo start tag replaces the handler's current
 * Photo, text callbacks set its fields by tag name, and the photo end tag appends it to the list
 * that getPhotos returns. The list is filled during parsing, so it is empty before the reply is
 * handled.
 */
package com.rendano.platform.lib.api.photos;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class GetPhotos extends BeboMethod {

	private List<Photo> photos = new ArrayList<Photo>();
	
	/**
	 * Any of photoIds, albumId and subjectId may be null, in which case it is not sent.
	 * 
	 * @param sessionKey The session key.
	 * @param photoIds The photo ids.
	 * @param albumId The id of the desired album.
	 * @param subjectId The userId for which subject tagged photos should be returned. 
	 */
	public GetPhotos(String sessionKey, String photoIds, String albumId, String subjectId) {
		super(sessionKey);
		
		if(albumId != null) {
			addParameter("aid", albumId);
		}
		if(photoIds != null) {
			addParameter("pids", photoIds);
		}
		if(subjectId != null) {
			addParameter("subj_id", subjectId);
		}
	}
	
	@Override
	public String getMethodName() {
		return "photos.get";
	}

	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {

			// Set only by a photo start tag; the field setters below assume text arrives inside a
			// photo element.
			private Photo currentPhoto;
			
			@Override
			public void cdata(String tagName, String cdata) {
				if ("pid".equals(tagName)) {
					currentPhoto.setPid(cdata);
				}
				else if ("aid".equals(tagName)) {
					currentPhoto.setAid(cdata);
				}
				else if ("owner".equals(tagName)) {
					currentPhoto.setOwner(cdata);
				}
				else if ("src".equals(tagName)) {
					currentPhoto.setSrc(cdata);
				}
				else if ("src_big".equals(tagName)) {
					currentPhoto.setSrcBig(cdata);
				}
				else if ("src_small".equals(tagName)) {
					currentPhoto.setSrcSmall(cdata);
				}
				else if ("link".equals(tagName)) {
					currentPhoto.setLink(cdata);
				}
				else if ("caption".equals(tagName)) {
					currentPhoto.setCaption(cdata);
				}
				else if ("created".equals(tagName)) {
					// Created text is parsed as an int, so a value beyond Integer.MAX_VALUE throws
					// NumberFormatException; it is seconds, which go to Date as milliseconds, so 60
					// is one minute after the epoch.
					currentPhoto.setCreated(new Date(Integer.parseInt(cdata) * 1000L));
				}
			}

			public void tag(String tagName, Attributes attrs) {
				if ("photo".equals(tagName)) {
					currentPhoto = new Photo();
				}
			}

			@Override
			public void endTag(String tagName) {
				if("photo".equals(tagName)) {
					photos.add(currentPhoto);
				}
			}
		};
	}

	/**
	 * @return The photos. 
	 */
	public List<Photo> getPhotos() {
		return photos;
	}

}
