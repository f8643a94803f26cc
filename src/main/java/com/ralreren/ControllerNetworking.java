/*
 * Keeps the wanted state of two overlays in static fields: a connection-error panel (a flag) and a
 * prohibit screen (its text, null meaning hidden). The static invalidate methods store the new
 * state first, and then, if a controller is passed, queue a show or hide on that controller's UI
 * thread. onResume replays the stored state, so a change made while no controller was given still
 * shows up on the next resume.
 */
package com.ralreren;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralreren.fragments.content.ConnectionErrorFragment;
import com.ralreren.fragments.content.ProhibitFragment;
import com.ralreren.utilities.SC;

public class ControllerNetworking extends Controller {

	/**
	 * Static so it outlives any one controller; the queued show step reads it again on the UI
	 * thread, not the value passed to it.
	 */
	public static boolean connection_error_fragment_active;
	/**
	 * Null means no prohibit screen; any other value is the text it shows.
	 */
	public static String prohibit_fragment_text;

	@Override public void onResume () {
		super.onResume();
		invalidateConnectionErrorFragment(this, connection_error_fragment_active);
		invalidateProhibitFragment(this, prohibit_fragment_text);
	}

	/**
	 * The state is stored even when controller is null, so the next onResume applies it.
	 */
	public static void invalidateConnectionErrorFragment (ControllerNetworking controller, boolean value) {
		connection_error_fragment_active = value;
		if (controller == null) return;
		if (!value) {
			controller.hideConnectionErrorFragmentSignal();
		} else {
			controller.showConnectionErrorFragmentSignal();
		}
	}

	private void showConnectionErrorFragmentSignal () {
		runOnUiThread(() -> {
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(SC.FragmentTag.CONNECTION);
			// A hide called in between has cleared the flag: the error is over, nothing to show.
			if (!connection_error_fragment_active) return;
			// An existing panel is reused and put back into RETRY; a new one goes into
			// R.id.connection_problem and is committed at once, even after state was saved.
			if (f != null) {
				((ConnectionErrorFragment) f).setState(ConnectionErrorFragment.State.RETRY);
			} else {
				if (isFinishing()) return;
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.show_content, R.anim.hide_content, R.anim.show_content, R.anim.hide_content);
				transaction.add(R.id.connection_problem, ConnectionErrorFragment.newInstance(this), SC.FragmentTag.CONNECTION);
				transaction.commitNowAllowingStateLoss();
			}
		});
	}

	private void hideConnectionErrorFragmentSignal () {
		runOnUiThread(() -> {
			FragmentManager fm = getSupportFragmentManager();
			// Nothing to remove when no fragment has the tag or the activity is finishing.
			if (fm.findFragmentByTag(SC.FragmentTag.CONNECTION) == null || isFinishing()) return;
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(fm.findFragmentByTag(SC.FragmentTag.CONNECTION));
			transaction.commitNowAllowingStateLoss();
		});
	}

	public static void invalidateProhibitFragment (ControllerNetworking controller, String text) {
		prohibit_fragment_text = text;
		if (controller == null) return;
		if (text == null) {
			controller.hideProhibitFragmentSignal();
		} else {
			controller.showProhibitFragmentSignal();
		}
	}

	/**
	 * Reads the static text when the runnable runs, so if several calls were queued, the latest
	 * text is the one shown.
	 */
	private void showProhibitFragmentSignal () {
		runOnUiThread(() -> {
			Fragment f = getSupportFragmentManager().findFragmentByTag(SC.FragmentTag.UNDISMISSIBLE);
			if (isFinishing()) return;
			// The tag can belong to another kind of fragment; only a ProhibitFragment is updated
			// in place, otherwise a new one is shown over the content.
			if (!(f instanceof ProhibitFragment)) {
				getFragmentScreen().showContentFullWithTransparency(ProhibitFragment.newInstance(prohibit_fragment_text));
			} else {
				((ProhibitFragment) f).setText(prohibit_fragment_text);
			}
		});
	}

	private void hideProhibitFragmentSignal () {
		runOnUiThread(() -> {
			Fragment f = getSupportFragmentManager().findFragmentByTag(SC.FragmentTag.UNDISMISSIBLE);
			if (isFinishing()) return;
			if (f instanceof ProhibitFragment) {
				// Dismisses the prohibit screen through onBackPressedForced rather than with a
				// fragment transaction.
				onBackPressedForced();
			}
		});
	}

}
