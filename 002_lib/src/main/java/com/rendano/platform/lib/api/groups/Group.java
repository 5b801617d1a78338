/*
 * Holds one group's values as plain properties. Each setter stores its argument with no check, so
 * a field never set stays null. The Date and the Venue are kept by reference, not copied.
 */
package com.rendano.platform.lib.api.groups;

import java.util.Date;

/**
 * A group as groups.get returns it.
 */
public class Group {
  private String gid;
  private String name;
  private String nid;
  private String description;
  private String groupType;
  private String groupSubtype;
  private String recentNews;
  /**
   * The picture URLs are kept as three separate strings, plain, big and small, and any of them may
   * be null.
   */
  private String picUrl;
  private String bigPicUrl;
  private String smallPicUrl;
  private String creatorUid;
  /**
   * A mutable Date kept by reference, so changing the passed Date afterwards changes this value
   * too.
   */
  private Date updateTime;
  private String websiteAddress;
  /**
   * Null until setVenue is called; the Venue object is shared with the caller.
   */
  private Venue venue;

  public String getGid() {
    return gid;
  }

  /**
   * Accepts null or any string; nothing is validated.
   */
  public void setGid(String gid) {
    this.gid = gid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNid() {
    return nid;
  }

  public void setNid(String nid) {
    this.nid = nid;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getGroupType() {
    return groupType;
  }

  public void setGroupType(String groupType) {
    this.groupType = groupType;
  }

  public String getGroupSubtype() {
    return groupSubtype;
  }

  public void setGroupSubtype(String groupSubtype) {
    this.groupSubtype = groupSubtype;
  }

  public String getRecentNews() {
    return recentNews;
  }

  public void setRecentNews(String recentNews) {
    this.recentNews = recentNews;
  }

  public String getPicUrl() {
    return picUrl;
  }

  public void setPicUrl(String picUrl) {
    this.picUrl = picUrl;
  }

  public String getBigPicUrl() {
    return bigPicUrl;
  }

  public void setBigPicUrl(String bigPicUrl) {
    this.bigPicUrl = bigPicUrl;
  }

  public String getSmallPicUrl() {
    return smallPicUrl;
  }

  public void setSmallPicUrl(String smallPicUrl) {
    this.smallPicUrl = smallPicUrl;
  }

  public String getCreatorUid() {
    return creatorUid;
  }

  public void setCreatorUid(String creatorUid) {
    this.creatorUid = creatorUid;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  public String getWebsiteAddress() {
    return websiteAddress;
  }

  public void setWebsiteAddress(String websiteAddress) {
    this.websiteAddress = websiteAddress;
  }

  public Venue getVenue() {
    return venue;
  }

  public void setVenue(Venue venue) {
    this.venue = venue;
  }
}
