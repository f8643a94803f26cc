package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.transfer.JobTemplateTransfer;

/**
 * Uploads Job Templates array serialized into JSON.
 * <p/>
 */
public class ReqUploadJobTemplates extends RZRequest {
	/**
	 * The Data to upload.
	 */
	private final JobTemplateTransfer[] data;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqUploadJobTemplates(final JobTemplateTransfer[] jobs) {
		super(
			"exec/job/",
			"n"
		);

		// The array is kept by reference, so changes made before sending appear in the body.
		data = jobs;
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
		// Gson writes the array as a JSON array; a null array is written as "null".
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
