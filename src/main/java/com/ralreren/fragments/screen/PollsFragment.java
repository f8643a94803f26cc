/*
 * Lists every poll, or an empty-state message when there are none. createLayout clears the
 * wrapper, shows a loading view and starts an AsyncJob. The job loads the polls off the UI thread,
 * then the Poll[] overload of createLayout picks the empty text or a RecyclerView backed by
 * PollsAdapter. invalidate delegates to createLayoutSignal, inherited from FragmentScreen.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.PollsAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Poll;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;

public final class PollsFragment extends FragmentScreen implements IInvalidatable {

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static final PollsFragment newInstance() {
		final PollsFragment result = new PollsFragment();
		final Bundle args = new Bundle();
		result.setArguments(args);
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// CREATE LAYOUT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void createLayout() {
		// Clearing first means a repeated call replaces the existing content rather than stacking
		// a loading view on top of it.
		layout_wrapper.removeAllViews();
		layout_wrapper.addView(SA.getLoadingView(controller));
		AsyncJob.executeAsyncJob(new CreateLayout());
	}

	final private class CreateLayout extends AsyncJob<Object, Object, Poll[]> {

		// ---------------------------------------------------------------------------------------------
		//
		// CONSTRUCTOR
		//
		// ---------------------------------------------------------------------------------------------

		private CreateLayout() {
			super(controller);
		}

		// ---------------------------------------------------------------------------------------------
		//
		// RUN TASK
		//
		// ---------------------------------------------------------------------------------------------

		@Override
		protected Poll[] runOnBackground(final Object... args) {
			// Runs on the background thread; asks for TYPE_ALL with Integer.MIN_VALUE as the last
			// argument.
			return Poll.getPollsListForFragment(controller, Poll.TYPE_ALL, Integer.MIN_VALUE);
		}

		@Override
		protected final void runOnUI(final Poll[] result) {
			// Skips building if the view was destroyed while the polls were loading.
			if (!destroyed_view) createLayout(result);
		}

	}

	/**
	 * Overload that takes the loaded array; it is distinct from the no-argument createLayout,
	 * which only starts the load.
	 */
	private void createLayout(final Poll[] list) {
		final View content;

		// An empty array shows the polls_no_entries text instead of an empty list.
		if (list.length == 0) {
			final AppCompatTextView no_entries = (AppCompatTextView) controller.getInflater().inflate(R.layout.utils_no_entries, layout_wrapper, false);
			content = no_entries;
			no_entries.setText(R.string.polls_no_entries);
		} else {
			final RecyclerView rlist = new RecyclerView(controller);
			rlist.setAdapter(new PollsAdapter(controller, list));
			rlist.setLayoutManager(new LinearLayoutManager(controller));
			rlist.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20, SC.DP.DP_1));
			// The RecyclerView's own size does not depend on how many polls are shown.
			rlist.setHasFixedSize(true);
			content = rlist;
		}

		// Swaps out the loading view for the chosen content.
		layout_wrapper.removeAllViews();
		layout_wrapper.addView(content);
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
		return SC.res.getString(R.string.abt_polls);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// IINVALIDATABLE
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void invalidate() {
		// The refresh goes through the inherited createLayoutSignal rather than through the
		// adapter directly.
		createLayoutSignal();
	}

}
