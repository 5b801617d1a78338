package com.rendano.platform.lib;

/**
 * Thrown when an API call fails: the code is 0 for a transport failure or an HTTP error status,
 * otherwise the error_code of the server's error_response.
 */
public class ApiException extends Exception {
	private final int code;

	public ApiException(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * @return 0 for a transport failure or an HTTP error status, else the server's error code
	 */
	public int getCode() {
		return code;
	}
}
