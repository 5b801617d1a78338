package com.ixnovex.services.remote.upload;

import org.w3c.dom.Document;

/**
 * Implementations are created by name through RemoteUploadFactory, so each needs a public
 * no-argument constructor.
 */
public interface RemoteUpload {

	/**
	 * Just an interface for upload, update and delete.
	 */

	public boolean upload(Document doc);

	public boolean updateMetadata(String id, Document doc);

	public boolean delete(Document doc);

	public String getXML();

}
