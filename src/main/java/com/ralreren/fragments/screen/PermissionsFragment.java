/*
 * Placeholder screen that only shows a loading view, with no action bar icons, no title and the
 * NONE action bar type.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;

import com.ralreren.fragments.FragmentScreen;
import com.ralreren.utilities.SA;

public final class PermissionsFragment extends FragmentScreen {

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static PermissionsFragment newInstance() {
		final PermissionsFragment result = new PermissionsFragment();
		// Empty arguments; no parameters are read.
		result.setArguments(new Bundle());
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// CREATE LAYOUT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void createLayout() {
		// The loading view is the only content this class ever adds; nothing here replaces it.
		layout_wrapper.addView(SA.getLoadingView(controller));
 	}

	// ---------------------------------------------------------------------------------------------
	//
	// FRAGMENT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void refreshActionBarIcons() {
		controller.menu.none();
	}

	@Override
	public String getActionBarTitle() {
		// An empty title goes together with the NONE action bar type below.
		return "";
	}

	@Override
	public final int getActionBarType() {
		return NONE;
	}

}
