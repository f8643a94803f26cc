package com.ralreren.utilities.helpers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Helper class to easily interact with repeating background jobs and services.
 *
 * It contains global objects, handy methods and related classes
 */
public class ServiceHelper {

    /* Global locks for the store, visit, job template and job updates */
    public static final Object UPDATE_STORES_LOCK = new Object();
    /**
     * Shared monitors. Code touching the same data must synchronize on the same lock object to
     * exclude one another.
     */
    public static final Object UPDATE_VISITS_LOCK = new Object();

    public static final Object UPDATE_JOB_TEMPLATE_LOCK = new Object();
    public static final Object               UPDATE_JOB_LOCK = new Object();

    /**
     * Checks only this app's pending jobs, matching by job id alone.
     */
    public static boolean isJobScheduled( @NonNull final Context context, final int job_id )
    {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> list = scheduler.getAllPendingJobs();

        for (JobInfo job: list)
        {
            if (job.getId() == job_id) {
                return true;
            }
        }
        return false;
    }


    /** This is a generic communication interface for service helpers */
    public interface ServiceHelperListener {
        void      finishUpdate(final boolean success);
        void     updateProgress(final int progress, final int max);
        Handler     getHandler();
    }

    /** UpdateProgress implements Runnable interface and its meant to be passed as an argument
     * to the Handler.post(Runnable r) method, so it's run on the listener's handler thread.
     */
    public static final class UpdateProgress implements Runnable {

        private ServiceHelperListener service;
        private Handler               handler;
        private int                   current_progress;
        private int                   total_progress;

        /**
         * The handler is captured once here. Later changes to getHandler() are not seen.
         */
        public UpdateProgress( @NonNull final ServiceHelperListener service )
        {
            this.service = service;
            this.handler = service.getHandler();
        }

        @Override
        public final void run()
        {
            service.updateProgress(current_progress, total_progress);
        }

        /**
         * The fields are reused. Calling again before the earlier post runs overwrites the values,
         * so that run reports the newer progress.
         */
        public final void invokeOnUIThread( final int progress, final int max )
        {
            current_progress = progress;
            total_progress   = max;

            handler.post(this);
        }
    }

    /**  FinishUpdate implements Runnable interface much like UpdateProgress does, but reports
     * the end of an update and its result
     */
    public static final class FinishUpdate implements Runnable {

        private ServiceHelperListener service;
        private Handler               handler;
        private boolean               success;

        public FinishUpdate( @NonNull final ServiceHelperListener service )
        {
            this.service = service;
            this.handler = service.getHandler();
        }

        @Override
        public final void run()
        {
            service.finishUpdate(success);
        }

        /**
         * The success flag is shared in the same way. A second call before the first post runs
         * overwrites the result it reports.
         */
        public final void invokeOnUIThread( final boolean result )
        {
            success = result;

            handler.post(this);
        }
    }
}
