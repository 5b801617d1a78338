package com.ixnovex.services.remote.picasa;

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
import com.ixnovex.services.remote.RemoteServiceEvent;
import com.ixnovex.services.remote.RemoteStatusListener;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.upload.RemoteUpload;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.file.FileMetadata;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Uploads to Picasa albums, deletes photos there and pushes their title, description and
 * keywords. Uploaded photos go into the album of the folder they are uploaded to, created if
 * needed.
 */
public class PicasaUpload implements RemoteUpload {

  public String getXML() {
    return "<service name='Picasa'>\n</service>\n";
  }

  public boolean upload(Document xml) {
    try {
      NodeList files = xml.getElementsByTagName("file");
      ArrayList<File> fileList = new ArrayList<File>();
      for (int i = 0; i < files.getLength(); i++) {
        String file = decode(((Element)files.item(i)).getTextContent());
        File realone;
        if ("".equals(((Element)files.item(i)).getAttribute("absolute")))
          realone = FileUtil.resolveAliasFile(new File(RestletUtil.getServerRootDirectory(), file));
        else
          realone = new File(file);
        if (!realone.exists())
          throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND, "\"" + file + "\": not found");
        fileList.add(realone);
      }

      String directory = ((Element)xml.getElementsByTagName("upload").item(0)).getAttribute("directory");
      // the album of the folder, created if it is not there yet
      String aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + directory + ".id", serviceDir(""));
      if (aid == null) {
        PhotoStoreFactory.getInstance(PicasaConstants.SERVICE_NAME).addContainer(directory, null);
        aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + directory + ".id", serviceDir(""));
      }

      for (File file : fileList) {
        try {
          String caption = "", title = file.getName();
          ArrayList<String> taglist = new ArrayList<String>();
          try {
            ImageMetadata metadata = ImageInfo.getInstanceFor(file).getMetadata();
            // IPTC caption/abstract, object name and keywords
            IM_Value v = metadata.getValue(IPTCDirectory.class, 632);
            if (v != null)
              caption = v.getString();
            v = metadata.getValue(IPTCDirectory.class, 517);
            if (v != null)
              title = v.getString();
            v = metadata.getValue(IPTCDirectory.class, 537);
            if (v != null)
              taglist.addAll(Arrays.asList(v.getValues()));
          } catch (BadImageFileException e) {
            System.out.println("Metadata capture failed: " + e.getMessage());
          }
          RemoteServiceEvent evt = new RemoteServiceEvent(PicasaConstants.SERVICE_NAME +
              (directory.equals("") ? "" : "/" + directory), RemoteServiceEvent.SyncEvent.upload, RemoteServiceEvent.SyncAction.start);
          evt.data = file.getAbsolutePath();
          for (RemoteStatusListener listener: WebService.listeners)
            listener.statusChanged(evt);
          // the image goes up first, then its title, caption and keywords
          PhotoEntry photo = PicasaPhotoStore.getService().insert(albumUrl(aid), PhotoEntry.class,
              new MediaFileSource(file, "image/jpeg"));
          setMetadata(photo, title, caption, taglist);
          photo.update();
          // the photo's id names its file, so a sync gives the downloaded copy this name
          String id = photo.getId().substring(photo.getId().lastIndexOf("/") + 1);
          FileMetadata.setProperty(PicasaConstants.SERVICE_NAME + "." + id + ".id", serviceDir(directory), file.getName());
          // an uploaded edit replaces the photo of its original
          if (FileUtil.hasSuffix(file, ApplicationInfo.getEditFileSuffix()))
            delete(parse("<delete><file>" + file.getAbsolutePath().replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></delete>"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public boolean delete(Document xml) {
    try {
      NodeList files = xml.getElementsByTagName("file");
      for (int i = 0; i < files.getLength(); i++) {
        String path = decode(((Element)files.item(i)).getTextContent());
        String file = relative(path);
        String name = file.substring(file.lastIndexOf("/") + 1);
        String dir = file.substring(0, file.lastIndexOf("/"));
        PicasaPhotoStore.getService().delete(photoUrl(dir, name));
        FileMetadata.removeAllProperties(PicasaConstants.SERVICE_NAME + "." + name, serviceDir(dir));
        // a deleted edit gives its place back to the original
        if (FileUtil.hasSuffix(name, ApplicationInfo.getEditFileSuffix()))
          upload(parse("<upload directory='" + dir + "'><file>" + path.replace(ApplicationInfo.getEditFileSuffix(), "") + "</file></upload>"));
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean updateMetadata(String path, Document xml) {
    try {
      String file = relative(path);
      URL url = photoUrl(file.substring(0, file.lastIndexOf("/")), file.substring(file.lastIndexOf("/") + 1));
      PhotoEntry photo = PicasaPhotoStore.getService().getEntry(url, PhotoEntry.class);
      ArrayList<String> keywords = new ArrayList<String>();
      NodeList elements = xml.getElementsByTagName("Keywords").item(0).getChildNodes();
      for (int i = 0; i < elements.getLength(); i++) {
        if (!elements.item(i).getTextContent().trim().equals(""))
          keywords.add(elements.item(i).getTextContent().trim());
      }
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
    String aid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + dir + ".id", serviceDir(""));
    String pid = FileMetadata.getProperty(PicasaConstants.SERVICE_NAME + "." + name + ".id", serviceDir(dir));
    return new URL("https://picasaweb.google.com/data/entry/api/user/default/albumid/" + aid + "/photoid/" + pid);
  }

  private static String decode(String file) {
    try {
      return URLDecoder.decode(file, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return file;
    }
  }

  // The part of a path after the service's folder
  private static String relative(String path) {
    String file = path.replaceAll("\\\\", "/");
    return file.substring(file.lastIndexOf("/" + PicasaConstants.SERVICE_NAME + "/") + PicasaConstants.SERVICE_NAME.length() + 2);
  }

  // A folder of the service's folder in the server root
  private static File serviceDir(String dir) {
    return FileUtil.resolveAliasFile(new File(new File(RestletUtil.getServerRootDirectory(), PicasaConstants.SERVICE_NAME), dir));
  }

  private static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }
}
