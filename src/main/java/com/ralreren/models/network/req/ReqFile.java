package com.ralreren.models.network.req;

import android.widget.ImageView;

import com.ralreren.models.network.RZRequest;

/**
 * Downloads a file from server.
 * <p/>
 */
public final class ReqFile extends RZRequest {
	/**
	 * The target ImageView, if any.
	 */
	public final ImageView view;

	/**
	 * The resource ID of default icon when not available.
	 */
	public final int default_res_id;

	/**
	 * Forces download the file again.
	 */
	public boolean force;


	/**
	 * Creates the Object with Proper Contains.
	 *
	 */
	public ReqFile(final String file_url, final String rel_name) {
		// MIN_VALUE for res_id means there is no default icon.
		this(file_url, rel_name, null, Integer.MIN_VALUE);
	}

	public ReqFile(final String file_url, final String rel_name, final ImageView v) {
		this(file_url, rel_name, v, Integer.MIN_VALUE);
	}

	public ReqFile(final String file_url, final String rel_name, final ImageView v, final int res_id) {
		// The controller holds the full file URL and the action holds the relative name.
		super(
			file_url,
			rel_name
		);

		view = v;
		default_res_id = res_id;
		// Off by default; set it after construction to download again.
		force = false;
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
		// An empty body; the file is identified by its URL alone.
		return new byte[0];
	}

	/**
	 * @see RZRequest::getType()
	 */
	@Override
	public final int getType() {
		// Marks this as a file download rather than a JSON request.
		return Type.FILE_DOWNLOAD;
	}
}
