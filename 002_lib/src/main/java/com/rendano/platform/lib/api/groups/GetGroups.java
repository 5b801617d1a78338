/*
 * Calls groups.get with a uid and a gid list and builds a Group for each group element in the
 * response. The handler creates a Group when a group element starts and fills it from leaf text.
 * It creates a Venue when a venue element starts and fills its address fields. When venue closes,
 * the venue is attached to the current group, and when group closes, the group is added to the
 * list that getGroups returns.
 */
package com.rendano.platform.lib.api.groups;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The method <code>groups.get</code> returns the associated group elements according
 * to the combination group identifier and user identifier.
 */
public class GetGroups extends BeboMethod {

  private List<Group> groups;

  /**
   * Constructs a <code>groups.get</code> method object.
   *
   * @param sessionKey the session key associated with this GetGroups API call
   * @param uid        the user id of the group
   * @param gids       the group ids
   */
  public GetGroups(String sessionKey, String uid, String gids) {
    super(sessionKey);
    addParameter("uid", uid);
    addParameter("gids", gids);
    groups = new ArrayList<Group>();
  }

  @Override
  public String getMethodName() {
    return "groups.get";
  }

  public List<Group> getGroups() {
    return groups;
  }

  @Override
  public BeboDefaultHandler getHandler() {
    return new BeboDefaultHandler() {
      private Group group;
      private Venue venue;

      // Leaf text is written to whichever Group and Venue were started most recently, so a listed
      // leaf that appears before any group or venue start finds a null object and throws
      // NullPointerException.
      public void cdata(String tag, String cdata) {
        if ("gid".equals(tag)) {
          group.setGid(cdata);
        } else if ("name".equals(tag)) {
          group.setName(cdata);
        } else if ("nid".equalsIgnoreCase(tag)) {
          group.setNid(cdata);
        } else if ("description".equals(tag)) {
          group.setDescription(cdata);
        } else if ("group_type".equals(tag)) {
          group.setGroupType(cdata);
        } else if ("group_subtype".equals(tag)) {
          group.setGroupSubtype(cdata);
        } else if ("recent_news".equals(tag)) {
          group.setRecentNews(cdata);
        } else if ("pic".equalsIgnoreCase(tag)) {
          group.setPicUrl(cdata);
        } else if ("pic_big".equals(tag)) {
          group.setBigPicUrl(cdata);
        } else if ("pic_small".equals(tag)) {
          group.setSmallPicUrl(cdata);
        } else if ("creator".equals(tag)) {
          group.setCreatorUid(cdata);
        } else if ("update_time".equals(tag)) {
          // The text is seconds since the epoch, parsed as a long and turned into the milliseconds
          // Date(long) takes; non-numeric text throws NumberFormatException.
          group.setUpdateTime(new Date(Long.parseLong(cdata) * 1000));
        } else if ("website".equals(tag)) {
          group.setWebsiteAddress(cdata);
        }

        // This chain is separate from the group fields above, so every tag is checked against both
        // sets of names.
        if ("street".equals(tag)) {
          venue.setStreet(cdata);
        } else if ("city".equals(tag)) {
          venue.setCity(cdata);
        } else if ("state".equals(tag)) {
          venue.setState(cdata);
        } else if ("country".equals(tag)) {
          venue.setCountry(cdata);
        }
      }

      public void tag(String tag, Attributes attributes) {
        // The group name is matched ignoring case here and in endTag, so both methods agree on
        // which elements open and close a Group.
        if ("group".equalsIgnoreCase(tag)) {
          group = new Group();
        } else if ("venue".equals(tag)) {
          // the venue element only holds child elements, so it is created when it starts
          venue = new Venue();
        }
      }

      public void endTag(String tag) {
        if ("group".equalsIgnoreCase(tag)) {
          groups.add(group);
        } else if ("venue".equals(tag)) {
          // The venue is attached only when it closes, after all of its address fields have been
          // set.
          group.setVenue(venue);
        }
      }
    };
  }
}
