package com.ralreren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.utilities.helpers.PermissionsHelper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

/**
 * Base of the app's tests: the server stand-in on a free port of this machine, the app pointed at
 * it, and the app started from its launcher activity as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String EMAIL = "maria.petrova@example.com";
	public static final String PASSWORD = "demo1234";

	protected static final Server server = startServer();

	private static Server startServer() {
		final Server s = Server.start(0, Paths.get("stubs/server/seed.json"));
		System.setProperty("ralreren.server", s.url());
		return s;
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected void grantPermissions() {
		shadowOf(app()).grantPermissions(PermissionsHelper.permissions);
	}

	/** The launcher activity, found through the manifest, started with every permission granted. */
	protected ActivityController<TheActivity> launch() {
		grantPermissions();
		final Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		final ActivityController<TheActivity> c = Robolectric.buildActivity(TheActivity.class, intent).setup();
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

	protected static FragmentScreen screen(final TheActivity a) {
		return a.getFragmentScreen();
	}

	protected static void type(final View root, final int id, final String text) {
		final View v = root.findViewById(id);
		final EditText e = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v;
		e.setText(text);
	}
}
