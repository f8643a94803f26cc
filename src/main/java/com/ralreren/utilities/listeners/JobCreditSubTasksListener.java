/*
 * Dialog listener that credits a job against its template whichever button is pressed; only the
 * positive button first sets the job's status to the chosen target status.
 */
package com.ralreren.utilities.listeners;

import android.content.DialogInterface;

import com.ralreren.Controller;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.services.UploadService;

public final class JobCreditSubTasksListener implements DialogInterface.OnClickListener {
    private final Controller controller;
    private final JobTemplate job_template;
    private final Job job;
    private final int target_status;

    public JobCreditSubTasksListener(final Controller controller_, final JobTemplate job_template_,
                                     final Job job_, final int target_status_) {
        controller = controller_;
        job_template = job_template_;
        job = job_;
        target_status = target_status_;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            // Example: with a positive click the job is credited with target_status; with negative
            // or any other button it is credited with the status it already had.
            case DialogInterface.BUTTON_POSITIVE:
                job.status = target_status;
                break;
        }
        // Runs for every button: credit, then UploadService.signal, then back navigation.
        job.creditFromJobCreditFragment(controller, job_template);
        UploadService.signal(controller, true);
        controller.onBackPressed();
    }
}
