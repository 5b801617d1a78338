/*
 * Calls groups.getMembers for one gid and sorts the uids in the response into four lists,
 * according to the container element they appear under: members, admins, officers or not_replied.
 * The handler switches its current list whenever one of these containers starts, and every uid
 * leaf goes to the list selected last.
 */
package com.rendano.platform.lib.api.groups;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The method <code>groups.getMembers</code> returns a list of user identifiers that are associated
 * with a particular group.
 */
public class GetMembers extends BeboMethod {

  private List<String> members = new ArrayList<String>();
  private List<String> admins = new ArrayList<String>();
  private List<String> officers = new ArrayList<String>();
  private List<String> notReplied = new ArrayList<String>();

  /**
   * @param sessionKey the session key associated with this GetMembers API call
   * @param gid        the group identifier to fetch members from
   */
  public GetMembers(String sessionKey, String gid) {
    super(sessionKey);

    addParameter("gid", gid);
  }

  @Override
  public String getMethodName() {
    return "groups.getMembers";
  }

  @Override
  public BeboDefaultHandler getHandler() {
    return new BeboDefaultHandler() {

      // Points at one of the four outer lists. It is null until a container element starts, so a
      // uid that comes before any container throws NullPointerException. Closing a container does
      // not clear it, so uids after that container still go to the same list.
      private List<String> currentList;

      public void cdata(String tag, String cdata) {
        if ("uid".equals(tag)) {
          currentList.add(cdata);
        }
      }

      public void tag(String tag, Attributes attributes) {
        if ("members".equals(tag)) {
          currentList = members;
        } else if ("admins".equals(tag)) {
          currentList = admins;
        } else if ("officers".equals(tag)) {
          currentList = officers;
        } else if ("not_replied".equals(tag)) {
          currentList = notReplied;
        }
      }
    };
  }

  /**
   * Each getter returns the live list filled during parsing; the lists stay empty until execute
   * has parsed a response.
   */
  public List<String> getMembers() {
    return members;
  }

  public List<String> getAdmins() {
    return admins;
  }

  public List<String> getOfficers() {
    return officers;
  }

  public List<String> getNotReplied() {
    return notReplied;
  }
}
