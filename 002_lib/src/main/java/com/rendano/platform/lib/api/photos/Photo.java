/*
 * Holds one photo's values as plain properties. Every field is null until its setter runs, and
 * created is stored by reference.
 */
package com.rendano.platform.lib.api.photos;

import java.util.Date;

/**
 * A photo in an album.
 */
public class Photo {
	private String pid;
	/**
	 * Named like Album's aid field, but nothing here links the two or checks that they match.
	 */
	private String aid;
	private String owner;
	/**
	 * The image source is kept as three separate strings, plain, big and small, each set on its
	 * own.
	 */
	private String src;
	private String srcBig;
	private String srcSmall;
	private String link;
	private String caption;
	private Date created;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrcBig() {
		return srcBig;
	}

	public void setSrcBig(String srcBig) {
		this.srcBig = srcBig;
	}

	public String getSrcSmall() {
		return srcSmall;
	}

	public void setSrcSmall(String srcSmall) {
		this.srcSmall = srcSmall;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
