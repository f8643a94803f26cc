package com.ralreren.models.network.req;

import com.google.gson.Gson;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.transfer.JobTransfer;

/**
 * Uploads jobs array serialized into JSON.
 * <p/>
 */
public class ReqUploadJobs extends RZRequest {
	/**
	 * The Data to upload.
	 */
	private final JobTransfer[] data;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqUploadJobs(final JobTransfer[] jobs) {
		super(
			"exec/job/",
			"e"
		);

		// The array is held by reference and serialized only when getPostParams() runs.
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
		// Example body: "ac=e&json=[...]", the JSON URL-encoded. This shares the "e" action with
		// ReqDownloadStores, but on the job controller.
		return new StringBuilder(128)
			.append(Params.ACTION + "=" + action)
			.append("&" + Params.JSON + "=" + encode((new Gson()).toJson(data)))
			.toString()
			.getBytes();
	}
}
