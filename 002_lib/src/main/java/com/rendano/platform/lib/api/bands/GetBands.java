/*
 * Calls bands.get and collects the text of every bid element, in document order, into the list
 * that getBandIds returns.
 */
package com.rendano.platform.lib.api.bands;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * bands.get method of the Bebo API
 * <p>Retrieves Bebo band ids.</p>
 */
public class GetBands extends BeboMethod {

  /**
   * Created once per instance and only appended to, so executing the same instance again adds the
   * new ids after the earlier ones; the getter returns this same list.
   */
  private List<String> bandIds = new ArrayList<String>();

  public GetBands(String sessionKey) {
    super(sessionKey);
  }

  @Override
  public String getMethodName() {
    return "bands.get";
  }

  public List<String> getBandIds() {
    return bandIds;
  }

  @Override
  public BeboDefaultHandler getHandler() {
    return new BeboDefaultHandler() {
      public void cdata(String tag, String cdata) {
        if ("bid".equals(tag)) {
          bandIds.add(cdata);
        }
      }

      public void tag(String tag, Attributes attributes) {
      }
    };
  }
}
