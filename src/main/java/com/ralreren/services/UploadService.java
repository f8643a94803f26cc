/*
 * Uploads locally changed stores, visits with their images, and schedule job templates and jobs to
 * the server, as a scheduled job that needs a network connection. signal() schedules the job once,
 * and onStartJob moves to the foreground and starts a Worker thread. The worker runs the three
 * phases in a fixed order, sets the shared static WORKING flags around each one, and reports
 * progress and screen refreshes back through the handler. Each phase records its own result in
 * SyncState. The overall result goes to finish_update, whose finishUpdate sets or clears the
 * upload timestamp, resets the flags, finishes the job and closes the database. wipe() stops the
 * worker at its next phase boundary, and that run ends through the same finishUpdate path.
 */
package com.ralreren.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ralreren.TheApplication;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.screen.UploadFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.JobTemplateStore;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.models.network.req.ReqUploadJobTemplates;
import com.ralreren.models.network.req.ReqUploadJobs;
import com.ralreren.models.network.req.ReqUploadStores;
import com.ralreren.models.network.req.ReqUploadVisitImage;
import com.ralreren.models.network.req.ReqUploadVisits;
import com.ralreren.models.network.res.ResUploadJobTemplates;
import com.ralreren.models.network.res.ResUploadJobs;
import com.ralreren.models.network.res.ResUploadStores;
import com.ralreren.models.network.res.ResUploadVisitImage;
import com.ralreren.models.network.res.ResUploadVisits;
import com.ralreren.models.transfer.JobTemplateTransfer;
import com.ralreren.models.transfer.JobTransfer;
import com.ralreren.models.transfer.StoreTransfer;
import com.ralreren.models.transfer.VisitImageTransfer;
import com.ralreren.models.transfer.VisitTransfer;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.Firebase;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.utilities.helpers.ServiceHelper;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;
import com.ralreren.utilities.persistent.SyncState;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

public final class UploadService extends JobService implements ServiceHelper.ServiceHelperListener
{
	/**
	 * Identifies this job to JobScheduler; signal() checks it so that a second schedule call does
	 * not add another job.
	 */
	private static final int JOB_ID = 1;
	/**
	 * These are indices into WORKING in run order, and index + 1 is the progress step reported
	 * after each phase; for example, finishing visits reports 2 of 3.
	 */
	public static final int STORES_INDEX = 0;
	public static final int VISITS_INDEX = 1;
	public static final int SCHEDULE_INDEX = 2;

	//Static.
	public static UploadService instance = null;

	/**
	 * Holds one flag per phase and is sized from the last index, so its length is 3 and it also
	 * serves as the progress maximum; it is cleared at class load and after every run.
	 */
	public static final boolean[] WORKING = new boolean[SCHEDULE_INDEX + 1];
	static
	{
		resetWorkingFlags();
	}

	private static void resetWorkingFlags()
	{
		Arrays.fill(WORKING, false);
	}

	/**
	 * When forced is true, the AppState upload-needed check is skipped; otherwise nothing is
	 * scheduled if no upload is needed or if a job with JOB_ID is already scheduled.
	 */
	public static void signal(final Context context, final boolean forced)
	{
		if (!forced && !AppState.isUploadNeeded(context))
		{
			return;
		}
		if (ServiceHelper.isJobScheduled(context, JOB_ID))
		{
			return;
		}
		final ComponentName component_name = new ComponentName(context, UploadService.class);
		final JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component_name);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
	}

	//Instance.
	private Worker worker;

	private Handler handler;
	private JobParameters job_parameters;
	private SQLiteDatabase db = null;

	//Helpers.
	private ServiceHelper.UpdateProgress update_progress;
	private ServiceHelper.FinishUpdate finish_update;

	/**
	 * Returning false tells JobScheduler that no work is running. Returning true keeps the job
	 * open until finishUpdate calls jobFinished after the worker ends. The handler is created on
	 * the thread that runs onStartJob, and later UI updates are posted to it.
	 */
	@Override
	public final boolean onStartJob(final JobParameters job_parameters)
	{
		//Check if logged in and permissions granted.
		if (!PermissionsHelper.validatePermissionsAndVersionUpdate(this) || !AppState.isLoggedIn(this))
		{
			stopSelf();
			return false;
		}
		//Working, go to foreground.
		handler = new Handler();
		this.job_parameters = job_parameters;
		startForeground(NotificationHelper.UPLOAD_SERVICE_NOTI_ID, NotificationHelper.getUploadServiceNotification(this, Integer.MIN_VALUE, Integer.MAX_VALUE));
		this.update_progress = new ServiceHelper.UpdateProgress(this);
		this.finish_update = new ServiceHelper.FinishUpdate(this);
		// The database opened here is released by closeDb, either from finishUpdate or from
		// onStopJob.
		this.db = Database.getInstance(this);
		worker = new Worker();
		worker.start();
		instance = this;
		return true;
	}

	/**
	 * The worker is only flagged and interrupted here, and it later reaches finishUpdate, which
	 * calls jobFinished. closeDb sets db to null, so the later closeDb in finishUpdate does
	 * nothing. Returning false asks JobScheduler not to reschedule.
	 */
	@Override
	public final boolean onStopJob(final JobParameters job_parameters)
	{
		//This will force finishUpdate, no need of JobFinished call here.
		wipe();
		closeDb();
		return false;
	}

	//Overrides.

	@Override
	public final Handler getHandler()
	{
		return handler;
	}

	@Override
	public final void updateProgress(final int progress, final int max)
	{
		NotificationHelper.invalidateUploadServiceNotification(this, progress, max);
	}

	/**
	 * Only the current instance clears the static reference and leaves the foreground. It reads
	 * worker.wiped, so it must run before worker is set to null below. A wiped run leaves the
	 * upload timestamp unchanged, and a failed run clears it so the upload screen refreshes.
	 */
	@Override
	public final void finishUpdate(final boolean success)
	{
		if (instance == this)
		{
			instance = null;
			stopForeground(true);
		}
		NotificationHelper.hideUpdateDataNotification(this);

		if (!worker.wiped)
		{
			if (!success)
			{
				//Just wipe the last sync date for the fragment to refresh.
				AppState.clearUploadTimestamp(this);

				NotificationHelper.showUploadServiceErrorNotification(this);
			}
			else
			{
				AppState.updateUploadTimestamp(this);
			}
		}
		else
		{
			//Finally check if the service was wiped because app is logged out.
			if (!AppState.isLoggedIn(this))
			{
				AppState.onLoggedOut(this);
			}
		}
		// Flags are cleared before updateUpload so that the upload screen shows no phase as
		// running.
		resetWorkingFlags();
		updateUpload();
		jobFinished(job_parameters, false);

		worker = null;
		update_progress = null;
		finish_update = null;
		job_parameters = null;

		closeDb();
	}

	/**
	 * Does nothing when no worker is active, for example before onStartJob or after finishUpdate.
	 */
	public final void wipe()
	{
		if (worker != null)
		{
			worker.wipe();
		}
	}

	private void closeDb()
	{
		if (db != null)
		{
			Database.close(db);
			db = null;
		}
	}

	private void onUploadStores()
	{
		update(VisitsFragment.class);
	}

	private void updateUpload()
	{
		update(UploadFragment.class);
	}

	/**
	 * Runs on the handler's thread, and only if the app is still running. The screen is
	 * invalidated and its content hidden only when its class equals screen_class exactly, so
	 * subclasses do not match.
	 */
	private void update(final Class<? extends IInvalidatable> screen_class)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//Make sure the app was not destroyed.
				final TheApplication application = (TheApplication)getApplication();
				if (!application.isAppRunning())
				{
					return;
				}
				//If any home screen, invalidate.
				FragmentScreen screen = application.controller.getFragmentScreen();
				if (screen != null)
				{
					if (screen.getClass().equals(screen_class))
					{
						((IInvalidatable)screen).invalidate();
						screen.hideContent();
					}
				}
			}
		});
	}

	//Workers.

	private final class Worker extends Thread
	{
		/**
		 * Set by wipe() from another thread. It is checked at every phase boundary in
		 * invalidateWorking and, after the run, in finishUpdate.
		 */
		private boolean wiped = false;

		@Override
		public final void run()
		{
			// Every phase runs even if an earlier one failed, and success ends up false if any
			// phase fails. For example, if stores fail and visits and schedule succeed, progress
			// still goes 1, 2, 3 of 3 and finishUpdate gets false. Any exception, including the
			// InterruptedException thrown for a wipe, ends the run with false.
			try
			{
				boolean success = true;
				//Handle stores.
				invalidateWorking(STORES_INDEX, true);
				if (!uploadStores())
				{
					success = false;
					SyncState.onStoresUpload(UploadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					//Force invalidate visits data here if needed before uploading it.
					onUploadStores();
					SyncState.onStoresUpload(UploadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(STORES_INDEX, false);
				update_progress.invokeOnUIThread(STORES_INDEX + 1, WORKING.length);

				//Handle visits.
				invalidateWorking(VISITS_INDEX, true);
				if (!uploadVisits())
				{
					success = false;
					SyncState.onVisitsUpload(UploadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					SyncState.onVisitsUpload(UploadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(VISITS_INDEX, false);
				update_progress.invokeOnUIThread(VISITS_INDEX + 1, WORKING.length);

				//Now upload schedule.
				invalidateWorking(SCHEDULE_INDEX, true);
				if (!uploadSchedule())
				{
					success = false;
					SyncState.onScheduleUpload(UploadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					SyncState.onScheduleUpload(UploadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(SCHEDULE_INDEX, false);
				update_progress.invokeOnUIThread(SCHEDULE_INDEX + 1, WORKING.length);
				finish_update.invokeOnUIThread(success);
			}
			catch (final Exception e)
			{
				finish_update.invokeOnUIThread(false);
				if (!wiped)
				{
					Firebase.reportExceptionToFirebase(UploadService.this, e, "Unable to upload the data");
				}
			}
		}

		/**
		 * The timestamp is taken before stores are read, so edits made during the upload fall
		 * after it and are picked up next time. The response maps each local id to a server id. A
		 * null or MIN_VALUE entry fails the phase, but the other ids are still applied, and the
		 * timestamp is saved whenever the response is valid.
		 */
		private boolean uploadStores()
		{
			final long last_sync_timestamp = System.currentTimeMillis();
			final StoreTransfer[] stores = Store.allUpload(UploadService.this, SyncState.getStoresLastUploadTimestamp(UploadService.this));
			if (stores.length == 0)
			{
				return true;
			}
			//Upload.
			boolean success = true;
			final ReqUploadStores req_object = new ReqUploadStores(stores);
			final ResUploadStores req_response = NetworkManager.getSync(NetworkManager.send(getApplication(), req_object, new ResUploadStores()));
			if (req_response != null && req_response.decoded_response.isValid())
			{
				synchronized (ServiceHelper.UPDATE_STORES_LOCK)
				{
					for (final Map.Entry<Integer, Integer> entry : req_response.decoded_response.obj.entrySet())
					{
						if (entry.getValue() != null && entry.getValue() != Integer.MIN_VALUE)
						{
							Store.updateServerId(UploadService.this, entry.getKey(), entry.getValue());
						}
						else
						{
							success = false;
						}
					}
				}
				//Must update also visits and job templates here.
				synchronized (ServiceHelper.UPDATE_VISITS_LOCK)
				{
					// Visits and job template stores take the new store server ids, each under its
					// own lock.
					Visit.updateStoreIds(UploadService.this);
				}
				synchronized (ServiceHelper.UPDATE_JOB_TEMPLATE_LOCK)
				{
					//TODO: can lock UPDATE_JOB_LOCK here too
					JobTemplateStore.updateStoreIds(UploadService.this);
				}
				SyncState.onStoresUpload(UploadService.this, last_sync_timestamp);
			}
			else
			{
				success = false;
			}
			return success;
		}

		/**
		 * The images step runs even if the data step failed, because it is evaluated before the &&
		 * with the earlier result. The visits timestamp is saved only if both steps succeed.
		 */
		private boolean uploadVisits()
		{
			final long last_sync_timestamp = System.currentTimeMillis();
			boolean success = uploadVisitsData();
			success = uploadVisitsImages() && success;
			if (success)
			{
				SyncState.onVisitsUpload(UploadService.this, last_sync_timestamp);
			}
			return success;
		}

		/**
		 * Sends one request per visit, so a failed visit does not stop the rest. A failure reports
		 * the visit id, its end time, whether the cookie is present and the raw server response.
		 */
		private boolean uploadVisitsData()
		{
			boolean success = true;
			final VisitTransfer[] visits = Visit.allUploadData(UploadService.this);
			if (visits.length == 0)
			{
				return success;
			}
			//Upload.
			for (int i = 0; i < visits.length; i++)
			{
				final ReqUploadVisits req_object = new ReqUploadVisits(new VisitTransfer[] {visits[i]});
				final ResUploadVisits req_response = NetworkManager.getSync(NetworkManager.send(getApplication(), req_object, new ResUploadVisits()));
				if (req_response != null
						&& req_response.decoded_response.isValid())
				{
					synchronized (ServiceHelper.UPDATE_VISITS_LOCK)
					{
						for (final Map.Entry<Integer, Integer> entry : req_response.decoded_response.obj.entrySet())
						{
							if (entry.getValue() != null && entry.getValue() != Integer.MIN_VALUE)
							{
								Visit.updateOnUpload(UploadService.this, entry.getKey(), entry.getValue());
							}
							else
							{
								success = false;
								Firebase.reportDataToFirebase(UploadService.this, "Wrong visit server id: " + entry.getValue());
							}
						}
					}
				}
				else
				{
					success = false;
					//Try to extract as much info as possible.
					String msg = "Unable to upload visit " + visits[i].id + ";" + visits[i].end_time + ";";
					final HttpCookie cookie = CookieWrapper.getByName(UploadService.this, "catn");
					if (cookie != null)
					{
						//Only report that the cookie is set, never its value.
						msg += "Value: present.";
					}
					if (req_response != null)
					{
						msg += "Response from server: " + req_response.raw_response;
					}
					Firebase.reportDataToFirebase(UploadService.this, msg);
				}
			}
			return success;
		}

		/**
		 * One request object and one response object are reused for every image, and each image is
		 * sent separately. On success the image's url and thumbnail_url come from the response.
		 * Every visit's images are saved back through updateImagesAfterUpload, even when some
		 * uploads failed.
		 */
		private boolean uploadVisitsImages()
		{
			boolean success = true;
			final Visit[] visits = Visit.allUploadImages(UploadService.this);
			if (visits.length == 0)
			{
				return success;
			}

			//Upload.
			final ReqUploadVisitImage req_object = new ReqUploadVisitImage(null);
			//Set your response object.
			final ResUploadVisitImage req_response = new ResUploadVisitImage();
			final LinkedList<VisitImage> images = new LinkedList<>();

			//Visits and their images are walked from the last to the first.
			for (int i = visits.length - 1; i >= 0; i--)
			{
				final Visit visit = visits[i];
				// Walking backwards, each image goes to the front of images, so the rebuilt list
				// keeps the visit's order.
				images.clear();

				for (int j = visit.images.size() - 1; j >= 0; j--)
				{
					final VisitImage image = visit.images.get(j);
					req_object.data = VisitImageTransfer.fromImage(visit, image);
					// Images with no transfer data are not sent but are still kept in the rebuilt
					// list.
					if (req_object.data != null)
					{
						final ResUploadVisitImage image_response = NetworkManager.getSync(NetworkManager.send(getApplication(), req_object, req_response));
						if (image_response != null && image_response.decoded_response.isValid())
						{
							image.url = image_response.decoded_response.obj.filename;
							image.thumbnail_url = image_response.decoded_response.obj.thumb_path;
						}
						else
						{
							success = false;
							//Try to extract as much info as possible.
							String msg = "Unable to upload image for visit " + visit.server_visit_id
									+ "-" + req_object.data.ref_id + "-" + req_object.data.filename + ".";
							if (image_response != null)
							{
								msg += "Response from server: " + image_response.raw_response + "|";
							}
							// An empty payload is reported together with whether the stored file
							// exists and its length, to tell a missing file from an empty one.
							// Errors while checking the file are ignored so that the report is
							// still sent.
							if (req_object.data.bts == null || req_object.data.bts.length() == 0)
							{
								msg += "Zero image: ";
								try
								{
									final File image_file = new File(visit.getStorageDir() + image.name);
									msg += String.format("%s;%s", image_file.exists(), image_file.length());
								}
								catch (final Exception ignorable)
								{

								}
								msg += "|";
							}
							else
							{
								msg += "Image size: " + req_object.data.bts.length() + ".";
							}
							Firebase.reportDataToFirebase(UploadService.this, msg);
						}
					}
					//Copy this image in the list.
					images.addFirst(image);
				}
				//Copy over all images.
				visit.images = new ArrayList<>(images.size());
				visit.images.addAll(images);
				visit.updateImagesAfterUpload(UploadService.this);
			}
			return success;
		}

		/**
		 * Job templates are uploaded before jobs because Job.updateJobTemplateIds writes the new
		 * template ids into jobs before jobs are read. Both reads use the schedule timestamp from
		 * before this phase, since it is updated only at the end.
		 */
		private boolean uploadSchedule()
		{
			final long last_sync_timestamp = System.currentTimeMillis();
			boolean success = uploadScheduleJobTemplates();
			success = uploadScheduleJobs() && success;
			if (success)
			{
				SyncState.onScheduleUpload(UploadService.this, last_sync_timestamp);
			}
			return success;
		}

		private boolean uploadScheduleJobTemplates()
		{
			boolean success = true;
			final JobTemplateTransfer[] job_templates = JobTemplate.allUpload(UploadService.this, SyncState.getScheduleLastUploadTimestamp(UploadService.this));
			if (job_templates.length == 0)
			{
				return success;
			}
			//Upload.
			final ReqUploadJobTemplates req_object = new ReqUploadJobTemplates(job_templates);
			final ResUploadJobTemplates req_response = NetworkManager.getSync(NetworkManager.send(getApplication(), req_object, new ResUploadJobTemplates()));
			if (req_response != null && req_response.decoded_response.isValid())
			{
				synchronized (ServiceHelper.UPDATE_JOB_TEMPLATE_LOCK)
				{
					for (final Map.Entry<Integer, Integer> entry : req_response.decoded_response.obj.entrySet())
					{
						if (entry.getValue() != null && entry.getValue() != Integer.MIN_VALUE)
						{
							JobTemplate.updateServerId(UploadService.this, entry.getKey(), entry.getValue());
						}
						else
						{
							success = false;
						}
					}
				}
				//Must update also jobs here.
				synchronized (ServiceHelper.UPDATE_JOB_LOCK)
				{
					Job.updateJobTemplateIds(UploadService.this);
				}
			}
			else
			{
				success = false;
			}
			return success;
		}

		/**
		 * Follows the same pattern as job templates: one batch request, server ids applied under
		 * UPDATE_JOB_LOCK, and a null or MIN_VALUE entry failing the phase without skipping the
		 * other entries.
		 */
		private boolean uploadScheduleJobs()
		{
			boolean success = true;
			final JobTransfer[] jobs = Job.allUpload(UploadService.this, SyncState.getScheduleLastUploadTimestamp(UploadService.this));
			if (jobs.length == 0)
			{
				return success;
			}
			//Upload.
			final ReqUploadJobs req_object = new ReqUploadJobs(jobs);
			final ResUploadJobs req_response = NetworkManager.getSync(NetworkManager.send(getApplication(), req_object, new ResUploadJobs()));
			if (req_response != null && req_response.decoded_response.isValid())
			{
				synchronized (ServiceHelper.UPDATE_JOB_LOCK)
				{
					for (final Map.Entry<Integer, Integer> entry : req_response.decoded_response.obj.entrySet())
					{
						if (entry.getValue() != null && entry.getValue() != Integer.MIN_VALUE)
						{
							Job.updateServerId(UploadService.this, entry.getKey(), entry.getValue());
						}
						else
						{
							success = false;
						}
					}
				}
			}
			else
			{
				success = false;
			}
			return success;
		}

		/**
		 * Acts as the cancel point. Once wiped is set, the next flag change throws, and run jumps
		 * to its catch. Each change also posts an upload screen refresh.
		 */
		private void invalidateWorking(final int index, final boolean value) throws InterruptedException
		{
			if (wiped)
			{
				throw new InterruptedException();
			}
			WORKING[index] = value;
			updateUpload();
		}

		/**
		 * The flag is set before interrupt(), so the worker sees wiped as true when the interrupt
		 * reaches it.
		 */
		public final void wipe()
		{
			wiped = true;
			interrupt();
		}
	}
}
