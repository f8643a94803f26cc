/*
 * Keeps the most recently created Controller activity in controller and clears it only when that
 * same activity is destroyed. The static helpers reach it through any Context's application
 * context to tell whether the app is running or visible. On startup it registers itself for
 * activity lifecycle callbacks and then sets up Firebase, SC and the alarms. It also wraps its
 * base context through LangHelper.
 */
package com.ralreren;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.screen.PermissionsFragment;
import com.ralreren.utilities.Firebase;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.AlarmHelper;
import com.ralreren.utilities.helpers.LangHelper;

public class TheApplication extends Application
implements Application.ActivityLifecycleCallbacks {

	public Controller controller;

	@Override public final void onCreate() {
		super.onCreate();
		controller = null;
		registerActivityLifecycleCallbacks(this);
		Firebase.initFirebase(this);
		SC.onCreateContext(this);
		AlarmHelper.scheduleAll(this);
	}

	@Override protected final void attachBaseContext (Context newBase) {
		super.attachBaseContext(LangHelper.wrapContext(newBase, true));
	}

	@Override public final void onConfigurationChanged (@NonNull Configuration newConfig) {
		super.onConfigurationChanged(LangHelper.updateConfig(this, newConfig));
	}

	/**
	 * The last Controller created wins and replaces any earlier one.
	 */
	@Override public final void onActivityCreated (Activity activity, Bundle savedInstanceState) {
		if (activity instanceof Controller) {
			controller = (Controller) activity;
		}
	}

	@Override public final void onActivityDestroyed (Activity activity) {
		// Clears only when the destroyed activity is the recorded one, so destroying an older
		// controller after a newer one was created keeps the newer.
		if (controller == activity) controller = null;
	}

	@Override public void onActivityStarted (Activity activity) {}
	@Override public void onActivityResumed (Activity activity) {}
	@Override public void onActivityPaused (Activity activity) {}
	@Override public void onActivityStopped (Activity activity) {}
	@Override public void onActivitySaveInstanceState (Activity activity, Bundle outState) {}

	public final boolean isAppRunning () {
		return controller != null;
	}

	public static boolean isAppRunning (Context context) {
		return getAppController(context) != null;
	}

	/**
	 * Visible means a controller with a fragment screen, marked resumed, whose screen is not the
	 * PermissionsFragment.
	 */
	public static boolean isAppVisible (Context context) {
		Controller controller = getAppController(context);
		FragmentScreen screen = controller == null ? null : controller.getFragmentScreen();
		return screen != null && controller.resumed && !(screen instanceof PermissionsFragment);
	}

	public static Controller getAppController (Context context) {
		// Any Context may be passed; if its application is not a TheApplication, the result is
		// null.
		context = context.getApplicationContext();
		if (!(context instanceof TheApplication)) return null;
		return ((TheApplication) context).controller;
	}

}
