package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;

/**
 * Posts the notification token to server.
 * <p/>
 */
public final class ReqToken extends RZRequest {
	/**
	 * Data Type.
	 */
	private final Data data;
	private static final class Data {
		private String token;
	}


	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqToken(final String token) {
		// Note this uses the action "a", like ReqLogin, but on the notifications controller.
		super(
			"exec/notifications/",
			"a"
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
		// Example body: "ac=a&json={"token":...}", the JSON URL-encoded; a null token gives "{}".
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
