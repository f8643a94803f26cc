/*
 * Hosts the app's screens as fragments in a single container and keeps the toolbar, back handling
 * and permission flow in step with whichever fragment is current. On creation it builds the views,
 * the database handle and the job manager, and requests any missing runtime permissions. It then
 * either calls the startup hook (empty here, filled in by subclasses) or shows the permissions
 * screen. The current screen is the fragment tagged CONTROLLER. Each change to the back stack
 * re-reads that fragment to set the navigation icon and title. Every fragment added here gets a
 * fresh numeric ID from a counter that is kept across instance-state saves.
 */
package com.ralreren;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.fragments.screen.PermissionsFragment;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJobManager;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.views.RootFrameLayout;

import java.util.LinkedList;

public class Controller extends AppCompatActivity
  implements FragmentManager.OnBackStackChangedListener,
  DialogInterface.OnClickListener
{
	/**
	 * Keys under which activity state is stored in the saved-instance Bundle.
	 */
	public static final class StateArgsNames {
		public static final String ID_GEN = "?";
	}

	private SQLiteDatabase db = null;
	public FrameLayout container;
	public View full_dim_undismissible_background;
	public View full_dim_background;
	public RootFrameLayout screen;
	public AsyncJobManager job_manager;

	/**
	 * Next fragment ID to hand out. It only grows, and it is restored in onCreate so IDs stay
	 * distinct after a restore.
	 */
	public int fragment_id_generator;
	/**
	 * True between onResume and onPause. It is set after super.onResume and cleared before
	 * super.onPause, so it is true only while the activity is fully resumed.
	 */
	public boolean resumed;

	private static final int MISSING_PERMISSIONS = 1;

	public ActionBarMenu menu;
	public ActionBar action_bar;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initFields, because initFields looks up the screen,
		// container, backgrounds and toolbar from it.
		this.setContentView(R.layout.root);
		this.initFields();
		this.getSupportFragmentManager().addOnBackStackChangedListener(this);

		/*
		 * Use a transparent window background.
		 */

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Asks only for permissions not yet granted. The answer arrives later in
		// onRequestPermissionsResult.
		this.checkForPermissions();
		if (savedInstanceState != null)
			this.fragment_id_generator = savedInstanceState.getInt(StateArgsNames.ID_GEN);

		// Without permissions, the permissions screen becomes the first fragment whether or not
		// there is saved state. On a restore with permissions, the fragment manager brings back
		// the previous fragments, so the startup hook is skipped.
		if (PermissionsHelper.arePermissionsAvailable(this)) {
			if (savedInstanceState == null)
				this.onCreateWithPermissionsAndStateNull();
		} else {
			this.addFirstFragment(
				PermissionsFragment.newInstance(), false);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.resumed = true;
	}

	@Override
	public void onPause()
	{
		this.resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.db != null) {
			Database.close(this.db);
			this.db = null;
		}

		this.job_manager.cancelJobs();
		this.job_manager = null;

		this.container = null;
		this.full_dim_undismissible_background = null;
		this.full_dim_background = null;
		this.screen = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putInt(StateArgsNames.ID_GEN, this.fragment_id_generator);
	}

	@Override
	public void onBackStackChanged()
	{
		this.invalidateActionBar();
	}

	@Override
	public final void onBackPressed()
	{
		// While a fragment tagged UNDISMISSIBLE is present, the back key does nothing. Code that
		// must go back anyway calls onBackPressedForced.
		final Fragment frag = this.getSupportFragmentManager().findFragmentByTag(SC.FragmentTag.UNDISMISSIBLE);
		if (frag == null)
			this.onBackPressedForced();
	}

	public void onBackPressedForced()
	{
		// The current screen gets the first chance to consume back; only if it returns false does
		// the default back-stack pop or finish happen.
		if (! this.getFragmentScreen().dispatchOnBackPressed())
			super.onBackPressed();
	}

	/**
	 *  A list of the missing permissions, null if there are no missing permissions
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private LinkedList<String> getNeededPermissions()
	{
		// Stays null, not empty, when nothing is missing, and always on devices below Marshmallow,
		// where permissions are granted at install time.
		LinkedList<String> permissions = null;
		if (SC.isGTEMarshmallow()) {
			// Walks the array from the end, so the list is in reverse order: if entries 0 and 2 of
			// three are denied, the list is [2, 0].
			for (int i = PermissionsHelper.permissions.length - 1; i >= 0; i--) {
				if (ContextCompat.checkSelfPermission(this, PermissionsHelper.permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					if (permissions == null)
						permissions = new LinkedList<>();
					permissions.add(PermissionsHelper.permissions[i]);
				}
			}
		}
		return permissions;
	}
	protected final void checkForPermissions()
	{
		final LinkedList<String> permissions = this.getNeededPermissions();
		if (permissions != null) {
			// Copies the list into an array because requestPermissions takes a String array.
			final String[] perm = new String[permissions.size()];
			int i = 0;
			for (final String s : permissions) {
				perm[i] = s;
				++i;
			}
			ActivityCompat.requestPermissions(this, perm, Controller.MISSING_PERMISSIONS);
		}
	}
	@Override
	public void onRequestPermissionsResult(
		final int request_code, final @NonNull String[] permissions, final @NonNull int[] grant_results)
	{
		super.onRequestPermissionsResult(request_code, permissions, grant_results);
		switch (request_code) {
			case Controller.MISSING_PERMISSIONS: {
				// A single denied result is enough to show the dialog. The startup hook runs only
				// when every result is granted; an empty result array also counts as all granted.
				for (final int result : grant_results) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
							this, R.style.AlertDialog);
						builder.setTitle(R.string.permissions);
						builder.setMessage(R.string.permissions_msg);
						builder.setPositiveButton(R.string.ok, this);
						builder.setNegativeButton(R.string.back, this);
						// Not cancelable, so the user must choose retry (positive) or leave
						// (negative). Both choices come back to this activity's onClick.
						builder.setCancelable(false);
						builder.create().show();
						return;
					}
				}
				this.onCreateWithPermissionsAndStateNull();
			}
		}
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				// Asks again for what is still missing. The hook runs right away only if
				// everything is already granted; otherwise the new answer arrives through
				// onRequestPermissionsResult.
				this.checkForPermissions();
				if (PermissionsHelper.arePermissionsAvailable(this))
					this.onCreateWithPermissionsAndStateNull();
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE: {
				this.finish();
				break;
			}
		}
	}

	/**
	 * Startup hook for a fresh start once all permissions are granted. It can be reached from
	 * onCreate, from the permission result or from the dialog's retry button.
	 */
	protected void onCreateWithPermissionsAndStateNull() { }

	public void invalidateActionBar()
	{
		final FragmentScreen screen = this.getFragmentScreen();
		if (screen == null)
			return;
		// Toolbar icons are refreshed only once a menu exists. Before that, only the navigation
		// icon and title are updated.
		if (this.menu != null) {
			screen.refreshActionBarIcons();
		}
		switch (screen.getActionBarType()) {
			case FragmentScreen.MAIN: {
				this.enableMainNavigation();
				break;
			}
			case FragmentScreen.BACK: {
				this.enableBackNavigation();
				break;
			}
			default: {
				this.disableNavigation();
				break;
			}
		}
		this.action_bar.setTitle(screen.getActionBarTitle());
	}
	private void enableMainNavigation()
	{
		this.action_bar.setDisplayHomeAsUpEnabled(true);
		this.action_bar.setHomeAsUpIndicator(R.drawable.vector_menu);
	}
	private void enableBackNavigation()
	{
		this.action_bar.setDisplayHomeAsUpEnabled(true);
		this.action_bar.setHomeAsUpIndicator(R.drawable.vector_back);
	}
	private void disableNavigation()
	{
		this.action_bar.setDisplayHomeAsUpEnabled(false);
	}

	protected void initFields()
	{
		this.db = Database.getInstance(this);
		this.job_manager = new AsyncJobManager();
		// The container is searched inside the screen view, which is assigned in the same
		// expression.
		this.container = (this.screen = this.findViewById(R.id.screen)).findViewById(R.id.container);
		this.full_dim_background = this.findViewById(R.id.full_dim_background);
		this.full_dim_undismissible_background = this.findViewById(R.id.full_dim_undismissible_background);
		this.resumed = false;
		this.fragment_id_generator = 0;
		// The toolbar must be installed as the support action bar before getSupportActionBar can
		// return it.
		this.setSupportActionBar(this.screen.findViewById(R.id.toolbar));
		this.action_bar = this.getSupportActionBar();
		this.action_bar.setTitle(R.string.app_name);

		this.full_dim_background.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public final void onClick(final View view)
				{
					// Tapping the dim overlay asks the current screen to hide the content it is
					// showing over the dimmed area.
					Controller.this.getFragmentScreen().hideContent();
				}
			}
		);
		// setOnClickListener makes a view clickable, so it is switched off again here. The overlay
		// does not react to taps until something re-enables it.
		this.full_dim_background.setClickable(false);
	}
	protected final void addFirstFragment(final FragmentWrapper first, final boolean animate)
	{
		final int id = this.getNextFragId();
		// Writes into the fragment's existing arguments Bundle, so the fragment must have been
		// created with one.
		first.getArguments().putInt(FragmentWrapper.ArgsNames.ID, id);
		final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		if (animate) {
			transaction.setCustomAnimations(
				R.anim.show_view, R.anim.fade_out,
				R.anim.fade_in, R.anim.show_view_back
			);
		}
		// Replaces without adding to the back stack, so this fragment becomes the bottom screen
		// and back from it finishes the activity.
		transaction.replace(R.id.container, first, SC.FragmentTag.CONTROLLER);
		// Commits synchronously, so getFragmentScreen returns the new fragment as soon as this
		// method returns.
		transaction.commitNowAllowingStateLoss();
	}
	public final void replaceFirstFragment(final FragmentWrapper fragment)
	{
		/*
		 * Pop the whole back stack before replacing the first fragment.
		 */
		this.getSupportFragmentManager()
			.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		this.addFirstFragment(fragment, true);
		// The listener fired by the pop ran before the new fragment was in place, and adding it
		// leaves the back stack unchanged. This call refreshes the action bar for the new screen.
		this.onBackStackChanged();
	}
	public final void clearBackStack()
	{
		this.getSupportFragmentManager()
			.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	public final void popBackStack(final String back_stack_name)
	{
		// Flag 0 pops entries above the named one and keeps that entry itself.
		this.getSupportFragmentManager()
			.popBackStackImmediate(back_stack_name, 0);
	}
	public final int getNextFragId()
	{
		// Post-increment: with the counter at 0 this returns 0 and leaves 1.
		return this.fragment_id_generator++;
	}
	public final LayoutInflater getInflater()
	{
		return (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void redirect(final FragmentScreen fragment)
	{
		// If the target is the same class as the current screen, nothing happens, so one screen
		// type is never stacked on itself twice in a row.
		if (! this.getFragmentScreen().getClass().equals(fragment.getClass())) {
			final FragmentManager manager = this.getSupportFragmentManager();
			fragment.getArguments().putInt(FragmentWrapper.ArgsNames.ID, this.getNextFragId());

			final FragmentTransaction transaction = manager.beginTransaction();
			transaction.setCustomAnimations(
				R.anim.show_view, R.anim.fade_out,
				R.anim.fade_in, R.anim.show_view_back
			);
			transaction.replace(R.id.container, fragment, SC.FragmentTag.CONTROLLER);
			// The back stack entry is named by the fragment, so popBackStack can later return to
			// it by that name.
			transaction.addToBackStack(fragment.backStackName());
			/*
			 * commitNowAllowingStateLoss() cannot be combined with addToBackStack.
			 */
			transaction.commitAllowingStateLoss();
		}
	}

	public FragmentScreen getFragmentScreen()
	{
		return (FragmentScreen) this.getSupportFragmentManager()
			.findFragmentByTag(SC.FragmentTag.CONTROLLER);
	}

	/**
	 * Does nothing when no view has focus, since hiding the keyboard needs a focused view's window
	 * token.
	 */
	public void hideKeyboard()
	{
		final View view;
		if ((view = this.getCurrentFocus()) != null) {
			((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void openBackOffice()
	{
		final CustomTabsIntent.Builder tab = new CustomTabsIntent.Builder();
		// Opens the back office in a Custom Tab with the app's dark primary toolbar colour and the
		// page title shown.
		tab.setToolbarColor(SC.Color.PRIMARY_DARK);
		tab.setShowTitle(true);
		final CustomTabsIntent intent = tab.build();
		intent.launchUrl(this, Uri.parse("https://backoffice.example/"));
	}
}
