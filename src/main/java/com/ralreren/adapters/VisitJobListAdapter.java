/*
 * Lists scheduled jobs as single text rows colored by completion. A tap closes the current sheet
 * and opens the job's sub-task sheet over the screen. The editable flag given to the constructor
 * is passed unchanged to that sub-task fragment.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.content.ScheduleCalendarSubTasksFragment;
import com.ralreren.models.Job;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.SC;

public final class VisitJobListAdapter extends RecyclerView.Adapter<VisitJobListAdapter.ViewHolder> {
    private final Controller controller;
    private JobScheduleCalendar[] jobs;
    private boolean editable;

    public VisitJobListAdapter(Controller controller, JobScheduleCalendar[] jobs, boolean editable) {
        this.controller = controller;
        this.jobs = jobs;
        this.editable = editable;
    }

    @Override
    public final int getItemCount() {
        return jobs.length;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        JobScheduleCalendar job = jobs[position];
        // Name
        AppCompatTextView text_view = (AppCompatTextView) holder.itemView;
        // The layout's root view must be an AppCompatTextView, because the row itself is cast and
        // used as the label; done jobs show green, and all others show red.
        text_view.setTextColor(job.status == Job.STATUS_DONE ? SC.Color.GREEN : SC.Color.RED);
        // The tag goes on the row view, which is the view that onClick receives.
        text_view.setTag(job);

        text_view.setText(job.name);
    }

    @SuppressWarnings("WeakerAccess")
    protected final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewHolder(ViewGroup parent) {
            super(VisitJobListAdapter.this.controller.getInflater().inflate(R.layout.utils_text_view_row, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            JobScheduleCalendar job = (JobScheduleCalendar) view.getTag();
            // close the bottom sheet
            controller.onBackPressed();
            // open job form
            job.createJobIfNotExists(controller);
            // createJobIfNotExists is called before job.job_id is read here. editable is forwarded
            // so that the sub-task list uses the same mode as this list.
            controller.getFragmentScreen().showContentFullWithTransparency(ScheduleCalendarSubTasksFragment.newInstance(job.job_template_id, job.job_id, editable));
        }
    }
}
