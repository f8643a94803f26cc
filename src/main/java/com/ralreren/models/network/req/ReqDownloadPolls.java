package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads Polls.
 * <p/>
 */
public class ReqDownloadPolls extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadPolls() {
		// This uses the poll controller with the action "d"; there are no other parameters.
		super(
			"exec/poll/",
			"d"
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
		// The body is "ac=d"; the URL carries only the controller.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
