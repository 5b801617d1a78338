/*
 * Calls friends.areFriends with two uid lists and turns each friend_info element of the response
 * into a FriendInfo, appended in document order to the list that getFriendInfo returns. The
 * handler gathers the uid1, uid2 and are_friends text and any nil attribute, then builds the entry
 * when friend_info closes.
 */
package com.rendano.platform.lib.api.friends;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * friends.areFriends method of the Bebo API
 * <p>Checks whether the provided list of users is friends with
 * the provided list of other users.</p>
 */
public class AreFriends extends BeboMethod {

  private List<FriendInfo> info;
  private FriendInfo current = null;

  public AreFriends(String sessionKey, String uids1, String uids2) {
    super(sessionKey);
    info = new ArrayList<FriendInfo>();

    addParameter("uids1", uids1);
    addParameter("uids2", uids2);
  }

  @Override
  public String getMethodName() {
    return "friends.areFriends";
  }

  public List<FriendInfo> getFriendInfo() {
    return info;
  }

  @Override
  public BeboDefaultHandler getHandler() {
    return new BeboDefaultHandler() {

      // These values are cleared once each friend_info entry is built, so a field missing from one
      // entry stays null rather than keeping the previous entry's value.
      private String uid1;
      private String uid2;
      private String areFriends;
      private String nil;

      public void cdata(String tag, String cdata) {
        if ("uid1".equals(tag)) {
          uid1 = cdata;
        } else if ("uid2".equals(tag)) {
          uid2 = cdata;
        } else if ("are_friends".equals(tag)) {
          areFriends = cdata;
        }
      }

      public void tag(String tag, Attributes attributes) {
        // The nil attribute is recorded from any element, and an element without one leaves the
        // value found earlier in the same entry in place.
        String nil = attributes.getValue("nil");
        if (nil != null) {
          this.nil = nil;
        }
      }

      public void endTag(String tag) {
        if ("friend_info".equals(tag)) {
          info.add(new FriendInfo(uid1, uid2, areFriends, nil));
          uid1 = uid2 = areFriends = nil = null;
        }
      }
    };
  }
}
