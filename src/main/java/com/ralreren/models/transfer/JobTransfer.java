/*
 * Converts jobs between the local model and the wire form, scaling seconds up to milliseconds on
 * the way in and back down on the way out. Status 1 is kept and any other value becomes 2 in both
 * directions. The tasks array is shared by reference rather than copied.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.Job;

public final class JobTransfer {

    public int id;
    public long update_time;
    public long s_time;
    public long e_time;
    public String comment;
    public int client_id;
    public int j_t_id;
    public int status;
    public boolean[] tasks;

    public final Job toJob() {
        Job j = Job.newInstanceForTransfer();

        j.server_job_id = this.id;
        j.last_update_timestamp = this.update_time * 1000;
        j.start_local_timestamp = this.s_time * 1000;
        j.end_local_timestamp = this.e_time * 1000;
        j.comment = this.comment;
        j.sub_tasks = this.tasks;
        if (this.status == 1) {
            j.status = 1;
        }
        else {
            j.status = 2;
        }

        // e.g. 20:30:59.000 -> 20:30:59.999
        if (j.end_local_timestamp % 10000 == 9000) {
            j.end_local_timestamp += 999;
        }

        return j;
    }

    public static JobTransfer fromJob(Job j, int mappedJobTemplateId) {
        JobTransfer jt = new JobTransfer();

        jt.client_id = j.job_id;
        jt.id = j.server_job_id;
        // The caller supplies the template id to send; the job's own fields are not consulted for
        // it.
        jt.j_t_id = mappedJobTemplateId;
        jt.update_time = j.last_update_timestamp / 1000;
        jt.s_time = j.start_local_timestamp / 1000;
        jt.e_time = j.end_local_timestamp / 1000;
        jt.comment = j.comment;
        jt.tasks = j.sub_tasks;

        if (j.status == 1) {
            jt.status = 1;
        }
        else {
            jt.status = 2;
        }

        return jt;
    }
}
