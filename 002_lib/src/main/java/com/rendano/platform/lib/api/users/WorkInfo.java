/*
 * Plain get/set pairs with no checks or conversion: every field starts null, any setter accepts
 * null, and the setters store the references they are given, so a Location passed in is shared
 * with the caller rather than copied. The start and end dates stay strings exactly as given, and
 * nothing here checks their format or that one comes before the other.
 */
package com.rendano.platform.lib.api.users;

/**
 * One job of a user's work history.
 */
public class WorkInfo {
    private String companyName;
    private String position;
    private String description;
    private String startDate;
    private String endDate;
    private Location location;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
