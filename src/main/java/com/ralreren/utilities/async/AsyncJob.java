/*
 * Wraps AsyncTask so subclasses only write runOnBackground and runOnUI. The base class registers
 * the job with an optional AsyncJobManager in onPreExecute and unregisters it when it ends. It
 * then sends the outcome to one UI callback, chosen by the cancelled flag and the status code.
 * Jobs start through the static execute helpers, which move to the main thread first. The shared
 * pool those helpers use exists only after alloc has been called.
 */
package com.ralreren.utilities.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ralreren.Controller;
import com.ralreren.fragments.FragmentWrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncJob<T, V, W> extends AsyncTask<T, V, W> {

	/**
	 * Null when the job was built without a manager; every use checks for that.
	 */
	private final AsyncJobManager job_manager;
	private boolean cancelled;

	protected int status = Status.OK;

	private static LinkedBlockingQueue<Runnable> running_queue;
	private static ThreadPoolExecutor executor;

	public AsyncJob() {
		// The cast picks this overload, since a bare null would match all three single-argument
		// reference constructors.
		this((AsyncJobManager) null);
	}

	public AsyncJob(final Controller controller) {
		this(controller.job_manager);
	}

	public AsyncJob(final FragmentWrapper frag) {
		this(frag.job_manager);
	}

	public AsyncJob(final AsyncJobManager job_manager_) {
		job_manager = job_manager_;
		status = Status.OK;
		cancelled = false;
	}

	/**
	 * Only the first call builds the shared queue and pool; later calls return at once.
	 */
	public static void alloc() {
		if (running_queue != null) {
			return;
		}

		running_queue = new LinkedBlockingQueue<Runnable>();
		// With an unbounded queue, work beyond the 16 core threads waits in the queue instead of
		// starting extra threads.
		executor = new ThreadPoolExecutor(16, 32, 3000, TimeUnit.MILLISECONDS, running_queue);
	}

	public static <T, V, W> void executeAsyncJob(final AsyncJob<T, V, W> job, final T... params) {
		executeAsyncJobOnExecutor(executor, job, params);
	}

	public static <T, V, W> void executeAsyncJobOnExecutor(final ThreadPoolExecutor executor, final AsyncJob<T, V, W> job, final T... params) {
		// Does nothing if alloc has not run yet, so the job never starts and none of its callbacks
		// fire.
		if (executor == null) {
			return;
		}

		// AsyncTask must be started on the main thread; from any other thread the start is posted
		// to the main looper and runs later.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			job.executeOnExecutor(executor, params);
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public final void run() {
					job.executeOnExecutor(executor, params);
				}
			});
		}
	}

	@SafeVarargs
	public static <T, V, W> void executeAsyncJobOnDefaultExecutor(final AsyncJob<T, V, W> job, final T... params) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			job.execute(params);
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public final void run() {
					job.execute(params);
				}
			});
		}
	}

	/**
	 * Sets the flag read by onPostExecute before asking AsyncTask to cancel, which interrupts the
	 * worker thread if it is running.
	 */
	public final void destroy() {
		cancelled = true;
		cancel(true);
	}

	@Override
	protected final void onPreExecute() {
		if (job_manager != null) {
			job_manager.add(this);
		}

		runOnUIInit();
	}

	@Override
	@SafeVarargs
	protected final W doInBackground(final T... params) {
		try {
			return runOnBackground(params);
		} catch (final Exception e) {
			status = Status.UNKNOWN_ERROR;
		}

		return null;
	}

	@Override
	protected final void onPostExecute(final W result) {
		// Unregisters first, so the manager no longer holds the job whichever callback runs next.
		finish();

		if (cancelled) {
			runOnUICancelled();
			return;
		}

		// NETWORK_ERROR is never set here; only a subclass can set it through the protected status
		// field.
		if (status == Status.UNKNOWN_ERROR) {
			runOnUIError(result);
		} else if (status == Status.NETWORK_ERROR) {
			runOnUINetworkError(result);
		} else {
			runOnUI(result);
		}
	}

	@Override
	protected final void onCancelled() {
		finish();
		runOnUICancelled();
	}

	private void finish() {
		if (job_manager == null) {
			return;
		}

		job_manager.remove(this);
	}

	protected void runOnUIInit() {}

	/**
	 * This method runs on background thread. DO NOT access any UI from here!
	 */
	protected abstract W runOnBackground(final T... params);

	/**
	 * This method runs on UI thread.
	 */
	protected abstract void runOnUI(final W result);

	/**
	 * This method runs on UI thread. Default implementation does nothing.
	 */
	protected void runOnUIError(final W result) {}

	/**
	 * This method runs on UI thread. Default implementation does nothing.
	 */
	protected void runOnUINetworkError(final W result) {}

	/** Runs on UI thread after the job was cancelled. Default implementation does nothing. */
	protected void runOnUICancelled() {}

	public static final class Status {
		public static final int OK = 1;
		public static final int UNKNOWN_ERROR = 2;
		public static final int NETWORK_ERROR = 3;
	}
}
