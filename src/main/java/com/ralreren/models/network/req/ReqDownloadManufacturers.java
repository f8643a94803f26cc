package com.ralreren.models.network.req;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads manufacturers.
 * <p/>
 */
public class ReqDownloadManufacturers extends RZRequest {
	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqDownloadManufacturers() {
		// Manufacturers come from the product controller with the action "k".
		super(
			"exec/product/",
			"k"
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
		// The body is "ac=k"; no JSON part is sent.
		return new StringBuilder(32)
			.append(Params.ACTION + "=" + action)
			.toString()
			.getBytes();
	}
}
