/*
 * Runs the main screen of the app. It forces portrait and applies the LangHelper language to its
 * context. It restores the current Visit after recreation. On a fresh start it opens either the
 * login screen or the store list, follows a redirect extra in the intent, and starts a background
 * check of free storage. On each resume it checks the login cookie and, when permissions are
 * granted, refreshes notifications, services and location state. It keeps a location-broadcast
 * receiver registered from initFields until onDestroy.
 */
package com.ralreren;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.content.PasswordFragment;
import com.ralreren.fragments.screen.LoginFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.models.Visit;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.receivers.DataReceiver;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.LangHelper;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.utilities.persistent.AppState;

import java.io.File;

public class TheActivity extends ControllerDrawer {

	/**
	 * Intent extra key read in onNewIntent; the value REDIRECT_SCHEDULE_FRAGMENT opens the
	 * schedule calendar.
	 */
	public static final String INTENT_REDIRECT = "ir";
	public static final int REDIRECT_SCHEDULE_FRAGMENT = 1;

	public static final class StateArgsNames {
		/**
		 * Bundle key under which visit is saved in onSaveInstanceState and read back in onCreate.
		 */
		public static final String VISIT = "a";
	}

	private FirebaseAnalytics mFirebaseAnalytics;
	private DataReceiver data_receiver;

	/**
	 * One-shot hand-off; retrieveVisitOnBackNav returns it and clears it.
	 */
	@Nullable public Visit back_nav_transfer_visit;
	public Visit visit;

	@Override protected final void attachBaseContext (Context base) {
		super.attachBaseContext(LangHelper.wrapContext(base, false));
	}

	@Override public final void onConfigurationChanged (@NonNull Configuration newConfig) {
		super.onConfigurationChanged(LangHelper.updateConfig(this, newConfig));
	}

	@Override protected final void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (savedInstanceState != null) {
			// When no visit was saved, getParcelable returns null and the next call throws; the
			// catch absorbs that and visit stays null.
			try {
				visit = savedInstanceState.getParcelable(StateArgsNames.VISIT);
				visit.updateProductNamesOnRestore(this);
			} catch (Exception ex) {
				// nothing
			}
		}
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override protected final void onCreateWithPermissionsAndStateNull () {
		// A logged-out user gets only the login screen. A logged-in user gets the store list, then
		// any redirect from the launch intent on top of it, then the storage check.
		if (!AppState.isLoggedIn(this)) {
			replaceFirstFragment(LoginFragment.newInstance());
		} else {
			replaceFirstFragment(StoresFragment.newInstance(StoresFragment.MODE_LATEST));
			Intent intent = getIntent();
			if (intent != null) {
				onNewIntent(intent);
			}
			AsyncJob.executeAsyncJob(new StorageJob());
		}
	}

	@Override public final void onStart () {
		super.onStart();
	}

	@Override public final void onResume () {
		super.onResume();
		// Runs even without permissions; a logged-in user with no "catn" cookie gets the password
		// prompt.
		invalidateLoginSession();
		if (PermissionsHelper.arePermissionsAvailable(this)) {
			NotificationHelper.hideMissingPermissionsNotification(this);
			AppState.signalServices(this, false);
			LocationHelper.checkForEnabledLocation(this, false);
		}
	}

	@Override public final void onNewIntent (Intent intent) {
		if (!AppState.isLoggedIn(this)) return;
		// A missing extra yields Integer.MIN_VALUE, which matches no case, so nothing happens.
		int redirect = intent.getIntExtra(INTENT_REDIRECT, Integer.MIN_VALUE);
		switch (redirect) {
			case REDIRECT_SCHEDULE_FRAGMENT:
				redirect(ScheduleCalendarFragment.newInstance());
			break;
		}
	}

	@Override public final void onDestroy () {
		super.onDestroy();
		// Undoes the registration made in initReceiver.
		unregisterReceiver(data_receiver);
		LocationHelper.onActivityDestroy(this);
		back_nav_transfer_visit = null;
		visit = null;
		data_receiver = null;
	}

	@Override public final void onSaveInstanceState (@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(StateArgsNames.VISIT, visit);
	}

	@Override public final boolean onCreateOptionsMenu (Menu menu) {
		// Only the activity that TheApplication currently records as its controller builds the
		// ActionBarMenu; any other falls back to the default.
		if (((TheApplication) getApplication()).controller != this) return super.onCreateOptionsMenu(menu);
        this.menu = new ActionBarMenu(menu, this);
		invalidateActionBar();
		return true;
	}

	@SuppressWarnings("ConstantConditions")
	@Override public final boolean onOptionsItemSelected (MenuItem item) {
		FragmentScreen f = getFragmentScreen();
		// The current screen handles the item first; super runs only if the screen did not consume
		// it.
		if (f.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override protected final void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Results go straight to the current screen; super is not called.
		getFragmentScreen().onActivityResult(requestCode, resultCode, data);
	}

	@Override public final void invalidateActionBar() {
		super.invalidateActionBar();
		// The subtitle is taken from whichever screen is current each time the bar is refreshed.
		action_bar.setSubtitle(getFragmentScreen().getActionBarSubtitle());
	}

	@Nullable public final Visit retrieveVisitOnBackNav() {
		Visit r = back_nav_transfer_visit;
		back_nav_transfer_visit = null;
		return r;
	}

	private void invalidateLoginSession () {
		// Stops unless the user is logged in and the "catn" cookie is absent.
		if (!AppState.isLoggedIn(this) || CookieWrapper.getByName(this, "catn") != null) return;
		FragmentScreen f = getFragmentScreen();
		if (f != null) {
			f.showContentFullWithTransparency(PasswordFragment.newInstance());
		}
	}

	@SuppressWarnings("deprecation")
	public final class StorageJob extends AsyncJob implements DialogInterface.OnClickListener {

		/**
		 * Integer.MIN_VALUE means "not measured". It stays that way if measuring throws, and for
		 * external storage when that storage is emulated.
		 */
		private double internal_free_space_mb = Integer.MIN_VALUE;
		private double external_free_space_mb = Integer.MIN_VALUE;

		private StorageJob() {
			super(TheActivity.this);
		}

		@Override protected final Object runOnBackground (Object[] vars) {
			try {
				internal_free_space_mb = calculateFreeSizeInMB(Environment.getDataDirectory());
				if (!Environment.isExternalStorageEmulated()) {
					external_free_space_mb = calculateFreeSizeInMB(Environment.getExternalStorageDirectory());
				}
			} catch (Exception ex) {
				// nothing
			}
			return null;
		}

		/**
		 * Each volume is checked on its own. Below 30 MB an error alert is shown whose button
		 * finishes the activity; from 30 up to under 100 MB a plain warning is shown. For example,
		 * 50.0 gives a warning and 20.0 gives an error.
		 */
		@Override protected void runOnUI (Object o) {
			if (internal_free_space_mb != Integer.MIN_VALUE) {
				if (internal_free_space_mb < 30) {
					SA.alert(TheActivity.this, SC.res.getString(R.string.ad_internal_storage_error, internal_free_space_mb), this);
				} else if (internal_free_space_mb < 100) {
					SA.alert(TheActivity.this, SC.res.getString(R.string.ad_internal_storage_warning, internal_free_space_mb));
				}
			}
			if (external_free_space_mb != Integer.MIN_VALUE) {
				if (external_free_space_mb < 30) {
					SA.alert(TheActivity.this, SC.res.getString(R.string.ad_external_storage_error, external_free_space_mb), this);
				} else if (external_free_space_mb < 100) {
					SA.alert(TheActivity.this, SC.res.getString(R.string.ad_external_storage_warning, external_free_space_mb));
				}
			}
		}

		/**
		 * Listener of the error alerts only, so the activity closes when one is acknowledged.
		 */
		@Override public final void onClick (DialogInterface dialog, int which) {
			TheActivity.this.finish();
		}

		/**
		 * Example: block size 4096 × 25600 free blocks = 104857600 bytes; dividing by 1024 twice
		 * gives 100.0 MB, which is not below 100, so no alert follows.
		 */
		private double calculateFreeSizeInMB (File dir) {
			StatFs f = new StatFs(dir.getAbsolutePath());
			long av_bytes;
			// On API 18 and up, the long getters are used. On older versions, the int results are
			// cast to long before multiplying, so the product cannot overflow an int.
			if (SC.isGTEApi(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				av_bytes = f.getBlockSizeLong() * f.getAvailableBlocksLong();
			} else {
				av_bytes = (long) f.getBlockSize() * f.getAvailableBlocks();
			}
			return av_bytes/1024.0/1024.0;
		}
	}

	@Override protected final void initFields () {
		super.initFields();
		initReceiver();
	}

	private void initReceiver () {
		IntentFilter f = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		// The receiver is kept in data_receiver so that onDestroy can unregister the same
		// instance.
		registerReceiver(data_receiver = new DataReceiver(), f);
	}

}
