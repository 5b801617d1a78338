/*
 * Mirrors a Picasa account as albums and photo entries under a local root directory, and records
 * each photo's remote id, URL, caption, tags and timestamp as file properties. Reads such as
 * getContainers and getImageNamesInContainer first call refresh. When refresh is forced or the
 * data is stale, it reloads the album list, fetches each album's photos, and fills the
 * album-to-file and file-to-album maps. Creating and deleting albums goes straight to the remote
 * feed and then updates the local list. All remote calls share one static service that signs in on
 * first use.
 */
package com.ixnovex.services.remote.picasa;

import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.UserFeed;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PicasaPhotoStore extends WebService implements PhotoStore {
  /**
   * Shared by every instance; PicasaAuth.remove sets it to null so that new credentials take
   * effect.
   */
  protected static PicasawebService service = null;
  /**
   * Album names with bad file characters replaced by underscores; getTheAlbums swaps in a whole
   * new list instead of editing this one.
   */
  CopyOnWriteArrayList<String> albums    = null;
  /**
   * Maps an album name to the absolute paths of its photo files; fileToAlbum holds the reverse
   * mapping.
   */
  HashMap<String, ArrayList<String>> albumToFile = null;
  HashMap<String, String>            fileToAlbum = null;
  File root;
  /**
   * Set to false when the account returned no albums, so an empty list alone no longer triggers a
   * refresh on every call.
   */
  boolean hasAlbums = true;
  /**
   * Set while a refresh runs, so a second refresh is skipped instead of running over it.
   */
  AtomicBoolean refreshing;
  
  public PicasaPhotoStore() {
    root         = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(),PicasaConstants.SERVICE_NAME));    
    albums       = new CopyOnWriteArrayList<String>();
    albumToFile  = new HashMap();
    fileToAlbum  = new HashMap();
    refreshing   = new AtomicBoolean(false);
  }
  
  public List<String> getContainers(String containerName) {
    refresh(false);
    return getAlbums(containerName);
  }
  
  public boolean addContainer( String containerName, String imageName )
  {
    try {
      AlbumEntry myAlbum = new AlbumEntry();
      myAlbum.setTitle(new PlainTextConstruct(containerName));
      myAlbum = getService().insert(new URL(PicasaConstants.PICASA_FEED_URL), myAlbum);   
      File albumFile = new File(root,containerName);
      // Only the last path segment of the returned id is kept, e.g. an id ending in /abc stores
      // abc.
      setProperty(albumFile,ID,""+myAlbum.getId().substring(myAlbum.getId().lastIndexOf("/")+1));
      if ( ! albums.contains( containerName ) )
        albums.add(containerName);
      return true;
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean removeContainer(String album) {    
    try {
      UserFeed myUserFeed = getService().getFeed(new URL(PicasaConstants.PICASA_FEED_URL), UserFeed.class);           
      for(AlbumEntry myAlbum : myUserFeed.getAlbumEntries()) {        
        // Titles are compared after the same character replacement used for local names; only the
        // first match is deleted, and the method returns false if nothing matches.
        if ( FileUtil.removeBadFileCharsFrom(myAlbum.getTitle().getPlainText(),"_").equals(album) ) {
          myAlbum.delete();     
          FileMetadata.removeAllProperties(album,root);
          albums.remove(album);
          return true;
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    return false;
  }
  
  public List<String> getAlbums(String containerName) {
    ArrayList<String> mycopy = new ArrayList<String>();    
    // Only the empty container name returns albums; any other value gets an empty list.
    if ( containerName.equals("") ) {
      // A copy is returned, so callers cannot change the live list.
      mycopy.addAll(albums);
      return mycopy;
    } else {
      return new ArrayList<String>();
    }
  }
  
  public String getCapabilities() { return PicasaConstants.capabilities; }
  
  public List<String> getImageNamesByTags(String filter) { return null; }
  
  public synchronized List<String> getImageNamesInContainer( String album ) {
    refresh(false);
    List<String> files = albumToFile.get(album); 
    ArrayList<String> mycopy = new ArrayList<String>();        
    // An album not yet fetched gives an empty list, not null.
    if ( files == null )
      return new ArrayList<String>();    
    mycopy.addAll(files);
    return mycopy;
  }

  public File getLocalRoot() { return root; }

  public String getName() { return PicasaConstants.SERVICE_NAME; }

  public boolean getSupportsTags() { return true; }

  public List<String> getTagsOnImage( String filename ) { return null; }
  
  public void synchronize(boolean force) {
    refresh(force);
  }
  
  private synchronized void refresh(boolean force) {    
    try {
      // With no stored check the value is 0, so the age test below is true and the first call
      // always refreshes.
      long lastCheck = Long.parseLong(getProperty(root,LAST_CHECK,"0"));
      // Refresh when forced, when no albums are known yet, or when the last check is over five minutes old
      if ( ( force || 
            (albums.isEmpty() && hasAlbums) ||
            (new Date().getTime() - lastCheck) > 300000 )  &&
            refreshing.compareAndSet(false, true) ) {
        // The flag is claimed only when a trigger holds, because the && stops before compareAndSet
        // otherwise; the finally always releases it.
        try {
          System.out.println("Entering synchronized: "+hashCode());
          getTheAlbums();
          boolean fetched = true;
          // &= does not short-circuit, so every album is still fetched after one fails.
          for(String album:albums)
            fetched &= getPhotos(album);   
          // If any album failed, the old timestamp stays, so the next read retries.
          if ( fetched )
            setProperty(root,LAST_CHECK,""+new Long(new Date().getTime()).toString());
          System.out.println("Leaving synchronized: "+hashCode());
        } finally {
          refreshing.set(false);
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
    
  private void getTheAlbums() throws Exception {
    // The list is built off to the side and assigned in one step, so readers never see a
    // half-filled list; two titles that clean to the same name give one entry.
    CopyOnWriteArrayList<String> temp = new CopyOnWriteArrayList<String>();
    ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
    UserFeed myUserFeed = getService().getFeed(new URL(PicasaConstants.PICASA_FEED_URL), UserFeed.class);           
    for(AlbumEntry myAlbum : myUserFeed.getAlbumEntries()) {        
      String name = myAlbum.getTitle().getPlainText();
      name = FileUtil.removeBadFileCharsFrom(name, "_");
      String id = myAlbum.getId();
      id = id.substring(id.lastIndexOf("/")+1);      
      File albumFile = new File(root,name);      
      props.add(new PropertyHolder(albumFile,ID,id));      
      if ( ! temp.contains(name) )
        temp.add(name);
    }
    albums = temp;
    if ( albums.size() == 0 )
      hasAlbums = false;
    else
      hasAlbums = true;
    setProperties(props);           
  }
  
  public boolean getPhotos(String album) {   
    ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
    try {
      // Uses the album ID recorded by getTheAlbums or addContainer, with 0 if none is stored.
      String aid = getProperty(new File(root,album), ID, "0");
      URL feedUrl = new URL("https://picasaweb.google.com/data/feed/api/user/default/albumid/"+aid);
      AlbumFeed feed = getService().getFeed(feedUrl, AlbumFeed.class);
      for (PhotoEntry photo : feed.getPhotoEntries()) {
        String id = photo.getId();
        id = id.substring(id.lastIndexOf("/")+1);
        String caption = photo.getDescription().getPlainText();
        List<String> keywords = photo.getMediaKeywords().getKeywords();
        // Keywords are joined with semicolons, e.g. [a, b] becomes a;b.
        StringBuffer taglist = new StringBuffer();
        for ( String tag: keywords ) {
          if ( taglist.length() > 0 )
            taglist.append(";");
          taglist.append(tag);
        }
        String fullurl = "";
        if ( photo.getMediaContents().size() > 0 )
          fullurl = photo.getMediaContents().get(0).getUrl();
        String created = photo.getTimestamp().toString();
        
        File photoFile = new File(new File(root,album),id);
        // Looks for an ID property stored on a file named after the photo id; if there is none the
        // file name becomes the id plus .jpg, e.g. 42 becomes 42.jpg.
        String fileName = getProperty(photoFile,ID,"");
        if ( fileName.equals("") ) fileName = id+".jpg";
        photoFile = new File(new File(root,album),fileName);
        props.add(new PropertyHolder(photoFile,ID,id));
        props.add(new PropertyHolder(photoFile,CREATED,created));
        props.add(new PropertyHolder(photoFile,URL,fullurl));
        props.add(new PropertyHolder(photoFile,CAPTION,caption));
        props.add(new PropertyHolder(photoFile,FILENAME,fileName));
        props.add(new PropertyHolder(photoFile,TAGS,taglist.toString()));
        
        // Paths are only added here, never removed, and a path already listed is not added twice.
        fileToAlbum.put(photoFile.getAbsolutePath(), album);
        ArrayList<String> photoList = albumToFile.get(album);
        if ( photoList == null )
          photoList = new ArrayList<String>();
        if ( ! photoList.contains(photoFile.getAbsolutePath()) )
          photoList.add(photoFile.getAbsolutePath());
        albumToFile.put(album, photoList);
      }
    } catch(Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      // Runs even after a failure, so properties gathered before the error are still saved.
      setProperties(props);
    }
    return true;
  }

  /**
   * Returns null if login fails, and callers then fail with their own exception handling;
   * credentials are read only when the service is created.
   */
  protected static synchronized PicasawebService getService() {
    try {
      // The lock on the class means threads that call at the same time sign in only once.
      if ( service == null ) {      
        service = new PicasawebService(PicasaConstants.PICASA_CONAME);
        service.setUserCredentials( LCPreferences.get( "picasa.email", "" ),
            LCPreferences.getEncrypted( "picasa.password", "" ) );
      }        
      return service;
    } catch (Exception e) {
      e.printStackTrace();
      // not kept, so the next call signs in again
      service = null;
      return null;
    }
  }
}
