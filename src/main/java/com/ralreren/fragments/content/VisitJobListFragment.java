/*
 * Shows the scheduled jobs of one store for one day, with an editable flag passed on to the
 * adapter. createLayout shows a loading view while CreateLayout converts the day start timestamp
 * into an interval with SC.dayIntervalByLocalStartTimestamp and loads entries for the store
 * through JobTemplate.allJobScheduleCalendar; createLayout(JobScheduleCalendar[]) then swaps in a
 * RecyclerView list. This fragment sets no click listeners of its own.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.VisitJobListAdapter;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;

public final class VisitJobListFragment extends FragmentWrapper {

	/** args names **/


	private static final class ArgsNames {

		private static final String STORE_ID = "a";
		private static final String EDITABLE = "b";
		private static final String DAY_START_LOCAL_TIMESTAMP = "c";
	}


	/** static **/


	public static VisitJobListFragment newInstance(final int store_id, final long day_start_local_timestamp, final boolean editable) {
		VisitJobListFragment fragment = new VisitJobListFragment();

		Bundle args = new Bundle();
		args.putInt(ArgsNames.STORE_ID, store_id);
		// The editable flag is read only when building the adapter; the store id and timestamp are
		// read only in the background load.
		args.putBoolean(ArgsNames.EDITABLE, editable);
		args.putLong(ArgsNames.DAY_START_LOCAL_TIMESTAMP, day_start_local_timestamp);
		fragment.setArguments(args);
		return fragment;
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		// The loading view remains until createLayout(JobScheduleCalendar[]) clears layout_wrapper
		// with removeAllViews.
		layout_wrapper.addView(SA.getLoadingView(controller));

		/** layout **/

		AsyncJob.executeAsyncJob(new CreateLayout());
	}


	/** layout **/


	protected final void createLayout(final JobScheduleCalendar[] job_list) {
		View v = controller.getInflater().inflate(R.layout.fragment_content_visit_job_list, layout_wrapper, false);
		RecyclerView rv = v.findViewById(R.id.job_list);

		/** form **/


		rv.setAdapter(new VisitJobListAdapter(controller, job_list, getArguments().getBoolean(ArgsNames.EDITABLE)));
		rv.setLayoutManager(new LinearLayoutManager(controller));
		rv.addItemDecoration(new ItemDecoration(SC.Color.GRAY_240, SC.DP.DP_1));

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.VISIT_JOB_LIST;
	}


	/** create layout **/


	private final class CreateLayout extends AsyncJob<Object, Object, JobScheduleCalendar[]> {

		/** construct **/


		private CreateLayout() {
			super(VisitJobListFragment.this.controller);
		}


		/** on background thread **/


		@Override
		protected final JobScheduleCalendar[] runOnBackground(final Object... args) {
			final long[] start_end_timestamp_interval = SC.dayIntervalByLocalStartTimestamp(getArguments().getLong(ArgsNames.DAY_START_LOCAL_TIMESTAMP));
			// Unlike the day-wide query, this call takes the store id ahead of the first four
			// interval values, which are passed in order.
			return JobTemplate.allJobScheduleCalendar(controller, getArguments().getInt(ArgsNames.STORE_ID), start_end_timestamp_interval[0], start_end_timestamp_interval[1], start_end_timestamp_interval[2], start_end_timestamp_interval[3]);
		}


		/** on UI **/


		@Override
		protected final void runOnUI(final JobScheduleCalendar[] job_list) {
			// A view destroyed while loading is not rebuilt, and the loaded array is then dropped.
			if(destroyed_view == false) {
				createLayout(job_list);
			}
		}
	}
}
