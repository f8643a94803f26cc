/*
 * Shows the scheduled jobs of one day, given by its local start timestamp, and can offer to add a
 * task for that day. createLayout puts up a loading view while CreateLayout turns the timestamp
 * into an interval with SC.dayIntervalByLocalStartTimestamp and loads entries through
 * JobTemplate.allJobScheduleCalendar; createLayout(JobScheduleCalendar[]) then replaces the
 * loading view with a RecyclerView list. The add button is wired only when AppState grants
 * permission to add tasks, and a tap closes this list and opens JobCreditFragment for the same
 * day.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.ScheduleCalendarJobListAdapter;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.fragments.screen.JobCreditFragment;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.persistent.AppState;

public final class ScheduleCalendarJobListFragment extends FragmentWrapper implements View.OnClickListener {

	/** args names **/


	private static final class ArgsNames {

		private static final String DAY_START_LOCAL_TIMESTAMP = "a";
	}


	/** views **/


	private View add_task;


	/** static **/


	public static ScheduleCalendarJobListFragment newInstance(final long day_start_local_timestamp) {
		ScheduleCalendarJobListFragment fragment = new ScheduleCalendarJobListFragment();

		Bundle args = new Bundle();
		args.putLong(ArgsNames.DAY_START_LOCAL_TIMESTAMP, day_start_local_timestamp);
		fragment.setArguments(args);
		return fragment;
	}


	/** events **/


	@Override
	public final void onClick(final View v) {
		controller.onBackPressed();
		// Integer.MIN_VALUE fills the two id slots of JobCreditFragment, and only the day
		// timestamp carries over from this list.
		controller.redirect(JobCreditFragment.newInstance(Integer.MIN_VALUE, Integer.MIN_VALUE, getArguments().getLong(ArgsNames.DAY_START_LOCAL_TIMESTAMP)));
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		layout_wrapper.addView(SA.getLoadingView(controller));

		/** layout **/


		AsyncJob.executeAsyncJob(new CreateLayout());
	}


	/** layout **/


	protected final void createLayout(final JobScheduleCalendar[] job_list) {
		final View v = controller.getInflater().inflate(R.layout.fragment_content_schedule_calendar_job_list, layout_wrapper, false);
		RecyclerView rv = v.findViewById(R.id.job_list);

		/** form **/


		rv.setAdapter(new ScheduleCalendarJobListAdapter(controller, job_list));
		rv.setLayoutManager(new LinearLayoutManager(controller));
		rv.addItemDecoration(new ItemDecoration(SC.Color.GRAY_240, SC.DP.DP_1));

		/** add task **/


		add_task = v.findViewById(R.id.add_task);

		// Without permission the button is removed from layout with GONE and gets no listener, so
		// onClick cannot fire.
		if(AppState.hasPermissionToAddTask(controller) == true) {
			add_task.setOnClickListener(this);
		}
		else {
			add_task.setVisibility(View.GONE);
		}

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.SCHEDULE_CALENDAR_JOB_LIST;
	}


	/** create layout **/


	private final class CreateLayout extends AsyncJob<Object, Object, JobScheduleCalendar[]> {

		/** construct **/


		private CreateLayout() {
			super(ScheduleCalendarJobListFragment.this.controller);
		}


		/** on background thread **/


		@Override
		protected final JobScheduleCalendar[] runOnBackground(final Object... args) {
			final long[] start_end_timestamp_interval = SC.dayIntervalByLocalStartTimestamp(getArguments().getLong(ArgsNames.DAY_START_LOCAL_TIMESTAMP));
			// The first four values of the interval array are forwarded in the same order; no
			// other element is read.
			return JobTemplate.allJobScheduleCalendar(controller, start_end_timestamp_interval[0], start_end_timestamp_interval[1], start_end_timestamp_interval[2], start_end_timestamp_interval[3]);
		}


		/** on UI **/


		@Override
		protected final void runOnUI(final JobScheduleCalendar[] job_list) {
			// Skips building when the view was destroyed during the load.
			if(destroyed_view == false) {
				createLayout(job_list);
			}
		}
	}
}
