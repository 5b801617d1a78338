package com.ixnovex.services.remote.flickr;

import com.aetrion.flickr.REST;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.auth.RemoteAuth;
import com.ixnovex.util.pref.LCPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Flickr account credentials live in user preferences: the sign-in page's address and its frob
 * under "flickr.url" and "flickr.frob", the token the frob is exchanged for (encrypted) under
 * "flickr.token". Registration is one page: the user allows the application on the sign-in page
 * and then presses 'Go'.
 */
public class FlickrAuth implements RemoteAuth {

  private final String prefix, host, key, secret, serviceName;

  public FlickrAuth() {
    this("flickr", FlickrConstants.FLICKR_HOST, FlickrConstants.FLICKR_KEY,
        FlickrConstants.FLICKR_SECRET, FlickrConstants.SERVICE_NAME);
  }

  /**
   * For a service that speaks the Flickr API on its own host, with its own preference prefix.
   */
  protected FlickrAuth(String pprefix, String phost, String pkey, String psecret, String pservice) {
    prefix = pprefix;
    host = phost;
    key = pkey;
    secret = psecret;
    serviceName = pservice;
  }

  /**
   * Fetch a new frob and store it with the address of the sign-in page that authorizes it.
   *
   * @return the sign-in page's address
   */
  public static String getFlickrUrl() throws Exception {
    return new FlickrAuth().getUrl();
  }

  protected String getUrl() throws Exception {
    AuthInterface auth = authInterface();
    String frob = auth.getFrob();
    String url = auth.buildAuthenticationUrl(Permission.DELETE, frob).toString();
    LCPreferences.put( prefix + ".frob", frob );
    LCPreferences.put( prefix + ".url", url );
    return url;
  }

  public boolean isAuthorized() {
    return !LCPreferences.getEncrypted( prefix + ".token", "" ).equals( "" );
  }

  /**
   * Success means the service accepted the stored token.
   */
  public boolean testAccess() {
    try {
      authInterface().checkToken(LCPreferences.getEncrypted( prefix + ".token", "" ));
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The key entered on the page is not used: the stored frob, once allowed on the sign-in page,
   * is exchanged for the token.
   */
  public boolean register(String pkey) {
    try {
      String token = authInterface().getToken(LCPreferences.get( prefix + ".frob", "" )).getToken();
      LCPreferences.putEncrypted( prefix + ".token", token );
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Each call starts over with a new frob; the page's address is escaped for the XML.
   */
  public String getAuthXML() {
    String url = "";
    try {
      url = getUrl().replace("&", "&amp;");
    } catch (Exception e) {
      e.printStackTrace();
    }
    String text = "Please follow the link to allow IxnoVex to use your account, then press 'Go' to complete the registration process.";
    return "<pages>"+WebService.getPageXML(1,text,url,null,null)+"</pages>";
  }

  public boolean remove(boolean entireGroup) {
    try {
      LCPreferences.remove( prefix + ".token" );
      LCPreferences.remove( prefix + ".frob" );
      LCPreferences.remove( prefix + ".url" );
    } catch (IOException e) {
      System.out.println("Couldn't remove "+serviceName+" from user preferences: "+e.getMessage());
    }
    PhotoStore store = PhotoStoreFactory.getInstance(serviceName);
    forgetAlbums(store);
    return store.remove(entireGroup);
  }

  /**
   * The album list is emptied before store.remove so the store reports no albums after removal.
   */
  protected void forgetAlbums(PhotoStore store) {
    ((FlickrPhotoStore)store).albums = new CopyOnWriteArrayList<String>();
  }

  /**
   * A signed call of the Flickr-style REST API on a host with a token: the parameters, given as
   * name and value pairs, are signed in name order with the secret.
   */
  public static Document call(String phost, String pkey, String psecret, String token, String... nameValues) throws Exception {
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put("api_key", pkey);
    params.put("auth_token", token);
    for (int i = 0; i < nameValues.length; i += 2)
      params.put(nameValues[i], nameValues[i + 1]);
    StringBuilder url = new StringBuilder("http://" + phost + "/services/rest/?");
    StringBuilder hash = new StringBuilder(psecret);
    for (Map.Entry<String, String> p : params.entrySet()) {
      url.append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8")).append('&');
      hash.append(p.getKey()).append(p.getValue());
    }
    url.append("api_sig=").append(WebService.md5hash(hash.toString()));
    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
    // DOCTYPEs and external entities are refused
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder().parse(connection.getInputStream());
  }

  private AuthInterface authInterface() throws Exception {
    return new AuthInterface(key, secret, new REST(host));
  }
}
