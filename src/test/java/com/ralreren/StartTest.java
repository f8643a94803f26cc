/*
 * Checks the first screens after launch: a logged-out start lands on the login form, with its
 * title and email and password fields, and refusing the asked permissions shows a dialog whose
 * negative button finishes the activity.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.ralreren.fragments.screen.LoginFragment;
import com.ralreren.utilities.helpers.PermissionsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

	@Test public void loggedOutStartShowsLogin() {
		final TheActivity a = launch().get();
		assertTrue(screen(a) instanceof LoginFragment);
		assertEquals(a.getString(R.string.abt_login), a.getSupportActionBar().getTitle().toString());
		assertNotNull(a.findViewById(R.id.email));
		assertNotNull(a.findViewById(R.id.password));
	}

	@Test public void deniedPermissionShowsDialogWhoseBackFinishes() {
		// setup() runs the activity up to resumed, which is where the permission request gets
		// made, so the last requested permission is set by the next line.
		final TheActivity a = Robolectric.buildActivity(TheActivity.class).setup().get();
		final String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		final int[] results = new int[asked.length];
		// Only the first result is denied; the rest stay 0, which is PERMISSION_GRANTED, so a
		// single refusal is enough to bring up the dialog.
		results[0] = PackageManager.PERMISSION_DENIED;
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, results);
		idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		// The request covers every permission in PermissionsHelper.permissions.
		assertEquals(PermissionsHelper.permissions.length, asked.length);
	}
}
