package com.rendano.platform.lib.api.friends;

/**
 * Whether uid1 and uid2 are friends, as friends.areFriends answers for one pair.
 */
public class FriendInfo {
  private final String uid1;
  private final String uid2;
  private final Boolean areFriends;

  /**
   * @param areFriends "1" when they are friends
   * @param nil "true" when the server does not say (are_friends is nil)
   */
  public FriendInfo(String uid1, String uid2, String areFriends, String nil) {
    this.uid1 = uid1;
    this.uid2 = uid2;
    this.areFriends = "true".equals(nil) ? null : Boolean.valueOf("1".equals(areFriends));
  }

  public String getUid1() {
    return uid1;
  }

  public String getUid2() {
    return uid2;
  }

  /**
   * @return true or false, or null when the server does not say
   */
  public Boolean getAreFriends() {
    return areFriends;
  }
}
