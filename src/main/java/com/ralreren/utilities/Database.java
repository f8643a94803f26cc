/*
 * Shares one writable SQLite connection through a reference count. getInstance opens it on first
 * use and counts each caller, and close(db) releases one count, closing the connection when the
 * count reaches zero. Every getInstance must therefore be paired with exactly one close. The
 * nested helper builds the schema by calling each model's init with the database, and upgrades by
 * passing versions to four models.
 */
package com.ralreren.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.JobTemplateStore;
import com.ralreren.models.Manufacturer;
import com.ralreren.models.Poll;
import com.ralreren.models.Store;
import com.ralreren.models.StoreInfo;
import com.ralreren.models.Visit;
import com.ralreren.models.network.CookieWrapper;

public final class Database {

    /**
     * Passed to the open helper; a value above the stored version makes onUpgrade run on the next
     * open.
     */
    public static int DATABASE_VERSION = 4;

    private final static Object DB_CREATE_LOCK = new Object();
    /**
     * Number of getInstance calls not yet matched by close(db); changed only under DB_CREATE_LOCK.
     */
    private static int dbCounter = 0;
    private static Database.DatabaseConnection db_con;
    private static SQLiteDatabase db;

    public static SQLiteDatabase getInstance(final Context context) {
        synchronized (DB_CREATE_LOCK) {
            // Counting and opening happen under one lock, so concurrent callers share a single
            // connection. A failed open throws before either is kept or counted, so the next call
            // opens again.
            if (Database.db_con == null) {
                final Database.DatabaseConnection db_con = new Database.DatabaseConnection(context.getApplicationContext());
                Database.db = db_con.getWritableDatabase();
                Database.db_con = db_con;
            }

            ++Database.dbCounter;
        }
        return Database.db;
    }

    public static void close(final SQLiteDatabase db) {
        synchronized (DB_CREATE_LOCK) {
            // The last release closes both the database and its helper and clears them, so the
            // next getInstance reopens. Extra closes would push the count below zero, which is
            // clamped back to zero.
            if (--Database.dbCounter == 0) {
                if (Database.db != null) {
                    Database.db.close();
                }
                if (Database.db_con != null) {
                    Database.db_con.close();
                }
                Database.db = null;
                Database.db_con = null;
            }
            if (Database.dbCounter < 0) {
                Database.dbCounter = 0;
            }
        }
    }

    public static void close(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Closes the cursor before releasing the connection it came from.
     */
    public static void close(final Cursor cursor, final SQLiteDatabase db) {
        Database.close(cursor);
        Database.close(db);
    }

    public final static class S {
        public static void updateServerId(final Context context, final String TABLE_NAME, final String ID_COLUMN, final String SERVER_ID_COLUMN, final int id, final int server_id) {
            final SQLiteDatabase db = Database.getInstance(context);
            try {
                final String id_as_string = Integer.toString(id);
                final String server_id_as_string = Integer.toString(server_id);
                // Values are bound as parameters, while the table and column names are
                // concatenated into the SQL.
                db.execSQL("UPDATE " + TABLE_NAME + " SET " + SERVER_ID_COLUMN + "=? WHERE " + ID_COLUMN + "=?", new String[]{server_id_as_string, id_as_string});
            } finally {
                Database.close(db);
            }
        }

        /**
         * Rows in TABLE_NAME whose id is negative hold the negated server id of a target row; each
         * is rewritten to that target's local id. Example: a row with -42 matches the target whose
         * server id is 42 and local id is 7, so its id becomes 7.
         */
        public static void updateMappedIds(final Context context, final String TABLE_NAME, final String ID_COLUMN, final String TARGET_TABLE_NAME, final String TARGET_ID_COLUMN, final String TARGET_SERVER_ID_COLUMN) {
            final SQLiteDatabase db = Database.getInstance(context);

            Cursor cursor = null;
            try {
                final StringBuilder ids = new StringBuilder();

                cursor = db.rawQuery("SELECT " + ID_COLUMN + " FROM " + TABLE_NAME + " WHERE " + ID_COLUMN + " < 0", null);
                while (cursor.moveToNext()) {
                    ids.append(ids.length() == 0 ? "" : ',').append(Integer.toString(-cursor.getInt(0)));
                }
                // Closed here because the variable is reused; the finally block only closes the
                // second cursor.
                cursor.close();

                cursor = db.rawQuery("SELECT " + TARGET_ID_COLUMN + "," + TARGET_SERVER_ID_COLUMN + " FROM " + TARGET_TABLE_NAME + " WHERE " + TARGET_SERVER_ID_COLUMN + " IN(" + ids.toString() + ")", null);
                while (cursor.moveToNext()) {
                    db.execSQL("UPDATE " + TABLE_NAME + " SET " + ID_COLUMN + "=? WHERE " + ID_COLUMN + "=?", new String[]{cursor.getString(0), Integer.toString(-cursor.getInt(1))});
                }
            } finally {
                Database.close(cursor, db);
            }
        }
    }

    /**
     * Calls each model's init with the context and no database, in the same order onCreate uses
     * with a database and no context.
     */
    public static void init(final Context context) {
        CookieWrapper.init(context, null);
        Store.init(context, null);
        Poll.init(context, null);
        Visit.init(context, null);
        Manufacturer.init(context, null);
        StoreInfo.init(context, null);
        JobTemplate.init(context, null);
        JobTemplateStore.init(context, null);
        Job.init(context, null);
    }


    private final static class DatabaseConnection extends SQLiteOpenHelper {
        public DatabaseConnection(final Context context) {
            super(context, "com.ralreren.db", null, Database.DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase DB) {
            // Issued before any table exists, since SQLite accepts an encoding change only on a
            // new, empty database.
            DB.execSQL("PRAGMA encoding = 'UTF-8';");

            try {
                CookieWrapper.init(null, DB);
                Store.init(null, DB);
                Poll.init(null, DB);
                Visit.init(null, DB);
                Manufacturer.init(null, DB);
                StoreInfo.init(null, DB);
                JobTemplate.init(null, DB);
                JobTemplateStore.init(null, DB);
                Job.init(null, DB);
            } catch (final Exception e) {
                SC.log("Error during DB initialization");
                SC.stackPrint(e);
                // Rethrown, so the creation is rolled back and tried again on the next open
                throw e;
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int old_version, int new_version) {
            // Only Job, Visit, JobTemplateStore and JobTemplate receive the version change; the
            // other tables are left as they are.
            Log.println(Log.ERROR, "ralreren", "onUpgrade database");

            Job.update(db, old_version, new_version);
            Visit.update(db, old_version, new_version);
            JobTemplateStore.update(db, old_version, new_version);
            JobTemplate.update(db, old_version, new_version);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding this replaces the base helper's default of throwing on a lower version,
            // so the database opens with its existing schema.
            Log.println(Log.ERROR, "ralreren", "onDowngrade database");
        }
    }
}
