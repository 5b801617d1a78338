/*
 * Uploads files to Picasa albums, deletes photos there, and pushes title, description and keywords
 * to photos already uploaded. upload finds the album id stored as a property in the service
 * folder, asking the photo store to add the album when none is stored. It then sends each image,
 * sets its metadata and records the photo id and the file name under each other. delete and
 * updateMetadata build the photo's entry address from those stored ids. An uploaded edit deletes
 * its original and a deleted edit uploads it again, so upload and delete call each other.
 */
package com.ixnovex.services.remote.picasa;

import static com.ixnovex.services.remote.upload.UploadUtil.*;

import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.photos.PhotoEntry;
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

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uploads to Picasa albums, deletes photos there and pushes their title, description and
 * keywords. Uploaded photos go into the album of the folder they are uploaded to, created if
 * needed.
 */
public class PicasaUpload implements RemoteUpload {

  /**
   * The service element has no children.
   */
  public String getXML() {
    return "<service name='Picasa'>\n</service>\n";
  }

  public boolean upload(Document xml) {
    // One file's failure clears this flag but the loop goes on with the rest; a failure before the
    // loop returns false at once.
    boolean uploaded = true;
    try {
      ArrayList<File> fileList = getFiles(xml);

      // Taken from the first upload element; a document without one throws, falls into the outer
      // catch and returns false.
      String directory = ((Element)xml.getElementsByTagName("upload").item(0)).getAttribute("directory");
      // the album of the folder, created if it is not there yet
      String aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + directory + ".id", serviceDir(PicasaConstants.SERVICE_NAME, ""));
      if (aid == null) {
        PhotoStoreFactory.getInstance(PicasaConstants.SERVICE_NAME).addContainer(directory, null);
        aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + directory + ".id", serviceDir(PicasaConstants.SERVICE_NAME, ""));
      }

      for (File file : fileList) {
        try {
          // Defaults are an empty caption, the file name as title and no keywords; each IPTC value
          // present replaces its default.
          String caption = "", title = file.getName();
          ArrayList<String> taglist = new ArrayList<String>();
          try {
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
            // Unreadable metadata is only logged, and the file still goes up with the defaults.
            System.out.println("Metadata capture failed: " + e.getMessage());
          }
          uploadStarting(PicasaConstants.SERVICE_NAME, directory, file);
          // the image goes up first, then its title, caption and keywords
          PhotoEntry photo = PicasaPhotoStore.getService().insert(albumUrl(aid), PhotoEntry.class,
              new MediaFileSource(file, "image/jpeg"));
          setMetadata(photo, title, caption, taglist);
          photo.update();
          // the photo's id names its file, so a sync gives the downloaded copy this name;
          // the file's name finds the id for delete and update
          String id = photo.getId().substring(photo.getId().lastIndexOf("/") + 1);
          FileMetadata.setProperty(PicasaConstants.SERVICE_NAME + "." + id + ".id", serviceDir(PicasaConstants.SERVICE_NAME, directory), file.getName());
          FileMetadata.setProperty(PicasaConstants.SERVICE_NAME + "." + file.getName() + ".id", serviceDir(PicasaConstants.SERVICE_NAME, directory), id);
          // an uploaded edit replaces the photo of its original
          if (FileUtil.hasSuffix(file, ApplicationInfo.getEditFileSuffix()))
            delete(parse("<delete><file>" + file.getAbsolutePath().replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></delete>"));
        } catch (Exception e) {
          // Only this file counts as failed; the next file is still tried.
          e.printStackTrace();
          uploaded = false;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return uploaded;
  }

  public boolean delete(Document xml) {
    try {
      NodeList files = xml.getElementsByTagName("file");
      for (int i = 0; i < files.getLength(); i++) {
        // Paths arrive URL-encoded; after the service's folder, "Trip/a.jpg" gives the album
        // folder "Trip" and the name "a.jpg".
        String path = decode(((Element)files.item(i)).getTextContent());
        String file = relative(PicasaConstants.SERVICE_NAME, path);
        String name = file.substring(file.lastIndexOf("/") + 1);
        String dir = file.substring(0, file.lastIndexOf("/"));
        PicasaPhotoStore.getService().delete(photoUrl(dir, name));
        // Drops the properties stored under the file's name in the album folder, so a later lookup
        // of this name finds no id.
        FileMetadata.removeAllProperties(PicasaConstants.SERVICE_NAME + "." + name, serviceDir(PicasaConstants.SERVICE_NAME, dir));
        // a deleted edit gives its place back to the original
        if (FileUtil.hasSuffix(name, ApplicationInfo.getEditFileSuffix()))
          upload(parse("<upload directory='" + dir + "'><file>" + path.replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></upload>"));
      }
      // True only if every file was deleted; the first exception stops the loop, and later files
      // are not tried.
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean updateMetadata(String path, Document xml) {
    try {
      String file = relative(PicasaConstants.SERVICE_NAME, path);
      URL url = photoUrl(file.substring(0, file.lastIndexOf("/")), file.substring(file.lastIndexOf("/") + 1));
      PhotoEntry photo = PicasaPhotoStore.getService().getEntry(url, PhotoEntry.class);
      ArrayList<String> keywords = new ArrayList<String>();
      // Each child of the first Keywords element gives one keyword, trimmed; children that are
      // empty or only whitespace are skipped.
      NodeList elements = xml.getElementsByTagName("Keywords").item(0).getChildNodes();
      for (int i = 0; i < elements.getLength(); i++) {
        if (!elements.item(i).getTextContent().trim().equals(""))
          keywords.add(elements.item(i).getTextContent().trim());
      }
      // A missing title or description element throws, and the method returns false without
      // updating the photo.
      setMetadata(photo,
          xml.getElementsByTagName("title").item(0).getTextContent().trim(),
          xml.getElementsByTagName("description").item(0).getTextContent().trim(),
          keywords);
      photo.update();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * The photo's keywords become exactly taglist, so an empty list leaves it with none.
   */
  private static void setMetadata(PhotoEntry photo, String title, String caption, ArrayList<String> taglist) {
    photo.setTitle(new PlainTextConstruct(title));
    photo.setDescription(new PlainTextConstruct(caption));
    MediaKeywords keywords = new MediaKeywords();
    keywords.addKeywords(taglist);
    photo.setKeywords(keywords);
  }

  private static URL albumUrl(String aid) throws Exception {
    return new URL("https://picasaweb.google.com/data/feed/api/user/default/albumid/" + aid);
  }

  // The entry of a photo in an album folder, by the ids the sync stored
  private static URL photoUrl(String dir, String name) throws Exception {
    String aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + dir + ".id", serviceDir(PicasaConstants.SERVICE_NAME, ""));
    String pid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + name + ".id", serviceDir(PicasaConstants.SERVICE_NAME, dir));
    return new URL("https://picasaweb.google.com/data/entry/api/user/default/albumid/" + aid + "/photoid/" + pid);
  }
}
