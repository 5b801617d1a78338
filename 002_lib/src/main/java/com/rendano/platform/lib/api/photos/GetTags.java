/*
 * Calls photos.getTags for a set of photo ids and builds one PhotoTag per photo_tag element,
 * reading its photo id, subject and x and y coordinates; each tag is appended to the tags list
 * when its element closes.
 */
package com.rendano.platform.lib.api.photos;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GetTags extends BeboMethod {

	List<PhotoTag> tags = new ArrayList<PhotoTag>();

	public GetTags(String sessionKey, String photoIds) {
		super(sessionKey);
		addParameter("pids", photoIds);
	}

	@Override
	public String getMethodName() {
		return "photos.getTags";
	}

	/**
	 * @return The tags of the reply.
	 */
	public List<PhotoTag> getTags() {
		return tags;
	}

	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {
			
			private PhotoTag tag;
			
			@Override
			public void cdata(String tagName, String cdata) {
				if("pid".equals(tagName)) {
					tag.setPid(cdata);
				}
				else if("subject".equals(tagName)) {
					tag.setSubject(cdata);
				}
				else if("xcoord".equals(tagName)) {
					// Float.valueOf throws NumberFormatException for non-numeric coordinate text;
					// the same holds for ycoord below.
					tag.setX(Float.valueOf(cdata));
				}
				else if("ycoord".equals(tagName)) {
					tag.setY(Float.valueOf(cdata));
				}
			}

			@Override
			public void tag(String tagName, Attributes attrs) {
				if("photo_tag".equals(tagName)) {
					tag = new PhotoTag();
				}
			}
			
			@Override
			public void endTag(String tagName) {
				if("photo_tag".equals(tagName)) {
					tags.add(tag);
				}
			}
		};
	}

}
