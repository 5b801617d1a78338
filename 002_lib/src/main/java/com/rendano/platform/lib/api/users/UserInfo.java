/*
 * Holds one user's profile as plain properties that setters fill one by one. A field that was
 * never set keeps its Java default: strings, lists and objects read null, booleans read false and
 * the count reads 0. Nested values reuse this package's types: Status, Location for two places,
 * HighSchoolInfo, and lists of Affiliation, EducationInfo and WorkInfo. Every setter stores its
 * argument as given, so lists and objects stay shared with the caller. interestedIn is the only
 * list that starts empty and grows by appending.
 */
package com.rendano.platform.lib.api.users;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A user as users.getInfo returns it; only the fields asked for are set.
 */
public class UserInfo {
    private String uid;
    private String name;
    private String firstName;
    private String lastName;
    private String aboutMe;
    private String activities;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    private String birthday;
    /**
     * These five lists are null until set, not empty.
     */
    private List<String> books;
    private List<String> interests;
    private List<String> music;
    private List<String> quotes;
    private List<String> tv;
    /**
     * Null when never set. Sex.getInstance also returns null for text other than male or female,
     * so null covers both cases.
     */
    private Sex sex;
    private String relationshipStatus;
    private String otherHalfUid;
    private String politicalViews;
    private String religion;
    /**
     * Primitive booleans read false when not set, which looks the same as a false answer.
     */
    private boolean appUser;
    private boolean hasAddedApp;
    /**
     * Reads 0 when not set.
     */
    private int notesCount;
    /**
     * Four separate picture URLs by size, each null until set.
     */
    private String picUrl;
    private String bigPicUrl;
    private String smallPicUrl;
    private String squarePicUrl;
    /**
     * The Date and the TimeZone below are kept by reference, not copied.
     */
    private Date profileLastUpdated;
    private TimeZone timeZone;
    private Status status;
    /**
     * Both this and hometown are Locations; setting one does not touch the other.
     */
    private Location currentLocation;
    private Location hometown;
    private HighSchoolInfo highSchool;
    /**
     * The three history lists are null until set and hold the caller's own list.
     */
    private List<Affiliation> affiliations;
    private List<EducationInfo> educationHistory;
    private List<WorkInfo> workHistory;
    /**
     * Starts empty, never null. getInterestedIn returns this live list, and addInterestedIn
     * appends to it.
     */
    private List<Sex> interestedIn = new ArrayList<Sex>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public List<String> getBooks() {
        return books;
    }

    /**
     * Keeps the list passed in rather than a copy, so later changes to it show here; the other
     * list setters do the same.
     */
    public void setBooks(List<String> books) {
        this.books = books;
    }

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public List<String> getMusic() {
        return music;
    }

    public void setMusic(List<String> music) {
        this.music = music;
    }

    public List<String> getQuotes() {
        return quotes;
    }

    public void setQuotes(List<String> quotes) {
        this.quotes = quotes;
    }

    public List<String> getTv() {
        return tv;
    }

    public void setTv(List<String> tv) {
        this.tv = tv;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public String getOtherHalfUid() {
        return otherHalfUid;
    }

    public void setOtherHalfUid(String otherHalfUid) {
        this.otherHalfUid = otherHalfUid;
    }

    public String getPoliticalViews() {
        return politicalViews;
    }

    public void setPoliticalViews(String politicalViews) {
        this.politicalViews = politicalViews;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public boolean isAppUser() {
        return appUser;
    }

    public void setAppUser(boolean appUser) {
        this.appUser = appUser;
    }

    /**
     * Named hasAddedApp rather than with an is or get prefix, so JavaBeans introspection does not
     * treat it as a property getter.
     */
    public boolean hasAddedApp() {
        return hasAddedApp;
    }

    public void setHasAddedApp(boolean hasAddedApp) {
        this.hasAddedApp = hasAddedApp;
    }

    public int getNotesCount() {
        return notesCount;
    }

    public void setNotesCount(int notesCount) {
        this.notesCount = notesCount;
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

    public String getSquarePicUrl() {
        return squarePicUrl;
    }

    public void setSquarePicUrl(String squarePicUrl) {
        this.squarePicUrl = squarePicUrl;
    }

    public Date getProfileLastUpdated() {
        return profileLastUpdated;
    }

    public void setProfileLastUpdated(Date profileLastUpdated) {
        this.profileLastUpdated = profileLastUpdated;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Location getHometown() {
        return hometown;
    }

    public void setHometown(Location hometown) {
        this.hometown = hometown;
    }

    public HighSchoolInfo getHighSchool() {
        return highSchool;
    }

    /**
     * Stores the object by reference; passing null clears the high school.
     */
    public void setHighSchool(HighSchoolInfo highSchool) {
        this.highSchool = highSchool;
    }

    public List<Affiliation> getAffiliations() {
        return affiliations;
    }

    public void setAffiliations(List<Affiliation> affiliations) {
        this.affiliations = affiliations;
    }

    public List<EducationInfo> getEducationHistory() {
        return educationHistory;
    }

    public void setEducationHistory(List<EducationInfo> educationHistory) {
        this.educationHistory = educationHistory;
    }

    public List<WorkInfo> getWorkHistory() {
        return workHistory;
    }

    public void setWorkHistory(List<WorkInfo> workHistory) {
        this.workHistory = workHistory;
    }

    public List<Sex> getInterestedIn() {
        return interestedIn;
    }

    /**
     * Appends without checking for duplicates, so a null from Sex.getInstance would be stored as
     * null.
     */
    public void addInterestedIn(Sex sex) {
        interestedIn.add(sex);
    }
}
