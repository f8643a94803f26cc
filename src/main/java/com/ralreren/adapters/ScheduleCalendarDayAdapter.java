/*
 * Lists the jobs of one calendar day as text rows, tinted light green when done and light red
 * otherwise. Tapping any row passes the view the adapter was built with to the current
 * ScheduleCalendarFragment's onClick, whichever row was tapped.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.models.Job;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.SC;

@SuppressWarnings("unused")
public final class ScheduleCalendarDayAdapter extends RecyclerView.Adapter<ScheduleCalendarDayAdapter.ViewHolder> {

    private final Controller   controller;

    private JobScheduleCalendar[] jobs;
    private View                  invoke_view;

    public ScheduleCalendarDayAdapter(Controller controller) {
        // Empty list with no view to pass on, so a tap forwards null.
        this(controller, new JobScheduleCalendar[0], null);
    }

    public ScheduleCalendarDayAdapter(Controller controller, JobScheduleCalendar[] jobs, View invoke_view) {
        this.controller  = controller;
        this.jobs        = jobs;
        this.invoke_view = invoke_view;
    }

    @Override
    public int getItemCount() {
        return jobs.length;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int view_type) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JobScheduleCalendar job = jobs[position];

        holder.job_name.setText(job.name);
        // Any status other than done gets the red tint.
        holder.itemView.setBackgroundColor(
                job.status == Job.STATUS_DONE
                        ? SC.Color.LIGHT_GREEN
                        : SC.Color.LIGHT_RED
        );
    }

    protected final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final AppCompatTextView job_name;

        private ViewHolder(ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_schedule_calendar_day, parent, false));

            // The root of the inflated layout is itself the text view.
            job_name = ((AppCompatTextView) itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            FragmentScreen fs = controller.getFragmentScreen();
            // Does nothing unless the current screen is the calendar fragment.
            if (fs instanceof ScheduleCalendarFragment)
                ((ScheduleCalendarFragment) fs).onClick(invoke_view);
        }
    }
}
