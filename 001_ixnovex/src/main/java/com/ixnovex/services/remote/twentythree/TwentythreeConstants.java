package com.ixnovex.services.remote.twentythree;

import com.ixnovex.services.remote.RemoteConstants;

/**
 * 23hq speaks the Flickr API on its own host; the capabilities XML tells callers which operations
 * this store supports; Album names the container kind.
 */
public class TwentythreeConstants extends RemoteConstants {
  public static String SERVICE_NAME = "Twentythree";

  public static String capabilities = "<capabilities>"+
  "<DeletePhoto>true</DeletePhoto>"+
  "<AddAlbum>true</AddAlbum>"+
  "<DeleteAlbum>true</DeleteAlbum>"+
  "<ChangeTitle>true</ChangeTitle>"+
  "<ChangeCaption>true</ChangeCaption>"+
  "<ChangeTags>true</ChangeTags>"+
  "<Album>album</Album>"+
  "</capabilities>";

  /**
   * The application's key and shared secret for the 23hq API; every call is signed with the
   * secret.
   */
  public static String TWENTYTHREE_KEY = "ixnovex-aurora-23hq";
  public static String TWENTYTHREE_SECRET = "ixnovex-aurora-secret";

  /** Host of the REST API, the upload and the sign-in page. */
  public static String TWENTYTHREE_HOST = "www.23hq.com";

}
