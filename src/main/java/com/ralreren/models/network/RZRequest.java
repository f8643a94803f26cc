package com.ralreren.models.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Provides an Abstract Interface for Request Data Transfer among different request types.
 * <p/>
 */
public abstract class RZRequest {
	/**
	 * The controller and Action target of current request.
	 */
	public String controller;
	public String action;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public RZRequest(final String c, final String a) {
		controller = c;
		action = a;
	}

	/**
	 * Returns the encoded request string. The exact URL Request is retrieved.
	 *
	 * @return String
	 */
	public abstract String getRequestString();

	/**
	 * Returns the post params of the request.
	 *
	 * @return byte[]
	 */
	public abstract byte[] getPostParams();


	/**
	 * The value URL-encoded as UTF-8 for the form body, so that "&", "+", "=" and "%" in it reach
	 * the server as they are.
	 */
	protected static String encode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // every Java platform has UTF-8
		}
	}


	/**
	 * Returns the request type.
	 */
	public int getType() {
		// Subclasses that fetch raw files override this; ReqFile returns FILE_DOWNLOAD.
		return Type.JSON;
	}


	/**
	 * The API Default Version code. Each inherited request may override this method.
	 */
	public String getAPIVersion() {
		// Subclasses may override this per request.
		return "1";
	}

	/**
	 * The RZ Request Type. Used for type of request that there are packing different data.
	 * examples are : 1.JSON, 2.File
	 */
	public static final class Type {
		public static final int JSON = 1;
		public static final int FILE_DOWNLOAD = 2;
	}


	/**
	 * The parameter names in the Post phase.
	 */
	protected static final class Params {
		/**
		 * The action is sent in the post body, not the URL, for example "ac=m".
		 */
		public static final String ACTION =
			"ac";

		public static final String JSON =
			"json";
	}
}
