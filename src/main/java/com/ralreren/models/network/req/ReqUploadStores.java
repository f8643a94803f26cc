package com.ralreren.models.network.req;

import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.transfer.StoreTransfer;

/**
 * Uploads stores array serialized into JSON.
 * <p/>
 */
public class ReqUploadStores extends RZRequest {
	/**
	 * The Data to upload.
	 */
	private final StoreTransfer[] data;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqUploadStores(final StoreTransfer[] stores) {
		super(
			"exec/store/",
			"i"
		);

		// The array is held by reference and serialized only when the body is built.
		data = stores;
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
		// This is serialized through FieldsTemplateData.JSONFactory instead of a plain Gson
		// instance, so its own field rules apply.
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode(FieldsTemplateData.JSONFactory.toJSONTransferArray(data)))
			.toString()
			.getBytes();
	}
}
