/*
 * Stores field visits in SQLite and carries them through sync and between Android components. Each
 * visit is one row of the visits table: ids, flags and the end timestamp sit in their own columns,
 * the poll and manufacturer data in a JSON column, and the image list in a second JSON column.
 * Saves from the screen and from a download go through the credit methods, which take a shared
 * lock and insert a row or update it in place. Every update first copies the current row into
 * visits_changes. The upload side reads rows whose unsync flags are set and clears those flags
 * once the server answers.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.struct.VisitHistory;
import com.ralreren.models.transfer.VisitTransfer;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.Firebase;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;
import com.ralreren.utilities.persistent.SyncState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * A single visit. Transient fields mirror the table's own columns, public non-transient fields are
 * the JSON payload, and Parcelable plus clone let a screen hand over or edit a detached copy.
 */
public final class Visit extends FieldsTemplateData implements Parcelable, Cloneable
{
	//region STATIC
	
	private static final Object CREDIT_LOCK = new Object ();
	
	/**
	 * Column and table names. Each index created in init is named after the column it covers, so
	 * these strings also name the indexes.
	 */
	static final class DBFields
	{
		static final String TABLE_NAME         = "visits";
		static final String TABLE_NAME_CHANGES = "visits_changes";
		static final String VISIT_ID           = "id";
		static final String STORE_ID           = "cid";
		static final String END_TIMESTAMP      = "ts";
		static final String SERVER_VISIT_ID    = "sid";
		/**
		 * Not part of the CREATE TABLE in init; the version-2 step of update adds this column.
		 */
		static final String UNSYNC_DATA        = "usd";
		static final String SALES_REPRESENTATIVE_ID    = "sprid";
		static final String UNSYNC_IMAGES      = "usi";
		static final String JSON_DATA          = "json_dt";
		static final String JSON_IMAGES        = "json_imgs";
	}
	
	/**
	 * Drops and rebuilds both tables, so every stored visit and every saved change is lost. When a
	 * database is passed in, the caller keeps ownership and it is left open; a null argument makes
	 * this method open its own handle and close it in the finally block.
	 */
	public static void init (final Context context, SQLiteDatabase database)
	{
		boolean close_db = false;
		
		if (database == null)
		{
			database = Database.getInstance (context);
			
			close_db = true;
		}
		try
		{
			database.execSQL ("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
			
			database.execSQL ("CREATE TABLE " + DBFields.TABLE_NAME +
				"(" + DBFields.VISIT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				DBFields.STORE_ID + " INTEGER," +
				DBFields.SERVER_VISIT_ID + " INTEGER," +
				DBFields.END_TIMESTAMP + " INTEGER," +
				DBFields.SALES_REPRESENTATIVE_ID + " INTEGER," +
				DBFields.UNSYNC_IMAGES + " INTEGER," +
				DBFields.JSON_DATA + " TEXT," +
				DBFields.JSON_IMAGES + " TEXT);");
			
			// The DROP INDEX before each CREATE INDEX lets init run again on a database that
			// already has these index names.
			database.execSQL ("DROP INDEX IF EXISTS " + DBFields.END_TIMESTAMP);
			database.execSQL ("CREATE INDEX " + DBFields.END_TIMESTAMP +
				" ON " + DBFields.TABLE_NAME + '(' + DBFields.END_TIMESTAMP + ')');
			
			database.execSQL ("DROP INDEX IF EXISTS " + DBFields.SERVER_VISIT_ID);
			database.execSQL ("CREATE INDEX " + DBFields.SERVER_VISIT_ID +
				" ON " + DBFields.TABLE_NAME + '(' + DBFields.SERVER_VISIT_ID + ')');
			
			database.execSQL ("DROP INDEX IF EXISTS " + DBFields.STORE_ID);
			database.execSQL ("CREATE INDEX " + DBFields.STORE_ID +
				" ON " + DBFields.TABLE_NAME + '(' + DBFields.STORE_ID + ')');
			
			database.execSQL ("DROP INDEX IF EXISTS " + DBFields.VISIT_ID);
			// Composite index on the local id followed by the server id.
			database.execSQL ("CREATE INDEX " + DBFields.VISIT_ID +
				" ON " + DBFields.TABLE_NAME + '(' + DBFields.VISIT_ID + ',' + DBFields.SERVER_VISIT_ID + ')');
			
			database.execSQL ("DROP INDEX IF EXISTS " + DBFields.UNSYNC_IMAGES);
			database.execSQL ("CREATE INDEX " + DBFields.UNSYNC_IMAGES +
				" ON " + DBFields.TABLE_NAME + '(' + DBFields.UNSYNC_IMAGES + ')');
			
			database.execSQL ("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME_CHANGES);
			
			// Holds earlier versions of a visit: update inserts the old id, timestamp and JSON
			// here before overwriting the main row.
			database.execSQL ("CREATE TABLE " + DBFields.TABLE_NAME_CHANGES +
				"(" + DBFields.VISIT_ID + " INTEGER," +
				DBFields.END_TIMESTAMP + " INTEGER," +
				DBFields.JSON_DATA + " TEXT);");
			
			// Replays every migration from version 2 on, so a fresh table ends up with the same
			// columns as an upgraded one, including the usd column.
			update (database, 2, Database.DATABASE_VERSION);
		}
		finally
		{
			if (close_db)
				Database.close (database);
		}
	}
	
	/**
	 * Runs each version step from from_version to to_version inclusive. For example, 1 to 3 visits
	 * i = 1, 2 and 3, but only the step for 2 does anything. A from_version above 2 adds no
	 * column.
	 */
	public static void update (final SQLiteDatabase database, final int from_version, final int to_version)
	{
		for (int i = from_version; i <= to_version; ++i)
		{
			switch (i) 
			{
				case 2:
					database.execSQL ("ALTER TABLE " + DBFields.TABLE_NAME + " ADD COLUMN " + DBFields.UNSYNC_DATA + " INTEGER");
					// Rows that existed before the column was added are all flagged as unsynced,
					// so allUploadData sends them again.
					database.execSQL ("UPDATE " + DBFields.TABLE_NAME + " SET " + DBFields.UNSYNC_DATA + "=?", new String[] {SC.INT_AS_STRING_TRUE});
					break;
			}
		}
	}
	
	/**
	 * Clears only the visits table; visits_changes keeps its rows.
	 */
	public static void wipe (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		
		try
		{
			database.execSQL ("DELETE FROM " + DBFields.TABLE_NAME);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * Lists visits for the history screen, newest first, and only for stores whose clients.act
	 * equals SC.INT_AS_STRING_TRUE. Passing Integer.MIN_VALUE as store_id returns the logged-in
	 * user's visits across all stores instead of one store's visits.
	 */
	public static VisitHistory[] getHistoryVisitsFragment (final Context context, final int store_id)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		VisitHistory[] visits;
		try
		{
			// The ids are concatenated into the SQL rather than bound; the WHERE uses the
			// sales_rep_id and store_id aliases defined in the SELECT list.
			final String store_condition = store_id == Integer.MIN_VALUE ?
				" AND sales_rep_id = " + AppState.getLoggedUserId(context) : " AND store_id = " + store_id;
			cursor = database.rawQuery (
				"SELECT visits." + DBFields.VISIT_ID + ",visits." + DBFields.STORE_ID + " as store_id,visits." + DBFields.END_TIMESTAMP + " as ts,visits.sprid as sales_rep_id,clients.nm,clients.act as store_active" +
					" FROM " + DBFields.TABLE_NAME + " INNER JOIN clients ON " + DBFields.TABLE_NAME + '.' +
					DBFields.STORE_ID + "=clients.id" +
					" WHERE store_active = ?" + store_condition + " ORDER BY ts DESC",
				new String[] {SC.INT_AS_STRING_TRUE});
			// The array is sized from getCount, and each iteration advances the cursor by exactly
			// one row before reading it.
			final int len = cursor.getCount ();
			visits = new VisitHistory[len];
			for (int i = 0; i < len; ++i)
			{
				VisitHistory data = new VisitHistory ();
				
				visits[i] = data;
				
				cursor.moveToNext ();
				
				// Columns are read by position: 0 id, 1 store id, 2 end timestamp, 4 store name.
				// Positions 3 and 5 are not read.
				data.id = cursor.getInt (0);
				data.store_id = cursor.getInt (1);
				data.end_timestamp = cursor.getLong (2);
				data.store_name = cursor.getString (4);
			}
		}
		finally
		{
			Database.close (cursor, database);
		}
		
		return visits;
	}
	
	/**
	 * Runs the same query as allUploadData: visits joined to their client row, ended at or after
	 * the last visit upload timestamp kept in SyncState, and still flagged as unsynced. Reports
	 * whether any row matches.
	 */
	public static boolean hasUploadData (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		
		try
		{
			cursor = database.rawQuery ("SELECT " + DBFields.TABLE_NAME + '.' + DBFields.JSON_DATA + ',' +
					DBFields.TABLE_NAME + '.' + DBFields.END_TIMESTAMP + " as end_timestamp" +
					",visits." + DBFields.VISIT_ID +
					",clients.sid" +
					",visits." + DBFields.SERVER_VISIT_ID +
					',' + DBFields.TABLE_NAME + '.' + DBFields.UNSYNC_DATA +
					" as unsync_data" +
					" FROM " + DBFields.TABLE_NAME +
					" INNER JOIN clients ON " + DBFields.TABLE_NAME + '.' +
					DBFields.STORE_ID + "=clients.id" +
					" WHERE end_timestamp >= ?" +
					" AND unsync_data = ?",
				new String[] {Long.toString (SyncState.getVisitsLastUploadTimestamp (context)), SC.INT_AS_STRING_TRUE});
			
			return cursor.getCount () > 0;
		}
		finally
		{
			Database.close (cursor, database);
		}
	}
	
	/**
	 * Builds the upload payload. Each matching row's JSON is parsed into a Visit, the column
	 * values are copied in, and the result is turned into a VisitTransfer tagged with the client's
	 * server id.
	 */
	public static VisitTransfer[] allUploadData (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		
		try
		{
			final LinkedList<VisitTransfer> uploads = new LinkedList<VisitTransfer> ();
			
			// Paired with freeForDeserialization after the loop, so every fromJSON call in between
			// runs with that allocation in place.
			JSONFactory.allocForDeserialization ();
			
			cursor = database.rawQuery ("SELECT " + DBFields.TABLE_NAME + '.' + DBFields.JSON_DATA + ',' +
					DBFields.TABLE_NAME + '.' + DBFields.END_TIMESTAMP + " as end_timestamp" +
					",visits." + DBFields.VISIT_ID +
					",clients.sid" +
					",visits." + DBFields.SERVER_VISIT_ID +
					',' + DBFields.TABLE_NAME + '.' + DBFields.UNSYNC_DATA + " as unsync_data" +
					" FROM " + DBFields.TABLE_NAME +
					" INNER JOIN clients ON " + DBFields.TABLE_NAME + '.' +
					DBFields.STORE_ID + "=clients.id" +
					" WHERE end_timestamp >= ?" +
					" AND unsync_data = ?",
				new String[] {Long.toString (SyncState.getVisitsLastUploadTimestamp (context)), SC.INT_AS_STRING_TRUE});
			
			while (cursor.moveToNext ())
			{
				int server_store_id = cursor.getInt (3);
				
				// Rows whose client has no server id yet (Integer.MIN_VALUE) are left for a later
				// upload.
				if (server_store_id == Integer.MIN_VALUE)
					continue;
				
				try
				{
					// The JSON does not hold the id, server id or end timestamp, so they are taken
					// from the row right after parsing.
					final Visit original_visit = JSONFactory.fromJSON (cursor.getString (0), Visit.class);
					
					original_visit.visit_id = cursor.getInt (2);
					original_visit.server_visit_id = cursor.getInt (4);
					original_visit.end_timestamp = cursor.getLong (1);
					
					uploads.add (VisitTransfer.fromVisit (original_visit, server_store_id));
				}
				catch (Exception e)
				{
					// A row that fails to parse or convert is dropped and the loop goes on. Only
					// rows whose end timestamp is above the fixed threshold are reported, and the
					// report includes the row's ids, timestamp and raw JSON.
					if (cursor.getLong (1) > 1578925825795L)
						Firebase.reportExceptionToFirebase (context, e,
							String.format (
								"VISIT %d, %d, %s, %s",
								cursor.getInt (2),
								cursor.getInt (4),
								cursor.getString (1),
								cursor.getString (0)
							)
						);
				}
			}
			
			JSONFactory.freeForDeserialization ();
			
			final VisitTransfer[] visits = new VisitTransfer[uploads.size ()];
			
			int i = 0;
			
			for (VisitTransfer visit : uploads)
				visits[i++] = visit;
			
			return visits;
		}
		finally
		{
			Database.close (cursor, database);
		}
	}
	
	/**
	 * Gathers visits whose images are still flagged as unsynced. Each result holds only the id,
	 * server id, end timestamp and image list; the JSON payload is not parsed.
	 */
	public static Visit[] allUploadImages (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		
		try
		{
			final Gson gson = new Gson ();
			
			final LinkedList<Visit> uploads = new LinkedList<Visit> ();
			
			cursor = database.rawQuery ("SELECT " + DBFields.VISIT_ID +
				',' + DBFields.SERVER_VISIT_ID +
				',' + DBFields.JSON_IMAGES +
				',' + DBFields.END_TIMESTAMP +
				" FROM " + DBFields.TABLE_NAME +
				" WHERE " + DBFields.UNSYNC_IMAGES + "=?",
				new String[] {SC.INT_AS_STRING_TRUE});
			
			while (cursor.moveToNext ())
			{
				// A row without a server visit id is skipped. updateOnUpload stores that id, so a
				// visit's images are picked up only after its data has been uploaded.
				if (cursor.getInt (1) == Integer.MIN_VALUE)
					continue;
				
				Visit visit = new Visit ();
				
				try
				{
					visit.visit_id = cursor.getInt (0);
					visit.server_visit_id = cursor.getInt (1);
					// The TypeToken gives Gson the generic ArrayList<VisitImage> type; a null
					// column yields null, which the next check turns into an empty list.
					visit.images = gson.fromJson (cursor.getString (2), new TypeToken<ArrayList<VisitImage>> () {}.getType ());
					visit.end_timestamp = cursor.getLong (3);
					
					// An empty list keeps callers from having to null-check images.
					if (visit.images == null)
						visit.images = new ArrayList<VisitImage> ();
					
					uploads.add (visit);
				}
				catch (Exception e)
				{
					if (cursor.getLong (3) > 1578925825795L)
						Firebase.reportExceptionToFirebase (context, e,
							String.format (
								"%d, %d, %s, %s",
								cursor.getInt (0),
								cursor.getInt (1),
								cursor.getString (2),
								cursor.getString (3)
							)
						);
				}
			}
			
			final Visit[] visits = new Visit[uploads.size ()];
			
			int i = 0;
			
			for (Visit v : uploads)
				visits[i++] = v;
			
			return visits;
		}
		finally
		{
			Database.close (cursor, database);
		}
	}
	
	/**
	 * Flags every row for both data and image upload again. allUploadData still filters on the
	 * SyncState timestamp, so only rows ended at or after it are resent.
	 */
	public static void resetUnsyncState (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		
		try
		{
			final ContentValues values = new ContentValues ();
			
			values.put (DBFields.UNSYNC_DATA, SC.INT_AS_STRING_TRUE);
			values.put (DBFields.UNSYNC_IMAGES, SC.INT_AS_STRING_TRUE);
			
			// A null where clause updates every row of the table.
			database.update (DBFields.TABLE_NAME, values, null, null);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * A blank visit with default field values, for code that fills it from a transfer object.
	 */
	public static Visit newInstanceForTransfer ()
	{
		return new Visit ();
	}
	
	/**
	 * Loads one stored visit with its JSON payload, images and column values.
	 */
	public static Visit instanceById (final Context context, final int id)
	{
		// Integer.MIN_VALUE means a visit not stored yet, so a blank one is returned without
		// touching the database.
		if (id == Integer.MIN_VALUE)
			return new Visit ();
		
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		Visit visit;
		try
		{
			cursor = database.rawQuery ("SELECT " + DBFields.JSON_DATA +
					',' + DBFields.JSON_IMAGES +
					',' + DBFields.VISIT_ID +
					',' + DBFields.END_TIMESTAMP +
					',' + DBFields.SALES_REPRESENTATIVE_ID +
					',' + DBFields.UNSYNC_IMAGES +
					" FROM " + DBFields.TABLE_NAME +
					" WHERE " + DBFields.VISIT_ID + "=?",
				new String[] {Integer.toString (id)});

			// Expects a row with this id to exist: the result of moveToFirst is not checked before
			// reading.
			cursor.moveToFirst ();

			visit = JSONFactory.fromJSON (cursor.getString (0), Visit.class);
			visit.images =  (new Gson ()).fromJson (cursor.getString (1), new TypeToken<ArrayList<VisitImage>> () {}.getType ());
			visit.visit_id = cursor.getInt (2);
			visit.end_timestamp = cursor.getLong (3);
			visit.sales_rep_id = cursor.getInt (4);
			// server_visit_id, store_id and unsync_data are not read here.
			visit.unsync_images = cursor.getInt (5);
		}
		finally
		{
			Database.close (cursor, database);
		}
		
		return visit;
	}
	
	/**
	 * Returns the JSON payload of the newest visit whose store id column equals the given value,
	 * or null when none matches. None of the other columns are copied in.
	 */
	public static Visit lastInstanceByStoreIdForVisitFragment (final Context context, final int store_server_id)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Visit visit = null;
		Cursor cursor = null;
		
		try
		{
			cursor = database.rawQuery ("SELECT " + DBFields.JSON_DATA +
					" FROM " + DBFields.TABLE_NAME +
					" WHERE " + DBFields.STORE_ID + "=?" +
					" ORDER BY " + DBFields.END_TIMESTAMP + " DESC" +
					" LIMIT 1",
				new String[] {Integer.toString (store_server_id)});
			
			// moveToFirst returns false on an empty result, which leaves visit null.
			if (cursor.moveToFirst ())
				visit = JSONFactory.fromJSON (cursor.getString (0), Visit.class);
		}
		finally
		{
			Database.close (cursor, database);
		}
		
		return visit;
	}
	
	/**
	 * Called after the server accepts a visit's data: stores the server id and clears only the
	 * data flag. The images flag stays set for allUploadImages.
	 */
	public static void updateOnUpload (final Context context, final int visit_id, final int server_visit_id)
	{
		SQLiteDatabase database = Database.getInstance (context);
		
		try
		{
			final ContentValues values = new ContentValues ();
			
			values.put (DBFields.SERVER_VISIT_ID, server_visit_id);
			values.put (DBFields.UNSYNC_DATA, SC.INT_AS_STRING_FALSE);
			
			// visit_id is concatenated into the where clause; no selection arguments are passed.
			database.update (DBFields.TABLE_NAME, values, DBFields.VISIT_ID + '=' + visit_id, null);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * Delegates to Store, passing this table and its store id column.
	 */
	public static void updateStoreIds (final Context context)
	{
		Store.updateStoreIds (context, DBFields.TABLE_NAME, DBFields.STORE_ID);
	}
	
	/**
	 * Calendar.add moves back one calendar month, not a fixed number of days, from the current
	 * time.
	 */
	public static void deleteVisitsOlderThanAMonth (final Context context)
	{
		Calendar calendar = Calendar.getInstance ();
		
		calendar.add (Calendar.MONTH, -1);
		
		deleteVisitsLTETimestamp (context, calendar.getTimeInMillis ());
	}
	
	/**
	 * Deletes visits that ended at or before the timestamp, but only those whose server id differs
	 * from SC.STRING_NOT_EXISTS and whose data and image flags are both cleared, so pending
	 * uploads are never removed.
	 */
	private static void deleteVisitsLTETimestamp (final Context context, final long timestamp)
	{
		SQLiteDatabase database = Database.getInstance (context);
		Cursor cursor = null;
		
		try
		{
			// The ids are collected first so that the same set can be deleted from both tables.
			cursor = database.rawQuery ("SELECT " + DBFields.VISIT_ID +
					" FROM " + DBFields.TABLE_NAME +
					" WHERE " + DBFields.SERVER_VISIT_ID + " != ? AND " + DBFields.UNSYNC_IMAGES + " == ? AND " + DBFields.UNSYNC_DATA + " == ? AND " +
					DBFields.END_TIMESTAMP + " <= ?",
				new String[] {SC.STRING_NOT_EXISTS, SC.INT_AS_STRING_FALSE, SC.INT_AS_STRING_FALSE, Long.toString (timestamp)});
			
			final int l = cursor.getCount ();
			
			final int[] ids = new int[l];
			
			for (int i = 0; i < l; ++i)
			{
				cursor.moveToNext ();
				
				ids[i] = cursor.getInt (0);
			}
			
			// With no matching rows, no DELETE runs; an empty IN() list is never built.
			if (l > 0)
			{
				final String[] no_args = new String[0];
				final String ids_str = SC.joinIntArray (',', ids);
				
				database.execSQL ("DELETE FROM " + DBFields.TABLE_NAME +
					" WHERE " + DBFields.VISIT_ID + " IN(" + ids_str + ')', no_args);
				
				// The saved change history of the deleted visits is removed as well.
				database.execSQL ("DELETE FROM " + DBFields.TABLE_NAME_CHANGES +
					" WHERE " + DBFields.VISIT_ID + " IN(" + ids_str + ')', no_args);
			}
		}
		finally
		{
			Database.close (cursor, database);
		}
	}
	
	//endregion
	
	//region TRANSIENT DATA
	
	public transient int unsync_images            = 1;
	/**
	 * 1 while the data still needs uploading; creditFromFragment sets it and updateOnUpload clears
	 * it in the table. unsync_images, by contrast, starts at 1, so a new visit counts as having
	 * images to upload.
	 */
	public transient int unsync_data;
	
	/**
	 * Integer.MIN_VALUE marks an id that is not known yet; getStorageDir, instanceById and
	 * creditFromFragment test for it.
	 */
	public transient int sales_rep_id             = Integer.MIN_VALUE;
	public transient int server_visit_id          = Integer.MIN_VALUE;
	public transient int store_id                 = Integer.MIN_VALUE;
	public transient int visit_id                 = Integer.MIN_VALUE;
	
	/**
	 * The int negation overflows, so this starts at -2147483648, the same value as the id
	 * sentinel, widened to long; resetTimestamp restores it.
	 */
	public transient long end_timestamp           = -Integer.MIN_VALUE;
	
	/**
	 * Serialized separately into the images JSON column by create and update, not into the main
	 * payload.
	 */
	public transient ArrayList<VisitImage> images = new ArrayList<VisitImage> ();
	
	//endregion
	
	//region JSON DATA
	
	public int server_poll_id                = Integer.MIN_VALUE;
	/**
	 * Coordinates saved with the visit; they start at 0.0 until set.
	 */
	public double lat;
	public double lng;
	public String comment                    = "";
	
	/**
	 * Set when the object is built, so a visit loaded from JSON or a parcel gets its stored value
	 * in place of this one.
	 */
	public long start_timestamp              = System.currentTimeMillis ();
	/**
	 * Null until filled; the sorting and per-index manufacturer methods index into it without a
	 * null check.
	 */
	public VisitManufacturerData[] manufacturers_data = null;
	
	//endregion
	
	//region CONSTRUCTORS
	
	private Visit ()
	{
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one must be
	 * mirrored in the other.
	 */
	private Visit (final Parcel in)
	{
		this.unsync_images = in.readInt ();
		this.unsync_data = in.readInt ();
		
		this.visit_id = in.readInt ();
		
		this.sales_rep_id = in.readInt ();
		this.server_visit_id = in.readInt ();
		this.store_id = in.readInt ();
		
		this.end_timestamp = in.readLong ();
		this.server_poll_id = in.readInt ();
		
		this.start_timestamp = in.readLong ();
		
		this.lat = in.readDouble ();
		this.lng = in.readDouble ();
		
		this.comment = in.readString ();
		
		// readFromParcel comes from FieldsTemplateData and pairs with its static writeToParcel.
		this.poll_data = readFromParcel (in);
		
		this.manufacturers_data = (VisitManufacturerData[]) in.createTypedArray (VisitManufacturerData.CREATOR);
		
		this.images = in.readArrayList (VisitImage.class.getClassLoader ());
	}
	
	//endregion
	
	//region CREDIT DATA
	
	public final void creditFromFragment (final Context context)
	{
		// Each save from the screen stamps the end time and marks the data as unsynced.
		end_timestamp = System.currentTimeMillis ();
		unsync_data = 1;
		
		// A visit with a local id already has a row, so it is updated without touching the image
		// columns; otherwise a new row is inserted.
		if (visit_id != Integer.MIN_VALUE)
		{
			// CREDIT_LOCK is also held by creditFromDownload, so this update and a download for
			// the same row do not interleave.
			synchronized (CREDIT_LOCK)
			{
				update (context, false);
			}
		}
		else
			create (context);
	}
	
	/**
	 * Merges a visit received from the server into the table, keyed by server_visit_id, while
	 * holding CREDIT_LOCK.
	 */
	public final void creditFromDownload (final Context context, final int server_store_id)
	{
		synchronized (CREDIT_LOCK)
		{
			SQLiteDatabase database = Database.getInstance (context);
			Cursor cursor = null;
			try
			{
				cursor = database.rawQuery ("SELECT " + DBFields.VISIT_ID +
						',' + DBFields.END_TIMESTAMP +
						" FROM " + DBFields.TABLE_NAME +
						" WHERE " + DBFields.SERVER_VISIT_ID + "=?",
					new String[] {Integer.toString (server_visit_id)});
				// When the server visit is already stored, the local id is adopted so that update
				// writes to that row.
				if (cursor.moveToFirst ())
				{
					visit_id = cursor.getInt (0);
					long stored_end_timestamp = cursor.getLong (1);
					// The incoming copy is written, images included, only when it ended later than
					// the stored one; an equal or older timestamp leaves the row unchanged.
					if (end_timestamp > stored_end_timestamp)
						update (context, true);
				}
				else
				{
					// The server store id is resolved to the local store id.
					store_id = Store.getStoreIdByServerStoreId (context, server_store_id);
					// When the store is unknown locally, the negated server id is stored instead;
					// server store 57 becomes -57.
					if (store_id == Integer.MIN_VALUE)
						store_id = -server_store_id;
					
					create (context);
				}
			}
			finally
			{
				Database.close (cursor, database);
			}
		}
	}
	
	/**
	 * Inserts a new row from the current fields and images.
	 */
	private void create (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		try
		{
			ContentValues values = new ContentValues ();
			values.put (DBFields.STORE_ID, store_id);
			values.put (DBFields.END_TIMESTAMP, end_timestamp);
			values.put (DBFields.SERVER_VISIT_ID, server_visit_id);
			values.put (DBFields.SALES_REPRESENTATIVE_ID, sales_rep_id);
			values.put (DBFields.UNSYNC_DATA, unsync_data);
			values.put (DBFields.UNSYNC_IMAGES, unsync_images);
			values.put (DBFields.JSON_DATA, JSONFactory.toJSON (this));
			values.put (DBFields.JSON_IMAGES, (new Gson ()).toJson (images));
			// insert returns the new row id, which becomes visit_id; the Android API returns -1
			// when the insert fails.
			visit_id = (int) database.insert (DBFields.TABLE_NAME, null, values);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * Rewrites the stored row for visit_id. The parameter shadows the field: when it is true, the
	 * field's flag and the images JSON are written too; when it is false, the image columns keep
	 * their stored values.
	 */
	private void update (final Context context, final boolean unsync_images)
	{
		SQLiteDatabase database = Database.getInstance (context);
		try
		{
			final ContentValues values = new ContentValues ();
			
			values.put (DBFields.END_TIMESTAMP, end_timestamp);
			
			values.put (DBFields.JSON_DATA, JSONFactory.toJSON (this));
			
			values.put (DBFields.UNSYNC_DATA, unsync_data);
			
			// this.unsync_images is the field; the bare name is the boolean parameter.
			if (unsync_images)
			{
				values.put (DBFields.UNSYNC_IMAGES, this.unsync_images);
				
				values.put (DBFields.JSON_IMAGES, (new Gson ()).toJson (this.images));
			}
			
			// This snapshot must be taken before the update below, otherwise the new data, not the
			// previous version, would be copied into visits_changes.
			database.execSQL ("INSERT INTO " + DBFields.TABLE_NAME_CHANGES +
				'(' + DBFields.VISIT_ID + ',' + DBFields.END_TIMESTAMP + ',' + DBFields.JSON_DATA + ") " +
				" SELECT " + DBFields.VISIT_ID +
				',' + DBFields.END_TIMESTAMP +
				',' + DBFields.JSON_DATA +
				" FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.VISIT_ID + '=' + visit_id);
			
			// database.update writes only the columns put into values above.
			database.update (DBFields.TABLE_NAME, values, DBFields.VISIT_ID + '=' + visit_id, null);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * Saves only the end timestamp and image state of an existing row, leaving the JSON payload as
	 * it is.
	 */
	public final void updateImagesFromFragmentSave (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		
		// Recomputed before writing, so the stored flag matches the current thumbnail URLs.
		invalidateUnsyncImages ();
		
		try
		{
			final ContentValues values = new ContentValues ();
			
			values.put (DBFields.END_TIMESTAMP, end_timestamp);
			
			values.put (DBFields.UNSYNC_IMAGES, unsync_images);
			
			values.put (DBFields.JSON_IMAGES, (new Gson ()).toJson (images));
			
			database.update (DBFields.TABLE_NAME, values, DBFields.VISIT_ID + '=' + visit_id, null);
		}
		finally
		{
			Database.close (database);
		}
	}
	
	/**
	 * Stores the image list after an upload and recomputes the flag from thumbnail URLs.
	 */
	public final void updateImagesAfterUpload (final Context context)
	{
		SQLiteDatabase database = Database.getInstance (context);
		
		invalidateUnsyncImages ();
		
		try
		{
			final String id = Integer.toString (visit_id);
			final String timestamp = Long.toString (end_timestamp);
			
			final ContentValues values = new ContentValues ();
			
			values.put (DBFields.UNSYNC_IMAGES, unsync_images);
			
			values.put (DBFields.JSON_IMAGES, (new Gson ()).toJson (images));
			
			// Matching on the end timestamp as well as the id means that, if the visit was saved
			// again while the upload ran, the timestamps differ and no row is changed.
			database.update (DBFields.TABLE_NAME, values,
				DBFields.VISIT_ID + "=? AND " + DBFields.END_TIMESTAMP + "=?",
				new String[] {id, timestamp});
		}
		finally
		{
			Database.close (database);
		}
	}
	
	//endregion
	
	//region ... METHODS
	
	public final String getStorageDir ()
	{
		// Unsaved visits share the temporary folder; a saved visit with id 42 gets
		// storage_dir_path_visits followed by "42/".
		return visit_id == Integer.MIN_VALUE ?
			SC.storage_dir_path_temp :
			SC.storage_dir_path_visits + visit_id + '/';
	}
	
	public final void resetTimestamp ()
	{
		// Starts a fresh visit window: a new start time, and the end timestamp back to its unset
		// sentinel.
		start_timestamp = System.currentTimeMillis ();
		end_timestamp = -Integer.MIN_VALUE;
	}
	
	public final void invalidateUnsyncImages ()
	{
		unsync_images = 0;
		
		// The flag is 1 as soon as one image has an empty thumbnail_url; an empty list leaves it
		// at 0.
		for (int i = images.size (); i-- > 0; )
		{
			if (images.get (i).thumbnail_url.length () == 0)
			{
				unsync_images = 1;
				
				break;
			}
		}
	}
	
	//endregion
	
	//region MANUFACTURERS DATA
	
	public final void sortManufacturersData ()
	{
		// Sorts manufacturers, then each one's categories, then each category's products, using
		// the element types' own ordering.
		Arrays.sort (manufacturers_data);
		
		for (int i = manufacturers_data.length; i-- > 0; )
		{
			Arrays.sort (manufacturers_data[i].product_categories);
			
			for (int j = manufacturers_data[i].product_categories.length; j-- > 0; )
				Arrays.sort (manufacturers_data[i].product_categories[j].products);
		}
	}
	
	public final void updateManufacturersProductsStatus (final Visit last_visit)
	{
		// Without a previous visit, nothing is carried over.
		if (last_visit == null)
			return;
		
		final SparseArray<SparseArray<VisitProductData>> map =
			makeManufacturersUpdateMap (last_visit.manufacturers_data);
		
		// Only status is copied from the previous visit's matching products; active and name stay
		// as they are.
		updateManufacturersProductsStatus (manufacturers_data, map, false, true, false);
	}
	
	public final void updateProductNamesOnRestore (final Context context)
	{
		// Builds current manufacturer data for this visit's store and then copies only product
		// names into the restored visit.
		final Store.ManufacturerData[] last_manufacturers_data = Store.instanceCreditById (context, store_id).manufacturers_data;
		
		final VisitManufacturerData[] new_manufacturers_data = Manufacturer.makeVisitManufacturersData (context, last_manufacturers_data);
		
		final SparseArray<SparseArray<VisitProductData>> map = makeManufacturersUpdateMap (new_manufacturers_data);
		
		// Only the name flag is set, so restored status and active values are kept.
		updateManufacturersProductsStatus (manufacturers_data, map, false, false, true);
	}
	
	/**
	 * Builds a two-level lookup from manufacturer server id and then product id to product data;
	 * categories are flattened away.
	 */
	private static SparseArray<SparseArray<VisitProductData>> makeManufacturersUpdateMap (final VisitManufacturerData[] manufacturers_data)
	{
		final SparseArray<SparseArray<VisitProductData>> map = new SparseArray<SparseArray<VisitProductData>> ();
		
		// The loops run from the last index down, so with duplicate keys the entry at the lower
		// index is written last and wins: for example, product 7 at both index 0 and index 3 maps
		// to index 0.
		for (int i = manufacturers_data.length; i-- > 0; )
		{
			final VisitManufacturerData manufacturer_data = manufacturers_data[i];
			
			final SparseArray<VisitProductData> sub = new  SparseArray<VisitProductData> ();
			
			map.put (manufacturer_data.manufacturer_server_id, sub);
			
			for (int j = manufacturer_data.product_categories.length; j-- > 0; )
			{
				final VisitProductCategoryData category_data = manufacturer_data.product_categories[j];
				
				for (int k = category_data.products.length; k-- > 0; )
				{
					final VisitProductData product_data = category_data.products[k];
					
					sub.put (product_data.product_id, product_data);
				}
			}
		}
		
		return map;
	}
	
	private static void updateManufacturersProductsStatus (
		final VisitManufacturerData[] manufacturers_data,
		final SparseArray<SparseArray<VisitProductData>> map,
		final boolean update_active,
		final boolean update_status,
		final boolean update_name)
	{
		// Products of this visit with no match by manufacturer server id and product id are left
		// unchanged.
		for (int i = manufacturers_data.length; i-- > 0; )
		{
			final VisitManufacturerData manufacturer_data = manufacturers_data[i];
			
			SparseArray<VisitProductData> products_map = map.get (manufacturer_data.manufacturer_server_id, null);
			
			if (products_map != null)
			{
				for (int j = manufacturer_data.product_categories.length; j-- > 0; )
				{
					final VisitProductCategoryData category_data = manufacturer_data.product_categories[j];
					
					for (int k = category_data.products.length; k-- > 0; )
					{
						final VisitProductData product_data = category_data.products[k];
						
						VisitProductData old_product_data = products_map.get (product_data.product_id, null);
						
						// Each flag copies one field from the matched product into this visit's
						// product.
						if (old_product_data != null)
						{
							if (update_active)
								product_data.active = old_product_data.active;
							
							if (update_status)
								product_data.status = old_product_data.status;
							
							if (update_name)
								product_data.name = old_product_data.name;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the same poll id on every product under the given manufacturer.
	 */
	public final void updateProductsPollIdByManufacturerIndex (final int manufacturer_index, final int poll_id)
	{
		for (VisitProductCategoryData products_data : manufacturers_data[manufacturer_index].product_categories)
		{
			for (VisitProductData product_data : products_data.products)
			{
				product_data.server_poll_id = poll_id;
			}
		}
	}
	
	public final int getProductsServerPollIdByManufacturerIndex (final int manufacturer_index)
	{
		// Returns the poll id of the first product in the first non-empty category, or
		// Integer.MIN_VALUE when every category is empty. Since the setter above writes one value
		// to all products, any product would give the same answer.
		for (VisitProductCategoryData products_data : manufacturers_data[manufacturer_index].product_categories)
		{
			if (products_data.products.length > 0)
				return products_data.products[0].server_poll_id;
		}
		
		return Integer.MIN_VALUE;
	}
	
	//endregion
	
	@Override
	public final Visit clone ()
	{
		// Copies every field. Poll data, manufacturers and images go through their own clone
		// helpers, so edits to those structures do not reach the original.
		Visit clone = new Visit ();
		
		clone.unsync_images = unsync_images;
		clone.unsync_data = unsync_data;
		
		clone.visit_id = visit_id;
		
		clone.sales_rep_id = sales_rep_id;
		clone.server_visit_id = server_visit_id;
		clone.store_id = store_id;
		
		clone.end_timestamp = end_timestamp;
		clone.server_poll_id = server_poll_id;
		
		clone.start_timestamp = start_timestamp;
		
		clone.lat = lat;
		clone.lng = lng;
		
		// Strings are immutable, so sharing the reference is enough.
		clone.comment = comment;
		
		clone.poll_data = clonePollData (poll_data);
		
		clone.manufacturers_data = VisitManufacturerData.cloneArray (manufacturers_data);
		
		clone.images = VisitImage.cloneArrayList (images);
		
		return clone;
	}
	
	//region Parcelable Implementation
	
	@Override
	public final int describeContents ()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	/**
	 * The write order here is the read order of the Parcel constructor.
	 */
	@Override
	public final void writeToParcel (final Parcel out, final int flags)
	{
		out.writeInt (unsync_images);
		out.writeInt (unsync_data);
		
		out.writeInt (visit_id);
		
		out.writeInt (sales_rep_id);
		
		out.writeInt (server_visit_id);
		out.writeInt (store_id);
		
		out.writeLong (end_timestamp);
		
		out.writeInt (server_poll_id);
		
		out.writeLong (start_timestamp);
		
		out.writeDouble (lat);
		out.writeDouble (lng);
		
		out.writeString (comment);
		
		FieldsTemplateData.writeToParcel (out, poll_data);
		
		out.writeTypedArray (manufacturers_data, 0);
		
		out.writeList (images);
	}
	
	/**
	 * Required by Parcelable; rebuilds a visit through the private Parcel constructor.
	 */
	public static final Creator<Visit> CREATOR = new Creator<Visit> ()
	{
		public Visit createFromParcel (Parcel in)
		{
			return new Visit (in);
		}
		
		public Visit[] newArray (int size)
		{
			return new Visit[size];
		}
	};
	
	//endregion
}
