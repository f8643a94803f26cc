/*
 * Dialog listener that, on the positive button only, marks a job template inactive, signals the
 * upload service and navigates back; other buttons do nothing here.
 */
package com.ralreren.utilities.listeners;

import android.content.DialogInterface;

import com.ralreren.Controller;
import com.ralreren.models.JobTemplate;
import com.ralreren.services.UploadService;

public final class JobCreditDeleteListener implements DialogInterface.OnClickListener {
    private final Controller controller;
    private final int job_template_id;

    public JobCreditDeleteListener(final Controller controller_, final int job_template_id_) {
        controller = controller_;
        job_template_id = job_template_id_;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The template is marked inactive before UploadService.signal is called, and back
                // navigation comes last.
                JobTemplate.markAsInactiveFromJobCreditFragment(controller, job_template_id);
                UploadService.signal(controller, true);
                controller.onBackPressed();
                break;
        }
    }
}
