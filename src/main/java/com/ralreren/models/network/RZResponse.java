package com.ralreren.models.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralreren.utilities.SC;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The RZ Network Response Transfer class.
 * <p/>
 */
public abstract class RZResponse {
	/**
	 * A Back Pointer to the Data.
	 */
	public Object tag;

	/**
	 * The RAW and decoded response data. After request returns, call decode() method to fill the data.
	 */
	public String raw_response;
	protected Gson gson;
	public int response_api_version;

	/**
	 * All responses may have custom decode method, but note that get private/visible fields.
	 *
	 * @param raw
	 */
	public abstract void decode(final String raw);


	/**
	 * Creates the Object with Proper Contains.
	 */
	public RZResponse() {
		raw_response = null;
		// A plain Gson instance that subclasses may use in decode().
		gson = new Gson();
		// MIN_VALUE means no version header was received.
		response_api_version = Integer.MIN_VALUE;
	}

	/**
	 * Custom API version assigner for each Response.
	 *
	 * @param API_Version_Header
	 */
	public final void setResponseApiVersion(final List<String> API_Version_Header) {
		// Only the first header value is used; a null or empty list resets to the MIN_VALUE
		// sentinel.
		response_api_version = (API_Version_Header == null || API_Version_Header.size() == 0 ?
			Integer.MIN_VALUE : SC.toInt(API_Version_Header.get(0)));
	}

	/**
	 * The API must supported at least this version.
	 *
	 * @return Integer
	 */
	public int getMinAPIVersion() {
		return 2;
	}

	/**
	 * The API must supported maximum this version.
	 *
	 * @return Integer
	 */
	public int getMaxAPIVersion() {
		return 2;
	}

	/**
	 * Validation of API version.
	 *
	 * @return Bool
	 */
	public final boolean isValidAPIVersion() {
		// A response without a version header always passes. Otherwise the version must lie in
		// [min, max], which defaults to [2, 2], so 1 or 3 fails.
		return (
			response_api_version == Integer.MIN_VALUE || (
				getMinAPIVersion() <= response_api_version &&
					response_api_version <= getMaxAPIVersion()
			)
		);
	}


	/**
	 * The JSON Response Transfer. All our API responses are in this state.
	 * <p/>
	 * @param <T>
	 */
	public static class JSONWrapper<T> {
		/**
		 * The Response Status Flag [0/1].
		 */
		public String status;

		/**
		 * The Reason of Error or other messages.
		 */
		public String reason;

		/**
		 * The Fetched Object in JSON.
		 */
		public T obj;

		/**
		 * The JSONWrapper Status Codes.
		 */
		public static final class Status {
			public static final String OK =
				"0";

			public static final String ERROR =
				"1";
		}

		/**
		 * Validation of Request.
		 *
		 * @return Bool
		 */
		public final boolean isValid() {
			// status must be non-null; only "0" is valid, and "1" or any other value is not.
			return status.equals(Status.OK);
		}
	}


	/**
	 * JSON Array Decoder which helps with Arrays. Also excludes all static members.
	 *
	 * @param json
	 * @param std
	 *
	 * @param <T>
	 *
	 * @return T
	 */
	public static <T> T fromJSONTransferArray(final String json, final Type std) {
		GsonBuilder gb =
			new GsonBuilder();

		// This replaces Gson's default exclusion of static and transient fields, so transient
		// fields are serialized here.
		gb.excludeFieldsWithModifiers(Modifier.STATIC);

		return gb.create().fromJson(json, std);
	}
}
