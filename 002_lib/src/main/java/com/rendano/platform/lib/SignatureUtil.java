package com.rendano.platform.lib;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the string parameters of an API call: the sig parameter is the MD5 hex of the parameters
 * sorted by key, written as key=value one after another, followed by the application's secret.
 */
public class SignatureUtil {

	/**
	 * Returns the parameters with sig added; parameters without a value are left out of both.
	 *
	 * @param params The string parameters of the call
	 * @param secret The application's secret
	 * @return The parameters to send, sorted by key
	 */
	public static Map<String, String> sign(Map<String, String> params, String secret) {
		Map<String, String> signed = new TreeMap<String, String>();
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> p : new TreeMap<String, String>(params).entrySet()) {
			if (p.getValue() != null) {
				signed.put(p.getKey(), p.getValue());
				text.append(p.getKey()).append('=').append(p.getValue());
			}
		}
		text.append(secret);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			signed.put("sig", String.format("%032x", new BigInteger(1, md5)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return signed;
	}
}
