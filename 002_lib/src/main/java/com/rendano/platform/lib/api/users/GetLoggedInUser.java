/*
 * Sends users.getLoggedInUser with a session key and stores the reply's text as the uid, which
 * getUid returns.
 */
package com.rendano.platform.lib.api.users;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import org.xml.sax.Attributes;

public class GetLoggedInUser extends BeboMethod {
    private String uid;

    public GetLoggedInUser(String sessionKey) {
        super(sessionKey);
    }

    @Override
    public String getMethodName() {
        return "users.getLoggedInUser";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public BeboDefaultHandler getHandler() {
        // Every cdata call overwrites uid whatever the tag, so the last text element in the reply
        // wins. Opening tags are ignored.
        return new BeboDefaultHandler() {
            @Override
            public void cdata(String tagName, String text) {
                uid = text;
            }

            @Override
            public void tag(String tagName, Attributes attributes) {
            }
        };
    }

}
