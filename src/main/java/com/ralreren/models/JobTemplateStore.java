/*
 * Keeps the job_templates_store link table, where each row pairs a job template id with a store id
 * and that pair is the primary key. Static readers query the table in either direction and return
 * int arrays or maps from template id to a list of store ids; one map reader joins clients and
 * gives each store's clients.sid instead. An instance holds one pair, and creditFromDownload or
 * the static create insert it only when a lookup finds no matching row, both under one shared
 * lock. Context overloads open and close their own connection, while SQLiteDatabase overloads
 * leave the connection to the caller.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralreren.utilities.Database;
import com.ralreren.utilities.SF;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public final
class JobTemplateStore {
	//:::////////////////////////////////////////////////////////////////////////////////////////

	public transient int job_template_id = Integer.MIN_VALUE;
	public transient int store_id = Integer.MIN_VALUE;

	/**
	 * Private, so instances come only from clone and the static create.
	 */
	private JobTemplateStore() {}

	/**
	 * Copies both ids into a new instance; there is no other state to carry.
	 */
	@Override
	public
	JobTemplateStore clone()
	{
		JobTemplateStore result = new JobTemplateStore();

		result.job_template_id = job_template_id;
		result.store_id = store_id;

		return result;
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	int[] getJobTemplateIdsByStoreId(Context context, int store_id)
	{
		// An unset store id returns an empty array before any connection is opened.
		if (store_id == Integer.MIN_VALUE)
			return new int[0];

		// The overload called here leaves the connection open; this Context variant closes the
		// one it opened.
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			return getJobTemplateIdsByStoreId(db, store_id);
		}
		finally
		{
			Database.close(db);
		}
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	int[] getJobTemplateIdsByStoreId(SQLiteDatabase db, int store_id)
	{
		if (store_id == Integer.MIN_VALUE)
			return new int[0];

		Cursor cursor = null;
		// Ids are gathered in cursor order, then copied into a primitive array of exact size; a
		// store with no links yields an empty array.
		LinkedList<Integer> list_of_ids = new LinkedList<Integer>();;
		int[] arr;

		try
		{
			cursor = db.rawQuery(
				"SELECT jt_id FROM job_templates_store WHERE st_id=?",
				new String[] { Integer.toString(store_id) });

			while (cursor.moveToNext())
				list_of_ids.add(cursor.getInt(0));

			arr = new int[list_of_ids.size()];

			int i = 0;

			for (Integer item_id : list_of_ids)
			{
				arr[i] = item_id;

				i ++;
			}
		}
		finally
		{
			// Runs whether or not the query throws, so the cursor is closed on every path; the db
			// stays open for the caller.
			Database.close(cursor);
		}

		return arr;
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	int[] getJobTemplateIdsWithPositiveStoreId(SQLiteDatabase db)
	{
		// A set, because one template may be linked to several stores: rows (5,1), (5,2) and (7,3)
		// give {5, 7}, and the array order follows the set's iteration, not the row order.
		HashSet<Integer> jt_ids_set = new HashSet<Integer>();
		Cursor cursor = null;
		int[] arr;

		try
		{
			// st_id>0 leaves out links whose store id is zero or negative.
			cursor = db.rawQuery(
				"SELECT jt_id FROM job_templates_store WHERE st_id>0", new String[] {});

			while (cursor.moveToNext())
				jt_ids_set.add(cursor.getInt(0));

			arr = new int[jt_ids_set.size()];

			int i = 0;

			for (Integer item_id : jt_ids_set)
			{
				arr[i] = item_id;

				i ++;
			}
		}
		finally
		{
			Database.close(cursor);
		}

		return arr;
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	HashMap<Integer, LinkedList<Integer>>
		getServerStoreIdsForJobTemplateIds(SQLiteDatabase db, HashSet<Integer> job_template_ids)
	{
		// The ids are copied to an int array so SF.join can build the IN list.
		int[] int_arr = new int[job_template_ids.size()];
		int i = 0;

		for (int id : job_template_ids)
		{
			int_arr[i] = id;

			i ++;
		}

		HashMap<Integer, LinkedList<Integer>> result = new HashMap<Integer, LinkedList<Integer>>();

		Cursor cursor = null;

		// The inner join on st_id=clients.id drops links whose store has no clients row, so a
		// template whose stores all lack one gets no key in the map.
		try
		{
			// ids are plain integers, so they are safe to put into the IN list directly
			cursor = db.rawQuery(
				" SELECT job_templates_store.jt_id,job_templates_store.st_id,clients.sid" +
					" FROM job_templates_store" +
					" INNER JOIN clients ON job_templates_store.st_id=clients.id" +
					" WHERE jt_id IN (" + SF.join(int_arr, ",") + ")",
				null);

			LinkedList<Integer> store_ids;

			int job_template_id = 0;
			int store_id = 0;
			int server_store_id = 0;

			while (cursor.moveToNext())
			{
				job_template_id = cursor.getInt(0);
				store_id = cursor.getInt(1);
				server_store_id = cursor.getInt(2);

				// Rows are grouped per template: rows (5,1,100) and (5,2,200), with sid last, end
				// as {5: [100, 200]}; a requested id with no rows gets no key, not an empty list.
				store_ids = result.get(job_template_id);

				if (store_ids == null)
					store_ids = new LinkedList<Integer>();

				store_ids.add(server_store_id);

				// Needed to store a freshly made list; for an existing one it re-puts the same
				// list.
				result.put(job_template_id, store_ids);
			}
		}
		finally
		{
			Database.close(cursor);
		}

		return result;
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	HashMap<Integer, LinkedList<Integer>>
		getStoreIdsForJobTemplateIds(SQLiteDatabase db, HashSet<Integer> job_template_ids)
	{
		int[] int_arr = new int[job_template_ids.size()];
		int i = 0;

		for (int id : job_template_ids)
		{
			int_arr[i] = id;

			i ++;
		}

		HashMap<Integer, LinkedList<Integer>> result = new HashMap<Integer, LinkedList<Integer>>();

		Cursor cursor = null;

		// No join here, so the lists hold local st_id values and also keep links whose store has
		// no clients row.
		try
		{
			// ids are plain integers, so they are safe to put into the IN list directly
			cursor = db.rawQuery(
				" SELECT job_templates_store.jt_id,job_templates_store.st_id" +
					" FROM job_templates_store" +
					" WHERE jt_id IN (" + SF.join(int_arr, ",") + ")",
				null);

			LinkedList<Integer> store_ids;

			int job_template_id = 0;
			int store_id = 0;

			while (cursor.moveToNext())
			{
				job_template_id = cursor.getInt(0);
				store_id = cursor.getInt(1);

				store_ids = result.get(job_template_id);

				if (store_ids == null)
					store_ids = new LinkedList<Integer>();

				store_ids.add(store_id);

				result.put(job_template_id, store_ids);
			}
		}
		finally
		{
			Database.close(cursor);
		}

		return result;
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	int[] getStoreIdsByJobTemplateId(SQLiteDatabase db, int job_template_id)
	{
		// Same sentinel rule as the store-id readers: an unset template id returns an empty array.
		if (job_template_id == Integer.MIN_VALUE)
			return new int[0];

		Cursor cursor = null;
		LinkedList<Integer> list_of_ids = new LinkedList<Integer>();;
		int[] arr;

		try
		{
			// Returns the local store ids linked to one template, in cursor order.
			cursor = db.rawQuery(
				"SELECT st_id FROM job_templates_store WHERE jt_id=?",
				new String[] { Integer.toString(job_template_id) });

			while (cursor.moveToNext())
				list_of_ids.add(cursor.getInt(0));

			arr = new int[list_of_ids.size()];

			int i = 0;

			for (Integer item_id : list_of_ids)
			{
				arr[i] = item_id;

				i ++;
			}
		}
		finally
		{
			Database.close(cursor);
		}

		return arr;
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	private static final Object CREDIT_LOCK = new Object();

	//./////////////////////////////////////////////////////////////////////////////////////////

	public
	void creditFromDownload(Context context)
	{
		// The shared static lock makes the existence check and the insert one step against other
		// credit and static create calls in this process; without it two threads could both find
		// no row and both insert, and the second would hit the (jt_id, st_id) primary key.
		synchronized(CREDIT_LOCK)
		{
			SQLiteDatabase db = Database.getInstance(context);
			Cursor cursor = null;

			try
			{
				String[] args = new String[] {
					Integer.toString(job_template_id), Integer.toString(store_id) };

				cursor = db.rawQuery(
					"SELECT st_id,jt_id FROM job_templates_store WHERE jt_id=? AND st_id=?",
					args);

				// No row means the pair is new; an existing pair is left as is, so repeated
				// downloads add nothing.
				if (! cursor.moveToFirst())
					create(db);
			}
			finally
			{
				// Closes both the cursor and the connection opened above.
				Database.close(cursor, db);
			}			
		}
	}

	/**
	 * The caller supplies and keeps the connection; only the cursor is closed here. It takes the
	 * same lock as creditFromDownload, so the two check-then-insert paths never interleave.
	 */
	public static
	void create(SQLiteDatabase db, int job_template_id, int store_id)
	{
		synchronized(CREDIT_LOCK)
		{
			Cursor cursor = null;

			try
			{
				String[] args = new String[] { Integer.toString(job_template_id),
					Integer.toString(store_id) };

				cursor = db.rawQuery(
					"SELECT st_id,jt_id FROM job_templates_store WHERE jt_id=? AND st_id=?",
					args);

				if (cursor.getCount() == 0) // create new only if does not exists
				{
					JobTemplateStore instance = new JobTemplateStore();

					instance.job_template_id = job_template_id;
					instance.store_id = store_id;

					instance.create(db);
				}
			}
			finally
			{
				Database.close(cursor);
			}
		}
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	private
	void create(Context context)
	{
		// Wraps create(db) with a connection opened and closed here.
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			create(db);
		}
		finally
		{
			Database.close(db);
		}
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	private
	void create(SQLiteDatabase db)
	{
		// Writes the instance's two ids as one row; SQLiteDatabase.insert reports a failed insert,
		// such as a duplicate pair, by returning -1 rather than throwing.
		ContentValues content_values = new ContentValues();

		content_values.put(DBFields.STORE_ID, store_id);
		content_values.put(DBFields.JOB_TEMPLATE_ID, job_template_id);

		db.insert(DBFields.TABLE_NAME, null, content_values);
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	void deleteBy(Context context, int jobTemplateId)
	{
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			// Removes every store link of the template; a template with no links changes nothing.
			db.execSQL("DELETE FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.JOB_TEMPLATE_ID +
				"=?", new String[] { Integer.toString(jobTemplateId) });
		}
		finally
		{
			Database.close(db);
		}
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	void deleteBy(SQLiteDatabase db, int jobTemplateId)
	{
		// Same delete on a caller-owned connection, which stays open.
		db.execSQL("DELETE FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.JOB_TEMPLATE_ID +
			"=?", new String[] { Integer.toString(jobTemplateId) });
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	void deleteBy(Context context, int jobTemplateId, int storeId)
	{
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			// Removes only the one template/store pair.
			db.execSQL("DELETE FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.JOB_TEMPLATE_ID +
				"=? AND " + DBFields.STORE_ID + "=?", new String[] { Integer.toString(jobTemplateId),
				Integer.toString(storeId) });
		}
		finally
		{
			Database.close(db);
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	void updateStoreIds(Context context)
	{
		// Hands this table's name and store-id column to Store.updateStoreIds.
		Store.updateStoreIds(context, DBFields.TABLE_NAME, DBFields.STORE_ID);
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	void init(Context context, SQLiteDatabase db)
	{
		// closing records whether the connection was opened here, so a caller-supplied db, such as
		// the one update passes, is not closed under the caller.
		boolean closing = false;

		if (db == null)
		{
			db = Database.getInstance(context);

			closing = true;
		}

		try
		{
			// Dropping first discards all existing links; the composite primary key then allows
			// each template/store pair at most once.
			db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
			db.execSQL(
				"CREATE TABLE " + DBFields.TABLE_NAME + "(" + DBFields.JOB_TEMPLATE_ID +
				" INTEGER," + DBFields.STORE_ID + " INTEGER," +
				"PRIMARY KEY(" + DBFields.JOB_TEMPLATE_ID + "," + DBFields.STORE_ID + "));");
			// The indexes are named after the columns themselves, jt_id and st_id, and serve
			// lookups from either side.
			db.execSQL("DROP INDEX IF EXISTS " + DBFields.JOB_TEMPLATE_ID);
			db.execSQL("CREATE INDEX " + DBFields.JOB_TEMPLATE_ID + " ON " + DBFields.TABLE_NAME +
				"(" + DBFields.JOB_TEMPLATE_ID + ")");
			db.execSQL("DROP INDEX IF EXISTS " + DBFields.STORE_ID);
			db.execSQL("CREATE INDEX " + DBFields.STORE_ID + " ON " + DBFields.TABLE_NAME + "(" +
				DBFields.STORE_ID + ")");
		}
		finally
		{
			if (closing)
				Database.close(db);
		}
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public static
	void update(SQLiteDatabase db, int old_version, int new_version)
	{
		try
		{
			// Applies each step from old_version through new_version inclusive; only step 3 does
			// work, so an upgrade from 2 to 4 checks sqlite_master once and creates the table only
			// if it is absent.
			for (int version = old_version; version <= new_version; version ++)
			{
				switch (version)
				{
					case 3:

						Cursor cursor = null;

						try
						{
							cursor = db.rawQuery(
								"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
								new String[] { DBFields.TABLE_NAME });

							if (cursor.getCount() == 0) // table does not exists?
								init(null, db);
						}
						finally
						{
							Database.close(cursor);
						}

						break;

					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure ends this loop and is only logged; it is not rethrown to the upgrade
			// caller.
			Log.e("ralreren", e.getLocalizedMessage());
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	void wipe(Context context)
	{
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			// Empties the table but keeps its schema and indexes.
			db.execSQL("DELETE FROM " + DBFields.TABLE_NAME);
		}
		finally
		{
			Database.close(db);
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	static
	final class DBFields {
		/**
		 * These names are also written literally in the raw queries above, so renaming a column
		 * means editing both.
		 */
		static final String TABLE_NAME = "job_templates_store";
		static final String JOB_TEMPLATE_ID = "jt_id";
		static final String STORE_ID = "st_id";
	}
}
