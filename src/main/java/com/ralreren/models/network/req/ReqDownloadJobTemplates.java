package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads Job templates.
 * <p/>
 */
public class ReqDownloadJobTemplates extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadJobTemplates() {
		// This shares the "exec/job/" controller with the jobs requests; only the action "m" tells
		// them apart.
		super(
			"exec/job/",
			"m"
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
		// The body is form style, "ac=m". getBytes() uses the platform default charset.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
