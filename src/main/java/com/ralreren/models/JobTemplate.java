/*
 * Stores job templates in the job_templates SQLite table and turns them into JobScheduleCalendar
 * entries for a time window. Non-recurring rows are read directly. Recurring rows are expanded
 * daily, weekly or monthly by computeReoccurJobs. Local edits and server downloads both write rows
 * and set last_update_timestamp, and allUpload later selects rows by that value. Every write
 * except the insert of a brand-new local template holds CREDIT_LOCK. All instance fields except
 * sub_tasks are transient, which Gson skips, so the json column holds only the sub tasks.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.models.transfer.JobTemplateTransfer;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.SF;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public final class JobTemplate{
	/**
	 * Static monitor shared by the download merge, local updates and local deactivation, so these
	 * writes do not interleave within one process.
	 */
	private static final Object CREDIT_LOCK=new Object();
	/**
	 * Integer.MIN_VALUE means no id yet. creditFromJobCreditFragment inserts instead of updating
	 * while job_template_id holds it, and instanceById returns a blank template for it.
	 */
	public transient int server_job_template_id=Integer.MIN_VALUE;
	public transient int job_template_id=Integer.MIN_VALUE;
	/**
	 * The long fields also start at Integer.MIN_VALUE rather than Long.MIN_VALUE. This is the same
	 * value the reoccur end column receives for REOCCUR_NONE rows.
	 */
	public transient long last_update_timestamp=Integer.MIN_VALUE;
	public transient long reoccur_end_local_timestamp=Integer.MIN_VALUE;
	public transient long end_local_timestamp=Integer.MIN_VALUE;
	public transient long start_local_timestamp=Integer.MIN_VALUE;
	/**
	 * One of the REOCCUR_ constants; only DAILY, WEEKLY and MONTHLY produce occurrences in
	 * computeReoccurJobs.
	 */
	public transient int reoccur=REOCCUR_NONE;
	public transient String name="";
	public transient boolean editable=false;
	public transient boolean active=true;
	/**
	 * Holds 0 or 1. A value of 1 makes the queries match start and end against the GMT window
	 * bounds instead of the local ones.
	 */
	public transient int all_day=0;
	/**
	 * This field is not transient, so it is all that Gson writes to and reads from the json
	 * column. An empty array stores 0 in the has-sub-tasks column, and the single-store queries
	 * require that flag.
	 */
	public String[] sub_tasks={};
	/**
	 * Local store ids. A downloaded link to a store with no local row is kept as the negated
	 * server store id.
	 */
	public transient int[] store_ids={};
	/**
	 * The table name, both id columns and the json column are package-visible; the other column
	 * names are private.
	 */
	static final class DBFields{
		static final String TABLE_NAME="job_templates";
		static final String JOB_TEMPLATE_ID="jt_id";
		static final String SERVER_JOB_TEMPLATE_ID="s_jt_id";
		private static final String LAST_UPDATE_TIMESTAMP="luts";
		private static final String START_TIMESTAMP="sts";
		private static final String END_TIMESTAMP="ets";
		private static final String REOCCUR_END_TIMESTAMP="rets";
		private static final String REOCCUR="reocc";
		private static final String NAME="nm";
		private static final String ALL_DAY="alld";
		private static final String ACTIVE="act";
		private static final String EDITABLE="own";
		private static final String HAS_SUB_TASKS="hst";
		static final String JSON="json";
	}
	/**
	 * These values are written to the reocc column. Any other value yields no occurrences from
	 * computeReoccurJobs.
	 */
	public static final int REOCCUR_NONE=1,REOCCUR_DAILY=2,REOCCUR_WEEKLY=3,REOCCUR_MONTHLY=4;
	
	/**
	 * Passes the same column list as allJobScheduleCalendar, which both helpers read by position.
	 * The || skips the recurring query once non-recurring entries exist, and nothing is handed to
	 * Job.updateTemplates here.
	 */
	public static boolean hasJobScheduleCalendarsByStore(final Context cntx,final int store_id,final long start_gmt_timestamp,final long end_gmt_timestamp,final long start_local_timestamp,final long end_local_timestamp){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			return allNonReoccurJobScheduleCalendarFromTemplates(db,"jt_id,nm,sts,ets,alld,act",store_id,start_gmt_timestamp,end_gmt_timestamp,start_local_timestamp,end_local_timestamp).size()!=0||allReoccurJobScheduleCalendarFromTemplates(db,"jt_id,nm,sts,ets,alld,act",store_id,start_gmt_timestamp,end_gmt_timestamp,start_local_timestamp,end_local_timestamp).size()!=0;
		}
		finally{
			Database.close(db);
		}
	}
	/**
	 * Passes the four values from SC.todayInterval by position as GMT start, GMT end, local start
	 * and local end. Returns true on the first entry, across all stores, whose status is
	 * Job.STATUS_IN_PROGRESS.
	 */
	public static boolean hasDailyTasks(final Context cntx){
		final long[] intervals=SC.todayInterval();
		for(JobScheduleCalendar jsc:allJobScheduleCalendar(cntx,intervals[0],intervals[1],intervals[2],intervals[3]))if(jsc.status==Job.STATUS_IN_PROGRESS)return true;
		return false;
	}
	/**
	 * Integer.MIN_VALUE as the store id selects templates through
	 * getJobTemplateIdsWithPositiveStoreId instead of one store's templates.
	 */
	public static JobScheduleCalendar[] allJobScheduleCalendar(final Context cntx,final long start_gmt_timestamp,final long end_gmt_timestamp,final long start_local_timestamp,final long end_local_timestamp){
		return(allJobScheduleCalendar(cntx,Integer.MIN_VALUE,start_gmt_timestamp,end_gmt_timestamp,start_local_timestamp,end_local_timestamp));
	}
	/**
	 * Non-recurring entries come first, then expanded recurring occurrences. The merged list goes
	 * to Job.updateTemplates and is then copied into the array in the same order.
	 */
	public static JobScheduleCalendar[] allJobScheduleCalendar(final Context cntx,final int store_id,final long start_gmt_timestamp,final long end_gmt_timestamp,final long start_local_timestamp,final long end_local_timestamp){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			final LinkedList<JobScheduleCalendar> non_reoccurring_job_schedule_calendars=allNonReoccurJobScheduleCalendarFromTemplates(db,"jt_id,nm,sts,ets,alld,act",store_id,start_gmt_timestamp,end_gmt_timestamp,start_local_timestamp,end_local_timestamp);
			final LinkedList<JobScheduleCalendar> reoccur_job_schedule_calendars=allReoccurJobScheduleCalendarFromTemplates(db,"jt_id,nm,sts,ets,alld,act",store_id,start_gmt_timestamp,end_gmt_timestamp,start_local_timestamp,end_local_timestamp);
			final LinkedList<JobScheduleCalendar> job_schedule_calendars=new LinkedList<JobScheduleCalendar>(non_reoccurring_job_schedule_calendars);
			job_schedule_calendars.addAll(reoccur_job_schedule_calendars);
			Job.updateTemplates(cntx,job_schedule_calendars);
			final JobScheduleCalendar[] ret=new JobScheduleCalendar[job_schedule_calendars.size()];
			int i=0;
			for(JobScheduleCalendar job_schedule_calendar:job_schedule_calendars)ret[i++]=job_schedule_calendar;
			return ret;
		}
		finally{
			Database.close(db);
		}
	}
	/**
	 * Returns one entry per non-recurring row that overlaps the window, using the test end >=
	 * window start and start <= window end. All-day rows are compared with the GMT bounds, timed
	 * rows with the local bounds. If no template ids match, it returns an empty list without
	 * querying.
	 */
	private static LinkedList<JobScheduleCalendar> allNonReoccurJobScheduleCalendarFromTemplates(final SQLiteDatabase db,final String COLUMNS,final int store_id,final long start_gmt_timestamp,final long end_gmt_timestamp,final long start_local_timestamp,final long end_local_timestamp){
		final LinkedList<JobScheduleCalendar> list=new LinkedList<JobScheduleCalendar>();
		final String store_filter;
		if(store_id==Integer.MIN_VALUE){
			final int[] job_template_ids_all_stores=JobTemplateStore.getJobTemplateIdsWithPositiveStoreId(db);
			if(job_template_ids_all_stores.length<=0)return(list);
			// The all-stores filter does not check sub tasks, while the single-store filter below
			// does. Both end with an open parenthesis that the final ")" of the SQL closes.
			store_filter=DBFields.JOB_TEMPLATE_ID+" IN ("+SF.join(job_template_ids_all_stores,",")+") AND (";
		}
		else{
			final int[] job_template_ids=JobTemplateStore.getJobTemplateIdsByStoreId(db,store_id);
			if(job_template_ids.length<=0)return(list);
			store_filter=DBFields.JOB_TEMPLATE_ID+" IN ("+SF.join(job_template_ids,",")+") AND + "+DBFields.HAS_SUB_TASKS+"="+SC.INT_AS_STRING_TRUE+" AND (";
		}
		final String sql="SELECT "+COLUMNS+" FROM "+DBFields.TABLE_NAME+" WHERE "+store_filter+"("+DBFields.ALL_DAY+"=? AND "+DBFields.END_TIMESTAMP+">=? AND "+DBFields.START_TIMESTAMP+"<=? AND "+DBFields.REOCCUR+"=?)OR ("+DBFields.ALL_DAY+"=? AND "+DBFields.END_TIMESTAMP+">=? AND "+DBFields.START_TIMESTAMP+"<=? AND "+DBFields.REOCCUR+"=?))";
		Cursor cursor=null;
		try{
			// Binds in placeholder order: all-day true with the GMT bounds, then all-day false
			// with the local bounds, both with REOCCUR_NONE.
			cursor=db.rawQuery(sql,new String[]{SC.INT_AS_STRING_TRUE,Long.toString(start_gmt_timestamp),Long.toString(end_gmt_timestamp),Integer.toString(REOCCUR_NONE),SC.INT_AS_STRING_FALSE,Long.toString(start_local_timestamp),Long.toString(end_local_timestamp),Integer.toString(REOCCUR_NONE)});
			while(cursor.moveToNext()){
				// Reads by position from COLUMNS: 0 id, 1 name, 2 start, 3 end, 4 all-day, 5
				// active.
				final JobScheduleCalendar jsc=JobScheduleCalendar.fromDB(cursor.getInt(4),cursor.getLong(2),cursor.getLong(3));
				jsc.job_template_id=cursor.getInt(0);
				jsc.name=cursor.getString(1);
				jsc.active=cursor.getInt(5)==1;
				list.add(jsc);
			}
		}
		finally{
			Database.close(cursor);
		}
		return(list);
	}
	/**
	 * Selects candidates whose reoccur end is at or after the GMT window start and whose start is
	 * at or before the window end (GMT end for all-day rows, local end for timed rows).
	 * REOCCUR_NONE rows store Integer.MIN_VALUE as reoccur end, so the first condition drops them
	 * for any window start above that value. Each remaining row is expanded into zero or more
	 * occurrences.
	 */
	private static LinkedList<JobScheduleCalendar> allReoccurJobScheduleCalendarFromTemplates(final SQLiteDatabase db,final String COLUMNS,final int store_id,final long start_gmt_timestamp,final long end_gmt_timestamp,final long start_local_timestamp,final long end_local_timestamp){
		final LinkedList<JobScheduleCalendar> list=new LinkedList<JobScheduleCalendar>();
		final String store_filter;
		if(store_id==Integer.MIN_VALUE){
			final int[] job_template_ids_all_stores=JobTemplateStore.getJobTemplateIdsWithPositiveStoreId(db);
			if(job_template_ids_all_stores.length<=0)return(list);
			store_filter=DBFields.JOB_TEMPLATE_ID+" IN ("+SF.join(job_template_ids_all_stores,",")+") AND ";
		}
		else{
			final int[] job_template_ids=JobTemplateStore.getJobTemplateIdsByStoreId(db,store_id);
			if(job_template_ids.length<=0)return(list);
			store_filter=DBFields.JOB_TEMPLATE_ID+" IN ("+SF.join(job_template_ids,",")+") AND "+DBFields.HAS_SUB_TASKS+"="+SC.INT_AS_STRING_TRUE+" AND ";
		}
		// reocc and rets are appended after COLUMNS, so they are read at positions 6 and 7.
		final String sql="SELECT "+COLUMNS+","+DBFields.REOCCUR+","+DBFields.REOCCUR_END_TIMESTAMP+" FROM "+DBFields.TABLE_NAME+" WHERE "+store_filter+""+DBFields.REOCCUR_END_TIMESTAMP+">=? AND (("+DBFields.ALL_DAY+"=? AND "+DBFields.START_TIMESTAMP+"<=?) OR ("+DBFields.ALL_DAY+"=? AND "+DBFields.START_TIMESTAMP+"<=?))";
		Cursor cursor=null;
		try{
			// Binds the GMT window start for the reoccur end, then all-day true with the GMT end,
			// then all-day false with the local end.
			cursor=db.rawQuery(sql,new String[]{Long.toString(start_gmt_timestamp),SC.INT_AS_STRING_TRUE,Long.toString(end_gmt_timestamp),SC.INT_AS_STRING_FALSE,Long.toString(end_local_timestamp)});
			while(cursor.moveToNext()){
				final JobScheduleCalendar jsc=JobScheduleCalendar.fromDB(cursor.getInt(4),cursor.getLong(2),cursor.getLong(3));
				jsc.job_template_id=cursor.getInt(0);
				jsc.name=cursor.getString(1);
				jsc.active=cursor.getInt(5)==1;
				final int reoccur=cursor.getInt(6);
				// The stored reoccur end passes through getLocalTimestamp before expansion.
				// REOCCUR_NONE passes 0 instead, and computeReoccurJobs returns nothing for it.
				list.addAll(computeReoccurJobs(jsc,reoccur,start_local_timestamp,end_local_timestamp,reoccur==REOCCUR_NONE?0:SC.getLocalTimestamp(cursor.getLong(7))));
			}
		}
		finally{
			Database.close(cursor);
		}
		return(list);
	}
	/**
	 * Expands one template into occurrences that overlap the window. Each end is cut at
	 * reoccur_end_local_timestamp, and each occurrence is built with makeReoccur. The daily and
	 * weekly branch moves the start and end of job_schedule_calendar itself, so the caller must
	 * not reuse that object.
	 */
	private static LinkedList<JobScheduleCalendar> computeReoccurJobs(final JobScheduleCalendar job_schedule_calendar,final int reoccur,final long start_local_timestamp,final long end_local_timestamp,final long reoccur_end_local_timestamp){
		final LinkedList<JobScheduleCalendar> jobs=new LinkedList<JobScheduleCalendar>();
		final Calendar start_cal=Calendar.getInstance();
		final Calendar end_cal=Calendar.getInstance();
		if(reoccur==REOCCUR_DAILY||reoccur==REOCCUR_WEEKLY){
			final int MODIFIER;
			if(reoccur==REOCCUR_DAILY)MODIFIER=Calendar.DAY_OF_MONTH;
			else MODIFIER=Calendar.WEEK_OF_YEAR;
			// Stops at the earlier of window end and reoccur end. Example: a daily template from
			// 09:00 to 10:00 starting on the 1st, with a window covering the 3rd and 4th. The 1st
			// and 2nd fail end >= window start, the 3rd and 4th are added, and the 5th starts past
			// the bound and ends the loop. The walk always starts at the first occurrence, so an
			// old template goes through every past period.
			final long reoccur_to_timestamp=Math.min(end_local_timestamp,reoccur_end_local_timestamp);
			start_cal.setTimeInMillis(job_schedule_calendar.start_local_timestamp);
			end_cal.setTimeInMillis(job_schedule_calendar.end_local_timestamp);
			while(job_schedule_calendar.start_local_timestamp<=reoccur_to_timestamp){
				if(job_schedule_calendar.end_local_timestamp>=start_local_timestamp)jobs.add(job_schedule_calendar.makeReoccur(job_schedule_calendar.start_local_timestamp,Math.min(reoccur_end_local_timestamp,job_schedule_calendar.end_local_timestamp)));
				// Both calendars step by calendar fields rather than fixed milliseconds, so the
				// local time of day stays the same across daylight-saving changes.
				start_cal.add(MODIFIER,1);
				end_cal.add(MODIFIER,1);
				job_schedule_calendar.start_local_timestamp=start_cal.getTimeInMillis();
				job_schedule_calendar.end_local_timestamp=end_cal.getTimeInMillis();
			}
		}
		else if(reoccur==REOCCUR_MONTHLY){
			// each month: same weekday in the same week of the month as the original start
			final int weeks_depth=calculateDayDepth(start_cal,job_schedule_calendar.start_local_timestamp);
			// calculateDayDepth and this call use start_cal and end_cal as scratch, which is why
			// both are set again below before use.
			final int duration_days=calculateDaysDuration(start_cal,end_cal,job_schedule_calendar.start_local_timestamp,job_schedule_calendar.end_local_timestamp);
			start_cal.setTimeInMillis(job_schedule_calendar.start_local_timestamp);
			final int start_day_of_week=start_cal.get(Calendar.DAY_OF_WEEK);
			// end_cal briefly holds the window end only to find the last month to visit. It then
			// goes back to the template end for its time of day.
			end_cal.setTimeInMillis(end_local_timestamp);
			final int end_month=end_cal.get(Calendar.MONTH);
			final int end_year=end_cal.get(Calendar.YEAR);
			end_cal.setTimeInMillis(job_schedule_calendar.end_local_timestamp);
			// Starting at the 1st of the month before the window start finds an occurrence that
			// begins in that month and runs into the window.
			final Calendar cal=SC.calendarLocalInstance(start_local_timestamp);
			cal.set(Calendar.DAY_OF_MONTH,1);
			cal.add(Calendar.MONTH,-1);
			for(;;){
				final long timestamp=cal.getTimeInMillis();
				final int MONTH=cal.get(Calendar.MONTH);
				final int YEAR=cal.get(Calendar.YEAR);
				// Setting DAY_OF_WEEK on the 1st stays in the same calendar week, which can fall
				// in the previous month. One week forward then gives the first such weekday of the
				// month.
				cal.set(Calendar.DAY_OF_WEEK,start_day_of_week);
				if(cal.get(Calendar.MONTH)!=MONTH)cal.add(Calendar.WEEK_OF_YEAR,1);
				// Adding weeks_depth-1 weeks gives the nth such weekday. For depth 5, or an nth
				// that the month lacks, the date overflows into the next month. The loop below
				// then steps back a week at a time until the month matches, which gives the last
				// such weekday.
				cal.add(Calendar.WEEK_OF_YEAR,weeks_depth-1);
				while(cal.get(Calendar.MONTH)!=MONTH)cal.add(Calendar.WEEK_OF_YEAR,-1);
				// Takes the time of day from the template start. Moving duration_days-1 days then
				// reaches the end day. Example: the 30th to the 2nd in a 31-day month gives a
				// duration of 4, so each end is three days after its start.
				copyDateValues(cal,start_cal);
				long start_timestamp=cal.getTimeInMillis();
				cal.add(Calendar.DAY_OF_MONTH,duration_days-1);
				copyDateValues(cal,end_cal);
				long end_timestamp=cal.getTimeInMillis();
				if(reoccur_end_local_timestamp<end_timestamp)end_timestamp=reoccur_end_local_timestamp;
				// An occurrence is kept only if it overlaps the window and does not start before
				// the template's first occurrence.
				if(end_timestamp>=start_local_timestamp&&start_timestamp<=end_local_timestamp&&start_timestamp>=job_schedule_calendar.start_local_timestamp)jobs.add(job_schedule_calendar.makeReoccur(start_timestamp,end_timestamp));
				// Rewinds to the 1st of the month just handled so the month step is exact. The
				// loop ends after the month of the window end.
				cal.setTimeInMillis(timestamp);
				if(YEAR==end_year&&MONTH==end_month)break;
				cal.add(Calendar.MONTH,1);
			}
		}
		return(jobs);
	}
	/**
	 * Collects rows updated after last_upload_timestamp. Rows whose active column holds
	 * Integer.MIN_VALUE are skipped. Gson restores sub_tasks from json, and the other fields are
	 * copied raw from the columns, without the getLocalTimestamp step that instanceById applies.
	 * Store links for all collected ids are fetched in one call, and a template without links gets
	 * an empty array.
	 */
	public static JobTemplateTransfer[] allUpload(final Context cntx,final long last_upload_timestamp){
		final SQLiteDatabase db=Database.getInstance(cntx);
		Cursor cursor=null;
		try{
			final Gson gson=new Gson();
			final LinkedList<JobTemplate> job_templates=new LinkedList<JobTemplate>();
			final HashSet<Integer> job_template_ids=new HashSet<Integer>();
			cursor=db.rawQuery("SELECT "+DBFields.TABLE_NAME+"."+DBFields.JOB_TEMPLATE_ID+","+DBFields.TABLE_NAME+"."+DBFields.SERVER_JOB_TEMPLATE_ID+","+DBFields.TABLE_NAME+"."+DBFields.LAST_UPDATE_TIMESTAMP+","+DBFields.TABLE_NAME+"."+DBFields.START_TIMESTAMP+","+DBFields.TABLE_NAME+"."+DBFields.END_TIMESTAMP+","+DBFields.TABLE_NAME+"."+DBFields.REOCCUR_END_TIMESTAMP+","+DBFields.TABLE_NAME+"."+DBFields.REOCCUR+","+DBFields.TABLE_NAME+"."+DBFields.NAME+","+DBFields.TABLE_NAME+"."+DBFields.ALL_DAY+","+DBFields.TABLE_NAME+"."+DBFields.JSON+","+DBFields.TABLE_NAME+"."+DBFields.ACTIVE+" FROM "+DBFields.TABLE_NAME+" WHERE "+DBFields.TABLE_NAME+"."+DBFields.LAST_UPDATE_TIMESTAMP+" > ?",new String[]{Long.toString(last_upload_timestamp)});
			while(cursor.moveToNext()){
				if(cursor.getInt(10)==Integer.MIN_VALUE)continue;
				final JobTemplate job_template=gson.fromJson(cursor.getString(9),JobTemplate.class);
				job_template.job_template_id=cursor.getInt(0);
				job_template.server_job_template_id=cursor.getInt(1);
				job_template.last_update_timestamp=cursor.getLong(2);
				job_template.start_local_timestamp=cursor.getLong(3);
				job_template.end_local_timestamp=cursor.getLong(4);
				job_template.reoccur_end_local_timestamp=cursor.getLong(5);
				job_template.reoccur=cursor.getInt(6);
				job_template.name=cursor.getString(7);
				job_template.all_day=cursor.getInt(8);
				job_template.active=cursor.getInt(10)==1;
				job_template_ids.add(job_template.job_template_id);
				job_templates.add(job_template);
			}
			final HashMap<Integer,LinkedList<Integer>> server_store_ids_for_job_template_ids=JobTemplateStore.getServerStoreIdsForJobTemplateIds(db,job_template_ids);
			final JobTemplateTransfer[] ret=new JobTemplateTransfer[job_templates.size()];
			int i=0;
			for(JobTemplate job_template:job_templates){
				final LinkedList<Integer> server_stores_ids=server_store_ids_for_job_template_ids.get(job_template.job_template_id);
				final int[] store_ids;
				if(server_stores_ids==null)store_ids=new int[0];
				else{
					store_ids=new int[server_stores_ids.size()];
					int j=0;
					for(int server_store_id:server_stores_ids)store_ids[j++]=server_store_id;
				}
				ret[i++]=JobTemplateTransfer.fromJobTemplate(job_template,store_ids);
			}
			return(ret);
		}
		finally{
			Database.close(cursor,db);
		}
	}
	/**
	 * The constructor is private, so this is the public way to get a blank template with all
	 * sentinel defaults.
	 */
	public static JobTemplate newInstanceForTransfer(){
		return(new JobTemplate());
	}
	private JobTemplate(){
		super();
	}
	/**
	 * For Integer.MIN_VALUE it returns a blank template. The row must exist, because moveToFirst's
	 * result is not checked before the reads. The reoccur end always passes through
	 * getLocalTimestamp; start and end do so only for all-day rows, matching the columns that
	 * create converts with getGMTTimestamp when TIMEZONE_ADJUST is set.
	 */
	public static JobTemplate instanceById(final Context cntx,final int id){
		if(id==Integer.MIN_VALUE)return(new JobTemplate());
		final SQLiteDatabase db=Database.getInstance(cntx);
		Cursor cursor=null;
		try{
			cursor=db.rawQuery("SELECT "+DBFields.START_TIMESTAMP+","+DBFields.END_TIMESTAMP+","+DBFields.REOCCUR_END_TIMESTAMP+","+DBFields.NAME+","+DBFields.ALL_DAY+","+DBFields.REOCCUR+","+DBFields.JSON+","+DBFields.EDITABLE+","+DBFields.ACTIVE+" FROM "+DBFields.TABLE_NAME+" WHERE "+DBFields.JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(id)});
			cursor.moveToFirst();
			// Gson fills only sub_tasks from the json column. Every transient field keeps its
			// default until it is set below.
			final JobTemplate template=new Gson().fromJson(cursor.getString(6),JobTemplate.class);
			template.reoccur=cursor.getInt(5);
			template.all_day=cursor.getInt(4);
			template.name=cursor.getString(3);
			template.reoccur_end_local_timestamp=SC.getLocalTimestamp(cursor.getLong(2));
			template.end_local_timestamp=cursor.getLong(1);
			template.start_local_timestamp=cursor.getLong(0);
			template.job_template_id=id;
			template.editable=cursor.getInt(7)==1;
			template.active=cursor.getInt(8)==1;
			if(template.all_day==1){
				template.start_local_timestamp=SC.getLocalTimestamp(template.start_local_timestamp);
				template.end_local_timestamp=SC.getLocalTimestamp(template.end_local_timestamp);
			}
			template.store_ids=JobTemplateStore.getStoreIdsByJobTemplateId(db,id);
			return(template);
		}
		finally{
			Database.close(cursor,db);
		}
	}
	/**
	 * Returns Integer.MIN_VALUE when no row carries server_id.
	 */
	public static int getJobTemplateIdByServerJobTemplateId(final Context cntx,final int server_id){
		final SQLiteDatabase db=Database.getInstance(cntx);
		Cursor cursor=null;
		try{
			cursor=db.rawQuery("SELECT "+DBFields.JOB_TEMPLATE_ID+" FROM "+DBFields.TABLE_NAME+" WHERE "+DBFields.SERVER_JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(server_id)});
			return(cursor.moveToFirst()?cursor.getInt(0):Integer.MIN_VALUE);
		}
		finally{
			Database.close(cursor,db);
		}
	}
	/**
	 * Sets the update timestamp to now, so the next allUpload, which selects rows newer than the
	 * last upload, includes the deactivation.
	 */
	public static void markAsInactiveFromJobCreditFragment(final Context cntx,final int jt_id){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			synchronized(CREDIT_LOCK){
				updateAsInactive(db,jt_id,System.currentTimeMillis());
			}
		}
		finally{
			Database.close(db);
		}
	}
	public static void updateServerId(final Context cntx,final int local_id,final int server_id){
		Database.S.updateServerId(cntx,DBFields.TABLE_NAME,DBFields.JOB_TEMPLATE_ID,DBFields.SERVER_JOB_TEMPLATE_ID,local_id,server_id);
	}
	public static void updateJobTemplateIds(final Context cntx,final String TABLE_NAME,final String JOB_TEMPLATE_ID_COLUMN){
		Database.S.updateMappedIds(cntx,TABLE_NAME,JOB_TEMPLATE_ID_COLUMN,DBFields.TABLE_NAME,DBFields.JOB_TEMPLATE_ID,DBFields.SERVER_JOB_TEMPLATE_ID);
	}
	/**
	 * Sets the edit time first so both branches store it. Without a local id the template is
	 * inserted as editable, with timezone adjustment. An existing row gets only its name, reoccur
	 * end and timestamp updated. Start, end, all-day, recurrence, sub tasks and store links on
	 * this object are not written in that case.
	 */
	public final void creditFromJobCreditFragment(final Context cntx){
		last_update_timestamp=System.currentTimeMillis();
		if(job_template_id==Integer.MIN_VALUE){
			editable=true;
			create(cntx,true);
		}
		else synchronized(CREDIT_LOCK){
			updateFromJobTemplate(cntx);
		}
	}
	/**
	 * Merges a downloaded template by server id. If the download is newer than the stored
	 * timestamp, it replaces name, flags, reoccur end and store links. Otherwise only a change
	 * from stored-active to downloaded-inactive is applied. If no row has the server id, the
	 * template is inserted without timezone adjustment, so the downloaded timestamps are stored as
	 * received.
	 */
	public final void creditFromDownload(final Context cntx,final int[] server_store_ids){
		synchronized(CREDIT_LOCK){
			final SQLiteDatabase db=Database.getInstance(cntx);
			Cursor cursor=null;
			try{
				cursor=db.rawQuery("SELECT "+DBFields.JOB_TEMPLATE_ID+","+DBFields.LAST_UPDATE_TIMESTAMP+","+DBFields.ACTIVE+" FROM "+DBFields.TABLE_NAME+" WHERE "+DBFields.SERVER_JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(server_job_template_id)});
				if(cursor.moveToFirst()){
					job_template_id=cursor.getInt(0);
					// Inside this branch a stored active value of 0 forces active=false, so a
					// newer download cannot undo a deactivation already stored.
					if(last_update_timestamp>cursor.getLong(1)){
						/*
						 * the local row is older than the downloaded one, therefore replace it with the server data
						 */
						if(cursor.getInt(2)==0)active=false;
						// Maps server store ids to local ones. Example: server store 17 with no
						// local row is stored as -17.
						store_ids=new int[server_store_ids.length];
						int idx=0;
						for(int server_store_id:server_store_ids){
							int store_id=Store.getStoreIdByServerStoreId(cntx,server_store_id);
							// unknown store: keep the negated server id
							if(store_id==Integer.MIN_VALUE)store_id=-server_store_id;
							store_ids[idx++]=store_id;
						}
						// Start, end, all-day, recurrence and json keep their stored values; store
						// links are rebuilt.
						updateFromDownload(db);
					}
					else if(cursor.getInt(2)==1&&!active){
						/*
						 * the local row is not older but still active while the server marks it inactive:
						 * only the active flag is updated, the last update timestamp is kept
						 */
						updateAsInactive(db,job_template_id,Integer.MIN_VALUE);
					}
				}
				else{
					// No row has this server id, so store ids are mapped the same way before the
					// insert. create then sets job_template_id to the new row id.
					store_ids=new int[server_store_ids.length];
					int idx=0;
					for(int server_store_id:server_store_ids){
						int store_id=Store.getStoreIdByServerStoreId(cntx,server_store_id);
						if(store_id==Integer.MIN_VALUE)store_id=-server_store_id;
						store_ids[idx++]=store_id;
					}
					create(db,false);
				}
			}
			finally{
				Database.close(cursor,db);
			}
		}
	}
	/**
	 * Opens its own database for the insert and closes it afterwards; the download path calls the
	 * SQLiteDatabase overload directly.
	 */
	private void create(final Context cntx,final boolean TIMEZONE_ADJUST){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			create(db,TIMEZONE_ADJUST);
		}
		finally{
			Database.close(db);
		}
	}
	/**
	 * Inserts the row, then one JobTemplateStore row per store id. With TIMEZONE_ADJUST the
	 * reoccur end passes through getGMTTimestamp, and so do start and end for all-day templates.
	 * Timed start and end, and every value on the download path, are stored as given. REOCCUR_NONE
	 * always stores Integer.MIN_VALUE as reoccur end, which keeps the row out of the recurring
	 * query.
	 */
	private void create(final SQLiteDatabase db,final boolean TIMEZONE_ADJUST){
		final ContentValues values=new ContentValues();
		values.put(DBFields.SERVER_JOB_TEMPLATE_ID,server_job_template_id);
		values.put(DBFields.LAST_UPDATE_TIMESTAMP,last_update_timestamp);
		values.put(DBFields.NAME,name);
		values.put(DBFields.ALL_DAY,all_day);
		values.put(DBFields.REOCCUR,reoccur);
		values.put(DBFields.EDITABLE,editable?1:0);
		values.put(DBFields.ACTIVE,active?1:0);
		values.put(DBFields.JSON,new Gson().toJson(this));
		values.put(DBFields.HAS_SUB_TASKS,sub_tasks.length==0?0:1);
		if(TIMEZONE_ADJUST){
			values.put(DBFields.REOCCUR_END_TIMESTAMP,reoccur==REOCCUR_NONE?Integer.MIN_VALUE:SC.getGMTTimestamp(reoccur_end_local_timestamp));
			if(all_day==1){
				values.put(DBFields.START_TIMESTAMP,SC.getGMTTimestamp(start_local_timestamp));
				values.put(DBFields.END_TIMESTAMP,SC.getGMTTimestamp(end_local_timestamp));
			}
			else{
				values.put(DBFields.START_TIMESTAMP,start_local_timestamp);
				values.put(DBFields.END_TIMESTAMP,end_local_timestamp);
			}
		}
		else{
			values.put(DBFields.REOCCUR_END_TIMESTAMP,reoccur==REOCCUR_NONE?Integer.MIN_VALUE:reoccur_end_local_timestamp);
			values.put(DBFields.START_TIMESTAMP,start_local_timestamp);
			values.put(DBFields.END_TIMESTAMP,end_local_timestamp);
		}
		// insert returns the new row id, or -1 on failure. The value is cast to int and used for
		// the store links.
		job_template_id=(int)db.insert(DBFields.TABLE_NAME,null,values);
		for(int store_id:store_ids)JobTemplateStore.create(db,job_template_id,store_id);
	}
	/**
	 * Writes only the reoccur end (through getGMTTimestamp unless REOCCUR_NONE), the timestamp and
	 * the name.
	 */
	private void updateFromJobTemplate(final Context cntx){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			final ContentValues values=new ContentValues();
			values.put(DBFields.REOCCUR_END_TIMESTAMP,reoccur==REOCCUR_NONE?Integer.MIN_VALUE:SC.getGMTTimestamp(reoccur_end_local_timestamp));
			values.put(DBFields.LAST_UPDATE_TIMESTAMP,last_update_timestamp);
			values.put(DBFields.NAME,name);
			db.update(DBFields.TABLE_NAME,values,DBFields.JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(job_template_id)});
		}
		finally{
			Database.close(db);
		}
	}
	/**
	 * Stores the reoccur end as received. Store links are deleted before being recreated; with the
	 * opposite order the new links would be removed as well.
	 */
	private void updateFromDownload(final SQLiteDatabase db){
		final ContentValues values=new ContentValues();
		values.put(DBFields.REOCCUR_END_TIMESTAMP,reoccur==REOCCUR_NONE?Integer.MIN_VALUE:reoccur_end_local_timestamp);
		values.put(DBFields.LAST_UPDATE_TIMESTAMP,last_update_timestamp);
		values.put(DBFields.ACTIVE,active?1:0);
		values.put(DBFields.EDITABLE,editable?1:0);
		values.put(DBFields.NAME,name);
		db.update(DBFields.TABLE_NAME,values,DBFields.JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(job_template_id)});
		JobTemplateStore.deleteBy(db,job_template_id);
		for(int store_id:store_ids)JobTemplateStore.create(db,job_template_id,store_id);
	}
	/**
	 * Integer.MIN_VALUE as the timestamp leaves the update column unchanged. creditFromDownload
	 * relies on this so a deactivation that came from the server does not make the row newer for
	 * allUpload.
	 */
	private static void updateAsInactive(final SQLiteDatabase db,final int jt_id,final long timestamp){
		final ContentValues values=new ContentValues();
		values.put(DBFields.ACTIVE,0);
		if(timestamp!=Integer.MIN_VALUE)values.put(DBFields.LAST_UPDATE_TIMESTAMP,timestamp);
		db.update(DBFields.TABLE_NAME,values,DBFields.JOB_TEMPLATE_ID+"=?",new String[]{Integer.toString(jt_id)});
	}
	/**
	 * Returns which occurrence of its weekday the date is within its month, 1 to 4, or 5 when the
	 * date one week later is in the next month. Example: the 15th steps back to the 8th and the
	 * 1st and then leaves the month, giving 3. The 28th of a 31-day month gives 5, because one
	 * week later is in the next month. The passed calendar is left changed.
	 */
	private static int calculateDayDepth(final Calendar cal,final long start_time_ms){
		cal.setTimeInMillis(start_time_ms);
		final int start_month=cal.get(Calendar.MONTH);
		cal.add(Calendar.WEEK_OF_MONTH,1);
		if(start_month!=cal.get(Calendar.MONTH))return(5);
		cal.add(Calendar.WEEK_OF_MONTH,-1);
		int depth=1;
		for(;;){
			cal.add(Calendar.WEEK_OF_MONTH,-1);
			if(start_month!=cal.get(Calendar.MONTH))return(depth);
			depth++;
		}
	}
	/**
	 * Counts inclusive days by day of month. The 3rd to the 5th gives 3. Across a month end it
	 * adds the start month's length: the 30th to the 2nd in a 31-day month gives 2 + (31 - 30 + 1)
	 * = 4.
	 */
	private static int calculateDaysDuration(final Calendar start_cal,final Calendar end_cal,final long start_time_ms,final long end_time_ms){
		start_cal.setTimeInMillis(start_time_ms);
		end_cal.setTimeInMillis(end_time_ms);
		final int start_day=start_cal.get(Calendar.DAY_OF_MONTH);
		final int end_day=end_cal.get(Calendar.DAY_OF_MONTH);
		if(start_day<=end_day)return(end_day-start_day+1);
		return(end_day+(start_cal.getActualMaximum(Calendar.DAY_OF_MONTH)-start_day+1));
	}
	/**
	 * Copies only the time of day; the date fields of dest are kept.
	 */
	private static void copyDateValues(final Calendar dest,final Calendar src){
		dest.set(Calendar.HOUR_OF_DAY,src.get(Calendar.HOUR_OF_DAY));
		dest.set(Calendar.MINUTE,src.get(Calendar.MINUTE));
		dest.set(Calendar.SECOND,src.get(Calendar.SECOND));
		dest.set(Calendar.MILLISECOND,src.get(Calendar.MILLISECOND));
	}
	@Override
	public final JobTemplate clone(){
		final JobTemplate ret=new JobTemplate();
		ret.active=active;
		ret.editable=editable;
		ret.job_template_id=job_template_id;
		ret.server_job_template_id=server_job_template_id;
		ret.store_ids=new int[store_ids.length];
		int _idx=0;
		for(int store_id:store_ids)ret.store_ids[_idx++]=store_id;
		ret.reoccur=reoccur;
		ret.all_day=all_day;
		ret.start_local_timestamp=start_local_timestamp;
		ret.end_local_timestamp=end_local_timestamp;
		ret.reoccur_end_local_timestamp=reoccur_end_local_timestamp;
		ret.name=name;
		ret.sub_tasks=new String[sub_tasks.length];
		for(int i=ret.sub_tasks.length;--i>=0;)ret.sub_tasks[i]=""+sub_tasks[i];
		return(ret);
	}
	/**
	 * Drops and recreates the table and its three indexes, discarding all rows. The server id
	 * column defaults to Integer.MIN_VALUE and active defaults to true. A null db is opened here
	 * and closed afterwards; a db passed in is left open for the caller.
	 */
	public static void init(final Context cntx,SQLiteDatabase db){
		final boolean close_db;
		if(db==null){
			close_db=true;
			db=Database.getInstance(cntx);
		}
		else close_db=false;
		try{
			db.execSQL("DROP TABLE IF EXISTS "+DBFields.TABLE_NAME);
			db.execSQL("CREATE TABLE "+DBFields.TABLE_NAME+"("+DBFields.JOB_TEMPLATE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+DBFields.SERVER_JOB_TEMPLATE_ID+" INTEGER DEFAULT "+Integer.MIN_VALUE+","+DBFields.LAST_UPDATE_TIMESTAMP+" INTEGER,"+DBFields.START_TIMESTAMP+" INTEGER,"+DBFields.END_TIMESTAMP+" INTEGER,"+DBFields.REOCCUR_END_TIMESTAMP+" INTEGER,"+DBFields.NAME+" TEXT,"+DBFields.REOCCUR+" INTEGER,"+DBFields.ALL_DAY+" INTEGER,"+DBFields.ACTIVE+" INTEGER DEFAULT "+SC.INT_AS_STRING_TRUE+","+DBFields.EDITABLE+" INTEGER,"+DBFields.HAS_SUB_TASKS+" INTEGER,"+DBFields.JSON+" TEXT);");
			db.execSQL("DROP INDEX IF EXISTS "+DBFields.START_TIMESTAMP);
			db.execSQL("CREATE INDEX "+DBFields.START_TIMESTAMP+" ON "+DBFields.TABLE_NAME+"("+DBFields.ALL_DAY+","+DBFields.START_TIMESTAMP+","+DBFields.END_TIMESTAMP+","+DBFields.REOCCUR+")");
			db.execSQL("DROP INDEX IF EXISTS "+DBFields.REOCCUR_END_TIMESTAMP);
			db.execSQL("CREATE INDEX "+DBFields.REOCCUR_END_TIMESTAMP+" ON "+DBFields.TABLE_NAME+"("+DBFields.REOCCUR_END_TIMESTAMP+")");
			db.execSQL("DROP INDEX IF EXISTS "+DBFields.ALL_DAY);
			db.execSQL("CREATE INDEX "+DBFields.ALL_DAY+" ON "+DBFields.TABLE_NAME+"("+DBFields.ALL_DAY+","+DBFields.START_TIMESTAMP+")");
		}
		finally{
			if(close_db)Database.close(db);
		}
	}
	/**
	 * Visits every version from oldVersion to newVersion inclusive. Passing version 3 resets every
	 * update timestamp to 0, so any download with a positive timestamp counts as newer in
	 * creditFromDownload. A failure there is logged and the upgrade continues.
	 */
	public static void update(final SQLiteDatabase db,final int oldVersion,final int newVersion){
		for(int i=oldVersion;i<=newVersion;i++){
			if(i==3){
				try{
					db.execSQL("UPDATE "+DBFields.TABLE_NAME+" SET "+DBFields.LAST_UPDATE_TIMESTAMP+"=0");
				}
				catch(Exception ex){
					Log.println(Log.ERROR,"taskplanner",ex.getLocalizedMessage());
				}
			}
		}
	}
	/**
	 * Deletes every row of this table only; JobTemplateStore rows are not touched here.
	 */
	public static void wipe(final Context cntx){
		final SQLiteDatabase db=Database.getInstance(cntx);
		try{
			db.execSQL("DELETE FROM "+DBFields.TABLE_NAME);
		}
		finally{
			Database.close(db);
		}
	}
}
