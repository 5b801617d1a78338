/*
 * Sends local photos to Flickr, removes them there, and pushes title, description and tags, all
 * driven by small XML documents. Each upload records the photo's id both ways in the metadata of
 * its service folder; delete and updateMetadata read the id back by file name. Edits have a
 * two-way link: uploading an edit deletes its original's photo, and deleting an edit uploads the
 * original again. Every signed API call goes through the private call, which signs with the stored
 * "flickr.token".
 */
package com.ixnovex.services.remote.flickr;

import static com.ixnovex.services.remote.upload.UploadUtil.*;

import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;
import com.ixnovex.image.BadImageFileException;
import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.metadata.IPTCDirectory;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.metadata.values.IM_Value;
import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.upload.RemoteUpload;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uploads to Flickr, deletes photos there and pushes their title, description and tags. Uploaded
 * photos go into the photoset of the folder they are uploaded to ("Unfiled": none).
 */
public class FlickrUpload implements RemoteUpload {

	public String getXML() {
		return "<service name='Flickr'>\n</service>\n";
	}

	/**
	 * Returns false if any file fails, but a failed file does not stop the loop. A failure while
	 * filing a photo into its set ends the whole upload.
	 */
	public boolean upload(Document xml) {
		boolean uploaded = true;
		try {
			ArrayList<File> fileList = getFiles(xml);

			// Every file goes to the folder named by the first upload element.
			String directory = ((Element)xml.getElementsByTagName("upload").item(0)).getAttribute("directory");

			for (File file : fileList) {
				String resultid = "";
				try {
					String caption = "", title = "";
					ArrayList<String> taglist = new ArrayList<String>();
					try {
						// Missing or unreadable metadata leaves caption, title and tags empty, and
						// the photo is still uploaded.
						ImageMetadata metadata = ImageInfo.getInstanceFor(file).getMetadata();
						// IPTC caption/abstract, object name and keywords
						IM_Value v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.CAPTION);
						if (v != null)
							caption = v.getString();
						v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.OBJECT_NAME);
						if (v != null)
							title = v.getString();
						v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.KEYWORDS);
						if (v != null)
							taglist.addAll(Arrays.asList(v.getValues()));
					} catch (BadImageFileException e) {
						System.out.println("Metadata capture failed: " + e.getMessage());
					}

					// The request context carries the shared secret and the stored token the
					// Uploader signs with, so it is set before each upload.
					RequestContext requestContext = RequestContext.getRequestContext();
					requestContext.setSharedSecret(FlickrConstants.FLICKR_SECRET);
					Auth auth = new Auth();
					auth.setToken(LCPreferences.getEncrypted("flickr.token", ""));
					requestContext.setAuth(auth);

					UploadMetaData data = new UploadMetaData();
					data.setDescription(caption);
					data.setTags(taglist);
					data.setTitle(title);
					uploadStarting(FlickrConstants.SERVICE_NAME, directory, file);
					try (InputStream in = new FileInputStream(file)) {
						resultid = new Uploader(FlickrConstants.FLICKR_KEY, FlickrConstants.FLICKR_SECRET).upload(in, data);
					}
					// the photo's id names its file, so a sync gives the downloaded copy this name;
					// the file's name finds the id for delete and update
					FileMetadata.setProperty(FlickrConstants.SERVICE_NAME + "." + resultid + ".id", serviceDir(FlickrConstants.SERVICE_NAME, directory), file.getName());
					// For a photo with id 123 sent as img.jpg, this stores Flickr.123.id = img.jpg
					// and Flickr.img.jpg.id = 123.
					FileMetadata.setProperty(FlickrConstants.SERVICE_NAME + "." + file.getName() + ".id", serviceDir(FlickrConstants.SERVICE_NAME, directory), resultid);
					// an uploaded edit replaces the photo of its original
					if (FileUtil.hasSuffix(file, ApplicationInfo.getEditFileSuffix())) {
						// Removing the edit suffix from the path gives the original's path. delete
						// then finds the original's id by that file name.
						delete(parse("<delete><file>" + file.getAbsolutePath().replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></delete>"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					uploaded = false;
				}
				// Now add the photo to the right set (if not unfiled)
				if (directory.equals("Unfiled") || resultid.equals(""))
					continue;
				// Set ids are kept in the service folder's root, keyed by folder name.
				String albumid = FileMetadata.getProperty(FlickrConstants.SERVICE_NAME + "." + directory + ".id", serviceDir(FlickrConstants.SERVICE_NAME, ""));
				// if the set has not been created, create it with this picture
				if (albumid == null) {
					// No set exists yet for this folder, so addContainer creates it with this
					// photo. There is no separate add call for this photo.
					PhotoStoreFactory.getInstance(FlickrConstants.SERVICE_NAME).addContainer(directory, "/" + resultid + ".");
					continue;
				}
				call("method", "flickr.photosets.addPhoto", "photo_id", resultid, "photoset_id", albumid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return uploaded;
	}

	/**
	 * Ids are gathered before their properties are removed, because the removal erases them. The
	 * Flickr deletions run only after every file has been handled.
	 */
	public boolean delete(Document xml) {
		try {
			NodeList files = xml.getElementsByTagName("file");
			ArrayList<String> photoIds = new ArrayList<String>();
			for (int i = 0; i < files.getLength(); i++) {
				String path = decode(((Element)files.item(i)).getTextContent());
				String file = relative(FlickrConstants.SERVICE_NAME, path);
				// With "Vacation/img.jpg", name becomes "img.jpg" and dir becomes "Vacation". A
				// path with no "/" throws on the next line, and the method returns false.
				String name = file.substring(file.lastIndexOf("/") + 1);
				String dir = file.substring(0, file.lastIndexOf("/"));
				photoIds.add(FileMetadata.getProperty(FlickrConstants.SERVICE_NAME + "." + name + ".id", serviceDir(FlickrConstants.SERVICE_NAME, dir)));
				try {
					// An error here is only logged. The photo's id is already queued, so it is
					// still deleted remotely.
					FileMetadata.removeAllProperties(FlickrConstants.SERVICE_NAME + "." + name, serviceDir(FlickrConstants.SERVICE_NAME, dir));
					// a deleted edit gives its place back to the original
					if (FileUtil.hasSuffix(name, ApplicationInfo.getEditFileSuffix()))
						upload(parse("<upload directory='" + dir + "'><file>" + path.replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></upload>"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (String id : photoIds)
				call("method", "flickr.photos.delete", "photo_id", id);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean updateMetadata(String path, Document xml) {
		try {
			String file = relative(FlickrConstants.SERVICE_NAME, path);
			String name = file.substring(file.lastIndexOf("/") + 1);
			String photo_id = FileMetadata.getProperty(FlickrConstants.SERVICE_NAME + "." + name + ".id",
					serviceDir(FlickrConstants.SERVICE_NAME, file.substring(0, file.lastIndexOf("/"))));
			// If title, description or Keywords is missing, an exception is thrown and the method
			// returns false.
			String title = xml.getElementsByTagName("title").item(0).getTextContent().trim();
			String description = xml.getElementsByTagName("description").item(0).getTextContent().trim();
			NodeList elements = xml.getElementsByTagName("Keywords").item(0).getChildNodes();
			String keywords = "";
			for (int i = 0; i < elements.getLength(); i++) {
				// Each keyword is followed by a space, so "a" and "b" give "a b ".
				keywords += elements.item(i).getTextContent().trim() + " ";
			}
			// The title and description are sent in one call, and the tags in another.
			call("method", "flickr.photos.setMeta", "photo_id", photo_id, "title", title, "description", description);
			call("method", "flickr.photos.setTags", "photo_id", photo_id, "tags", keywords);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static Document call(String... nameValues) throws Exception {
		// If no sign-in address is stored, a new frob and address are fetched and stored first.
		if (LCPreferences.get("flickr.url", "").equals(""))
			FlickrAuth.getFlickrUrl();
		return FlickrAuth.call(FlickrConstants.FLICKR_HOST, FlickrConstants.FLICKR_KEY, FlickrConstants.FLICKR_SECRET,
				LCPreferences.getEncrypted("flickr.token", ""), nameValues);
	}
}
