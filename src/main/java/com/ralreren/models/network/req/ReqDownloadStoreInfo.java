package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads store info.
 * <p/>
 */
public class ReqDownloadStoreInfo extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadStoreInfo() {
		// This shares "exec/store/" with ReqDownloadStores ("e"); the action "l" selects store
		// info.
		super(
			"exec/store/",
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
		// The body is "ac=l"; the action is never appended to the URL.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
