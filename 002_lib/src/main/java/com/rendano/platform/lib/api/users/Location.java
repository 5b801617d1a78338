/*
 * Holds a place as four free-text parts, each null until set. UserInfo uses it for both the
 * current location and the home town.
 */
package com.rendano.platform.lib.api.users;

/**
 * A place: current, home town or work location.
 */
public class Location {
    private String city;
    private String state;
    private String country;
    private String zip;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
