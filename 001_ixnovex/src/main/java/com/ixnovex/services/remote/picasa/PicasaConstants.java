/*
 * Holds the Picasa service name, the capability XML the store reports, the application name passed
 * to PicasawebService, and the feed URL used to list and create albums.
 */
package com.ixnovex.services.remote.picasa;

import com.ixnovex.services.remote.RemoteConstants;

public class PicasaConstants extends RemoteConstants {
  public static String  SERVICE_NAME = "Picasa";
  
  public static String capabilities = "<capabilities>"+
  "<DeletePhoto>true</DeletePhoto>"+
  "<AddAlbum>true</AddAlbum>"+
  "<DeleteAlbum>true</DeleteAlbum>"+
  "<ChangeTitle>true</ChangeTitle>"+
  "<ChangeCaption>true</ChangeCaption>"+
  "<ChangeTags>true</ChangeTags>"+
  "<Album>album</Album>"+
  "</capabilities>";

  
  public static String PICASA_CONAME = "IxnoVex-Aurora-1.0";
  public static String PICASA_FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default?kind=album";

}
