/*
 * Holds a group's address as four free-text fields; nothing is validated and each stays null until
 * set, so a partial address is allowed.
 */
package com.rendano.platform.lib.api.groups;

/**
 * The address of a group.
 */
public class Venue {
  private String street;
  private String city;
  private String state;
  private String country;

  public String getStreet() {
    return street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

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
}
