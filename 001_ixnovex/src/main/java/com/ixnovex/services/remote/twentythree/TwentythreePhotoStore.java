package com.ixnovex.services.remote.twentythree;

import com.ixnovex.image.types.ImageType;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.flickr.FlickrAuth;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Photo store backed by 23hq albums (Flickr-style photosets on 23hq's host); album names and
 * photos are cached in memory and mirrored as file properties under root. Photos in no album are
 * listed in the album "Unfiled".
 */
public class TwentythreePhotoStore extends WebService implements PhotoStore {

	CopyOnWriteArrayList<String> albums = null;
	HashMap<String, ArrayList<String>> albumToFile = null;
	File root;
	AtomicBoolean refreshing;
	boolean hasAlbums = true;

	public TwentythreePhotoStore() {
		root = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME));
		albums = new CopyOnWriteArrayList<String>();
		albumToFile = new HashMap<String, ArrayList<String>>();
		refreshing = new AtomicBoolean(false);
	}

	// A signed call of the REST API with the stored token
	private Document call(String... nameValues) throws Exception {
		if (LCPreferences.get("t23.url", "").equals("")) {
			TwentythreeAuth.getTwentythreeUrl();
		}
		return FlickrAuth.call(TwentythreeConstants.TWENTYTHREE_HOST, TwentythreeConstants.TWENTYTHREE_KEY,
				TwentythreeConstants.TWENTYTHREE_SECRET, LCPreferences.getEncrypted("t23.token", ""), nameValues);
	}

	// Whether the given file lies below the local root of this service
	private boolean isInsideRoot(File file) throws IOException {
		String base = root.getCanonicalPath();
		return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public List<String> getContainers(String containerName) {
		refresh(false);
		return getAlbums(containerName);
	}

	/**
	 * An album is created with its first photo: imageName is a path whose last name, less its
	 * extension, is the photo's id.
	 */
	@Override
	public boolean addContainer(String containerName, String imageName) {
		try {
			imageName = imageName.replaceAll("\\\\", "/");
			imageName = imageName.substring(imageName.lastIndexOf("/") + 1);
			imageName = imageName.substring(0, imageName.lastIndexOf("."));
			Document doc = call("method", "flickr.photosets.create", "title", containerName, "primary_photo_id", imageName);
			NodeList elements = doc.getElementsByTagName("photoset");
			for (int i = 0; i < elements.getLength(); i++) {
				setProperty(new File(root, containerName), ID, ((Element) elements.item(i)).getAttribute("id"));
				if (!albums.contains(containerName)) {
					albums.add(containerName);
				}
			}
			return elements.getLength() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The album's photos stay on 23hq outside any album, so their files move to "Unfiled".
	 */
	@Override
	public boolean removeContainer(String containerName) {
		try {
			File album = new File(root, containerName);
			if (!isInsideRoot(album)) {
				return false;
			}
			call("method", "flickr.photosets.delete", "photoset_id", getProperty(album, ID, "0"));
			FileMetadata.removeAllProperties(containerName, root);
			File unfiled = new File(root, "Unfiled");
			for (File file : FileUtil.listFiles(album)) {
				if (ImageType.determineTypeByExtensionOf(file) != null) {
					unfiled.mkdirs();
					file.renameTo(new File(unfiled, file.getName()));
				}
			}
			album.delete();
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
		if (containerName.equals("")) {
			mycopy.addAll(albums);
		}
		return mycopy;
	}

	@Override
	public String getCapabilities() {
		return TwentythreeConstants.capabilities;
	}

	@Override
	public List<String> getImageNamesInContainer(String containerName) {
		refresh(false);
		ArrayList<String> mycopy = new ArrayList<String>();
		List<String> files = albumToFile.get(containerName);
		if (files != null) {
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
		return TwentythreeConstants.SERVICE_NAME;
	}

	@Override
	public boolean getSupportsTags() {
		return true;
	}

	@Override
	public void synchronize(boolean forceRefresh) {
		refresh(forceRefresh);
	}

	/**
	 * Refresh when forced, when no albums are known yet, or when the last check is over five
	 * minutes old; the refreshing flag keeps a nested refresh from re-entering.
	 */
	private synchronized void refresh(boolean forceRefresh) {
		try {
			long lastCheck = Long.parseLong(getProperty(root, LAST_CHECK, "0"));
			if ((forceRefresh || albums.isEmpty() && hasAlbums || new Date().getTime() - lastCheck > 5*60*1000)
					&& refreshing.compareAndSet(false, true)) {
				try {
					getTheAlbums();
					albumToFile = new HashMap<String, ArrayList<String>>();
					for (String album : albums) {
						getPhotos(album);
					}
					setProperty(root, LAST_CHECK, Long.toString(new Date().getTime()));
				} finally {
					refreshing.set(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getTheAlbums() throws Exception {
		CopyOnWriteArrayList<String> temp = new CopyOnWriteArrayList<String>();
		ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
		NodeList elements = call("method", "flickr.photosets.getList").getElementsByTagName("photoset");
		for (int i = 0; i < elements.getLength(); i++) {
			Element set = (Element) elements.item(i);
			String name = set.getElementsByTagName("title").item(0).getTextContent();
			File albumFile = new File(root, name);
			if (!isInsideRoot(albumFile)) {
				continue;
			}
			props.add(new PropertyHolder(albumFile, ID, set.getAttribute("id")));
			if (!temp.contains(name)) {
				temp.add(name);
			}
		}
		// the photos in no album are listed in "Unfiled", whose missing ID fetches them
		if (!temp.contains("Unfiled")) {
			temp.add("Unfiled");
		}
		albums = temp;
		hasAlbums = albums.size() > 0;
		setProperties(props);
	}

	public void getPhotos(String albumName) {
		ArrayList<PropertyHolder> props = new ArrayList<PropertyHolder>();
		try {
			String aid = getProperty(new File(root, albumName), ID, "0");
			Document pictures = aid.equals("0")
				? call("method", "flickr.photos.getNotInSet", "extras", "last_update,tags", "per_page", "2500")
				: call("method", "flickr.photosets.getPhotos", "extras", "last_update,tags", "per_page", "2500", "photoset_id", aid);
			NodeList elements = pictures.getElementsByTagName("photo");
			ArrayList<String> photoList = new ArrayList<String>();
			for (int i = 0; i < elements.getLength(); i++) {
				Element photo = (Element) elements.item(i);
				String id = photo.getAttribute("id");
				// A file name stored at upload under the photo ID is reused; otherwise the name is
				// the ID plus ".jpg".
				String fileName = getProperty(new File(new File(root, albumName), id), ID, "");
				if (fileName.equals("")) {
					fileName = id + ".jpg";
				}
				File photoFile = new File(new File(root, albumName), fileName);
				String created = Long.toString(Long.parseLong(photo.getAttribute("lastupdate")) * 1000);
				props.add(new PropertyHolder(photoFile, FILENAME, fileName));
				props.add(new PropertyHolder(photoFile, ID, id));
				props.add(new PropertyHolder(photoFile, CREATED, created));
				props.add(new PropertyHolder(photoFile, MODIFIED, created));
				props.add(new PropertyHolder(photoFile, CAPTION, photo.getAttribute("title")));
				props.add(new PropertyHolder(photoFile, TAGS, photo.getAttribute("tags").replace(" ", ";")));
				// the largest size is the image, the smallest the thumbnail
				NodeList sizes = call("method", "flickr.photos.getSizes", "photo_id", id).getElementsByTagName("size");
				if (sizes.getLength() > 0) {
					props.add(new PropertyHolder(photoFile, THUMB, ((Element) sizes.item(0)).getAttribute("source")));
					props.add(new PropertyHolder(photoFile, URL, ((Element) sizes.item(sizes.getLength() - 1)).getAttribute("source")));
				}
				photoList.add(photoFile.getAbsolutePath());
			}
			albumToFile.put(albumName, photoList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setProperties(props);
		}
	}
}
