package com.ixnovex.services.remote.twentythree;

import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.services.remote.flickr.FlickrAuth;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 23hq speaks Flickr's sign-in on its own host; its preferences are "t23.url", "t23.frob" and
 * "t23.token".
 */
public class TwentythreeAuth extends FlickrAuth {

  public TwentythreeAuth() {
    super("t23", TwentythreeConstants.TWENTYTHREE_HOST, TwentythreeConstants.TWENTYTHREE_KEY,
        TwentythreeConstants.TWENTYTHREE_SECRET, TwentythreeConstants.SERVICE_NAME);
  }

  /**
   * Fetch a new frob and store it with the address of the sign-in page that authorizes it.
   *
   * @return the sign-in page's address
   */
  public static String getTwentythreeUrl() throws Exception {
    return new TwentythreeAuth().getUrl();
  }

  protected void forgetAlbums(PhotoStore store) {
    ((TwentythreePhotoStore)store).albums = new CopyOnWriteArrayList<String>();
  }
}
