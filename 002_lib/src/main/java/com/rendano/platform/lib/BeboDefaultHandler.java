/*
 * Turns SAX events from an XML API response into simpler callbacks for subclasses. Text inside an
 * element is buffered, and it is trimmed and passed to cdata together with the most recently
 * started tag when any element closes. The tag and endTag callbacks report element starts and
 * ends. Along the way the handler watches for error_response, error_code and error_msg elements
 * and records the error state, code and message, which callers read after parsing. The per-parse
 * state lives in the instance fields, so each parse needs a fresh handler.
 */
package com.rendano.platform.lib;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the default SAX model handler for parsing bebo.com data API's xml responses.
 * 
 */
public abstract class BeboDefaultHandler extends DefaultHandler {
	private String lastTag;
	private boolean isError = false;
	/**
	 * Holds the text collected since the last flush in endElement, which trims it and empties it.
	 */
	private StringBuilder cdata = new StringBuilder();
	/**
	 * Stays -1 unless an error_code element is parsed or setErrorCode is called.
	 */
	private int errorCode = -1;
	private String errorMessage = "";

	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node into several chunks, so the chunks are appended whole and
		// the text is trimmed only in endElement: the chunks "a " and "b" give "a b".
		cdata.append(ch, start, length);
	}

	public final void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		lastTag = localName;

		// Once set, the error flag is never cleared by parsing; only setError can reset it.
		if (lastTag.equals("error_response")) {
			isError = true;
		}

		tag(lastTag, attributes);
	}

	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		// The error code and message are taken when their own elements close, so a parent closing
		// later leaves them as they are. Empty or non-numeric error_code text makes parseInt throw
		// NumberFormatException.
		String text = cdata.toString().trim();
		if (localName.equalsIgnoreCase("error_code")) {
			errorCode = Integer.parseInt(text);
		} else if (localName.equals("error_msg")) {
			errorMessage = text;
		}

		// Text is reported only when some was collected, so empty elements never reach cdata.
		// Clearing the buffer afterwards keeps one leaf's text out of the next.
		if (text.length() > 0) {
			cdata(lastTag, text);
		}
		cdata.delete(0, cdata.length());

		endTag(localName);
	}

	/**
	 * The provided string buffer contains any character data parsed since the the most recent
	 * tag was started. This method is only useful for accessing data in a leaf node. If the
	 * tag contains a mixture of tags and character data then the result is unpredictable.
	 * 
	 * @param tag The last started tag
	 * @param cdata Any character data associated with the tag
	 */
	public abstract void cdata(String tag, String cdata);

	/**
	 * This method is called when a starting tag is encountered, the SAX parser does care
	 * about attributes. If any are present they will be available in the attribute
	 * collection.
	 * 
	 * @param tag The tag
	 * @param attributes The associated tag attributes
	 */
	public abstract void tag(String tag, Attributes attributes);

	/**
	 * This method is called when a closing tag is encountered.
	 * 
	 * @param tag The tag
	 */
	public void endTag(String tag) {
	}

	/**
	 * Returns true if the API replied in an error state. 
	 * 
	 * @return True if in error state
	 */
	public boolean isError() {
		return isError;
	}

	/**
	 * Manually sets the error state
	 * @param isError
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}

	/**
	 * Returns the error code -- only valid if isError is true
	 * @return The error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Manually set the error code
	 * @param errorCode The error code
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error message -- only valid if isError is true
	 * @return The error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the manual error message
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
