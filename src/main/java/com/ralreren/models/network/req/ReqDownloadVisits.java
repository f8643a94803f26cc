package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads Visits.
 * <p/>
 */
public class ReqDownloadVisits extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadVisits() {
		// The action is two letters, "aa"; the image upload uses "ab" on the same controller.
		super(
			"exec/visit/",
			"aa"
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
		// The body is "ac=aa"; the URL is the bare controller.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
