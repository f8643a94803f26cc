/*
 * Keeps scheduled jobs in the local SQLite table "jobs" and moves them between that table,
 * schedule calendars fetched from the server, and upload transfers. Per-job data that is not
 * matched on (sub task flags and comment) is stored as Gson JSON; ids, status and timestamps are
 * transient fields kept in their own columns. updateTemplates attaches stored job ids and statuses
 * to downloaded calendar entries, allUpload gathers jobs changed since a timestamp, and
 * create/update write single rows. Writes that change an existing row run under the shared
 * CREDIT_LOCK. init builds the schema and then replays the version migrations in
 * update(SQLiteDatabase, int, int).
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.models.transfer.JobTransfer;
import com.ralreren.utilities.BinarySearch;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Job model saved on database
 */
public final class Job {
    /**
     * Value written when every sub task is checked; STATUS_IN_PROGRESS is the default for a new
     * Job.
     */
    public final static int STATUS_DONE = 1;
    public final static int STATUS_IN_PROGRESS = 2;

    /**
     * Static, so it serializes row updates across all Job instances and threads, including the
     * read-then-update sequence in creditFromDownload.
     */
    private final static Object CREDIT_LOCK = new Object();

    /**
     * Matches the downloaded schedule calendars with the stored jobs
     * @param context Application context
     * @param scheduleCalendars Fetched schedule calendar
     */
    public static void updateTemplates(final Context context, final LinkedList<JobScheduleCalendar> scheduleCalendars){
        // The cursor starts as null so the finally block can close whatever was opened, even when
        // computing the interval or running the query throws.
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor cursor = null;
        try{
            final long[] timestamp_interval = computeTimestampIntervals(scheduleCalendars);

            // get jobs that jobcredits might jobcredit
            final SparseArray<LinkedList<JobUpdateStruct>> jobs = new SparseArray<>();
            // Same groups as jobs, copied into arrays so they can be sorted and binary searched.
            final SparseArray<JobUpdateStruct[]> arrayJobs = new SparseArray<>();

            // Marks template ids whose array has already been converted and sorted, because
            // several calendar entries can share a template.
            final SparseIntArray seenJobs = new SparseIntArray();

            // Fetches jobs overlapping the widened window; the jt_id > 0 filter skips rows whose
            // template is stored as a negative server id by creditFromDownload.
            cursor = db.rawQuery(
                    "SELECT " + DBFields.JOB_ID + "," + DBFields.JOB_TEMPLATE_ID + "," + DBFields.STATUS + "," + DBFields.START_TIMESTAMP+ "," + DBFields.END_TIMESTAMP + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.END_TIMESTAMP + ">=? AND " + DBFields.START_TIMESTAMP + "<? AND " + DBFields.JOB_TEMPLATE_ID + ">0",
                    new String[]{
                        Long.toString(timestamp_interval[0]),
                        Long.toString(timestamp_interval[1])
                    }
            );

            int id;
            LinkedList<JobUpdateStruct> inner_jobs;
            while(cursor.moveToNext()){
                // Column 1 is the template id, so jobs end up grouped per template.
                id = cursor.getInt(1);
                inner_jobs = jobs.get(id, null);
                if(inner_jobs == null){
                    inner_jobs = new LinkedList<>();
                    jobs.put(id, inner_jobs);
                }
                inner_jobs.add(new JobUpdateStruct(cursor.getInt(0), cursor.getInt(2), cursor.getLong(3), cursor.getLong(4)));
            }

            for(int ind = 0; ind < jobs.size(); ++ind){
                // inner_jobs is reused here as the current group before it is copied element by
                // element into an array of the same size.
                JobUpdateStruct[] array = new JobUpdateStruct[(inner_jobs = jobs.valueAt(ind)).size()];
                arrayJobs.put(jobs.keyAt(ind), array);

                int i = 0;
                for(JobUpdateStruct struct : inner_jobs){
                    array[i] = struct;
                    ++i;
                }
            }

            JobUpdateStruct[] array;
            for(final JobScheduleCalendar calendar : scheduleCalendars){
                // Without this check, a template shared by two calendar entries would have its
                // all-day timestamps converted twice.
                if(seenJobs.get(calendar.job_template_id, Integer.MIN_VALUE) != Integer.MIN_VALUE){
                    continue;
                }
                seenJobs.put(calendar.job_template_id, calendar.job_template_id);
                array = arrayJobs.get(calendar.job_template_id, null);
                if(array == null){
                    continue;
                }
                for(int ind = array.length - 1; ind >= 0; --ind){
                    // Stored all-day timestamps are GMT; converting them first makes them
                    // comparable with the calendar's local timestamps before sorting by start.
                    array[ind].invalidateTimestamps(calendar.all_day);
                }
                Arrays.sort(array);
            }

            JobUpdateStruct lower;
            // An explicit Iterator is used so unmatched entries can be removed from the caller's
            // list while looping.
            for(Iterator<JobScheduleCalendar> iterator = scheduleCalendars.iterator(); iterator.hasNext();){
                final JobScheduleCalendar calendar = iterator.next();

                array = arrayJobs.get(calendar.job_template_id, null);
                if(array != null){
                    lower = new JobUpdateStruct(calendar.start_local_timestamp);
                    // The probe carries only a start time, the single field compare() looks at, so
                    // the search depends on calendar.start_local_timestamp alone.
                    id = BinarySearch.lowerBound(array, lower, lower);
                    // A match needs a found job that ends no later than the calendar entry and is
                    // either done or belongs to an active entry; e.g. an in-progress job under an
                    // inactive entry does not match.
                    if((id != BinarySearch.NOT_FOUND) && (array[id].end_local_timestamp <= calendar.end_local_timestamp) && ((array[id].status == STATUS_DONE) || (calendar.active))){
                        calendar.job_id = array[id].job_id;
                        calendar.status = array[id].status;

                        continue;
                    }
                }

                // Only inactive entries with no match are dropped; active ones stay even without a
                // stored job, with job_id left as the calendar holds it.
                if(!calendar.active){
                    iterator.remove();
                }
            }
        }
        finally{
            // Closes the cursor and the database handle from getInstance on both success and
            // failure.
            Database.close(cursor, db);
        }
    }

    /**
     * Returns {earliest start, latest end} over all entries, each widened by a day; e.g. entries
     * 1000..2000 and 1500..3000 give {1000 - DAY_IN_MILLIS, 3000 + DAY_IN_MILLIS}. For an empty
     * list it returns {Long.MAX_VALUE - DAY_IN_MILLIS, Long.MIN_VALUE + DAY_IN_MILLIS}, an
     * inverted window.
     */
    private static long[] computeTimestampIntervals(final LinkedList<JobScheduleCalendar> scheduleCalendars){
        final long[] interval = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};
        for(final JobScheduleCalendar calendar : scheduleCalendars){
            if(interval[0] > calendar.start_local_timestamp){
                interval[0] = calendar.start_local_timestamp;
            }
            if(interval[1] < calendar.end_local_timestamp){
                interval[1] = calendar.end_local_timestamp;
            }
        }
        // widen the interval by one day on each side
        interval[0] -= DateUtils.DAY_IN_MILLIS;
        interval[1] += DateUtils.DAY_IN_MILLIS;

        return interval;
    }

    /**
     * Lightweight row copy used for sorting and searching jobs by start time within one template.
     */
    private static final class JobUpdateStruct implements Comparator<JobUpdateStruct>, Comparable<JobUpdateStruct>{
        private int job_id;
        private int status;
        private long start_local_timestamp;
        private long end_local_timestamp;

        private JobUpdateStruct(final int job_id, final int status, final long start_local_timestamp, final long end_local_timestamp){
            this.job_id = job_id;
            this.status = status;
            this.start_local_timestamp = start_local_timestamp;
            this.end_local_timestamp = end_local_timestamp;
        }

        /**
         * Search probe: only the start time is meaningful; the other fields hold
         * Integer.MIN_VALUE.
         */
        private JobUpdateStruct(final long start_local_timestamp){
            this(Integer.MIN_VALUE, Integer.MIN_VALUE, start_local_timestamp, Integer.MIN_VALUE);
        }

        /**
         * Converts only when all_day is 1; other jobs keep their stored timestamps.
         */
        private void invalidateTimestamps(final int all_day){
            if(all_day == 1){
                start_local_timestamp = SC.getLocalTimestamp(start_local_timestamp);
                end_local_timestamp = SC.getLocalTimestamp(end_local_timestamp);
            }
        }

        @Override
        public int compare(final JobUpdateStruct o1, final JobUpdateStruct o2){
            // The long difference is reduced to -1, 0 or 1 instead of cast to int, so large gaps
            // keep their sign.
            final long diff = o1.start_local_timestamp - o2.start_local_timestamp;
            if(diff == 0){
                return 0;
            }
            return diff < 0 ? -1 : 1;
        }

        @Override
        public final int compareTo(final JobUpdateStruct other){
            return compare(this, other);
        }
    }

    /**
     * Builds transfers for jobs whose luts is strictly greater than last_update_timestamp, joined
     * with job_templates to get the server template id.
     */
    public static JobTransfer[] allUpload(final Context context, final long last_update_timestamp){
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor cursor = null;
        try{
            final Gson gson = new Gson();

            final LinkedList<JobTransfer> uploads = new LinkedList<>();
            Job job;
            int server_template_id;
            cursor = db.rawQuery(
                    "SELECT " +
                            "jobs." + DBFields.JOB_ID + "," +
                            "jobs." + DBFields.SERVER_JOB_ID + "," +
                            "jobs." + DBFields.JOB_TEMPLATE_ID + "," +
                            "jobs." + DBFields.STATUS + "," +
                            "jobs." + DBFields.LAST_UPDATE_TIMESTAMP + "," +
                            "jobs." + DBFields.START_TIMESTAMP + "," +
                            "jobs." + DBFields.END_TIMESTAMP + "," +
                            "jobs." + DBFields.JSON + "," +
                            "job_templates.s_jt_id" +
                            " FROM " +
                            DBFields.TABLE_NAME +
                            " INNER JOIN job_templates ON " + DBFields.TABLE_NAME + "." + DBFields.JOB_TEMPLATE_ID + "=job_templates.jt_id" +
                            " WHERE " +
                            DBFields.TABLE_NAME + "." + DBFields.LAST_UPDATE_TIMESTAMP + " > ?",
                    new String[]{
                            Long.toString(last_update_timestamp)
                    }
            );
            while(cursor.moveToNext()){
                // Column 8 is job_templates.s_jt_id; rows whose template has no server id yet
                // (Integer.MIN_VALUE) are skipped.
                server_template_id = cursor.getInt(8);
                if(server_template_id == Integer.MIN_VALUE){
                    continue;
                }
                // Gson fills only the non-transient fields from the JSON column; each column value
                // is then copied onto the job.
                job = gson.fromJson(cursor.getString(7), Job.class);
                job.job_id = cursor.getInt(0);
                job.server_job_id = cursor.getInt(1);
                job.job_template_id = cursor.getInt(2);
                job.status = cursor.getInt(3);
                job.last_update_timestamp = cursor.getLong(4);
                job.start_local_timestamp = cursor.getLong(5);
                job.end_local_timestamp = cursor.getLong(6);
                uploads.add(JobTransfer.fromJob(job, server_template_id));
            }

            // Copies the linked list into an array in query order.
            final JobTransfer[] array = new JobTransfer[uploads.size()];
            int ind = 0;
            for(final JobTransfer transfer : uploads){
                array[ind] = transfer;
                ++ind;
            }

            return array;
        }
        finally{
            Database.close(cursor, db);
        }
    }

    /**
     * Integer.MIN_VALUE marks each id and timestamp as not set; job_id of Integer.MIN_VALUE means
     * the job has no database row yet.
     */
    public transient int server_job_id = Integer.MIN_VALUE;
    public transient int job_template_id = Integer.MIN_VALUE;
    public transient int job_id = Integer.MIN_VALUE;
    public transient int status = STATUS_IN_PROGRESS;
    public transient long last_update_timestamp = Integer.MIN_VALUE;
    public transient long end_local_timestamp = Integer.MIN_VALUE;
    public transient long start_local_timestamp = Integer.MIN_VALUE;

    /**
     * Non-transient, so these two fields make up the JSON column.
     */
    public boolean[] sub_tasks = new boolean[0];
    public String comment = "";

    /**
     * Private so instances come from newInstanceForTransfer, instanceById or Gson.
     */
    private Job(){}

    public static Job newInstanceForTransfer(){
        return new Job();
    }

    public static Job instanceById(final Context context, final JobTemplate jobTemplate, final int job_id){
        return instanceById(context, jobTemplate.all_day, job_id);
    }

    public static Job instanceById(final Context context, final JobScheduleCalendar jobScheduleCalendar, final int job_id){
        return instanceById(context, jobScheduleCalendar.all_day, job_id);
    }

    /**
     * A job_id of Integer.MIN_VALUE yields a fresh unsaved Job instead of a query.
     */
    private static Job instanceById(final Context context, final int all_day, final int job_id){
        if(job_id == Integer.MIN_VALUE){
            return new Job();
        }

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor cursor = null;
        try{
            final Gson gson = new Gson();

            cursor = db.rawQuery(
                    "SELECT " +
                            DBFields.JOB_TEMPLATE_ID + "," +
                            DBFields.STATUS + "," +
                            DBFields.START_TIMESTAMP + "," +
                            DBFields.END_TIMESTAMP + "," +
                            DBFields.JSON +
                            " FROM " + DBFields.TABLE_NAME +
                            " WHERE " +
                            DBFields.JOB_ID + "=?",
                    new String[]{
                            Integer.toString(job_id)
                    }
            );
            // The query filters on the primary key, so at most one row is read.
            cursor.moveToFirst();

            final Job job = gson.fromJson(cursor.getString(4), Job.class);
            job.end_local_timestamp = cursor.getLong(3);
            job.start_local_timestamp = cursor.getLong(2);
            job.status = cursor.getInt(1);
            job.job_template_id = cursor.getInt(0);
            job.job_id = job_id;

            // All-day jobs are stored with GMT timestamps and returned as local ones, the inverse
            // of create's conversion.
            if(all_day == 1){
                job.start_local_timestamp = SC.getLocalTimestamp(job.start_local_timestamp);
                job.end_local_timestamp = SC.getLocalTimestamp(job.end_local_timestamp);
            }

            return job;
        }
        finally{
            Database.close(cursor, db);
        }
    }

    /**
     * Recomputes status from sub_tasks: DONE only when all are checked, so an empty array gives
     * DONE. Then stamps the time and saves.
     */
    public final void updateSubTasksAndStatus(final Context context){
        last_update_timestamp = System.currentTimeMillis();

        status = STATUS_DONE;
        for(int ind = sub_tasks.length - 1; ind >= 0; --ind){
            if(!sub_tasks[ind]){
                status = STATUS_IN_PROGRESS;
                break;
            }
        }

        synchronized (CREDIT_LOCK){
            update(context);
        }
    }

    /**
     * Loads the template so sub_tasks gets one unchecked flag per template sub task, then inserts
     * with all-day conversion.
     */
    public final void createFromScheduleCalendar(final Context context, final JobScheduleCalendar jobScheduleCalendar){
        final JobTemplate template = JobTemplate.instanceById(context, jobScheduleCalendar.job_template_id);
        makeSubTaskArray(template);
        job_template_id = jobScheduleCalendar.job_template_id;
        start_local_timestamp = jobScheduleCalendar.start_local_timestamp;
        end_local_timestamp = jobScheduleCalendar.end_local_timestamp;
        last_update_timestamp = System.currentTimeMillis();

        create(context, jobScheduleCalendar.all_day, true);
    }

    /**
     * Inserts when the job has no row yet, otherwise updates the existing row under the lock.
     */
    public final void creditFromJobCreditFragment(final Context context, final JobTemplate jobTemplate){
        last_update_timestamp = System.currentTimeMillis();

        if(job_id == Integer.MIN_VALUE){
            create(context, jobTemplate.all_day, true);
        }
        else{
            synchronized (CREDIT_LOCK){
                update(context);
            }
        }
    }

    public static void updateServerId(final Context context, final int local_id, final int server_id){
        Database.S.updateServerId(context, DBFields.TABLE_NAME, DBFields.JOB_ID, DBFields.SERVER_JOB_ID, local_id, server_id);
    }

    public static void updateJobTemplateIds(final Context context){
        JobTemplate.updateJobTemplateIds(context, DBFields.TABLE_NAME, DBFields.JOB_TEMPLATE_ID);
    }

    /**
     * Merges a job received from the server, matched by server_job_id; the whole lookup and write
     * runs under CREDIT_LOCK.
     */
    public final void creditFromDownload(final Context context, final int server_job_template_id){
        synchronized (CREDIT_LOCK){
            final SQLiteDatabase db = Database.getInstance(context);
            Cursor cursor = null;
            try{
                cursor = db.rawQuery(
                        "SELECT " + DBFields.JOB_ID + "," + DBFields.LAST_UPDATE_TIMESTAMP + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.SERVER_JOB_ID + "=?",
                        new String[]{
                                Integer.toString(server_job_id)
                        }
                );

                if(cursor.moveToFirst()){
                    job_id = cursor.getInt(0);

                    // The local row is overwritten only when the downloaded copy is newer; equal
                    // or older timestamps leave it unchanged, though job_id is still taken from
                    // the row.
                    if(last_update_timestamp > cursor.getLong(1)){
                        update(context);
                    }
                }
                else{
                    job_template_id = JobTemplate.getJobTemplateIdByServerJobTemplateId(context, server_job_template_id);
                    if(job_template_id == Integer.MIN_VALUE){
                        // When the template is not known locally, the negated server template id
                        // is stored, keeping it apart from positive local ids.
                        job_template_id = -server_job_template_id;
                    }
                    // Downloaded timestamps are stored as received, so no all-day conversion is
                    // applied.
                    create(context, Integer.MIN_VALUE, false);
                }
            }
            finally{
                Database.close(cursor, db);
            }
        }
    }

    private void create(final Context context, final int all_day, final boolean timestamp_convert){
        final SQLiteDatabase db = Database.getInstance(context);
        try{
            final ContentValues values = new ContentValues();

            values.put(DBFields.JOB_TEMPLATE_ID, job_template_id);
            values.put(DBFields.SERVER_JOB_ID, server_job_id);
            values.put(DBFields.LAST_UPDATE_TIMESTAMP, last_update_timestamp);
            values.put(DBFields.STATUS, status);
            // Gson skips transient fields, so only sub_tasks and comment go into the JSON text.
            values.put(DBFields.JSON, new Gson().toJson(this));

            // Local timestamps become GMT only for all-day jobs when conversion is requested;
            // otherwise they are stored unchanged.
            if(timestamp_convert){
                if(all_day == 1){
                    values.put(DBFields.START_TIMESTAMP, SC.getGMTTimestamp(start_local_timestamp));
                    values.put(DBFields.END_TIMESTAMP, SC.getGMTTimestamp(end_local_timestamp));
                }
                else{
                    values.put(DBFields.START_TIMESTAMP, start_local_timestamp);
                    values.put(DBFields.END_TIMESTAMP, end_local_timestamp);
                }
            }
            else{
                values.put(DBFields.START_TIMESTAMP, start_local_timestamp);
                values.put(DBFields.END_TIMESTAMP, end_local_timestamp);
            }

            // The new row id becomes job_id; SQLiteDatabase.insert returns -1 on failure, which is
            // stored as is.
            job_id = (int) db.insert(DBFields.TABLE_NAME, null, values);
        }
        finally{
            Database.close(db);
        }
    }

    /**
     * Writes only status, luts and JSON for the row with job_id; template, server id and
     * timestamps are not rewritten.
     */
    private void update(final Context context){
        final SQLiteDatabase db = Database.getInstance(context);
        try{
            final ContentValues values = new ContentValues();

            values.put(DBFields.STATUS, status);
            values.put(DBFields.LAST_UPDATE_TIMESTAMP, last_update_timestamp);
            values.put(DBFields.JSON, new Gson().toJson(this));

            db.update(
                    DBFields.TABLE_NAME,
                    values,
                    DBFields.JOB_ID + "=?",
                    new String[]{
                            Integer.toString(job_id)
                    }
            );
        }
        finally{
            Database.close(db);
        }
    }

    /**
     * Only a job without a row gets a new array sized to the template's sub tasks, so stored check
     * marks are never reset.
     */
    public final void makeSubTaskArray(final JobTemplate jobTemplate){
        if(job_id != Integer.MIN_VALUE){
            return;
        }

        sub_tasks = new boolean[jobTemplate.sub_tasks.length];
        for(int ind = sub_tasks.length - 1; ind >= 0; --ind){
            sub_tasks[ind] = false;
        }
    }

    /**
     * Same all-checked test as updateSubTasksAndStatus but without changing status; true for an
     * empty array.
     */
    public final boolean isAllDone(){
        for(int ind = sub_tasks.length - 1; ind >= 0; --ind){
            if(!sub_tasks[ind]){
                return false;
            }
        }
        return true;
    }

    /**
     * Column names shared by every query; JSON is package-private while the rest are private.
     */
    private static final class DBFields{
        private final static String TABLE_NAME = "jobs";
        private final static String JOB_ID = "j_id";
        private final static String SERVER_JOB_ID = "s_" + JOB_ID;
        private final static String JOB_TEMPLATE_ID = "jt_id";
        private final static String STATUS = "st";
        private final static String LAST_UPDATE_TIMESTAMP = "luts";
        private final static String START_TIMESTAMP = "sts";
        private final static String END_TIMESTAMP = "ets";
        final static String JSON = "json";
    }

    /**
     * Opens and later closes its own handle only when db is null; a passed-in handle stays open
     * for its owner.
     */
    public static void init(final Context context, SQLiteDatabase db){
        final boolean close;
        if(db == null){
            db = Database.getInstance(context);
            close = true;
        }
        else{
            close = false;
        }
        try{
            // Dropping first discards any existing jobs, so init rebuilds from an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
            db.execSQL(
                    "CREATE TABLE " + DBFields.TABLE_NAME + "(" +
                            DBFields.JOB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            DBFields.SERVER_JOB_ID + " INTEGER DEFAULT " + Integer.MIN_VALUE + "," +
                            DBFields.JOB_TEMPLATE_ID + " INTEGER," +
                            DBFields.STATUS + " INTEGER," +
                            DBFields.START_TIMESTAMP + " INTEGER," +
                            DBFields.END_TIMESTAMP + " INTEGER," +
                            DBFields.JSON + " TEXT" +
                            ");"
            );

            // Index names reuse column names; each is dropped before being recreated so the CREATE
            // cannot hit an existing name.
            db.execSQL("DROP INDEX IF EXISTS " + DBFields.JOB_TEMPLATE_ID);
            db.execSQL("CREATE INDEX " + DBFields.JOB_TEMPLATE_ID + " ON " + DBFields.TABLE_NAME + "(" + DBFields.JOB_TEMPLATE_ID + ")");

            db.execSQL("DROP INDEX IF EXISTS " + DBFields.START_TIMESTAMP);
            db.execSQL("CREATE INDEX " + DBFields.START_TIMESTAMP + " ON " + DBFields.TABLE_NAME + "(" + DBFields.START_TIMESTAMP + "," + DBFields.END_TIMESTAMP + ")");

            // The base table has no luts column; replaying migrations from version 1 adds it, so
            // fresh installs and upgrades share one schema path.
            update(db, 1, Database.DATABASE_VERSION);
        }
        finally{
            if(close){
                Database.close(db);
            }
        }
    }

    /**
     * Runs every step from from_version through to_version inclusive, in order.
     */
    public static void update(final SQLiteDatabase db, final int from_version, final int to_version){
        for(int version = from_version; version <= to_version; ++version){
            if(version == 1){
                // Version 1 adds luts and stamps all existing rows with the current time so they
                // count as changed after any earlier upload timestamp.
                db.execSQL("ALTER TABLE " + DBFields.TABLE_NAME + " ADD COLUMN " + DBFields.LAST_UPDATE_TIMESTAMP + " INTEGER");
                db.execSQL("UPDATE " + DBFields.TABLE_NAME + " SET " + DBFields.LAST_UPDATE_TIMESTAMP + "=?", new String[]{Long.toString(System.currentTimeMillis())});
            }
        }
    }

    /**
     * Removes all rows but keeps the table and its indexes.
     */
    public static void wipe(final Context context){
        final SQLiteDatabase db = Database.getInstance(context);
        try{
            db.execSQL("DELETE FROM " + DBFields.TABLE_NAME);
        }
        finally{
            Database.close(db);
        }
    }
}
