/*
 * Holds one calendar occurrence of a scheduled job. fromDB builds it from stored timestamps, and
 * makeReoccur copies its identity fields onto new start and end times. createJobIfNotExists
 * creates the job record only when needed, and a job_id of Integer.MIN_VALUE marks that no job
 * exists yet.
 */
package com.ralreren.models.struct;

import android.content.Context;

import com.ralreren.models.Job;
import com.ralreren.utilities.SC;

public class JobScheduleCalendar {

    public long start_local_timestamp;
    public long end_local_timestamp;

    public int all_day;

    public String name;
    public int job_template_id;
    public boolean active;

    public int status = Job.STATUS_IN_PROGRESS;

    public int job_id = Integer.MIN_VALUE;

    private JobScheduleCalendar() {}

    /**
     * For all-day entries (all_day equal to 1), both timestamps pass through SC.getLocalTimestamp.
     * For any other value they are stored unchanged.
     */
    public static JobScheduleCalendar fromDB(int all_day, long startTimestamp, long endTimestamp) {
        JobScheduleCalendar j = new JobScheduleCalendar();

        j.all_day = all_day;
        if (all_day == 1) {
            j.start_local_timestamp = SC.getLocalTimestamp(startTimestamp);
            j.end_local_timestamp = SC.getLocalTimestamp(endTimestamp);
        }
        else {
            j.start_local_timestamp = startTimestamp;
            j.end_local_timestamp = endTimestamp;
        }

        return j;
    }

    /**
     * status is not copied, so each copy starts at the STATUS_IN_PROGRESS default. job_id is
     * copied, so a copy of an occurrence that already has a job will not create another one.
     */
    public final JobScheduleCalendar makeReoccur(long localStartTimestamp, long localEndTimestamp) {
        JobScheduleCalendar j = new JobScheduleCalendar();

        j.all_day = all_day;
        j.start_local_timestamp = localStartTimestamp;
        j.end_local_timestamp = localEndTimestamp;
        j.name = name;
        j.job_id = job_id;
        j.job_template_id = job_template_id;
        j.active = active;

        return j;
    }

    public final void createJobIfNotExists(Context context) {
        if (job_id != Integer.MIN_VALUE) {
            return;
        }

        // Integer.MIN_VALUE is passed as the id. The new job's job_id is read back afterwards, so
        // later calls return early.
        Job j = Job.instanceById(context, this, Integer.MIN_VALUE);
        j.createFromScheduleCalendar(context, this);

        this.job_id = j.job_id;
    }
}
