package com.ralreren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.services.DownloadService;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.PermissionsHelper;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;

/**
 * Base of the app's tests: the server stand-in on a free port of this machine, the app pointed at
 * it, and the app started from its launcher activity as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String EMAIL = "maria.petrova@example.com";
	public static final String PASSWORD = "demo1234";

	protected static Server server;

	/** On the port of the ralreren.server property that the build sets: the app reads it once. */
	private static Server startServer() {
		final Server s = Server.start(URI.create(System.getProperty("ralreren.server")).getPort(), Paths.get("stubs/server/seed.json"));
		System.getProperties().put(RUNNING, (AutoCloseable) s::stop);
		return s;
	}

	private final List<ActivityController<TheActivity>> launched = new ArrayList<>();

	/**
	 * The app's activities end with the test, and with them the app's shared database connection,
	 * which the next test would otherwise go on using.
	 */
	@After public void destroyActivities() throws Exception {
		for (final ActivityController<TheActivity> c : launched) {
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		// The next test is a new start of the app, as a new process would be: its database is
		// opened anew even where a connection count was left open.
		final Field count = Database.class.getDeclaredField("dbCounter");
		count.setAccessible(true);
		count.setInt(null, 1);
		Database.close((SQLiteDatabase) null);
	}

	/**
	 * Each test meets the server with its seed data only. The server that ran before is stopped
	 * through the JVM's properties: a test class of other settings runs in another Robolectric
	 * sandbox, with its own copy of this class.
	 */
	@Before public void freshServer() throws Exception {
		final AutoCloseable running = (AutoCloseable) System.getProperties().get(RUNNING);
		if (running != null) running.close();
		server = startServer();
	}

	/**
	 * Each test is a new device with its own external storage, but the JVM keeps the statics of
	 * the test before: SC's storage paths (set once per process) and FileProvider's roots are
	 * taken anew here.
	 */
	@Before public void ownStorage() throws ReflectiveOperationException {
		SC.storage_dir_path = null;
		SC.onCreateContext(app());
		final Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	private static final String RUNNING = "ralreren.server.running";

	/** Runs r while the server is down, then starts it again on its port with its seed data. */
	protected static void whileServerDown(final Runnable r) {
		server.stop();
		try {
			r.run();
		} finally {
			server = startServer();
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected void grantPermissions() {
		shadowOf(app()).grantPermissions(PermissionsHelper.permissions);
	}

	/** The launcher intent, found through the manifest as Android finds it. */
	protected Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** The launcher activity, found through the manifest, started with every permission granted. */
	protected ActivityController<TheActivity> launch() {
		grantPermissions();
		final ActivityController<TheActivity> c = Robolectric.buildActivity(TheActivity.class, launcherIntent()).setup();
		launched.add(c);
		idle();
		return c;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads and the server work. */
	protected static void waitUntil(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Logs in on the Login screen as a user does and waits for the Stores screen. */
	protected static void logIn(final TheActivity a, final String email, final String password) {
		type(a.findViewById(R.id.screen), R.id.email, email);
		type(a.findViewById(R.id.screen), R.id.password, password);
		a.findViewById(R.id.login).performClick();
		waitUntil(() -> screen(a) instanceof StoresFragment);
	}

	/** Started from its launcher activity, logged in as the seeded user, with the first download done. */
	protected ActivityController<TheActivity> loggedInController() {
		final ActivityController<TheActivity> c = launch();
		logIn(c.get(), EMAIL, PASSWORD);
		runJobs();
		return c;
	}

	protected TheActivity loggedIn() {
		return loggedInController().get();
	}

	/**
	 * The host's part of JobScheduler: each scheduled job's service is started, and the main looper
	 * runs until the services have finished.
	 */
	protected void runJobs() {
		final JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		for (final JobInfo job : scheduler.getAllPendingJobs()) {
			scheduler.cancel(job.getId());
			final Class<?> cls;
			try {
				cls = Class.forName(job.getService().getClassName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			((JobService) Robolectric.buildService((Class<? extends JobService>) cls).create().get()).onStartJob(null);
		}
		waitUntil(() -> DownloadService.instance == null && UploadService.instance == null);
	}

	protected static FragmentScreen screen(final TheActivity a) {
		return a.getFragmentScreen();
	}

	protected static void type(final View root, final int id, final String text) {
		final View v = root.findViewById(id);
		final EditText e = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v;
		e.setText(text);
	}

	/** The drawer's row at an adapter position, scrolled into view. */
	protected static View drawerRow(final TheActivity a, final int position) {
		final RecyclerView drawer = a.findViewById(R.id.drawer);
		drawer.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return drawer.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the drawer's row at an adapter position; the drawer closes after it. */
	protected static void drawer(final TheActivity a, final int position) {
		drawerRow(a, position).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected static MenuItem item(final TheActivity a, final int id) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Taps the action item, which must be shown. */
	protected static void action(final TheActivity a, final int id) {
		assertTrue(item(a, id).isVisible());
		a.onOptionsItemSelected(item(a, id));
		idle();
	}

	/** The view showing exactly this text, or null. */
	protected static View find(final View root, final String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** The views of a type in the tree, in layout order. */
	protected static <T extends View> List<T> views(final View root, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String message(final Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	protected static String dialogText() {
		return message(dialog());
	}

	/** The text of the view with that id inside v. */
	protected static String text(final View v, final int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the latest dialog's button. */
	protected static void answer(final int which) {
		dialog().getButton(which).performClick();
		idle();
	}
}
