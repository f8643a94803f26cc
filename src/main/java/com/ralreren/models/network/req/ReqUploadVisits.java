package com.ralreren.models.network.req;

import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.transfer.VisitTransfer;

/**
 * Uploads Visits array serialized into JSON.
 * <p/>
 */
public class ReqUploadVisits extends RZRequest {
	/**
	 * The Data to upload.
	 */
	private final VisitTransfer[] data;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqUploadVisits(final VisitTransfer[] visits) {
		super(
			"exec/visit/",
			"b"
		);

		// The array is held by reference and serialized only when getPostParams() runs.
		data = visits;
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
		// This uses FieldsTemplateData.JSONFactory like ReqUploadStores; example body:
		// "ac=b&json=[...]", the JSON URL-encoded.
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode(FieldsTemplateData.JSONFactory.toJSONTransferArray(data)))
			.toString()
			.getBytes();
	}
}
