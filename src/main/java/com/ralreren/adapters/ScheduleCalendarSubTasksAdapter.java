/*
 * Lists a job template's sub-task names, each with a checkbox filled from the job's own completion
 * flags, and lets the user toggle them when the adapter is editable. The template and the job hold
 * parallel arrays indexed by row position. Taps write straight into job.sub_tasks, so the change
 * lands in the Job object the caller passed in.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;

public final class ScheduleCalendarSubTasksAdapter extends RecyclerView.Adapter<ScheduleCalendarSubTasksAdapter.ViewHolder> {
    private final Controller controller;
    private final JobTemplate job_template;
    private final Job job;
    private boolean editable;

    public ScheduleCalendarSubTasksAdapter(Controller controller, JobTemplate job_template, Job job, boolean editable) {
        this.controller = controller;
        this.job_template = job_template;
        this.job = job;
        this.editable = editable;
    }

    @Override
    public final int getItemCount() {
        // The row count comes from the template, so job.sub_tasks must be at least as long, or
        // binding throws ArrayIndexOutOfBoundsException.
        return job_template.sub_tasks.length;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        holder.checkbox.setChecked(job.sub_tasks[position]);
        holder.name.setText(job_template.sub_tasks[position]);
        // Data Object
        holder.itemView.setTag(position);
    }

    @SuppressWarnings("WeakerAccess")
    protected final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatCheckBox checkbox = itemView.findViewById(R.id.checkbox);
        private final AppCompatTextView name = itemView.findViewById(R.id.name);

        private ViewHolder(ViewGroup parent) {
            super(ScheduleCalendarSubTasksAdapter.this.controller.getInflater().inflate(R.layout.utils_poll_field_multi_choice, parent, false));
            // The checkbox ignores touches, so the row is the only tap target. When editable is
            // false, no listener is set and the list is read-only; the flag is read when each
            // holder is built.
            checkbox.setClickable(false);
            if (editable) itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // toggle the sub task
            int position = (int) view.getTag();
            checkbox.setChecked(!checkbox.isChecked());
            job.sub_tasks[position] = checkbox.isChecked();
        }
    }
}
