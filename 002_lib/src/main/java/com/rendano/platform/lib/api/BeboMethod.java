/*
 * Builds, sends and parses one signed Bebo API request over HTTP POST. A subclass supplies the
 * method name, adds its own parameters in its constructor, and may override getHandler to collect
 * results. execute then adds the default parameters, signs the map with SignatureUtil, posts it to
 * the configured URL and feeds a 2xx body to a fresh SAX handler. Error responses found by the
 * handler become ApiException, and so do transport failures and non-2xx statuses. The parameter
 * map, success flag and raw XML live on the instance and persist between calls.
 */
package com.rendano.platform.lib.api;

import com.rendano.platform.lib.ApiException;
import com.rendano.platform.lib.BeboDefaultHandler;
import com.rendano.platform.lib.SignatureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Container object for invoking Bebo API's. This class is abstract and should be subclassed for
 * each type of Bebo API call.
 * <p/>
 * To make the call to the server simply call the <code>execute()</code> method to invoke the
 * request and block for a response.
 * <p/>
 * The <code>execute()</code> method doesn't require any parameters but will use the
 * default configuration values. To use other values, supply a Configuration object as a
 * parameter to the execute method.
 * <p/>
 * The values associated with a configuration object include the URL endpoint, API Key and the
 * secret key.
 * <p/>
 * The default configuration values are loaded from the bebo-api.properties file on the
 * classpath and are available through {@link #getDefaultConfiguration()}.
 */
public abstract class BeboMethod {
	private static final Log LOG = LogFactory.getLog(BeboMethod.class);

	/**
	 * Starts with all-null values and is replaced only if the properties file loads; otherwise
	 * requests made through execute() use a null key, secret and URL.
	 */
	public static Configuration defaultConfig = new Configuration(null, null, null);

	static {
		Properties props = new Properties();
		try {
			// The properties file is read from the classpath root. A missing file is turned into
			// an IOException so it takes the same warn-and-continue path as a read failure.
			InputStream in = BeboMethod.class.getClassLoader().getResourceAsStream("bebo-api.properties");
			if (in == null) {
				throw new IOException("bebo-api.properties not found");
			}
			props.load(in);
			// The arguments follow the Configuration constructor's order: secret, then key, then
			// URL.
			defaultConfig = new Configuration(props.getProperty("api.secret"),
					props.getProperty("api.key"), props.getProperty("url"));
		} catch (IOException e) {
			// if this happens then props don't appear to exist in filesystem or classpath
			LOG.warn(e.getMessage());
		}
	}

	private String sessionKey;
	/**
	 * Set by the handler's cdata callback during parsing and not reset before a new request, so a
	 * value from an earlier execute remains until something overwrites it.
	 */
	protected boolean successful = false;
	private String rawXml;
	/**
	 * Filled by subclass constructors through addParameter and completed with the defaults just
	 * before signing; a later put for the same key overwrites the earlier value.
	 */
	protected Map<String, String> params;

	/**
	 * Constructor that associates a default session key with the API call.
	 *
	 * @param sessionKey The default session key
	 */
	public BeboMethod(String sessionKey) {
		this.sessionKey = sessionKey;
		this.params = new HashMap<String, String>();
	}

	public static Configuration getDefaultConfiguration() {
		return defaultConfig;
	}

	protected Map<String, String> setDefaultParameters(Configuration cfg) {
		params.put("api_key", cfg.getApiKey());
		// call_id is the current time in milliseconds, so it changes each time a request is built.
		params.put("call_id", String.valueOf(System.currentTimeMillis()));
		params.put("v", "1.0");
		params.put("format", "xml");
		params.put("method", getMethodName());
		params.put("session_key", sessionKey);

		return params;
	}

	protected void addParameter(String paramName, String paramValue) {
		params.put(paramName, paramValue);
	}

	/**
	 * Returns the handler used to process this API request.
	 *
	 * @return the handler used to process this API call.
	 */
	public BeboDefaultHandler getHandler() {
		return new BeboDefaultHandler() {
			public void cdata(String tag, String cdata) {
				// Every reported leaf overwrites the flag, so the text of the last leaf element
				// with content decides success: a body whose last such leaf holds 1 gives true,
				// and anything else gives false.
				successful = "1".equals(cdata);
			}

			public void tag(String tag, Attributes attributes) {
			}
		};
	}

	/**
	 * Returns the api method name
	 *
	 * @return The api method name
	 */
	public abstract String getMethodName();

	/**
	 * Returns true if the request was successful otherwise false.
	 *
	 * @return true if successful, otherwise false
	 */
	public boolean isSuccessful() {
		return successful;
	}

	protected HttpMethod getMethod(Configuration cfg) throws ApiException {
		PostMethod method = new PostMethod(cfg.getUrl());

		setDefaultParameters(cfg);
		// The signed map, not params itself, is what gets posted, so anything SignatureUtil adds
		// is sent as well.
		Map<String, String> signedParams = SignatureUtil.sign(params, cfg.getApiSecret());

		for (Map.Entry<String, String> p : signedParams.entrySet()) {
			method.addParameter(p.getKey(), p.getValue());
			// the session key is a credential and is not written to the log
			if ("session_key".equals(p.getKey())) {
				LOG.debug(p.getKey() + "=***&");
				continue;
			}
			try {
				// Values are URL-encoded only for the debug log; the PostMethod receives them
				// unencoded.
				LOG.debug(p.getKey() + "=" + URLEncoder.encode(p.getValue(), "UTF-8") + "&");
			} catch (UnsupportedEncodingException ex) {
				LOG.error("What happened to UTF-8?", ex);
			}
		}

		return method;
	}

	/**
	 * Invokes the request, blocking for a response. The default API configuration details are
	 * used in this method (see class documentation for more details).
	 *
	 * @throws ApiException Thrown if there is an error returned from the API server
	 */
	public void execute() throws ApiException {
		execute(defaultConfig);
	}

	/**
	 * Invokes the request, blocking for a response, using the specified configuration instance.
	 *
	 * @param cfg The configuration object
	 * @throws ApiException Thrown if there is an error returned from the API server
	 */
	public void execute(Configuration cfg) throws ApiException {
		HttpClient client = new HttpClient();
		HttpMethod post = getMethod(cfg);

		try {
			int responseCode = client.executeMethod(post);

			// Only 2xx bodies are kept and parsed. Other statuses are logged and raised as an
			// ApiException with code 0, leaving successful and rawXml unchanged.
			if (responseCode >= 200 && responseCode < 300) {
				this.rawXml = post.getResponseBodyAsString();
				LOG.debug(rawXml);

				parseResponse(rawXml);
			} else {
				LOG.debug(post.getResponseBodyAsString());
				throw new ApiException(post.getStatusLine().toString(), 0);
			}
		} catch (HttpException e) {
			// Transport failures are reported with error code 0, which keeps them apart from codes
			// parsed out of an error response.
			throw new ApiException(e.getMessage(), 0);	
		} catch (IOException e) {
			throw new ApiException(e.getMessage(), 0);	
		} finally {
			// Runs on every path, including an ApiException thrown from parseResponse, so the
			// connection is always released.
			post.releaseConnection();
		}
	}

	/**
	 * Returns the raw xml response received from the server.
	 *
	 * @return the raw xml response
	 */
	public String getRawXml() {
		return rawXml;
	}

	/**
	 * Parses the given piece of xml the method was provided. Used by the {@link #execute}
	 * method.
	 *
	 * @param xml The xml response
	 * @throws IOException Thrown if there is a problem reading the xml response
	 */
	protected void parseResponse(String xml) throws IOException, ApiException {
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Together these two features stop the parser from fetching external entities that the
			// response references.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// getHandler returns a new handler on each call, so error state from an earlier parse
			// does not carry into this one.
			BeboDefaultHandler handler = getHandler();

			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));

			// Checked only after the whole document is parsed, so subclass handlers have already
			// received every element of an error response.
			if (handler.isError()) {
				throw new ApiException(handler.getErrorMessage(), handler.getErrorCode());
			}
		} catch (SAXException e) {
			// Malformed XML is logged and raised as an ApiException with code 0, like a transport
			// failure.
			LOG.warn(e.getMessage());
			throw new ApiException(e.getMessage(), 0);
		}
	}

	/**
	 * Configuration object used to communicate with different web services.
	 */
	public static class Configuration {
		/**
		 * All three fields are final and set once in the constructor; any of them may be null, as
		 * in the initial default.
		 */
		private final String apiSecret;
		private final String apiKey;
		private final String url;

		public Configuration(String apiSecret, String apiKey, String url) {
			this.apiSecret = apiSecret;
			this.apiKey = apiKey;
			this.url = url;
		}

		public final String getApiSecret() {
			return apiSecret;
		}

		public final String getApiKey() {
			return apiKey;
		}

		public final String getUrl() {
			return url;
		}
	}
}
