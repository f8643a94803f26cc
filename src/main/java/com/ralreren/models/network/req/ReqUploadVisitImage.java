package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.transfer.VisitImageTransfer;

/**
 * Uploads a visit image to server.
 * <p/>
 */
public class ReqUploadVisitImage extends RZRequest {
	/**
	 * The Data to upload.
	 */
	public VisitImageTransfer data;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqUploadVisitImage(final VisitImageTransfer v) {
		super(
			"exec/visit/",
			"ab"
		);

		// data is public and mutable, so it can change until getPostParams() runs.
		data = v;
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
		// 4 << 20 reserves 4,194,304 chars up front, because the image is serialized inline into
		// the body.
		return new StringBuilder(4 << 20)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
