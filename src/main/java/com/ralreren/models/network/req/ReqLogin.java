package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;

/**
 * User Login API
 * <p/>
 */
public class ReqLogin extends RZRequest {
	/**
	 * Login Data.
	 */
	private final Data data;
	/**
	 * Gson writes these private fields under their own names: email, pass and token.
	 */
	private static final class Data {
		private String email;
		private String pass;
		private String token;
	}

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqLogin(final String email, final String pass, final String token) {
		super(
			"exec/login/",
			"a"
		);

		data =
			new Data();

		data.email = email;
		data.pass = pass;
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
		// Example body: "ac=a&json={...}", the JSON URL-encoded. Gson leaves out null fields, so a
		// null token is absent rather than sent as null.
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
