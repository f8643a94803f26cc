/*
 * Downloads seven data sections from the server one after another on a background thread, stores
 * each in the local database, and refreshes any matching screen that is showing. signal()
 * schedules the job only when a download is forced or due and no job with the same id is already
 * pending. onStartJob checks permissions and login, shows a foreground notification, opens the
 * database and starts a Worker, which sets the shared static WORKING flags around each section,
 * posts progress and passes the overall result to finish_update. wipe() flags the Worker and
 * interrupts it, so the run aborts at its next section boundary, and finishUpdate then records
 * nothing about success or failure.
 */
package com.ralreren.services;

import android.app.Application;
import android.app.Notification;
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
import com.ralreren.fragments.screen.DownloadFragment;
import com.ralreren.fragments.screen.JobCreditFragment;
import com.ralreren.fragments.screen.PollsFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.StoreCreditFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.fragments.screen.VisitProductsFragment;
import com.ralreren.fragments.screen.VisitProductsPickFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.JobTemplateStore;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.network.req.ReqDownloadJobTemplates;
import com.ralreren.models.network.req.ReqDownloadJobs;
import com.ralreren.models.network.req.ReqDownloadManufacturers;
import com.ralreren.models.network.req.ReqDownloadPolls;
import com.ralreren.models.network.req.ReqDownloadSettings;
import com.ralreren.models.network.req.ReqDownloadStoreInfo;
import com.ralreren.models.network.req.ReqDownloadStores;
import com.ralreren.models.network.req.ReqDownloadVisits;
import com.ralreren.models.network.res.ResDownloadJobTemplates;
import com.ralreren.models.network.res.ResDownloadJobs;
import com.ralreren.models.network.res.ResDownloadManufacturers;
import com.ralreren.models.network.res.ResDownloadPolls;
import com.ralreren.models.network.res.ResDownloadSettings;
import com.ralreren.models.network.res.ResDownloadStoreInfo;
import com.ralreren.models.network.res.ResDownloadStores;
import com.ralreren.models.network.res.ResDownloadVisits;
import com.ralreren.models.transfer.JobTemplateTransfer;
import com.ralreren.models.transfer.JobTransfer;
import com.ralreren.models.transfer.ManufacturerTransfer;
import com.ralreren.models.transfer.PollTransfer;
import com.ralreren.models.transfer.SettingsTransfer;
import com.ralreren.models.transfer.StoreInfoTransfer;
import com.ralreren.models.transfer.StoreTransfer;
import com.ralreren.models.transfer.VisitTransfer;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.Firebase;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.utilities.helpers.ServiceHelper;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;
import com.ralreren.utilities.persistent.SyncState;

import java.util.Arrays;
import java.util.LinkedList;

public final class DownloadService extends JobService implements ServiceHelper.ServiceHelperListener
{
	// index in WORKING array
	// used for progress as well
	public static final int STORE_INFO_INDEX = 0;
	/**
	 * Each index doubles as a progress value: when a section ends, the index of the next section
	 * is posted as progress out of WORKING.length (7), so finishing store info posts 1/7 and
	 * finishing settings posts 7/7.
	 */
	public static final int STORES_INDEX 	 = 1;
	public static final int POLLS_INDEX 	 = 2;
	public static final int VISITS_INDEX 	 = 3;
	public static final int MANUFACTURERS_INDEX = 4;
	public static final int SCHEDULE_INDEX   = 5;
	public static final int SETTINGS_INDEX   = 6;
	
	// true if 'index' section is being downloaded
	public static final boolean[] WORKING = new boolean[7];
	
	/**
	 * Called when the class loads and again in finishUpdate, so no section stays marked as working
	 * after a cancelled or failed run.
	 */
	private static void resetWorkingFlags()
	{
		Arrays.fill(WORKING, false);
	}
	
	/**
	 * Assigned only after the worker has started. finishUpdate clears it only while it still
	 * refers to the finishing service.
	 */
	public static DownloadService instance;
	
	/**
	 * The same id is used to schedule and to check for a pending job, so a second signal while one
	 * is pending is dropped.
	 */
	private static final int JOB_ID = 0;
	
	static
	{
		resetWorkingFlags();
	}
	
	/**
	 * An unforced signal returns early unless AppState reports a download is due. A forced signal
	 * skips that check but still does not schedule a second job while one is pending.
	 */
	public static void signal(final Context context, final boolean forced)
	{
		// if download should not be forced we should check if it's necessary
		if(!forced)
		{
			if(!AppState.isDownloadNeeded(context))
			{
				return;
			}
		}
		
		// check if the job is already scheduled
		if(ServiceHelper.isJobScheduled(context, JOB_ID))
		{
			return;
		}
		
		final ComponentName component_name = new ComponentName(context, DownloadService.class);
		
		final JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component_name);
		// The job only runs once some network connection is available.
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		
		((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
	}
	
	/**
	 * Created in onStartJob, which JobService calls on the main thread, so runnables posted from
	 * the worker through update() touch fragments on that thread.
	 */
	private Handler handler;
	
	/**
	 * Kept so finishUpdate can pass it to jobFinished.
	 */
	private JobParameters job_parameters;
	
	private ServiceHelper.UpdateProgress update_progress;
	private ServiceHelper.FinishUpdate finish_update;
	
	private Worker worker;
	
	/**
	 * Opened in onStartJob and closed by whichever runs first, finishUpdate or onStopJob. closeDb
	 * nulls it, so the second call does nothing.
	 */
	private SQLiteDatabase db = null;
	
	@Override
	public final boolean onStartJob(final JobParameters parameters)
	{
		// Returning false tells the scheduler no work is pending, so the worker and notification
		// are never created.
		if(!PermissionsHelper.validatePermissionsAndVersionUpdate(this) || !AppState.isLoggedIn(this))
		{
			stopSelf();
			return false;
		}
		
		handler = new Handler();
		
		job_parameters = parameters;
		
		final Notification notification = NotificationHelper.getDownloadServiceNotification(this, Integer.MIN_VALUE, Integer.MAX_VALUE);
		startForeground(NotificationHelper.DOWNLOAD_SERVICE_NOTI_ID, notification);
		
		update_progress = new ServiceHelper.UpdateProgress(this);
		finish_update = new ServiceHelper.FinishUpdate(this);
		
		db = Database.getInstance(this);
		
		worker = new Worker();
		worker.start();
		instance = this;
		
		// Returning true keeps the job alive while the worker runs, until finishUpdate calls
		// jobFinished.
		return true;
	}
	
	@Override
	public final boolean onStopJob(final JobParameters job_parameters)
	{
		// wipe makes the worker throw at its next section boundary. Returning false asks the
		// scheduler not to reschedule the job.
		wipe();
		closeDb();
		return false;
	}
	
	@Override
	public final Handler getHandler()
	{
		return handler;
	}

	@Override
	public final void updateProgress(final int progress, final int max)
	{
		NotificationHelper.invalidateDownloadServiceNotification(this, progress, max);
	}
	
	@Override
	public final void finishUpdate(final boolean status)
	{
		// stopForeground runs only when instance still points at this service. Otherwise the
		// reference and the notification are left alone.
		if(instance == this)
		{
			instance = null;
			
			stopForeground(true);
		}
		
		// A normal run clears the download timestamp and shows an error notification on failure,
		// or stores a new timestamp on success. A wiped run records neither, and only completes
		// the logout if the user is no longer logged in.
		if(!worker.wiped)
		{
			if(!status)
			{
				AppState.clearDownloadTimestamp(this);
				NotificationHelper.showDownloadServiceErrorNotification(this);
			}
			else
			{
				AppState.updateDownloadTimestamp(this);
			}
		}
		else if(!AppState.isLoggedIn(this))
		{
			AppState.onLoggedOut(this);
		}
		
		// All flags are cleared before DownloadFragment is refreshed, so it never shows a section
		// as still running.
		resetWorkingFlags();
		updateDownload();
		
		// The job is not rescheduled. A later download needs a new signal().
		jobFinished(job_parameters, false);
		
		worker = null;
		update_progress = null;
		finish_update = null;
		
		job_parameters = null;
		
		closeDb();
	}
	
	public final void wipe()
	{
		if(worker != null)
		{
			worker.wipe();
		}
	}
	
	private void closeDb()
	{
		if(db != null)
		{
			Database.close(db);
			db = null;
		}
	}

	private void updateStoreInfo()
	{
		update(StoreCreditFragment.class);
	}
	
	/**
	 * StoreCreditFragment is refreshed here as well, alongside the stores list.
	 */
	private void updateStores()
	{
		update(StoresFragment.class);
		
		update(StoreCreditFragment.class);
	}

	private void updatePolls()
	{
		update(PollsFragment.class);
	}
	
	private void updateVisits()
	{
		update(VisitFragment.class);
		update(VisitProductsFragment.class);
		update(VisitPollFragment.class);
		update(VisitProductsPickFragment.class);
		update(VisitsFragment.class);
	}

	private void updateSchedule()
	{
		update(ScheduleCalendarFragment.class);
		update(JobCreditFragment.class);
	}
	
	/**
	 * Settings carry permissions, so the screens that read them are refreshed.
	 */
	private void updateSettings()
	{
		update(StoresFragment.class);
		update(VisitFragment.class);
		update(VisitPollFragment.class);
		update(VisitProductsFragment.class);
	}

	private void updateDownload()
	{
		update(DownloadFragment.class);
	}
	
	/**
	 * Posts to the main thread. The runnable does nothing unless the app is running and the
	 * current screen's class equals fragment_class exactly, so a subclass never matches. A
	 * matching screen is invalidated and then has hideContent() called.
	 */
	private void update(final Class<? extends IInvalidatable> fragment_class)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final TheApplication application = (TheApplication)getApplication();
				if(!application.isAppRunning())
				{
					return;
				}
				
				final FragmentScreen fragment_screen = application.controller.getFragmentScreen();
				if(fragment_screen == null || !fragment_screen.getClass().equals(fragment_class))
				{
					return;
				}
				
				((IInvalidatable)fragment_screen).invalidate();
				fragment_screen.hideContent();
			}
		});
	}
	
	private final class Worker extends Thread
	{
		/**
		 * Volatile because wipe() sets it from another thread while run() and invalidateWorking()
		 * read it on the worker thread.
		 */
		private volatile boolean wiped = false;
		
		@Override
		public final void run()
		{
			// One failed section sets ok to false but does not stop the later ones. Each section
			// is recorded as SUCCESSFUL or UNSUCCESSFUL in SyncState, and only successful sections
			// refresh screens.
			boolean ok = true;
			
			try
			{
				invalidateWorking(STORE_INFO_INDEX, true);
				if(!downloadStoreInfo())
				{
					ok = false;
					SyncState.onStoreInfoDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updateStoreInfo();
					SyncState.onStoreInfoDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(STORE_INFO_INDEX, false);
				update_progress.invokeOnUIThread(STORES_INDEX, WORKING.length);
				
				invalidateWorking(STORES_INDEX, true);
				if(!downloadStores())
				{
					ok = false;
					SyncState.onStoresDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updateStores();
					SyncState.onStoresDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(STORES_INDEX, false);
				update_progress.invokeOnUIThread(POLLS_INDEX, WORKING.length);

				invalidateWorking(POLLS_INDEX, true);
				if(!downloadPolls())
				{
					ok = false;
					SyncState.onPollsDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updatePolls();
					SyncState.onPollsDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(POLLS_INDEX, false);
				update_progress.invokeOnUIThread(VISITS_INDEX, WORKING.length);
				
				invalidateWorking(VISITS_INDEX, true);
				if(!downloadVisits())
				{
					ok = false;
					SyncState.onVisitsDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updateVisits();
					SyncState.onVisitsDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(VISITS_INDEX, false);
				update_progress.invokeOnUIThread(MANUFACTURERS_INDEX, WORKING.length);
				
				invalidateWorking(MANUFACTURERS_INDEX, true);
				if(!downloadManufacturers())
				{
					ok = false;
					SyncState.onManufacturersDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					// Manufacturers have no screen to refresh here.
					SyncState.onManufacturersDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(MANUFACTURERS_INDEX, false);
				update_progress.invokeOnUIThread(SCHEDULE_INDEX, WORKING.length);
				
				invalidateWorking(SCHEDULE_INDEX, true);
				if(!downloadSchedule())
				{
					ok = false;
					SyncState.onScheduleDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updateSchedule();
					SyncState.onScheduleDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(SCHEDULE_INDEX, false);
				update_progress.invokeOnUIThread(SETTINGS_INDEX, WORKING.length);
				
				invalidateWorking(SETTINGS_INDEX, true);
				if(!downloadSettings())
				{
					ok = false;
					SyncState.onSettingsDownload(DownloadService.this, SyncState.UNSUCCESSFUL);
				}
				else
				{
					updateSettings();
					SyncState.onSettingsDownload(DownloadService.this, SyncState.SUCCESSFUL);
				}
				invalidateWorking(SETTINGS_INDEX, false);
				update_progress.invokeOnUIThread(WORKING.length, WORKING.length);
				
				// The reminder is shown only when AppState allows it and daily tasks exist. It is
				// then marked as shown in AppState.
				if(AppState.shouldDisplayScheduleDailyReminderNotification(DownloadService.this))
				{
					if(JobTemplate.hasDailyTasks(DownloadService.this))
					{
						NotificationHelper.showScheduleDailyReminderNotification(DownloadService.this);
						AppState.onDisplayScheduleDailyReminderNotification(DownloadService.this);
					}
				}
				
				finish_update.invokeOnUIThread(ok);
			}
			catch(final Exception exception)
			{
				finish_update.invokeOnUIThread(false);
				if(!wiped)
				{
					Firebase.reportExceptionToFirebase(DownloadService.this, exception, "Unable to download the data");
				}
			}
		}
		
		private boolean downloadStoreInfo()
		{
			// If the response is null or its decoded payload is not valid, the method returns
			// false before anything is written locally.
			final ResDownloadStoreInfo response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadStoreInfo(), new ResDownloadStoreInfo()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			StoreInfoTransfer.toStoreInfo(response.decoded_response.obj).update(DownloadService.this);
			
			SyncState.onStoreInfoDownload(DownloadService.this);
			
			return true;
		}
		
		private boolean downloadStores()
		{
			final ResDownloadStores response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadStores(), new ResDownloadStores()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			// Collects the local id of every store in the response. Markinactive then receives
			// this list after the loop.
			final LinkedList<Integer> stores = new LinkedList<>();
			
			// The merge of all stores and the inactive marking run under one lock, so other
			// holders of UPDATE_STORES_LOCK never see a half-merged state.
			synchronized(ServiceHelper.UPDATE_STORES_LOCK)
			{
				for(final StoreTransfer store_transfer : response.decoded_response.obj)
				{
					final Store server_store = store_transfer.toStore();
					
					final Store local_store = Store.instanceForUpdateByServerId(DownloadService.this, server_store.server_store_id);
					if(local_store != null)
					{
						stores.add(local_store.store_id);
						
						// The server copy replaces the local row, under the local store_id, only
						// if it is strictly newer. For example, local 100 and server 120
						// overwrite, while equal timestamps keep the local row.
						if(local_store.last_update_timestamp < server_store.last_update_timestamp)
						{
							server_store.store_id = local_store.store_id;
							server_store.credit(DownloadService.this);
						}
					}
					else
					{
						server_store.credit(DownloadService.this);
						// store_id is read after credit() has stored the new store.
						stores.add(server_store.store_id);
					}
				}
				// Receives the ids of every store the server sent. With an empty response the list
				// is empty.
				Store.markLocalAsInactive(DownloadService.this, stores);
			}
			
			SyncState.onStoresDownload(DownloadService.this);
			
			return true;
		}
		
		private boolean downloadPolls()
		{
			final ResDownloadPolls response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadPolls(), new ResDownloadPolls()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			for(final PollTransfer poll : response.decoded_response.obj)
			{
				poll.toPoll().updateFromServer(DownloadService.this);
			}
			
			SyncState.onPollsDownload(DownloadService.this);
			
			return true;
		}
		
		private boolean downloadVisits()
		{
			final ResDownloadVisits response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadVisits(), new ResDownloadVisits()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			synchronized(ServiceHelper.UPDATE_VISITS_LOCK)
			{
				for(final VisitTransfer visit_transfer : response.decoded_response.obj)
				{
					// Every visit is credited before updateStoreIds and the month-old deletion
					// run, so both see the complete download.
					final Visit visit = visit_transfer.toVisit(DownloadService.this);
					visit.creditFromDownload(DownloadService.this, visit_transfer.store_id);
				}
				
				Visit.updateStoreIds(DownloadService.this);
				Visit.deleteVisitsOlderThanAMonth(DownloadService.this);
			}
			
			SyncState.onVisitsDownload(DownloadService.this);
			
			return true;
		}
		
		private boolean downloadManufacturers()
		{
			final ResDownloadManufacturers response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadManufacturers(), new ResDownloadManufacturers()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			for(final ManufacturerTransfer manufacturer_transfer : response.decoded_response.obj)
			{
				manufacturer_transfer.toManufacturer().credit(DownloadService.this);
			}
			
			SyncState.onManufacturersDownload(DownloadService.this);
			
			return true;
		}
		
		private boolean downloadSchedule()
		{
			// Both requests always run, even when the templates fail. The schedule counts as
			// downloaded only if both succeed.
			final boolean series_downloaded = downloadJobTemplates();
			final boolean tasks_downloaded  = downloadJobs();
			
			final boolean complete_download = series_downloaded && tasks_downloaded;
			if(complete_download)
			{
				SyncState.onScheduleDownload(DownloadService.this);
			}
			
			return complete_download;
		}
		
		private boolean downloadJobTemplates()
		{
			final ResDownloadJobTemplates response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadJobTemplates(), new ResDownloadJobTemplates()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			synchronized(ServiceHelper.UPDATE_JOB_LOCK)
			{
				for(final JobTemplateTransfer job_template_transfer : response.decoded_response.obj)
				{
					final JobTemplate job_template = job_template_transfer.toJobTemplate();
					job_template.creditFromDownload(DownloadService.this, job_template_transfer.store_ids);
				}
				
				// This runs after all templates are credited, so job rows can be matched to them.
				Job.updateJobTemplateIds(DownloadService.this);
			}
			
			return true;
		}
		
		private boolean downloadJobs()
		{
			final ResDownloadJobs response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadJobs(), new ResDownloadJobs()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			synchronized(ServiceHelper.UPDATE_JOB_TEMPLATE_LOCK)
			{
				for(final JobTransfer job_transfer : response.decoded_response.obj)
				{
					final Job job = job_transfer.toJob();
					job.creditFromDownload(DownloadService.this, job_transfer.j_t_id);
				}
				
				// Runs once per download, after every job is credited.
				JobTemplateStore.updateStoreIds(DownloadService.this);
			}
			
			return true;
		}
		
		private boolean downloadSettings()
		{
			final ResDownloadSettings response = NetworkManager.getSync(NetworkManager.send(getApplication(), new ReqDownloadSettings(), new ResDownloadSettings()));
			if(response == null || !response.decoded_response.isValid())
			{
				return false;
			}
			
			final Application application = getApplication();
			
			// Permissions are reset first, so any permission missing from the response keeps its
			// reset value. Flags with no case are ignored.
			AppState.resetPermissions(application);
			for(final SettingsTransfer settings_transfer : response.decoded_response.obj)
			{
				switch(settings_transfer.flag)
				{
					case 7:
						AppState.setPermissionAddTask(application, settings_transfer.getIntValue());
						break;
						
					case 6:
						AppState.setPermissionAddSubtask(application, settings_transfer.getIntValue());
						break;
						
					case 2:
						AppState.setPermissionAddStore(application, settings_transfer.getIntValue());
						break;
						
					case 8:
						AppState.setPermissionAddImageFromLibrary(application, settings_transfer.getIntValue());
						break;
						
					case 3:
						AppState.setPermissionVisitImages(application, settings_transfer.getIntValue());
						break;
						
					case 4:
						AppState.setPermissionVisitEdit(application, settings_transfer.getIntValue());
						break;
						
					// The value is converted to milliseconds before storing, so 900 becomes
					// 900000.
					case 9:
						// period is sent in seconds
						AppState.setPermissionVisitEditPeriod(application, settings_transfer.getValueAsInt() * 1000);
						break;
						
					case 5:
						AppState.setPermissionFinishPollWithoutData(application, settings_transfer.getIntValue());
						break;
				}
			}
			
			return true;
		}
		
		/**
		 * This is the only cancellation check. It runs before every flag change, so a wiped worker
		 * throws when a section starts or ends. Otherwise it stores the flag and refreshes
		 * DownloadFragment.
		 */
		private void invalidateWorking(final int index, final boolean status) throws InterruptedException
		{
			if(wiped)
			{
				throw new InterruptedException();
			}
			
			WORKING[index] = status;
			
			updateDownload();
		}
		
		/**
		 * The flag is set before interrupting, so the next invalidateWorking throws.
		 */
		public final void wipe()
		{
			wiped = true;
			interrupt();
		}
	}
}
