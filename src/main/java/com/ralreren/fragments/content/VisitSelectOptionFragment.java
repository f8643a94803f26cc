/*
 * Offers two choices for a store visit: start a new visit or open the visit whose id was passed
 * in. newInstance puts the store and visit ids into the fragment arguments, where onClick later
 * reads them. createLayout shows a loading view and runs an AsyncJob whose background step does
 * nothing, so the two options are built in runOnUI. A tap dismisses this screen through the
 * controller and redirects to VisitFragment with either Integer.MIN_VALUE or the stored visit id.
 */
package com.ralreren.fragments.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.VisitImagesHelper;

public class VisitSelectOptionFragment extends FragmentWrapper implements View.OnClickListener {

	// ---------------------------------------------------------------------------------------------
	//
	// CONSTANTS
	//
	// ---------------------------------------------------------------------------------------------

	private static final class ArgsNames {

		/**
		 * Bundle keys for the two ids; newInstance writes them and onClick reads them back, so
		 * both must use the same constants.
		 */
		private static final String STORE_ID = "a";
		private static final String VISIT_ID = "b";

	}

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static VisitSelectOptionFragment newInstance(final Fragment target_fragment, final int store_id, final int visit_id) {
		// The ids go into the arguments bundle rather than fields, so Android restores them when
		// it recreates the fragment. The target fragment is registered with
		// VisitImagesHelper.REQUEST_CODE_VISIT_OPTION.
		final VisitSelectOptionFragment result = new VisitSelectOptionFragment();
		final Bundle args = new Bundle();
		args.putInt(ArgsNames.STORE_ID, store_id);
		args.putInt(ArgsNames.VISIT_ID, visit_id);
		result.setArguments(args);
		result.setTargetFragment(target_fragment, VisitImagesHelper.REQUEST_CODE_VISIT_OPTION);
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// CREATE LAYOUT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void createLayout() {
		// This loading view stays until createLayoutInner calls removeAllViews and adds the real
		// layout.
		layout_wrapper.addView(SA.getLoadingView(controller));
		AsyncJob.executeAsyncJob(new CreateLayout());
	}

	/**
	 * runOnBackground returns null and its result is ignored, so all of the building happens in
	 * runOnUI on the UI thread.
	 */
	final private class CreateLayout extends AsyncJob<Object, Object, Object> {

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
		protected Object runOnBackground(final Object... args) {
			return null;
		}

		@Override
		protected void runOnUI(final Object result) {
			// The view can be destroyed before the job finishes; without this check,
			// createLayoutInner would inflate into and modify a layout_wrapper that is no longer
			// shown.
			if (!destroyed_view) createLayoutInner();
		}

	}

	/**
	 * Inflates the picker layout, sets its title, and appends two full-width rows to the list,
	 * each with 8dp vertical padding. The integer tags 0 and 1 are what onClick switches on.
	 */
	protected final void createLayoutInner() {
		final View layout = controller.getInflater().inflate(R.layout.fragment_content_visit_option_pick, layout_wrapper, false);
		final LinearLayout list = layout.findViewById(R.id.list);
		final AppCompatTextView title = layout.findViewById(R.id.name);
		title.setText(getName());

		//new visit
		{
			final AppCompatTextView option = new AppCompatTextView(controller);
			option.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			option.setPadding(0, SC.DP.DP_8, 0, SC.DP.DP_8);
			option.setText(SC.res.getString(R.string.visit_select_option_new));
			option.setBackgroundResource(R.drawable.highlight_transparent_gray200);
			// Tag 0 means a new visit; onClick passes Integer.MIN_VALUE as the visit id for it.
			option.setTag(0);
			option.setOnClickListener(this);
			list.addView(option);
		}

		//load old visit
		{
			final AppCompatTextView option = new AppCompatTextView(controller);
			option.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			option.setPadding(0, SC.DP.DP_8, 0, SC.DP.DP_8);
			option.setText(SC.res.getString(R.string.visit_select_option_edit));
			option.setBackgroundResource(R.drawable.highlight_transparent_gray200);
			// Tag 1 means editing the existing visit; onClick passes the visit_id taken from the
			// arguments.
			option.setTag(1);
			option.setOnClickListener(this);
			list.addView(option);
		}

		// Removes the loading view added in createLayout before the finished layout is added.
		layout_wrapper.removeAllViews();
		layout_wrapper.addView(layout);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// EVENTS
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void onClick(final View view) {
		final Intent data = new Intent();
		final Fragment target = getTargetFragment();

		// Unboxes the Integer tag. Only the two rows built in createLayoutInner use this listener,
		// so the tag is always 0 or 1 here.
		final int option = (Integer) view.getTag();
		final Bundle args = getArguments();
		final int store_id = args.getInt(ArgsNames.STORE_ID);
		final int visit_id = args.getInt(ArgsNames.VISIT_ID);

		// The arguments were read above, before this call leaves the screen; the redirect follows
		// afterwards.
		controller.onBackPressedForced();

		switch (option){
			case 0:
				// Integer.MIN_VALUE stands in for the visit id when a new visit is chosen. A tag
				// other than 0 or 1 would match no case and open nothing.
				controller.redirect(VisitFragment.newInstance(store_id,Integer.MIN_VALUE));
				break;
			case 1:
				controller.redirect(VisitFragment.newInstance(store_id,visit_id));
				break;
		}

	}

	// ---------------------------------------------------------------------------------------------
	//
	// FRAGMENT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public String tag() {
		// Tag that identifies this fragment to the rest of the app.
		return SC.FragmentTag.CHOOSE_VISIT_OPTION;
	}

	/**
	 * Supplies the title text set on the layout's name view.
	 */
	private String getName() {
		return SC.res.getString(R.string.image_select_method_name);
	}

}
