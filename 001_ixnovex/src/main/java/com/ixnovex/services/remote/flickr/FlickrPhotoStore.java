/*
 * Mirrors a user's Flickr photosets as folders under a local root so the photo-store interface can
 * list albums and photos, and creates or deletes photosets on request. Reads go through refresh,
 * which fetches when forced, when no albums are known, or when the last check is over five minutes
 * old. A fetch loads the set list, then each set's photos and their sizes, and stores ids, URLs,
 * dates and captions as file properties through the WebService property calls. The album list and
 * two maps between albums and photo paths are the in-memory state that getContainers, getAlbums
 * and getImageNamesInContainer copy from. Every request is a signed REST call whose reply is
 * parsed as XML.
 */
package com.ixnovex.services.remote.flickr;

import com.ixnovex.image.types.ImageType;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FlickrPhotoStore extends WebService implements PhotoStore {
	
	/**
	 * Album names from the last refresh; getAlbums replaces the whole list at once, and a
	 * copy-on-write list lets refresh iterate it while callers copy it.
	 */
	CopyOnWriteArrayList<String> albums = null;
	/**
	 * Album name to the absolute paths of its photos, filled by getPhotos, which skips paths
	 * already listed.
	 */
	HashMap<String, ArrayList<String>> albumToFile = null;
	/**
	 * Absolute photo path back to its album name, written by getPhotos.
	 */
	HashMap<String, String> fileToAlbum = null;
	File root;
	
	/**
	 * Set while a refresh is fetching, so a second refresh that passes the time check does nothing
	 * instead of fetching again.
	 */
	AtomicBoolean refreshing;
	
	/**
	 * Together with an empty album list, makes refresh fetch; getAlbums sets it from the size of
	 * the new list.
	 */
	boolean hasAlbums = true;
	
	public FlickrPhotoStore() {
		System.out.println("Entering FlickrPhotoStore");
		
		// The local root is the service-named folder under the server root directory, passed
		// through FileUtil.resolveAliasFile.
		root = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), FlickrConstants.SERVICE_NAME));
		
		albums = new CopyOnWriteArrayList<String>();
		albumToFile = new HashMap<String, ArrayList<String>>();
		fileToAlbum = new HashMap<String, String>();
		
		refreshing = new AtomicBoolean(false);
	}

	// Parser for service responses; DOCTYPEs and external entities are refused
	private static DocumentBuilder newDocumentBuilder() throws Exception {
		// A new factory and builder are made on each call, so no builder is shared between threads
		// calling into this store.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	// Whether the given file lies below the local root of this service
	private boolean isInsideRoot(File file) throws IOException {
		String base = root.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended before the prefix test, so with root /data/svc the path
		// /data/svcx/a fails while /data/svc/a passes; canonical paths resolve .. first, so a name
		// like ../x is rejected, and so is the root itself.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public List<String> getContainers(String containerName) {
		// Refreshes from the service when due before answering, so a call may block on network
		// requests.
		refresh(false);
		return getAlbums(containerName);
	}

	@Override
	public boolean addContainer(String containerName, String imageName) {
		ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
		try {
			System.out.println("Adding container.");
			// Reduces a path to its base name without extension, sent as the set's primary photo
			// id: C:\pics\12345.jpg becomes C:/pics/12345.jpg, then 12345.jpg, then 12345. A name
			// without a dot makes substring throw, which the catch turns into false.
			imageName = imageName.replaceAll("\\\\", "/");
			imageName = imageName.substring(imageName.lastIndexOf("/")+1);
			imageName = imageName.substring(0, imageName.lastIndexOf("."));
			
			String encodedName = URLEncoder.encode(containerName, "UTF-8");
			// When the flickr.url preference is empty, FlickrAuth.getFlickrUrl is called before
			// the request is built; removeContainer and getAlbums repeat this check.
			if (LCPreferences.get("flickr.url", "").equals("")) {
				FlickrAuth.getFlickrUrl();
			}
			String url = "https://api.flickr.com/services/rest/?api_key=" + FlickrConstants.FLICKR_KEY + "&title=" + encodedName + "&primary_photo_id=" + imageName + "&method=flickr.photosets.create&auth_token=" + LCPreferences.getEncrypted("flickr.token", "");
			// The signature is an MD5 of the secret followed by each parameter name and value in
			// name order (api_key, auth_token, method, primary_photo_id, title), over the raw
			// title rather than the encoded one; a parameter added to the URL must be added here
			// in its sorted place for the signature to match.
			String hash = FlickrConstants.FLICKR_SECRET + "api_key" + FlickrConstants.FLICKR_KEY + "auth_token" + LCPreferences.getEncrypted("flickr.token", "") + "methodflickr.photosets.create" + "primary_photo_id" + imageName + "title" + containerName;
			url += "&api_sig=" + WebService.md5hash(hash);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			StringBuffer buff = new StringBuffer();
			// The whole reply is buffered because it is scanned line by line for the set-limit
			// message and then parsed as XML.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				for (String line = ""; ((line = reader.readLine()) != null);) {
					System.out.println("Response: " + line);
					buff.append(line + "\n");
					// The set-limit message tells every registered listener to stop with an error;
					// reading goes on and the XML is still parsed.
					if (line.indexOf("Can't create any more sets") > -1) {
						RemoteServiceEvent evt = new RemoteServiceEvent(FlickrConstants.SERVICE_NAME, RemoteServiceEvent.SyncEvent.error, RemoteServiceEvent.SyncAction.stop);
						evt.data = "You have exceeded the number of photosets allowed for your Flickr account.  Photos will be uploaded to your default photostream.";
						for (RemoteStatusListener listener : listeners) {
							listener.statusChanged(evt);
						}
					}
				}
			}
			Document albumList = newDocumentBuilder().parse(new InputSource(new StringReader(buff.toString())));
			NodeList elements = albumList.getElementsByTagName("photoset");
			// Each photoset in the reply gives the new set's id, queued as the ID property of the
			// album's folder so removeContainer and getPhotos can find it later.
			for (int i = 0; i < elements.getLength(); i++) {
				String id = ((Element)elements.item(i)).getAttribute("id");
				File albumFile = new File(root, containerName);
				props.add(new WebService.PropertyHolder(albumFile, this.ID, id));
				System.out.println("Got id " + id + " for new photoset " + containerName);
				albums.add(containerName);
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike, saving whatever ids were collected before an
			// exception.
			setProperties(props);
		}
	}

	@Override
	public boolean removeContainer(String containerName) {
		try {
			// Names that resolve outside the local root are rejected before any request or file
			// change.
			if (!isInsideRoot(new File(root, containerName))) {
				return false;
			}
			// With no stored ID the id sent is 0.
			String id = getProperty(new File(root, containerName), ID, "0");
			if (LCPreferences.get("flickr.url", "").equals("")) {
				FlickrAuth.getFlickrUrl();
			}
			String url = "https://api.flickr.com/services/rest/?api_key=" + FlickrConstants.FLICKR_KEY + "&photoset_id=" + id + "&method=flickr.photosets.delete&auth_token=" + LCPreferences.getEncrypted("flickr.token", "");
			String hash = FlickrConstants.FLICKR_SECRET + "api_key" + FlickrConstants.FLICKR_KEY + "auth_token" + LCPreferences.getEncrypted("flickr.token", "") + "methodflickr.photosets.delete" + "photoset_id" + id;
			url += "&api_sig=" + WebService.md5hash(hash);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The reply is only parsed; a malformed or unreadable response throws, and the method
			// returns false before any local change.
			newDocumentBuilder().parse(connection.getInputStream());

			//remove properties
			FileMetadata.removeAllProperties(containerName, root);
			
			//move files to Unfiled
			File album = new File(root, containerName);
			File[] files = FileUtil.listFiles(album);
			for (File file : files) {
				// Only files whose extension maps to an image type move into the Unfiled folder
				// below root; other files stay in the album folder.
				if (ImageType.determineTypeByExtensionOf(file) != null) {
					File newFile = new File(new File(root, "Unfiled"), file.getName());
					System.out.println("Moving file from " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
					file.renameTo(newFile);
				}
			}
			
			// the folder's properties file goes too, so the emptied folder can be deleted
			FileMetadata.removeProperties(album);
			album.delete();
			// The name leaves the in-memory list only after the local cleanup; an exception
			// earlier leaves it listed.
			albums.remove(containerName);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public List<String> getAlbums(String containerName) {
		ArrayList<String> mycopy = new ArrayList<String>();
		// Albums are flat: only the empty name, the top level, lists albums, and any other name
		// gives an empty list; the result is a copy callers may change.
		if (containerName.equals("")) {
			mycopy.addAll(albums);
		} else {
			return new ArrayList<String>();
		}
		return mycopy;
	}

	@Override
	public String getCapabilities() {
		return FlickrConstants.capabilities;
	}

	@Override
	public List<String> getImageNamesByTags(String tag) {
		return null;
	}

	@Override
	public List<String> getImageNamesInContainer(String containerName) {
		refresh(false);
		List<String> files = albumToFile.get(containerName);
		ArrayList<String> mycopy = new ArrayList<String>();
		// An album not yet fetched gives an empty list; otherwise a copy of its photo paths is
		// returned.
		if (files == null) {
			return new ArrayList<String>();
		} else {
			mycopy.addAll(files);
		}
		return mycopy;
	}

	@Override
	public File getLocalRoot() {
		return root;
	}

	@Override
	public String getName() {
		return FlickrConstants.SERVICE_NAME;
	}

	@Override
	public boolean getSupportsTags() {
		return true;
	}

	@Override
	public List<String> getTagsOnImage(String imageName) {
		return null;
	}

	@Override
	public void synchronize(boolean forceRefresh) {
		refresh(forceRefresh);
	}
	
	/**
	 * Synchronized, so one refresh runs at a time on this instance.
	 */
	private synchronized void refresh(boolean forceRefresh) {
		try {
			long lastCheck = Long.parseLong(getProperty(root, LAST_CHECK, "0"));
			// && binds tighter than ||, so this fetches when forced, when the list is empty while
			// hasAlbums is set, or when over 5*60*1000 ms have passed since LAST_CHECK; with no
			// stored check lastCheck is 0 and any current time exceeds it.
			if (forceRefresh || albums.isEmpty() && hasAlbums || new Date().getTime() - lastCheck > 5*60*1000) {
				
				// compareAndSet lets only one caller in; the flag is cleared in finally so a
				// failed fetch does not block later refreshes.
				if (refreshing.compareAndSet(false, true)) {
					try {
						System.out.println("Entering synchronized: "+hashCode());
						// The set list is replaced first so the loop below reads photos for the
						// fresh names, including the Unfiled album.
						getAlbums();
						for (String album : albums) {
							getPhotos(album);
						}
						// LAST_CHECK is written only after every album is read; an exception from
						// getAlbums skips it, so the next call tries again.
						setProperty(root, LAST_CHECK, new Long(new Date().getTime()).toString());
						System.out.println("Leaving synchronized: "+hashCode());
					} finally {
						refreshing.set(false);
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the album list with the account's sets plus one album for photos in no set, and
	 * queues each set's id on its folder.
	 */
	private void getAlbums() throws Exception {
		CopyOnWriteArrayList<String> temp = new CopyOnWriteArrayList<String>();
		ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
		if (LCPreferences.get("flickr.url", "").equals("")) {
			FlickrAuth.getFlickrUrl();
		}
		String url = "https://api.flickr.com/services/rest/?api_key=" + FlickrConstants.FLICKR_KEY + "&method=flickr.photosets.getList&auth_token=" + LCPreferences.getEncrypted("flickr.token", "");
		String hash = FlickrConstants.FLICKR_SECRET + "api_key" + FlickrConstants.FLICKR_KEY + "auth_token" + LCPreferences.getEncrypted("flickr.token", "") + "methodflickr.photosets.getList";
		url += "&api_sig=" + WebService.md5hash(hash);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		
		Document albumList = newDocumentBuilder().parse(connection.getInputStream());
		NodeList elements = albumList.getElementsByTagName("photoset");
		for (int i = 0; i < elements.getLength(); i++) {
			String id = ((Element)elements.item(i)).getAttribute("id");
			String name = ((Element)elements.item(i)).getElementsByTagName("title").item(0).getTextContent();
			File albumFile = new File(root, name);
			// Titles that resolve outside the root, such as one holding ../, are skipped with no
			// property or album entry.
			if (!isInsideRoot(albumFile)) {
				continue;
			}
			props.add(new WebService.PropertyHolder(albumFile, this.ID, id));
			// Sets sharing a title are listed once, though an ID property is queued for each.
			if (!temp.contains(name)) {
				temp.add(name);
			}
		}
		// the album for photos outside any set takes the first free name
		if (!temp.contains("Unfiled")) {
			temp.add("Unfiled");
		} else if (!temp.contains("Flickr Unfiled")) {
			temp.add("Flickr Unfiled");
		} else {
			// With sets named Unfiled, Flickr Unfiled and Unfiled0, the loop passes Unfiled0 and
			// takes Unfiled1. This album gets no ID property here, so getPhotos reads the default
			// 0 for it.
			int i = 0;
			String unfiledname = "Unfiled" + i;
			while (temp.contains(unfiledname)) {
				i++;
				unfiledname = "Unfiled" + i;
			}
			temp.add(unfiledname);
		}
		// The new list is assigned in one step, so readers see the old list or the new one, never
		// a half-built one.
		albums = temp;
		if (albums.size() > 0) {
			hasAlbums = true;
		} else {
			hasAlbums = false;
		}
		
		setProperties(props);
	}
	
	/**
	 * Fetches one album's photos and queues their properties; errors are printed and end the album
	 * early instead of reaching the caller.
	 */
	public void getPhotos(String albumName) {
		ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
		try {
			// An album with a stored set id asks for that set's photos; one without, read as 0,
			// asks for photos in no set.
			String aid = getProperty(new File(root, albumName), ID, "0");
			
			String method = "";
			if (!aid.equals("0")) {
				method = "flickr.photosets.getPhotos";
			} else {
				method = "flickr.photos.getNotInSet";
			}
			String url = "https://api.flickr.com/services/rest/?api_key=" + FlickrConstants.FLICKR_KEY + "&extras=date_taken,last_update,tags"+"&per_page=2500&method=" + method + (aid.equals("0") ? "" : "&photoset_id=" + aid) + "&auth_token=" + LCPreferences.getEncrypted("flickr.token", "");
			// Signed pieces follow name order as in addContainer; photoset_id goes into both the
			// URL and the hash only for a real set.
			String hash = FlickrConstants.FLICKR_SECRET + "api_key" + FlickrConstants.FLICKR_KEY + "auth_token" + LCPreferences.getEncrypted("flickr.token", "") + "extrasdate_taken,last_update,tagsmethod" + method + "per_page2500" + (aid.equals("0") ? "" : "photoset_id" + aid);
			url += "&api_sig=" + WebService.md5hash(hash);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 leaves the maps unchanged for this album, and finally
			// saves an empty property list.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Document pictures = newDocumentBuilder().parse(connection.getInputStream());
				NodeList elements = pictures.getElementsByTagName("photo");
				for (int i = 0; i < elements.getLength(); i++) {
					String id = ((Element)elements.item(i)).getAttribute("id");
					String server = ((Element)elements.item(i)).getAttribute("server");
					String secret = ((Element)elements.item(i)).getAttribute("secret");
					String farm = ((Element)elements.item(i)).getAttribute("farm");
					// Built from the farm, server, id and secret attributes; the _t suffix gives
					// the URL stored as THUMB.
					String fullurl = "http://farm" + farm + ".static.flickr.com/" + server + "/" + id + "_" + secret + ".jpg";
					String thumb = "http://farm" + farm + ".static.flickr.com/" + server + "/" + id + "_" + secret + "_t.jpg";
					String created = ((Element)elements.item(i)).getAttribute("lastupdate");
					String capture = ((Element)elements.item(i)).getAttribute("date_taken");
					// Times arrive in seconds and are kept in milliseconds, so lastupdate
					// 1500000000 becomes 1500000000000; a non-blank date_taken replaces it the
					// same way, and a non-numeric value throws, ending the loop for the rest of
					// the album.
					Long createdDate = Long.parseLong(created) * 1000;
					if (capture != null && !capture.trim().isEmpty()) {
						createdDate = Long.parseLong(capture) * 1000;
					}
					String caption = ((Element)elements.item(i)).getAttribute("title");
					String tags = ((Element)elements.item(i)).getAttribute("tags");
					File photoFile = new File(new File(root, albumName), id);
					// An ID property stored on the id-named path, if any, is used as the file
					// name; otherwise id 42 gives 42.jpg.
					String fileName = getProperty(photoFile, ID, "");
					if (fileName.equals("")) {
						fileName = id + ".jpg";
					}
					photoFile = new File(new File(root, albumName), fileName);
					props.add(new WebService.PropertyHolder(photoFile, FILENAME, fileName));
					props.add(new WebService.PropertyHolder(photoFile, ID, id));
					props.add(new WebService.PropertyHolder(photoFile, CREATED, createdDate.toString()));
					props.add(new WebService.PropertyHolder(photoFile, MODIFIED, createdDate.toString()));
					props.add(new WebService.PropertyHolder(photoFile, URL, fullurl));
					props.add(new WebService.PropertyHolder(photoFile, THUMB, thumb));
					props.add(new WebService.PropertyHolder(photoFile, CAPTION, caption));
					try {
						// Appends URL and THUMB from the sizes reply after the ones queued above;
						// a failure here keeps the built URLs and goes on with the photo.
						getPhotoSizes(photoFile, id, props);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Space-separated tags become semicolon-separated, so "sea sun" is stored as
					// "sea;sun"; this property is written at once rather than queued.
					String keywordlist = tags.replace(" ", ";");
					setProperty(photoFile, TAGS, keywordlist);
					fileToAlbum.put(photoFile.getAbsolutePath(), albumName);
					ArrayList<String> photoList = albumToFile.get(albumName);
					if (photoList == null) {
						photoList = new ArrayList<String>();
					}
					if (!photoList.contains(photoFile.getAbsolutePath())) {
						photoList.add(photoFile.getAbsolutePath());
					}
					albumToFile.put(albumName, photoList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Queued properties are saved even when the loop ended early, keeping the photos read
			// so far.
			setProperties(props);
		}
	}
	
	/**
	 * Asks for every size of one photo and maps labels to sources, the last one winning on
	 * repeats. The thumbnail prefers Thumbnail, then Square; the full image prefers Original,
	 * Large, Medium, Small, then falls back to the thumbnail. Only non-null picks are added, so a
	 * reply with none of these labels adds nothing.
	 */
	private void getPhotoSizes(File photofile, String id, ArrayList<PropertyHolder> props) throws Exception {
		String url = "https://api.flickr.com/services/rest/?api_key=" + FlickrConstants.FLICKR_KEY + "&method=flickr.photos.getSizes&auth_token=" + LCPreferences.getEncrypted("flickr.token", "") + "&photo_id=" + id;
		String hash = FlickrConstants.FLICKR_SECRET + "api_key" + FlickrConstants.FLICKR_KEY + "auth_token" + LCPreferences.getEncrypted("flickr.token", "") + "methodflickr.photos.getSizes" + "photo_id" + id;
		url += "&api_sig=" + WebService.md5hash(hash);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		Document sizes = newDocumentBuilder().parse(connection.getInputStream());
		NodeList elements = sizes.getElementsByTagName("size");
		String thumb = null;
		String fullurl = null;
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < elements.getLength(); i++) {
			map.put(((Element)elements.item(i)).getAttribute("label"), ((Element)elements.item(i)).getAttribute("source"));
		}
		if (map.get("Thumbnail") != null) {
			thumb = map.get("Thumbnail");
		} else if (map.get("Square") != null) {
			thumb = map.get("Square");
		}
		if (map.get("Original") != null) {
			fullurl = map.get("Original");
		} else if (map.get("Large") != null) {
			fullurl = map.get("Large");
		} else if (map.get("Medium") != null) {
			fullurl = map.get("Medium");
		} else if (map.get("Small") != null) {
			fullurl = map.get("Small");
		} else {
			fullurl = thumb;
		}
		if (fullurl != null)
			props.add(new WebService.PropertyHolder(photofile, URL, fullurl));
		if (thumb != null)
			props.add(new WebService.PropertyHolder(photofile, THUMB, thumb));
	}
}
