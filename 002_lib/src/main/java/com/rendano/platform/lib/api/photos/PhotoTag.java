/*
 * Holds a tag's photo key, subject and x, y position. The coordinates are floats that read 0.0
 * until set, so an unset position looks like 0, 0.
 */
package com.rendano.platform.lib.api.photos;

/**
 * A subject tagged in a photo at x, y.
 */
public class PhotoTag {
	private String pid;
	private String subject;
	private float x;
	private float y;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
