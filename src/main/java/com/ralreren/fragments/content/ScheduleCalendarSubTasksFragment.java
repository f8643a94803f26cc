/*
 * Shows the sub-tasks of one job against its template and saves them when ok is pressed.
 * createLayout shows a loading view and starts CreateLayout with the template id and job id; in
 * the background it loads the JobTemplate and the Job for it and builds the job's sub-task array,
 * then on the UI thread it stores the job and builds a RecyclerView whose adapter gets the
 * template, the job and the editable flag. onClick calls job.updateSubTasksAndStatus and closes
 * the screen.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.ScheduleCalendarSubTasksAdapter;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;

public final class ScheduleCalendarSubTasksFragment extends FragmentWrapper implements View.OnClickListener {

	/** args names **/


	private static final class ArgsNames {

		private static final String JOB_TEMPLATE_ID = "a";
		private static final String JOB_ID = "b";
		private static final String EDITABLE = "c";
	}


	/** data **/


	private Job job;


	/** static **/


	public static ScheduleCalendarSubTasksFragment newInstance(final int job_template_id, final int job_id, final boolean editable) {
		ScheduleCalendarSubTasksFragment fragment = new ScheduleCalendarSubTasksFragment();

		Bundle args = new Bundle();
		args.putInt(ArgsNames.JOB_TEMPLATE_ID, job_template_id);
		args.putInt(ArgsNames.JOB_ID, job_id);
		args.putBoolean(ArgsNames.EDITABLE, editable);
		fragment.setArguments(args);
		return fragment;
	}


	/** destroy **/


	@Override
	public final void onDestroyView() {
		job = null;
		super.onDestroyView();
	}


	/** events **/


	@Override
	public final void onClick(final View v) {
		// The adapter was handed this same job instance, so whatever state it holds now is what
		// updateSubTasksAndStatus works on.
		job.updateSubTasksAndStatus(controller);
		controller.onBackPressed();
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		final Bundle args = getArguments();
		layout_wrapper.addView(SA.getLoadingView(controller));

		/** layout **/


		AsyncJob.executeAsyncJob(new CreateLayout(), args.getInt(ArgsNames.JOB_TEMPLATE_ID), args.getInt(ArgsNames.JOB_ID));
	}


	/** layout **/


	protected final void createLayout(final JobTemplate job_template) {
		final View v = controller.getInflater().inflate(R.layout.fragment_content_schedule_calendar_sub_tasks, layout_wrapper, false);
		RecyclerView rv = v.findViewById(R.id.job_list);

		/** form **/


		rv.setAdapter(new ScheduleCalendarSubTasksAdapter(controller, job_template, job, getArguments().getBoolean(ArgsNames.EDITABLE)));
		rv.setLayoutManager(new LinearLayoutManager(controller));
		rv.addItemDecoration(new ItemDecoration(SC.Color.GRAY_240, SC.DP.DP_1));

		/** buttons **/


		v.findViewById(R.id.ok).setOnClickListener(this);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.SCHEDULE_CALENDAR_SUB_TASKS;
	}


	/** create layout **/


	private final class CreateLayout extends AsyncJob<Object, Object, Object> {

		/** data **/


		private JobTemplate mem_job_template;
		private Job mem_job;


		/** construct **/


		private CreateLayout() {
			super(ScheduleCalendarSubTasksFragment.this.controller);
		}


		/** on background thread **/


		@Override
		protected final Object runOnBackground(final Object... args) {
			mem_job_template = JobTemplate.instanceById(controller, (int) args[0]);
			mem_job = Job.instanceById(controller, mem_job_template, (int) args[1]);
			// Built from the template before the job reaches the UI thread, so the adapter
			// receives it ready.
			mem_job.makeSubTaskArray(mem_job_template);
			return null;
		}


		/** on UI **/


		@Override
		protected final void runOnUI(final Object data) {
			job = mem_job;

			if(destroyed_view == false) {
				createLayout(mem_job_template);
			}
		}
	}
}
