package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralreren.fragments.screen.DownloadFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.UploadFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.services.DownloadService;
import com.ralreren.services.FirebaseService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.persistent.AppState;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-13: download, upload, background sync, push messages, error reports. */
@Config(qualifiers = "h800dp") // the whole drawer on the screen
public class SyncTest extends AppTest {

	private static final int DRAWER_DOWNLOAD = 5, DRAWER_UPLOAD = 6;

	// ---- helpers -------------------------------------------------------------------------------

	/** The list of the current screen. */
	private static RecyclerView list(final TheActivity a) {
		final List<RecyclerView> lists = views(screen(a).getView(), RecyclerView.class);
		return lists.isEmpty() ? null : lists.get(0);
	}

	/** The status column of each row of the Download or Upload screen, as its adapter binds them. */
	private static List<String> statuses(final TheActivity a) {
		final RecyclerView list = list(a);
		final RecyclerView.Adapter adapter = list.getAdapter();
		final List<String> result = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			final RecyclerView.ViewHolder vh = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(vh, i);
			assertFalse(text(vh.itemView, R.id.last_sync_date).equals(a.getString(R.string.sync_never)));
			result.add(text(vh.itemView, R.id.status));
		}
		return result;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The notification shown with that title, or null. */
	private Notification notification(final int title) {
		for (final Notification n : shadowOf(notificationManager()).getAllNotifications())
			if (app().getString(title).equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
		return null;
	}

	/** The simple names of the services of the scheduled jobs. */
	private TreeSet<String> pendingJobs() {
		final TreeSet<String> names = new TreeSet<>();
		for (final JobInfo job : ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
			names.add(job.getService().getShortClassName().replace(".services.", ""));
		return names;
	}

	private static TreeSet<String> names(final String... names) {
		return new TreeSet<>(List.of(names));
	}

	/** The app's alarm with that action, as the host's AlarmManager holds it, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(final String action) {
		for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		return null;
	}

	/** The host's AlarmManager fires the app's alarm with that action. */
	private void fireAlarm(final String action) {
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
		idle();
	}

	/** The names of the visits' images, in their order. */
	private static String imageNames(final Visit[] visits) {
		final StringBuilder names = new StringBuilder();
		for (final Visit v : visits) for (final VisitImage i : v.images) names.append(i.name).append(' ');
		return names.toString();
	}

	/** The system delivers a Firebase data message with that id. */
	private static void push(final String id) {
		Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app").addData("id", id).build());
		idle();
	}

	// ---- 9. download ---------------------------------------------------------------------------

	/**
	 * Download screen action: the seven sections run with a progress notification (indeterminate,
	 * then 7 of 7), the rows show success and the sync time, and the data is on the screens.
	 */
	@Test public void downloadRunsSevenSectionsWithProgress() throws Exception {
		final TheActivity a = loggedIn();
		assertEquals(server.state().getAsJsonArray("stores").size(), list(a).getAdapter().getItemCount());
		drawer(a, DRAWER_DOWNLOAD);
		assertTrue(screen(a) instanceof DownloadFragment);
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.DOWNLOAD));
		assertEquals(a.getString(R.string.sync_network_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(names("DownloadService"), pendingJobs());

		// The host starts the job; the main looper runs one task at a time to see the notification.
		((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
		Robolectric.buildService(DownloadService.class).create().get().onStartJob(null);
		final List<String> progress = new ArrayList<>();
		final ShadowLooper looper = shadowOf(Looper.getMainLooper());
		final long end = System.currentTimeMillis() + 20000;
		do {
			final Notification n = shadowOf(notificationManager()).getNotification(NotificationHelper.DOWNLOAD_SERVICE_NOTI_ID);
			if (n != null) {
				assertEquals(a.getString(R.string.nt_update_service_working_title), n.extras.getString(Notification.EXTRA_TITLE));
				final String p = n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "?" : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
				if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(p)) progress.add(p);
			}
			if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
		} while (DownloadService.instance != null && System.currentTimeMillis() < end);
		idle();
		assertEquals("?", progress.get(0));
		assertEquals("7/7", progress.get(progress.size() - 1));
		assertNull(shadowOf(notificationManager()).getNotification(NotificationHelper.DOWNLOAD_SERVICE_NOTI_ID));

		final String ok = a.getString(R.string.sync_successful);
		assertEquals(List.of(ok, ok, ok, ok, ok, ok, ok), statuses(a));
		assertNotNull(notification(R.string.nt_schedule_daily_reminder_title)); // a task due today in the seed
		drawer(a, 4); // Polls: the server's active polls
		waitUntil(() -> list(a) != null);
		int active = 0;
		for (final JsonElement p : server.state().getAsJsonArray("polls")) active += p.getAsJsonObject().get("active").getAsInt();
		assertEquals(active, list(a).getAdapter().getItemCount());
	}

	/**
	 * With the server's sessions gone every section fails: the rows say so and the error
	 * notification's tap retries; once the user has given the password again, the retry succeeds.
	 */
	@Test public void failedDownloadShowsErrorAndRetries() throws Exception {
		final ActivityController<TheActivity> c = loggedInController();
		final TheActivity a = c.get();
		drawer(a, DRAWER_DOWNLOAD);
		server.dropSessions();
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.DOWNLOAD));
		runJobs();
		final String failed = a.getString(R.string.sync_unsuccessful);
		assertEquals(List.of(failed, failed, failed, failed, failed, failed, failed), statuses(a));

		final Notification error = notification(R.string.nt_update_service_error_title);
		assertNotNull(error);
		error.contentIntent.send();
		idle();
		assertEquals(names("DownloadService"), pendingJobs());

		// Back in the app without a session: the password prompt; OK logs in again.
		c.pause().resume();
		idle();
		final View prompt = a.getWindow().getDecorView();
		type(prompt, R.id.password, PASSWORD);
		prompt.findViewById(R.id.ok).performClick();
		waitUntil(() -> CookieWrapper.getByName(a, "catn") != null);
		runJobs();
		final String ok = a.getString(R.string.sync_successful);
		assertEquals(List.of(ok, ok, ok, ok, ok, ok, ok), statuses(a));
	}

	// ---- 10. upload ----------------------------------------------------------------------------

	/**
	 * A new store and a visit there with a picture from the library are saved; the saves and the
	 * Upload screen's action upload them with the picture and the name as typed, its "+" too; the
	 * server ids come back into the local rows, so the next download brings each back once.
	 */
	@Test public void uploadSendsNewStoreAndVisitWithImage() throws Exception {
		final TheActivity a = loggedIn();
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.ADD));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map comes a second later
		final View form = screen(a).getView();
		type(form, R.id.name, "Green Corner 1+1");
		type(form, R.id.city, "Plovdiv");
		type(form, R.id.address, "ul. Ivan Vazov 3");
		for (final EditText e : views(form, EditText.class)) if (String.valueOf(e.getHint()).startsWith("Contact person")) e.setText("Anna Petrova");
		for (final Spinner s : views(form, Spinner.class)) if (s.getTag() != null) s.setSelection(2); // Store format
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.DONE));
		idle();

		final int storeCount = server.state().getAsJsonArray("stores").size() + 1;
		waitUntil(() -> list(a) != null && list(a).getAdapter().getItemCount() == storeCount);
		final RecyclerView stores = list(a);
		for (int i = 0; i < stores.getChildCount(); i++)
			if (text(stores.getChildAt(i), R.id.store_name).equals("Green Corner 1+1")) stores.getChildAt(i).performClick();
		waitUntil(() -> screen(a) instanceof VisitFragment && a.findViewById(R.id.comment) != null);
		type(a.findViewById(R.id.screen), R.id.comment, "New shelf");
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.CAMERA));
		waitUntil(() -> a.findViewById(R.id.list) != null);
		((ViewGroup) a.findViewById(R.id.list)).getChildAt(1).performClick(); // from the library
		idle();
		final Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		final Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(a.getContentResolver()).registerInputStream(picture, new URL(server.url() + "files/visit2_cheese.jpg").openStream());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.DONE));
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> a.getString(R.string.tst_visit_success).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		drawer(a, DRAWER_UPLOAD);
		assertTrue(screen(a) instanceof UploadFragment);
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.UPLOAD));
		assertEquals(names("UploadService"), pendingJobs());
		runJobs();
		final String ok = a.getString(R.string.sync_successful);
		assertEquals(List.of(ok, ok, ok), statuses(a));

		final JsonObject state = server.state();
		JsonObject store = null, visit = null;
		for (final JsonElement s : state.getAsJsonArray("stores")) if (s.getAsJsonObject().get("name").getAsString().equals("Green Corner 1+1")) store = s.getAsJsonObject();
		assertEquals("Anna Petrova", store.getAsJsonObject("answers").get("1").getAsString());
		final int storeId = store.get("id").getAsInt();
		for (final JsonElement v : state.getAsJsonArray("visits")) if (v.getAsJsonObject().get("store_id").getAsInt() == storeId) visit = v.getAsJsonObject();
		assertEquals("New shelf", visit.get("comment").getAsString());
		final String image = visit.getAsJsonArray("images").get(0).getAsJsonObject().get("img_path").getAsString();
		assertTrue(state.get("files").toString().contains(image));
		final int localStoreId = Store.getStoreIdByServerStoreId(a, storeId);
		assertTrue(localStoreId != Integer.MIN_VALUE);
		assertFalse(Visit.hasUploadData(a));

		drawer(a, DRAWER_DOWNLOAD);
		a.onOptionsItemSelected(new RoboMenuItem(ActionBarMenu.Id.DOWNLOAD));
		runJobs();
		drawer(a, 1);
		waitUntil(() -> list(a) != null && list(a).getChildCount() > 0);
		assertEquals(storeCount, list(a).getAdapter().getItemCount());
		a.redirect(VisitsFragment.newInstance(localStoreId));
		waitUntil(() -> list(a) != null);
		assertEquals(1, list(a).getAdapter().getItemCount());
	}

	/** A visit's images keep their order through an upload. */
	@Test public void uploadKeepsTheOrderOfVisitImages() {
		loggedIn();
		push("3"); // every visit's images marked for upload
		final String before = imageNames(Visit.allUploadImages(app()));
		runJobs();
		push("3");
		assertEquals(before, imageNames(Visit.allUploadImages(app())));
	}

	// ---- 11. background sync -------------------------------------------------------------------

	/**
	 * The daily sync alarm, a boot and a coming back to the app after three hours start the sync
	 * services; coming back sooner starts nothing.
	 */
	@Test public void alarmsBootAndResumeStartTheSync() {
		final ActivityController<TheActivity> c = loggedInController();
		fireAlarm("com.ralreren.ALARM_SYNC");
		assertEquals(names("DownloadService", "UploadService"), pendingJobs());
		runJobs();
		final Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarm("com.ralreren.ALARM_SYNC").triggerAtTime); // set again, for 7 o'clock
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
		assertTrue(next.getTimeInMillis() > System.currentTimeMillis());

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		idle();
		assertEquals(names("DownloadService", "UploadService"), pendingJobs());
		runJobs();

		c.pause().resume();
		assertEquals(names(), pendingJobs());
		// The host's clock moves on: the last download was three hours and a minute ago.
		app().getSharedPreferences("movemaras", Context.MODE_PRIVATE).edit().putLong("e", System.currentTimeMillis() - 10860000L).commit();
		c.pause().resume();
		assertEquals(names("DownloadService"), pendingJobs());
		runJobs();
	}

	/**
	 * With the app in the background and location off during working hours, the hourly check
	 * shows the location notification; its tap opens the location settings, and turning location
	 * on removes it.
	 */
	@Test public void locationCheckNotifiesAndTapOpensSettings() throws Exception {
		final TimeZone zone = TimeZone.getDefault();
		// A zone where it is now noon, inside the checked hours (7:00 to 20:59).
		final int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		try {
			final ActivityController<TheActivity> c = loggedInController();
			final LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
			c.pause();
			fireAlarm("com.ralreren.ALARM_LOCATION_CHECK");
			final Notification n = notification(R.string.nt_enable_location_title);
			assertNotNull(n);
			n.contentIntent.send();
			idle();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
			shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // PROVIDERS_CHANGED
			idle();
			assertNull(notification(R.string.nt_enable_location_title));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// ---- 12. push messages ---------------------------------------------------------------------

	/**
	 * id 1 downloads; id 2 downloads and shows the schedule notification, whose tap opens the
	 * schedule; id 3 marks the visits unsent (the hourly check then notifies) and uploads them; a
	 * new token is stored and sent to the server.
	 */
	@Test public void pushMessagesSyncAndTokenIsSent() throws Exception {
		final ActivityController<TheActivity> c = loggedInController();
		push("1");
		assertEquals(names("DownloadService"), pendingJobs());
		runJobs();

		push("2");
		assertEquals(names("DownloadService"), pendingJobs());
		runJobs();
		final Notification schedule = notification(R.string.nt_schedule_title);
		c.newIntent(shadowOf(schedule.contentIntent).getSavedIntent()); // the tap: the system hands the intent to the activity
		idle();
		assertTrue(screen(c.get()) instanceof ScheduleCalendarFragment);

		fireAlarm("com.ralreren.UPDATE_CHECK");
		assertNull(notification(R.string.nt_update_data_check_title));
		push("3");
		assertEquals(names("UploadService"), pendingJobs());
		fireAlarm("com.ralreren.UPDATE_CHECK");
		assertNotNull(notification(R.string.nt_update_data_check_title));
		drawer(c.get(), 1); // its tap opens the app where it was, not the schedule
		c.newIntent(shadowOf(notification(R.string.nt_update_data_check_title).contentIntent).getSavedIntent());
		idle();
		assertFalse(screen(c.get()) instanceof ScheduleCalendarFragment);
		runJobs();
		assertNull(notification(R.string.nt_update_data_check_title));
		assertFalse(Visit.hasUploadData(app())); // every visit got its server id back

		Robolectric.buildService(FirebaseService.class).create().get().onNewToken("push-token-1");
		assertEquals("push-token-1", AppState.getFirebaseToken(app()));
		waitUntil(() -> server.state().get("tokens").toString().contains("{\"user_id\":1,\"token\":\"push-token-1\"}"));
	}

	/** A message without an id is ignored. */
	@Test public void pushMessageWithoutIdIsIgnored() {
		loggedIn();
		Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app").build());
		assertEquals(names(), pendingJobs());
	}

	// ---- 13. error reports ---------------------------------------------------------------------

	/**
	 * Visits that fail to upload are reported to the Firebase database under /errors/<user id>;
	 * the upload error notification's tap retries the upload.
	 */
	@Test public void failedUploadIsReportedUnderTheUser() throws Exception {
		loggedIn();
		server.dropSessions();
		push("3");
		runJobs();
		final Map<?, ?> reports = (Map<?, ?>) FirebaseDatabase.getInstance().getReference("/errors/" + AppState.getLoggedUserId(app())).getValue();
		assertEquals("Maria Petrova", reports.get("name"));
		assertTrue(reports.toString().contains("Unable to upload visit"));

		final Notification error = notification(R.string.nt_send_service_error_title);
		error.contentIntent.send();
		idle();
		assertEquals(names("UploadService"), pendingJobs());
	}
}
