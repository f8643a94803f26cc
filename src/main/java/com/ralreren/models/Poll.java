/*
 * Keeps polls in a local SQLite table, plus a second table that links each poll's server id to
 * manufacturer ids. A poll's type is a bit mask of the TYPE_ flags. The readers select active rows
 * whose mask shares at least one bit with the requested mask, and can narrow that to one
 * manufacturer through a subquery on the link table. The writers store the column fields and a
 * JSON copy of the object, then bring the link table in line with manufacturer_ids.
 * updateFromServer chooses between insert and update by looking the poll up first.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.ralreren.R;
import com.ralreren.models.abstracts.FieldsTemplate;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;

// Model
public final class Poll extends FieldsTemplate {
    /**
     * Bit flags that can be combined in type. TYPE_ALL is 0b111 (7), so a query with it matches
     * any poll that has at least one type bit set.
     */
    public final static int TYPE_VISIT = 0b1;
    public final static int TYPE_MANUFACTURER = 0b10;
    public final static int TYPE_PRODUCT = 0b100;
    public final static int TYPE_ALL = TYPE_VISIT | TYPE_MANUFACTURER | TYPE_PRODUCT;

    /**
     * Each transient field has its own column. instanceById reassigns these fields from their
     * columns after parsing the JSON, so the column values win over the JSON.
     */
    public transient int type = 0;
    /**
     * Besides the JSON copy, creditManufacturers mirrors these ids row by row into the link table.
     * Duplicate ids collapse into one link row there.
     */
    public int[] manufacturer_ids = new int[0];
    public transient int active = 0;
    public transient int server_poll_id = Integer.MIN_VALUE;
    public transient String name = "";

    // Static methods
    public static boolean hasActivePollIdsWithTypeByManufacturer(final Context context, final int type, final int manufacturer_id) {
        // True when any active poll's type shares a bit with type. For example, type 5
        // (visit|product) matches a row with tp 4, since 4 & 5 = 4. Passing Integer.MIN_VALUE as
        // manufacturer_id drops the manufacturer filter. The cursor and database go to
        // Database.close in finally, so that call also runs when the query throws.
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ACTIVE + "=? AND (" + DBFields.TYPE + " & " + type + ") != 0" + manufacturerWhereClause(manufacturer_id), new String[]{SC.INT_AS_STRING_TRUE});
            return c.moveToFirst();
        } finally {
            Database.close(c, db);
        }
    }

    /**
     * Returns the server ids of all polls, active or not. An empty table gives an empty array.
     */
    public static int[] getPollsIds(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.SERVER_POLL_ID + " FROM " + DBFields.TABLE_NAME, null);
            return makePollIdsAsArray(c);
        } finally {
            Database.close(c, db);
        }
    }

    /**
     * Uses the same filters as hasActivePollIdsWithTypeByManufacturer but returns the matching
     * server ids. makePollIdsAsArray reads column 0 only.
     */
    public static int[] getActivePollsIdsByType(final Context context, final int type, final int manufacturer_id) {
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.SERVER_POLL_ID + ", json FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ACTIVE + "=? AND (" + DBFields.TYPE + " & " + type + ") != 0 " + manufacturerWhereClause(manufacturer_id), new String[]{SC.INT_AS_STRING_TRUE});
            return makePollIdsAsArray(c);
        } finally {
            Database.close(c, db);
        }
    }

    /**
     * Expects a fresh cursor positioned before its first row, with an int id in its first column.
     * The array is sized from getCount, and each moveToNext fills one slot in row order. The
     * caller owns and closes the cursor.
     */
    private static int[] makePollIdsAsArray(final Cursor c) {
        final int count = c.getCount();
        final int[] ids = new int[count];
        for (int i = 0; i < count; ++i) {
            c.moveToNext();
            ids[i] = c.getInt(0);
        }
        return ids;
    }

    /**
     * Builds light Poll objects for a list, newest server id first. Only server_poll_id, name and
     * type are filled, so manufacturer_ids stays empty and active keeps its default 0.
     */
    public static Poll[] getPollsListForFragment(final Context context, final int type_flags, final int manufacturer_id) {
        Poll[] polls;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            // The type test has no inner parentheses, but it still reads as (tp & flags) != 0
            // because SQLite binds & tighter than !=.
            c = db.rawQuery("SELECT " + DBFields.SERVER_POLL_ID + "," + DBFields.NAME + "," + DBFields.TYPE + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ACTIVE + "=? AND (" + DBFields.TYPE + "&" + type_flags + " != 0) " + manufacturerWhereClause(manufacturer_id) + " ORDER BY " + DBFields.SERVER_POLL_ID + " DESC", new String[]{SC.INT_AS_STRING_TRUE});
            final int count = c.getCount();
            polls = new Poll[count];
            for (int i = 0; i < count; i++) {
                final Poll poll = new Poll();
                polls[i] = poll;

                c.moveToNext();
                poll.server_poll_id = c.getInt(0);
                poll.name = c.getString(1);
                poll.type = c.getInt(2);
            }
        } finally {
            Database.close(c, db);
        }
        return polls;
    }

    /**
     * Returns null when no row has this server id. Otherwise the JSON rebuilds the object,
     * including manufacturer_ids, and the four column values then overwrite the matching fields.
     */
    public static Poll instanceById(final Context context, final int poll_id) {
        Poll poll = null;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.NAME + "," + DBFields.TYPE + "," + DBFields.JSON + "," + DBFields.ACTIVE + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.SERVER_POLL_ID + "=?", new String[]{Integer.toString(poll_id)});
            if (c.moveToFirst()) {
                poll = FieldsTemplate.JSONFactory.fromJSON(c.getString(2), Poll.class);
                poll.server_poll_id = poll_id;
                poll.name = c.getString(0);
                poll.type = c.getInt(1);
                poll.active = c.getInt(3);
            }
        } finally {
            Database.close(c, db);
        }

        return poll;
    }

    /**
     * When requested_poll_id is Integer.MIN_VALUE, meaning no specific poll, this is true if any
     * active poll has a bit of poll_type. Otherwise it is true if a row with that id exists,
     * whether active or not.
     */
    public static boolean isAvailable(final Context context, final int requested_poll_id, final int poll_type) {
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = requested_poll_id == Integer.MIN_VALUE ? db.rawQuery("SELECT * FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ACTIVE + "=? AND (" + DBFields.TYPE + " & " + poll_type + ") != 0", new String[]{SC.INT_AS_STRING_TRUE}) : db.rawQuery("SELECT * FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.SERVER_POLL_ID + "=" + requested_poll_id, null);
            return c.moveToFirst();
        } finally {
            Database.close(c, db);
        }
    }

    /**
     * In-memory form of the same check, where available_poll_ids maps each id to itself. For a
     * requested 42, a map holding 42→42 gives true. A missing key returns the MIN_VALUE default,
     * which differs from 42 and gives false. The MIN_VALUE case returns before the lookup, so that
     * default cannot count as a match.
     */
    public static boolean isAvailable(
            final boolean is_creating_visit_poll,
            final int requested_poll_id,
            final boolean has_active_polls_of_current_type,
            final SparseIntArray available_poll_ids
    ) {
        if (requested_poll_id == Integer.MIN_VALUE)
            return is_creating_visit_poll && has_active_polls_of_current_type;
        return available_poll_ids.get(requested_poll_id, Integer.MIN_VALUE) == requested_poll_id;
    }

    /**
     * Returns "" for Integer.MIN_VALUE. Otherwise it returns a clause with a leading space, so
     * callers can append it straight after their type test. For 7 it reads " AND id IN(SELECT id
     * FROM polls_manufacturers WHERE mid=7)".
     */
    private static String manufacturerWhereClause(final int manufacturer_id) {
        return manufacturer_id == Integer.MIN_VALUE ? "" : " AND " + DBFields.SERVER_POLL_ID + " IN(SELECT " + DBFields.SERVER_POLL_ID + " FROM " + DBFields.TABLE_NAME_MANUFACTURERS + " WHERE " + DBFields.MANUFACTURER_SERVER_ID + "=" + manufacturer_id + ")";
    }

    // Instance Methods
    public final void create(final Context context) {
        // id is the table's primary key, so creating a second poll with the same server_poll_id
        // makes execSQL throw, and the link table is then left untouched. The link rows are
        // written on the same handle before it is closed.
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            final String server_poll_id_as_string = Integer.toString(server_poll_id);
            final String active_as_string = Integer.toString(active);
            final String type_as_string = Integer.toString(type);
            final String json = FieldsTemplate.JSONFactory.toJSON(this);

            db.execSQL("INSERT INTO " + DBFields.TABLE_NAME + "(" + DBFields.SERVER_POLL_ID + "," + DBFields.NAME + "," + DBFields.ACTIVE + "," + DBFields.TYPE + "," + DBFields.JSON + ") VALUES(?, ?, ?, ?, ?)", new String[]{server_poll_id_as_string, name, active_as_string, type_as_string, json});
            creditManufacturers(db);
        } finally {
            Database.close(db);
        }
    }

    /**
     * Private and reached through updateFromServer. Rewrites the column fields and a fresh JSON
     * copy on the row keyed by server_poll_id, then syncs the link table.
     */
    private void update(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            final ContentValues cv = new ContentValues();
            cv.put(DBFields.NAME, name);
            cv.put(DBFields.ACTIVE, active);
            cv.put(DBFields.TYPE, type);
            final String json = FieldsTemplate.JSONFactory.toJSON(this);
            cv.put(DBFields.JSON, json);
            db.update(DBFields.TABLE_NAME, cv, DBFields.SERVER_POLL_ID + "=" + server_poll_id, null);

            creditManufacturers(db);
        } finally {
            Database.close(db);
        }
    }

    /**
     * Meant for a poll received from the server. If no local row has its id, the poll is inserted
     * as it is. Otherwise the stored instance takes the incoming active, type, name and
     * manufacturer ids, keeps any other data parsed from its stored JSON, and is written back.
     */
    public final void updateFromServer(final Context context) {
        final Poll poll = instanceById(context, server_poll_id);
        if (poll == null)
            create(context);
        else {
            poll.active = active;
            poll.type = type;
            poll.name = name;
            poll.manufacturer_ids = manufacturer_ids;
            poll.update(context);
        }
    }

    /**
     * Brings this poll's link rows in line with manufacturer_ids and leaves links that already
     * match untouched. Takes an open handle and leaves it open for the caller. Example: stored {1,
     * 2} and wanted {2, 3}. Row 1 is deleted, finding 2 removes it from the map, and 3, still in
     * the map, is inserted.
     */
    private void creditManufacturers(final SQLiteDatabase db) {
        final String server_poll_id_as_string = Integer.toString(server_poll_id);

        final Cursor c = db.rawQuery("SELECT " + DBFields.MANUFACTURER_SERVER_ID + " FROM " + DBFields.TABLE_NAME_MANUFACTURERS + " WHERE " + DBFields.SERVER_POLL_ID + "=?", new String[]{server_poll_id_as_string});
        final SparseIntArray map = new SparseIntArray();
        for (int id : manufacturer_ids) map.append(id, id);
        // Step 1: Iterate through already added brand-ids and keep track of saved ones
        try {
            while (c.moveToNext()) {
                final int id = c.getInt(0);
                if (map.get(id, Integer.MIN_VALUE) == id)
                    map.delete(id);
                else
                    db.execSQL("DELETE FROM " + DBFields.TABLE_NAME_MANUFACTURERS + " WHERE " + DBFields.SERVER_POLL_ID + "=? AND " + DBFields.MANUFACTURER_SERVER_ID + "=?", new String[]{server_poll_id_as_string, Integer.toString(id)});
            }
        } finally {
            c.close();
        }
        // Step 2: Add remaining new-added brand-ids to database
        for (int i = 0; i < map.size(); i++)
            db.execSQL("INSERT INTO " + DBFields.TABLE_NAME_MANUFACTURERS + "(" + DBFields.SERVER_POLL_ID + "," + DBFields.MANUFACTURER_SERVER_ID + ") VALUES(?, ?)", new String[]{
                    server_poll_id_as_string, Integer.toString(map.valueAt(i))
            });
    }

    /**
     * Joins the localized labels in the fixed order visit, manufacturer, product, separated by ",
     * ". Type 5 gives the visit and product labels, and type 0 gives an empty string.
     */
    public final String getTypeLabels() {
        final StringBuilder labels = new StringBuilder();
        if ((type & TYPE_VISIT) != 0) labels.append(SC.res.getString(R.string.poll_type_visit));
        if ((type & TYPE_MANUFACTURER) != 0)
            labels.append((labels.length() != 0 ? ", " : "") + SC.res.getString(R.string.poll_type_manufacturer));
        if ((type & TYPE_PRODUCT) != 0)
            labels.append((labels.length() == 0 ? "" : ", ") + SC.res.getString(R.string.poll_type_product));
        return labels.toString();
    }

    // Database
    final static class DBFields {
        final static String TABLE_NAME = "polls";
        final static String TABLE_NAME_MANUFACTURERS = "polls_manufacturers";

        final static String SERVER_POLL_ID = "id";
        final static String ACTIVE = "act";
        final static String NAME = "nm";
        final static String TYPE = "tp";
        final static String JSON = "json";
        final static String MANUFACTURER_SERVER_ID = "mid";
    }

    /**
     * Drops and recreates both tables and their indexes, so all stored polls and links are lost.
     * With a null db it opens a handle and closes it afterwards; a handle passed in stays open for
     * its owner. The (act, tp) index backs the active-and-type filter, and the mid index backs the
     * manufacturer subquery.
     */
    public static void init(final Context context, SQLiteDatabase db) {
        boolean close_db = false;
        if (db == null) {
            db = Database.getInstance(context);
            close_db = true;
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
            db.execSQL("CREATE TABLE " + DBFields.TABLE_NAME + "(" + DBFields.SERVER_POLL_ID + " INTEGER PRIMARY KEY," + DBFields.ACTIVE + " INTEGER," + DBFields.TYPE + " INTEGER," + DBFields.NAME + " TEXT," + DBFields.JSON + " TEXT);");
            db.execSQL("DROP INDEX IF EXISTS " + DBFields.ACTIVE);
            db.execSQL("CREATE INDEX " + DBFields.ACTIVE + " ON " + DBFields.TABLE_NAME + "(" + DBFields.ACTIVE + "," + DBFields.TYPE + ")");

            db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME_MANUFACTURERS);
            db.execSQL("CREATE TABLE " + DBFields.TABLE_NAME_MANUFACTURERS + "(" + DBFields.SERVER_POLL_ID + " INTEGER," + DBFields.MANUFACTURER_SERVER_ID + " INTEGER);");
            db.execSQL("DROP INDEX IF EXISTS " + DBFields.MANUFACTURER_SERVER_ID);
            db.execSQL("CREATE INDEX " + DBFields.MANUFACTURER_SERVER_ID + " ON " + DBFields.TABLE_NAME_MANUFACTURERS + "(" + DBFields.MANUFACTURER_SERVER_ID + ")");
        } finally {
            if (close_db)
                Database.close(db);
        }
    }

    /**
     * Deletes every poll row; the manufacturer link table is not cleared here.
     */
    public static void wipe(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            db.execSQL("DELETE FROM " + DBFields.TABLE_NAME);
        } finally {
            Database.close(db);
        }
    }
}
