package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;

/**
 * User Logout API
 * <p/>
 */
public class ReqLogout extends RZRequest {
	/**
	 * Logout Data.
	 */
	private final Data data;
	private static final class Data {
		private String token;
	}

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqLogout(final String token) {
		// This uses the same controller as ReqLogin, with the action "b" instead of "a".
		super(
			"exec/login/",
			"b"
		);

		data = new Data();
		data.token = token;
	}

	/**
	 * @see RZRequest::getRequestString()
	 */
	@Override
	public String getRequestString() {
		return controller;
	}

	/**
	 * @see RZRequest::getPostParams()
	 */
	@Override
	public byte[] getPostParams() {
		// Example body: "ac=b&json={"token":...}", the JSON URL-encoded; with a null token the JSON
		// is "{}".
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
