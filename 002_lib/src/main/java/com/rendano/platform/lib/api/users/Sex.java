package com.rendano.platform.lib.api.users;

/**
 * A user's sex, or one a user is interested in meeting.
 */
public enum Sex {
    MALE, FEMALE;

    /**
     * @param text The text of a sex element, such as "female"
     * @return The matching value, or null for any other text
     */
    public static Sex getInstance(String text) {
        for (Sex sex : values()) {
            if (sex.name().equalsIgnoreCase(text.trim())) {
                return sex;
            }
        }
        return null;
    }
}
