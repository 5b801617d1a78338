/*
 * Uploads one image to an album via photos.upload as a multipart POST, then reads the reply into a
 * single Photo. The image comes either from a file on disk or from an in-memory byte array with a
 * given name; both become a PartSource that getMethod sends as the data part. The string
 * parameters are signed with the API secret and sent as text parts ahead of the image. The photo
 * field is created when the photos_upload_response tag opens.
 */
package com.rendano.platform.lib.api.photos;

import com.rendano.platform.lib.ApiException;
import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.SignatureUtil;
import com.rendano.platform.lib.api.BeboMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.xml.sax.Attributes;

public class Upload extends BeboMethod {

	private PartSource source;
	private Photo photo;
	
	/**
	 * The file's own name is what guessContentType later inspects for a suffix.
	 */
	public Upload(String sessionKey, String albumId, String caption, File fileToUpload) throws IOException {
		super(sessionKey);
		this.source = new FilePartSource(fileToUpload);
		addParameter("aid", albumId);
		addParameter("caption", caption);
	}

	/**
	 * Here the given fileName supplies the suffix for the content type; the bytes themselves are
	 * never inspected.
	 */
	public Upload(String sessionKey, String albumId, String caption, String fileName, byte[] data) {
		super(sessionKey);
		this.source = new ByteArrayPartSource(fileName, data);
		addParameter("aid", albumId);
		addParameter("caption", caption);
	}

	
	@Override
	public String getMethodName() {
		return "photos.upload";
	}

	/**
	 * @return The uploaded photo, once the reply has been parsed.
	 */
	public Photo getPhoto() {
		return photo;
	}

	@Override
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {

			public void cdata(String tagName, String cdata) {
				if ("pid".equals(tagName)) {
					photo.setPid(cdata);
				}
				else if ("aid".equals(tagName)) {
					photo.setAid(cdata);
				}
				else if ("owner".equals(tagName)) {
					photo.setOwner(cdata);
				}
				else if ("src".equals(tagName)) {
					photo.setSrc(cdata);
				}
				else if ("src_big".equals(tagName)) {
					photo.setSrcBig(cdata);
				}
				else if ("src_small".equals(tagName)) {
					photo.setSrcSmall(cdata);
				}
				else if ("link".equals(tagName)) {
					photo.setLink(cdata);
				}
				else if ("caption".equals(tagName)) {
					photo.setCaption(cdata);
				}
				else if ("created".equals(tagName)) {
					photo.setCreated(new Date(Integer.parseInt(cdata) * 1000L));
				}
			}

			public void tag(String tagName, Attributes attrs) {
				if ("photos_upload_response".equals(tagName)) {
					photo = new Photo();
				}
				
			}
		};
	}
	
	@Override
	protected HttpMethod getMethod(Configuration cfg) throws ApiException {
	    PostMethod filePost = new PostMethod(cfg.getUrl());
	    
	    List<Part> parts = new ArrayList<Part>();

	    // Defaults are set before signing, so whatever they add to params is covered by the
	    // signature.
	    super.setDefaultParameters(cfg);

	    // Only the string parameters are signed; the image part added below is not in the signed
	    // map.
	    Map<String, String> signedParams = SignatureUtil.sign(this.params, cfg.getApiSecret());
	    for(Map.Entry<String, String> entry : signedParams.entrySet()) {
	      parts.add(new StringPart(entry.getKey(),entry.getValue()));
	    }
	    		
	    // finally add the actual photo.
	    FilePart fp = new FilePart("data", source);
	    fp.setContentType(guessContentType());
	    parts.add(fp);

	    MultipartRequestEntity rq =
	       new MultipartRequestEntity( parts.toArray(new Part[parts.size()]), new HttpMethodParams());
	    filePost.setRequestEntity(rq);

	    return filePost;
	}
	
	private String guessContentType() {
		// The suffix is the text after the last dot, and a name without a dot is used whole:
		// Photo.JPG gives JPG, archive.tar.gz gives gz, README stays README.
		String input = (source.getFileName().indexOf('.') == -1) ?
				source.getFileName() : source.getFileName().substring(source.getFileName().lastIndexOf('.')+1);
		
		// Lower-casing makes the match case-insensitive; only jpg or jpeg, gif, bmp and png map to
		// image types, and any other suffix, such as tiff, gets the generic
		// application/octet-stream.
		String suffix = input.toLowerCase();
		if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
			return "image/jpeg";
		}
		
		if ("gif".equals(suffix)) {
			return "image/gif";
		}
		
		if ("bmp".equals(suffix)) {
			return "image/bmp";
		}
		
		if ("png".equals(suffix)) {
			return "image/png";
		}
		
		// unrecognised... 
		return FilePart.DEFAULT_CONTENT_TYPE;
	}
}
