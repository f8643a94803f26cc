/*
 * Holds running jobs in a lazily created set so cancelJobs can destroy each one and empty it; jobs
 * add and remove themselves from their own callbacks.
 */
package com.ralreren.utilities.async;

import java.util.HashSet;

public final class AsyncJobManager {

	private HashSet<AsyncJob<?, ?, ?>> jobs;

	public final void add(AsyncJob<?, ?, ?> job) {
		if (jobs == null) {
			jobs = new HashSet<AsyncJob<?, ?, ?>>();
		}

		jobs.add(job);
	}

	public final void remove(AsyncJob<?, ?, ?> job) {
		jobs.remove(job);
	}

	public void cancelJobs() {
		if (jobs == null) {
			return;
		}

		for (AsyncJob<?, ?, ?> job : jobs) {
			job.destroy();
		}

		jobs.clear();
	}
}
