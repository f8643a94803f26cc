/*
 * Lists the polls for a visit, a manufacturer or its products and, on a pick, closes the list and
 * opens the matching poll screen. createLayout shows a loading view, CreateLayout fetches the
 * polls off the UI thread from the poll type and manufacturer id in the arguments, and
 * createLayout(Poll[]) replaces the loading view with a title and one clickable row per poll. Each
 * row carries its Poll as the view tag, which onClick reads for server_poll_id. Product polls open
 * VisitProductsFragment; every other type opens VisitPollFragment.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.fragments.screen.VisitProductsFragment;
import com.ralreren.models.Poll;
import com.ralreren.models.Visit;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;

public final class PollSelectFragment extends FragmentWrapper implements View.OnClickListener {

	/** args names **/


	private static final class ArgsNames {

		/**
		 * Single-letter keys only need to be distinct within this fragment's argument Bundle.
		 */
		private static final String POLL_TYPE = "a";
		private static final String MANUFACTURER_INDEX = "b";
		private static final String VISIT = "c";
		private static final String MANUFACTURER_ID = "d";
	}


	/** static **/


	public static PollSelectFragment newInstance(final Visit visit) {
		// Integer.MIN_VALUE fills both manufacturer slots; getName does not index
		// manufacturers_data for Poll.TYPE_VISIT, so the value is never used as an array index
		// there.
		return newInstance(visit, Poll.TYPE_VISIT, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public static PollSelectFragment newInstance(final Visit visit, final int poll_type, final int manufacturer_index, final int manufacturer_id) {
		PollSelectFragment fragment = new PollSelectFragment();

		Bundle args = new Bundle();
		args.putParcelable(ArgsNames.VISIT, visit);
		args.putInt(ArgsNames.POLL_TYPE, poll_type);
		args.putInt(ArgsNames.MANUFACTURER_INDEX, manufacturer_index);
		args.putInt(ArgsNames.MANUFACTURER_ID, manufacturer_id);

		fragment.setArguments(args);
		return fragment;
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		// The loading view stays until createLayout(Poll[]) clears layout_wrapper; if the view is
		// destroyed first, runOnUI skips that step.
		layout_wrapper.addView(SA.getLoadingView(controller));

		/** layout **/


		AsyncJob.executeAsyncJob(new CreateLayout());
	}


	/** layout **/


	protected final void createLayout(final Poll[] polls_list) {
		final View v = controller.getInflater().inflate(R.layout.fragment_content_poll_pick_on_visit, layout_wrapper, false);
		LinearLayout list = v.findViewById(R.id.list);

		/** name **/


		((AppCompatTextView) v.findViewById(R.id.name)).setText(getName());

		/** list **/


		for(int i = 0; i < polls_list.length; i++) {
			AppCompatTextView poll_view = new AppCompatTextView(controller);
			poll_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			poll_view.setPadding(0, SC.DP.DP_8, 0, SC.DP.DP_8);
			poll_view.setText(polls_list[i].name);
			poll_view.setBackgroundResource(R.drawable.highlight_transparent_gray200);
			// The tag is how onClick finds which poll was picked, so each row must keep its Poll
			// here.
			poll_view.setTag(polls_list[i]);
			poll_view.setOnClickListener(this);
			list.addView(poll_view);
		}

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** events **/


	@Override
	public final void onClick(final View v) {
		final Bundle args = getArguments();
		final int poll_type = args.getInt(ArgsNames.POLL_TYPE);

		controller.onBackPressedForced();

		// Only Poll.TYPE_PRODUCT goes to the products screen; visit and manufacturer polls share
		// VisitPollFragment, which is passed the poll type as well.
		if(poll_type == Poll.TYPE_PRODUCT) {
			controller.redirect(VisitProductsFragment.newInstance(controller, args.getParcelable(ArgsNames.VISIT), args.getInt(ArgsNames.MANUFACTURER_INDEX), ((Poll) v.getTag()).server_poll_id, true));
		}

		else {
			controller.redirect(VisitPollFragment.newInstance(args.getParcelable(ArgsNames.VISIT), args.getInt(ArgsNames.POLL_TYPE), args.getInt(ArgsNames.MANUFACTURER_INDEX), ((Poll) v.getTag()).server_poll_id, true));
		}
	}


	/** name **/


	private String getName() {
		final Bundle args = getArguments();
		final int manufacturer_index = args.getInt(ArgsNames.MANUFACTURER_INDEX);
		final Visit visit = args.getParcelable(ArgsNames.VISIT);
		final int poll_type = args.getInt(ArgsNames.POLL_TYPE);

		// Manufacturer and product titles index visit.manufacturers_data with the stored index, so
		// those types need a real index; an unknown type gives an empty title.
		switch(poll_type) {

			case Poll.TYPE_VISIT:
				return SC.res.getString(R.string.poll_select_name_visit);

			case Poll.TYPE_MANUFACTURER:
				return SC.res.getString(R.string.poll_select_name_manufacturer, visit.manufacturers_data[manufacturer_index].manufacturer_name);

			case Poll.TYPE_PRODUCT:
				return SC.res.getString(R.string.poll_select_name_products, visit.manufacturers_data[manufacturer_index].manufacturer_name);

			default:
				return "";
		}
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.POLL_PICK_ON_VISIT;
	}


	/** create layout **/


	private final class CreateLayout extends AsyncJob<Object, Object, Poll[]> {

		/** construct **/


		private CreateLayout() {
			super(PollSelectFragment.this.controller);
		}


		/** on background thread **/


		@Override
		protected final Poll[] runOnBackground(final Object... args) {
			final Bundle fragment_args = getArguments();
			return Poll.getPollsListForFragment(controller, fragment_args.getInt(ArgsNames.POLL_TYPE),fragment_args.getInt(ArgsNames.MANUFACTURER_ID));
		}


		/** on UI **/


		@Override
		protected final void runOnUI(final Poll[] polls_list) {
			// destroyed_view guards against building into a view that went away while the polls
			// loaded.
			if(destroyed_view == false) {
				createLayout(polls_list);
			}
		}
	}
}
