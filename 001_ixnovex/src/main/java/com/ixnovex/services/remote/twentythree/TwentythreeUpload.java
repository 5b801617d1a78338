/*
 * Syncs local photo files with the 23hq photo service through its Flickr-style REST API. upload
 * reads file entries from a request document and takes each image's IPTC caption, object name and
 * keywords. It sends the file through flickrapi's Uploader redirected to 23hq, stores a two-way
 * name/id mapping in the folder's FileMetadata, then puts the photo into the set named by the
 * upload directory. delete turns local paths back into photo ids through that mapping, clears it
 * and sends signed delete calls, while updateMetadata pushes a new title, description and tags.
 * Uploading an edited copy removes the remote original and deleting an edited copy uploads the
 * original again, so upload and delete call each other.
 */
package com.ixnovex.services.remote.twentythree;

import com.aetrion.flickr.REST;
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
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.upload.RemoteUpload;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no fields; calls share state only through the token in LCPreferences and the id mappings
 * in FileMetadata.
 */
public class TwentythreeUpload implements RemoteUpload {

	/**
	 * Describes the service as an empty service element named Twentythree, with no options.
	 */
	public String getXML() {
		StringBuffer xml = new StringBuffer("<service name='Twentythree'>\n");
		xml.append("</service>\n");
		return xml.toString();
	}
	
	/**
	 * Returns true only if every file uploaded. A failed file sets the result to false but the
	 * loop moves on, while a missing file, a missing upload element or any error in the set step
	 * ends the call with false.
	 */
	public boolean upload(Document xml) {
		ArrayList<File> fileList;
		boolean uploaded = true;
		
		try {
			String resultid = "";

			// Every path is resolved and checked before any upload starts, so one missing file
			// aborts the whole request and nothing is sent.
			NodeList files = xml.getElementsByTagName("file");
			fileList = new ArrayList<File>();
			for (int i = 0; i < files.getLength(); i++) {
				String file = ((Element)files.item(i)).getTextContent();
				try {
					file = URLDecoder.decode(file, "UTF-8");
				} catch (UnsupportedEncodingException e) { }
				File realone;
				// When the absolute attribute is absent or empty, the decoded text is a path below
				// the server root, resolved through any alias; otherwise the text is used as a
				// full path.
				if ("".equals(((Element)files.item(i)).getAttribute("absolute")))
					realone = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), file));
				else
					realone = new File(file);
				
				if (! realone.exists() ) {
					System.out.println("File not found: " + realone.getAbsolutePath());
					throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, "\"" + file + "\": not found");
				}
				fileList.add(realone);	
			}
			
			// The target folder comes from the first upload element; an empty value means the
			// service root, and Unfiled means the photo joins no set.
			String directory = ((Element)xml.getElementsByTagName("upload").item(0)).getAttribute("directory");
			
			for (File file : fileList) {
				// Reset for each file so that a failed upload leaves it empty and the set step
				// below is skipped for that file.
				resultid = "";
				try {
					String caption = "", title = "";
					ArrayList<String> taglist = new ArrayList<String>();
					// Metadata is optional: an unreadable image only logs the failure and is
					// uploaded with empty title, description and tags.
					try {
						ImageInfo imageInfo = ImageInfo.getInstanceFor(file);
						ImageMetadata metadata = imageInfo.getMetadata();
						// IPTC caption/abstract
						IM_Value v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.CAPTION);
						if (v != null)
							caption = v.getString();

						// IPTC object name
						v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.OBJECT_NAME);
						if (v != null)
							title = v.getString();

						// IPTC keywords
						v = metadata.getValue(IPTCDirectory.class, IPTCDirectory.KEYWORDS);
						// Each IPTC keyword value becomes one tag.
						if (v != null)
							taglist.addAll(Arrays.asList(v.getValues()));
					} catch (BadImageFileException e) {
						System.out.println("Metadata capture failed: " + e.getMessage());
					}

					// Secret and token must be in the request context before up.upload below runs;
					// an unset token is the empty string.
					RequestContext requestContext = RequestContext.getRequestContext();
					requestContext.setSharedSecret(TwentythreeConstants.TWENTYTHREE_SECRET);
					Auth auth = new Auth();
					auth.setToken(LCPreferences.getEncrypted("t23.token", ""));
					requestContext.setAuth(auth);
					
					UploadMetaData data = new UploadMetaData();
					data.setDescription(caption);
					data.setTags(taglist);
					data.setTitle(title);
					Uploader up = new Uploader(TwentythreeConstants.TWENTYTHREE_KEY, TwentythreeConstants.TWENTYTHREE_SECRET);
					// flickrapi's Uploader posts to Flickr's host: its transport is pointed at 23hq's
					java.lang.reflect.Field transport = Uploader.class.getDeclaredField("transport");
					transport.setAccessible(true);
					((REST)transport.get(up)).setHost("www.23hq.com");
					try {
						// Listeners hear the start of each file under the service name plus "/"
						// and the folder, or the bare service name for the root folder; evt.data
						// carries the full local path.
						RemoteServiceEvent evt = new RemoteServiceEvent(TwentythreeConstants.SERVICE_NAME + 
								(directory.equals("") ? "" : "/" + directory), RemoteServiceEvent.SyncEvent.upload, RemoteServiceEvent.SyncAction.start);
						evt.data = file.getAbsolutePath();
						for(RemoteStatusListener listener: WebService.listeners)
							listener.statusChanged(evt);
						// resultid is assigned only when upload returns, so an exception before
						// this point leaves it empty and the set step is skipped.
						resultid = up.upload(new FileInputStream(file), data);
						// the id names the file of a sync; the file's name finds the id for delete and update
						FileMetadata.setProperty(TwentythreeConstants.SERVICE_NAME + "." + resultid + ".id", 
									FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME), directory)),
									file.getName());
						FileMetadata.setProperty(TwentythreeConstants.SERVICE_NAME + "." + file.getName() + ".id", 
									FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME), directory)),
									resultid);
						// An uploaded edited copy replaces the original remotely: the path with
						// the edit suffix removed is escaped into a delete request and removed
						// from 23hq.
						if (FileUtil.hasSuffix(file, ApplicationInfo.getEditFileSuffix())) {
							String deleteXML = "<delete><file>" + escape(file.getAbsolutePath().replace(ApplicationInfo.getEditFileSuffix(), "")) + "</file></delete>";
							Document deleteDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(deleteXML)));
							delete(deleteDoc);
						}
					} catch (Exception e) {
						// A failure after the id came back, for example while writing the mapping,
						// still leaves resultid set, so the photo is added to its set although the
						// result is false.
						System.out.println("Upload failed:" + e.getMessage());
						uploaded = false;
					}
				} catch (Exception e) {
					e.printStackTrace();				
					uploaded = false;
				}
				// Now we need to add the photo to the right set (if not unfiled)
				if (directory.equals("Unfiled") || resultid.equals(""))
					continue;
				
				// Set ids live in the service root's metadata under the folder name, beside the
				// per-folder photo mappings.
				String albumid = FileMetadata.getProperty(TwentythreeConstants.SERVICE_NAME + "." + directory + ".id", 
						FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME)));
				// if the album has not been created, create it with this picture
				if (albumid == null) {
					// With no known set, the photo store creates one named after the folder,
					// seeded with this photo; for id 123 the second argument is "/123.".
					PhotoStoreFactory.getInstance(TwentythreeConstants.SERVICE_NAME).addContainer(directory, "/" + resultid + ".");
					continue;
				}
				
				// if the album exists, just add the file
				String url = "http://www.23hq.com/services/rest/?api_key=" + TwentythreeConstants.TWENTYTHREE_KEY
						+ "&extras=last_update,tags" 
						+ "&per_page=2500&method=flickr.photosets.addPhoto"
						+ "&photo_id=" + resultid
						+ "&photoset_id=" + albumid
						+ "&auth_token=" + LCPreferences.getEncrypted("t23.token", "");

				// The signature input is the secret, then each parameter name directly followed by
				// its value, names in alphabetical order with no separators. A parameter added to
				// url must be added here in its sorted place, or the signature no longer matches.
				String hash = TwentythreeConstants.TWENTYTHREE_SECRET
						+ "api_key" + TwentythreeConstants.TWENTYTHREE_KEY
						+ "auth_token" + LCPreferences.getEncrypted("t23.token", "")
						+ "extraslast_update,tags" 
						+ "methodflickr.photosets.addPhoto"
						+ "per_page2500"
						+ "photo_id" + resultid
						+ "photoset_id" + albumid;
				url += "&api_sig=" + WebService.md5hash(hash);
				
				HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
				// The reply is parsed only for a 200 status and is not inspected; any other status
				// is ignored, so the file still counts as uploaded.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					newSafeFactory().newDocumentBuilder().parse(connection.getInputStream());
				}
			}
		} catch (Exception e) {
			// Reached for a missing file, a missing upload element or any error in the set step,
			// which also stops the remaining files.
			e.printStackTrace();
			return false;
		}
		return uploaded;
	}
	
	/**
	 * Two passes: each path is mapped to its photo id and its local mappings are cleared, then one
	 * signed delete call is sent per id. Local entries go before any remote call, so a failed call
	 * leaves the photo on 23hq with no local entry. The first failed call returns false and skips
	 * later ids.
	 */
	public boolean delete(Document xml) {
		try {
			NodeList files = xml.getElementsByTagName("file");
			ArrayList<String> photoIds = new ArrayList<String>();
			String file;
			for (int i = 0; i < files.getLength(); i++) {
				file = ((Element)files.item(i)).getTextContent();
				try {
					file = URLDecoder.decode(file, "UTF-8");
				} catch (UnsupportedEncodingException e) { }
				String path = file;
				// Example, with S for SERVICE_NAME: "C:\lib\S\Trip\a.jpg" becomes
				// "C:/lib/S/Trip/a.jpg". Skipping past the last "/S/" (the name's length plus two
				// slashes) leaves "Trip/a.jpg", so name is "a.jpg" and dir is "Trip".
				file = file.replaceAll("\\\\", "/");
				file = file.substring(file.lastIndexOf("/" + TwentythreeConstants.SERVICE_NAME + "/")+TwentythreeConstants.SERVICE_NAME.length()+2);
				String name = file.substring(file.lastIndexOf("/") + 1);
				String dir = file.substring(0, file.lastIndexOf("/"));
				
				file = FileMetadata.getProperty(TwentythreeConstants.SERVICE_NAME + "." + name + ".id", 
											FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME), dir)));
				System.out.println("Got id: " + file);
				System.out.println("Planning to delete file " + file);
				photoIds.add(file);
				try {
					// Clears the properties stored for this file name in its folder, so later
					// lookups of this name find nothing.
					FileMetadata.removeAllProperties(TwentythreeConstants.SERVICE_NAME + "." + name, 
								FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME), dir)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Deleting an edited copy brings the original back: the path without the edit
					// suffix is uploaded into the same folder, and this runs before this method's
					// own remote delete calls.
					if (FileUtil.hasSuffix(name, ApplicationInfo.getEditFileSuffix())) {
						String uploadXML = "<upload directory='" + escape(dir) + "'><file>" + escape(path.replace(ApplicationInfo.getEditFileSuffix(), "")) + "</file></upload>";
						Document uploadDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(uploadXML)));
						upload(uploadDoc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Invoke methods for each of the files found
			if (LCPreferences.get("t23.url", "").equals(""))
				TwentythreeAuth.getTwentythreeUrl();
			
			// Each id is one signed flickr.photos.delete call, signed over api_key, auth_token,
			// method and photo_id in that order.
			for (String id : photoIds) {
				try {
					String url = "http://www.23hq.com/services/rest/?api_key=" + TwentythreeConstants.TWENTYTHREE_KEY
					+ "&method=flickr.photos.delete&auth_token=" + LCPreferences.getEncrypted("t23.token", "")
					+ "&photo_id=" + id;
					String hash = TwentythreeConstants.TWENTYTHREE_SECRET
					+ "api_key" + TwentythreeConstants.TWENTYTHREE_KEY
					+ "auth_token" + LCPreferences.getEncrypted("t23.token", "")
					+ "methodflickr.photos.delete"
					+ "photo_id" + id;
					url += "&api_sig=" + WebService.md5hash(hash);
				
					HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
					// The reply is parsed without external entities and not inspected. An HTTP
					// error status makes getInputStream throw, which returns false.
					newSafeFactory().newDocumentBuilder().parse(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Maps the path to a photo id the same way delete does, then sends setMeta for title and
	 * description and setTags for keywords. Returns false on any error; a failure in the second
	 * call leaves the first change in place.
	 */
	public boolean updateMetadata(String path, Document xml) {
		try {
			String file = path.replaceAll("\\\\", "/");
			file = file.substring(file.lastIndexOf("/" + TwentythreeConstants.SERVICE_NAME + "/")+TwentythreeConstants.SERVICE_NAME.length()+2);
			String name = file.substring(file.lastIndexOf("/") + 1);
			file = file.substring(0, file.lastIndexOf("/"));
			String photo_id = FileMetadata.getProperty(TwentythreeConstants.SERVICE_NAME + "." + name + ".id", 
					FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), TwentythreeConstants.SERVICE_NAME), file)));

			if (LCPreferences.get("t23.url", "").equals(""))
				TwentythreeAuth.getTwentythreeUrl();

			// Uses the first title, description and Keywords elements; if any is missing the call
			// throws and the method returns false.
			NodeList elements = xml.getElementsByTagName("title");
			String title = elements.item(0).getTextContent().trim();
			elements = xml.getElementsByTagName("description");
			String description = elements.item(0).getTextContent().trim();
			elements = xml.getElementsByTagName("Keywords").item(0).getChildNodes();
			String keywords = "";
			// Every child of Keywords, text nodes included, adds its trimmed text and a space. So
			// <Keywords><k>sun</k><k>sea</k></Keywords> gives "sun sea ", and whitespace between
			// children adds extra spaces.
			for (int i = 0; i < elements.getLength(); i++) {
				keywords += elements.item(i).getTextContent().trim() + " ";
			}
			
			// Set description (title, description)
			String url = "http://www.23hq.com/services/rest/?api_key=" + TwentythreeConstants.TWENTYTHREE_KEY
				+ "&method=flickr.photos.setMeta&auth_token=" +  LCPreferences.getEncrypted("t23.token", "") 
				+ "&photo_id="+ photo_id
				+ "&title=" + URLEncoder.encode(title, "UTF-8")
				+ "&description=" + URLEncoder.encode(description, "UTF-8");
			// The URL carries the URL-encoded title and description, but the signature uses the
			// raw trimmed text, in the order api_key, auth_token, description, method, photo_id,
			// title.
			String hash = TwentythreeConstants.TWENTYTHREE_SECRET
			+ "api_key" + TwentythreeConstants.TWENTYTHREE_KEY
			+ "auth_token" + LCPreferences.getEncrypted("t23.token", "")
			+ "description" + description
			+ "methodflickr.photos.setMeta"
			+ "photo_id" + photo_id
			+ "title" + title;
			url += "&api_sig=" + WebService.md5hash(hash);
			
			HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
			// The reply is only echoed to standard output; only an HTTP error status, by making
			// getInputStream throw, turns into a false result.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}
			connection.disconnect();
			
			// Set keywords
			url = "http://www.23hq.com/services/rest/?api_key=" + TwentythreeConstants.TWENTYTHREE_KEY
				+ "&method=flickr.photos.setTags&auth_token=" + LCPreferences.getEncrypted("t23.token", "")
				+ "&photo_id=" + photo_id
				+ "&tags=" + URLEncoder.encode(keywords, "UTF-8");
			// Same scheme for setTags: the raw keyword string, trailing space included, is signed
			// while the URL carries its encoded form.
			hash = TwentythreeConstants.TWENTYTHREE_SECRET
			+ "api_key" + TwentythreeConstants.TWENTYTHREE_KEY
			+ "auth_token" + LCPreferences.getEncrypted("t23.token", "") 
			+ "methodflickr.photos.setTags"
			+ "photo_id" + photo_id
			+ "tags" + keywords;			
			url += "&api_sig=" + WebService.md5hash(hash);
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			line = "";
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}
			connection.disconnect();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;		
	}

	// A value for the documents built here, as text or in an attribute in single quotes
	private static String escape(String value) {
		// The ampersand is replaced first so the entities added after it are not escaped again.
		// Only the single quote is escaped because the built attributes use single quotes.
		// Example: "a&b's" becomes "a&amp;b&apos;s".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	// Parser factory for remote responses that does not resolve external entities
	private static DocumentBuilderFactory newSafeFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser does not know a feature,
		// which makes the calling method fail.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
