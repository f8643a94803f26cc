package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads company settings.
 * <p/>
 */
public class ReqDownloadSettings extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadSettings() {
		// This uses the company controller with the action "o".
		super(
			"exec/company/",
			"o"
		);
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
		// The body is "ac=o"; the URL carries only the controller path.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
