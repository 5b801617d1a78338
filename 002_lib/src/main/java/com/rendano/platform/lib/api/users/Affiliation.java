/*
 * Holds one network affiliation as plain properties with no validation.
 */
package com.rendano.platform.lib.api.users;

/**
 * A network a user belongs to.
 */
public class Affiliation {
    private String nid;
    private String name;
    private String type;
    private String status;
    /**
     * A primitive int, so it is 0 when never set. EducationInfo uses an Integer instead, where
     * null marks a missing year.
     */
    private int year;

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
