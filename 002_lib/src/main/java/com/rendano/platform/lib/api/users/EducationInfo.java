/*
 * Holds one school's name, year and list of concentrations.
 */
package com.rendano.platform.lib.api.users;

import java.util.ArrayList;
import java.util.List;

/**
 * One school of a user's education history.
 */
public class EducationInfo {
    private String name;
    /**
     * An Integer, so null means no year was set.
     */
    private Integer year;
    /**
     * Starts empty, never null. getConcentrations returns this live list, and addConcentration
     * appends, keeping duplicates in the order added.
     */
    private List<String> concentrations = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public List<String> getConcentrations() {
        return concentrations;
    }

    public void addConcentration(String concentration) {
        concentrations.add(concentration);
    }
}
