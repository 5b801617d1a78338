/*
 * Calls photos.createAlbum with a name, location and description and builds an Album from the
 * fields of the reply. The handler fills the outer album field directly, so getAlbum returns null
 * until a reply with text content has been parsed.
 */
package com.rendano.platform.lib.api.photos;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.Date;

import org.xml.sax.Attributes;

public class CreateAlbum extends BeboMethod {

	private Album album;
	
	public CreateAlbum(String sessionKey, String name, String location, String description) {
		super(sessionKey);
		
		addParameter("name", name);
		addParameter("location", location);
		addParameter("description", description);
	}
	
	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {

			public void cdata(String tagName, String cdata) {
				// The album is created lazily on the first text callback, whatever its tag,
				// because this handler's tag method does nothing.
				if(album == null) {
					album = new Album();
				}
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
					// Timestamps are seconds since the epoch, parsed as a long and passed to Date as
					// milliseconds; a value of 1 gives one second past it.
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

			public void tag(String tagName, Attributes attrs) {
				
			}
			
		};
	}

	@Override
	public String getMethodName() {
		return "photos.createAlbum";
	}

	/**
	 * @return the newly created album 
	 */
	public Album getAlbum() {
		return album;
	}

}
