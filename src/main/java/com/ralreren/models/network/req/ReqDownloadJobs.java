package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads jobs.
 * <p/>
 */
public class ReqDownloadJobs extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadJobs() {
		// This shares "exec/job/" with the templates download ("m") and the jobs upload ("e").
		super(
			"exec/job/",
			"l"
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
		// The body is just "ac=l"; the URL is the bare controller.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
