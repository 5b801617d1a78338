/*
 * Sends an fql.query request that carries the query string as the query parameter, and ignores the
 * response content.
 */
package com.rendano.platform.lib.api.fql;

import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.api.BeboMethod;

import org.xml.sax.Attributes;

/**
 * fql.query method of the Bebo API
 * <p>Executes a FQL query.</p>
 */
public class SnqlQuery extends BeboMethod {

  //TODO: handle the result of the query

  public SnqlQuery(String sessionKey, String query) {
    super(sessionKey);
    addParameter("query", query);
  }

  @Override
  public String getMethodName() {
    return "fql.query";
  }

  @Override
  public BeboDefaultHandler getHandler() {
    // Both callbacks are empty, so only the base handler's error detection affects the call: an
    // error response still raises ApiException, but successful is never set to true.
    return new BeboDefaultHandler() {
      public void cdata(String tag, String cdata) {
      }

      public void tag(String tag, Attributes attributes) {
      }
    };
  }
}
