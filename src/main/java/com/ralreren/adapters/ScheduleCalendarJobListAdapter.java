/*
 * Shows an array of scheduled jobs as rows, each with a colored period and a name, and opens the
 * job credit screen when a row is tapped. onBindViewHolder stores each job as its row's tag, and
 * the holder's click handler reads that tag back, so the data travels with the view as rows are
 * recycled. The controller supplies the inflater for new rows and handles navigation on taps.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.screen.JobCreditFragment;
import com.ralreren.models.Job;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.SC;

import java.util.Calendar;

public final class ScheduleCalendarJobListAdapter extends RecyclerView.Adapter<ScheduleCalendarJobListAdapter.ViewHolder> {
    private final Controller controller;
    /**
     * The constructor keeps the caller's array reference, and getItemCount and onBindViewHolder
     * index straight into it, so row positions follow the array's order.
     */
    private JobScheduleCalendar[] jobs;

    public ScheduleCalendarJobListAdapter(Controller controller, JobScheduleCalendar[] jobs) {
        this.controller = controller;
        this.jobs = jobs;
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
        // Only all_day equal to 1 shows date-only bounds; any other value, including 0, shows a
        // short date and time for both ends. Only STATUS_DONE colors the period green, and every
        // other status shows red.
        JobScheduleCalendar job = jobs[position];
        Calendar start_calendar = SC.calendarLocalInstance(job.start_local_timestamp);
        Calendar end_calendar = SC.calendarLocalInstance(job.end_local_timestamp);

        // Period Text Color
        holder.job_period.setTextColor(job.status == Job.STATUS_DONE ? SC.Color.GREEN : SC.Color.RED);
        // Period
        if (job.all_day == 1)
            holder.job_period.setText(SC.res.getString(R.string.sch_cal_job_list_interval, SC.formatCalendarLocalDate(start_calendar), SC.formatCalendarLocalDate(end_calendar)));
        else
            holder.job_period.setText(SC.res.getString(R.string.sch_cal_job_list_interval, SC.formatCalendarShortLocalDateAndTime(start_calendar), SC.formatCalendarShortLocalDateAndTime(end_calendar)));
        // Name
        holder.job_name.setText(job.name);
        // Data Object
        holder.itemView.setTag(job);
    }

    @SuppressWarnings("WeakerAccess")
    protected final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Java runs field initializers after the super constructor has set itemView, so these
         * lookups find the views in the inflated row.
         */
        private final AppCompatTextView job_period = itemView.findViewById(R.id.period);
        private final AppCompatTextView job_name = itemView.findViewById(R.id.name);

        private ViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView adds the row to the list itself.
            super(ScheduleCalendarJobListAdapter.this.controller.getInflater().inflate(R.layout.adapter_schedule_calendar_job_list, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // close the bottom sheet
            controller.onBackPressed();
            // open job credit
            JobScheduleCalendar job = (JobScheduleCalendar) view.getTag();
            // The clicked view is the row, so its tag is the job bound to it most recently, and a
            // recycled row opens the job it currently shows; the credit screen gets both ids and
            // the same timestamps the row displays.
            controller.redirect(JobCreditFragment.newInstance(job.job_template_id, job.job_id, job.start_local_timestamp, job.end_local_timestamp));
        }
    }
}
