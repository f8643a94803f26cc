/*
 * Shows a static FAQ list in a RecyclerView backed by FAQAdapter, with 1dp dividers, under the FAQ
 * action bar title and with no menu icons.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.FAQAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.utilities.SC;

public final class FAQFragment extends FragmentScreen {

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static FAQFragment newInstance() {
		final FAQFragment result = new FAQFragment();
		// Empty arguments; the screen takes no parameters.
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
		final RecyclerView list = new RecyclerView(controller);
		// FAQAdapter is built from the controller alone. No reference to it is kept, because this
		// screen never refreshes the list.
		list.setAdapter(new FAQAdapter(controller));
		list.setLayoutManager(new LinearLayoutManager(controller));
		list.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20, SC.DP.DP_1));
		list.setHasFixedSize(true);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(list);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// FRAGMENT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void refreshActionBarIcons() {
		// No action bar icons on this screen.
		controller.menu.none();
	}

	@Override
	public final int getActionBarType() {
		return MAIN;
	}

	@Override
	public final String getActionBarTitle() {
		return SC.res.getString(R.string.abt_faq);
	}

}
