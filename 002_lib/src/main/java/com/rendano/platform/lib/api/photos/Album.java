/*
 * Holds one album's values as plain properties. No setter checks its argument, and the two Dates
 * are stored by reference.
 */
package com.rendano.platform.lib.api.photos;

import java.util.Date;

/**
 * A photo album.
 */
public class Album {
	private String aid;
	/**
	 * A plain string; nothing here checks it against any Photo's pid.
	 */
	private String coverPid;
	private String owner;
	private String name;
	/**
	 * created and lastModified are mutable Dates shared with whoever set them.
	 */
	private Date created;
	private Date lastModified;
	private String description;
	private String location;
	private String link;
	/**
	 * An int, so it reads 0 when never set, which cannot be told apart from a set value of 0.
	 */
	private int size;

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getCoverPid() {
		return coverPid;
	}

	public void setCoverPid(String coverPid) {
		this.coverPid = coverPid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
