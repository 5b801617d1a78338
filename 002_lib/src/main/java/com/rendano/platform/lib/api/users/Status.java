package com.rendano.platform.lib.api.users;

import java.util.Date;

/**
 * A user's status message and when it was set.
 */
public class Status {
    private String message;
    private Date time;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
