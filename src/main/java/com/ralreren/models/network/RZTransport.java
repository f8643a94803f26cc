package com.ralreren.models.network;

/**
 * RZTransport's are the High Level Transport Wrapper which are used for faster Request/Response Management.
 * <p/>
 */
public final class RZTransport {
	/**
	 * The Custom Request & Response coming into / going out from current Transport, and the transport status.
	 */
	public RZResponse response;
	public RZRequest request;
	/**
	 * Holds one of the Status codes and starts as UNINIT.
	 */
	public int status;

	/**
	 * RZ Transport will do retry error count.
	 */
	public boolean error_counting;

	/**
	 * The method type of request: GET if true, POST otherwise.
	 */
	public boolean method;

	/**
	 * The request must not retry on failure.
	 */
	public boolean once;

	/**
	 * Creates the Object with Proper Contains.
	 *
	 * @param method_get
	 */
	public RZTransport(final boolean method_get) {
		// Error counting is off by default.
		this(method_get, false);
	}


	public RZTransport(final boolean method_get, final boolean error_count) {
		method = method_get;
		error_counting = error_count;

		status = Status.UNINIT;
		// Request and response stay null until setData() is called.
		response = null;
		request = null;

		once = false;
	}


	/**
	 * Sets the main Request/Response data of a transport.
	 *
	 * @param req
	 * @param res
	 */
	public final void setData(final RZRequest req, final RZResponse res) {
		request = req;
		response = res;
	}


	/**
	 * Makes current transport due once means that if the request fails, error count wont catch that
	 * thus the request send task won't get re-executed ever.
	 */
	public final void once() {
		// Error counting is switched off as well, so a failed request is never retried.
		error_counting = false;
		once = true;
	}


	/**
	 * The HTTP Request Method Flags.
	 */
	public static final class Method {
		/**
		 * The method field holds one of these; true means GET.
		 */
		public static final boolean GET =
			true;

		public static final boolean POST =
			false;
	}

	/**
	 * Transport Status Codes
	 */
	public static final class Status {
		/**
		 * The initial phase status.
		 */
		public static final int UNINIT = 1;

		/**
		 * The request pending status.
		 */
		public static final int PENDING = 2;

		/**
		 * Finish States.
		 */
		public static final int FINISH_SUCCESSFUL = 3;
		/**
		 * FINISH_SUCCESSFUL, FINISH_CANCELLED and FINISH_ERROR are the three finishing states.
		 */
		public static final int FINISH_CANCELLED = 4;
		public static final int FINISH_ERROR = 5;
	}
}
