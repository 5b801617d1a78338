/*
 * Calls friends.get and appends the text of every uid element, in document order, to the list that
 * getUids returns.
 */
package com.rendano.platform.lib.api.friends;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * friends.get method of the Bebo API
 * <p>Returns a list of the user's friends.</p>
 */
public class GetFriends extends BeboMethod {

  /**
   * There is one list per instance and it is only ever appended to, so a repeated execute adds its
   * uids after the earlier ones.
   */
  private List<String> uids = new ArrayList<String>();

  public GetFriends(String sessionKey) {
    super(sessionKey);
  }

  @Override
  public String getMethodName() {
    return "friends.get";
  }

  public List<String> getUids() {
    return uids;
  }

  @Override
  public BeboDefaultHandler getHandler() {
    return new BeboDefaultHandler() {
      public void cdata(String tag, String cdata) {
        if ("uid".equals(tag)) {
          uids.add(cdata);
        }
      }

      public void tag(String tag, Attributes attributes) {
      }
    };
  }
}
