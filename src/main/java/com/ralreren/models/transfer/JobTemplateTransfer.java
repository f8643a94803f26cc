/*
 * Converts job templates between the local model, which holds times in milliseconds, and the wire
 * form, which uses whole seconds. toJobTemplate multiplies by 1000 and pads end times to the last
 * millisecond. fromJobTemplate divides by 1000 and drops the milliseconds. reoccur keeps the
 * values 2, 3 and 4 and maps every other value to 1 in both directions.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.JobTemplate;

public final class JobTemplateTransfer {

    public int id;
    public long update_time;
    public int active;
    public int reoccur;
    public int all_day;
    public long start_time;
    public long end_time;
    public long re_end_time;
    public String name;
    public int client_id;
    public String[] tasks;
    public int[] store_ids;

    public int store_id;

    /**
     * Marked transient, so serializers that honour the modifier leave it out. It is set locally
     * and copied into the template.
     */
    public transient boolean editable;

    public final JobTemplate toJobTemplate() {
        JobTemplate jt = JobTemplate.newInstanceForTransfer();

        jt.server_job_template_id = this.id;
        jt.last_update_timestamp = this.update_time * 1000;
        jt.start_local_timestamp = this.start_time * 1000;
        jt.end_local_timestamp = this.end_time * 1000;
        jt.reoccur_end_local_timestamp = this.re_end_time;
        jt.name = this.name;
        // Any all_day other than 1 becomes 0, and active is true only for 1.
        jt.all_day = this.all_day == 1 ? 1 : 0;
        jt.active = this.active == 1;
        jt.editable = this.editable;
        jt.sub_tasks = this.tasks;
        jt.store_ids = this.store_ids;
        switch (reoccur) {
            case 2:
                jt.reoccur = 2;
                break;
            case 3:
                jt.reoccur = 3;
                break;
            case 4:
                jt.reoccur = 4;
                break;
            default:
                jt.reoccur = 1;
        }

        // e.g. 20:30:59.000 -> 20:30:59.999
        if (jt.end_local_timestamp % 10000 == 9000) {
            jt.end_local_timestamp += 999;
        }

        // Integer.MIN_VALUE marks no end and is left as is. Otherwise seconds become milliseconds
        // plus 999, so 100 becomes 100999.
        if (jt.reoccur_end_local_timestamp != Integer.MIN_VALUE) {
            jt.reoccur_end_local_timestamp = jt.reoccur_end_local_timestamp * 1000 + 999;
        }

        return jt;
    }

    public static JobTemplateTransfer fromJobTemplate(JobTemplate j, int[] mappedSIds) {
        JobTemplateTransfer jtt = new JobTemplateTransfer();

        jtt.client_id = j.job_template_id;
        jtt.id = j.server_job_template_id;
        jtt.store_ids = mappedSIds;

        jtt.update_time = j.last_update_timestamp / 1000;
        jtt.start_time = j.start_local_timestamp / 1000;
        jtt.end_time = j.end_local_timestamp / 1000;
        // The Integer.MIN_VALUE marker is passed through rather than divided, so toJobTemplate can
        // still recognise it.
        jtt.re_end_time = j.reoccur_end_local_timestamp != Integer.MIN_VALUE ? j.reoccur_end_local_timestamp / 1000 : j.reoccur_end_local_timestamp;
        jtt.name = j.name;
        jtt.active = j.active ? 1 : 0;
        jtt.all_day = j.all_day == 1 ? 1 : 0;
        jtt.tasks = j.sub_tasks;

        switch (j.reoccur) {
            case 2:
                jtt.reoccur = 2;
                break;
            case 3:
                jtt.reoccur = 3;
                break;
            case 4:
                jtt.reoccur = 4;
                break;
            default:
                jtt.reoccur = 1;
        }

        return jtt;
    }
}
