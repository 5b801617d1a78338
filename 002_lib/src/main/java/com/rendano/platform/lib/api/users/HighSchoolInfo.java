/*
 * Holds up to two high schools, each an id and a name in slot 1 or 2, plus one graduation year for
 * both.
 */
package com.rendano.platform.lib.api.users;

/**
 * A user's high schools and graduation year.
 */
public class HighSchoolInfo {
    private String hs1Id;
    private String hs1Name;
    /**
     * The second slot stays null when only one school was set.
     */
    private String hs2Id;
    private String hs2Name;
    /**
     * An int that reads 0 when unset, the same as a set value of 0.
     */
    private int gradYear;

    public String getHs1Id() {
        return hs1Id;
    }

    public void setHs1Id(String hs1Id) {
        this.hs1Id = hs1Id;
    }

    public String getHs1Name() {
        return hs1Name;
    }

    public void setHs1Name(String hs1Name) {
        this.hs1Name = hs1Name;
    }

    public String getHs2Id() {
        return hs2Id;
    }

    public void setHs2Id(String hs2Id) {
        this.hs2Id = hs2Id;
    }

    public String getHs2Name() {
        return hs2Name;
    }

    public void setHs2Name(String hs2Name) {
        this.hs2Name = hs2Name;
    }

    public int getGradYear() {
        return gradYear;
    }

    public void setGradYear(int gradYear) {
        this.gradYear = gradYear;
    }
}
