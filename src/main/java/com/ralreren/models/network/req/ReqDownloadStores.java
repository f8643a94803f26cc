package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads stores.
 * <p/>
 */
public class ReqDownloadStores extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadStores() {
		// This shares "exec/store/" with ReqDownloadStoreInfo ("l") and the stores upload ("i").
		super(
			"exec/store/",
			"e"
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
		// The body is "ac=e"; the URL carries only the controller.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
