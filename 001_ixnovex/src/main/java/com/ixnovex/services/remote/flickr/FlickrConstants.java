package com.ixnovex.services.remote.flickr;

import com.ixnovex.services.remote.RemoteConstants;

/**
 * The capabilities XML tells callers which operations this store supports; Album names the
 * container kind (a Flickr photoset).
 */
public class FlickrConstants extends RemoteConstants {
  public static String SERVICE_NAME = "Flickr";

  public static String capabilities = "<capabilities>"+
  "<DeletePhoto>true</DeletePhoto>"+
  "<AddAlbum>true</AddAlbum>"+
  "<DeleteAlbum>true</DeleteAlbum>"+
  "<ChangeTitle>true</ChangeTitle>"+
  "<ChangeCaption>true</ChangeCaption>"+
  "<ChangeTags>true</ChangeTags>"+
  "<Album>set</Album>"+
  "</capabilities>";

  /**
   * The application's key and shared secret for the Flickr API; every call is signed with the
   * secret.
   */
  public static String FLICKR_KEY = "ixnovex-aurora-flickr";
  public static String FLICKR_SECRET = "ixnovex-aurora-secret";

  /** Host of the REST API and of the sign-in page. */
  public static String FLICKR_HOST = "api.flickr.com";

}
