/*
 * Keeps store records in the clients table, keyed by an autoincrement local id, with the server id
 * held separately and Integer.MIN_VALUE meaning none. Name, coordinates, the active flag and the
 * last-update time live in columns. The rest of the object, including the 128-slot manufacturer
 * data, is kept as JSON. Readers turn rows into light items for screens, or into StoreTransfer
 * objects for rows changed after a timestamp. credit inserts or updates depending on whether a
 * local id is known, and sync helpers map server ids to local ids and deactivate stores that are
 * not in a given id list.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.struct.StoreFragmentItem;
import com.ralreren.models.struct.StoreJobTemplateItem;
import com.ralreren.models.transfer.StoreTransfer;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;

import java.util.LinkedList;

// Model
public final class Store extends FieldsTemplateData {
    /**
     * Each transient field has a column and is reassigned from it after JSON parsing.
     * Integer.MIN_VALUE in the ids means there is no local row yet or no server id yet.
     */
    public transient int server_store_id = Integer.MIN_VALUE;
    public transient int store_id = Integer.MIN_VALUE;
    public transient int active = 1;
    public transient long last_update_timestamp = Integer.MIN_VALUE;
    /**
     * lat and lng start at Integer.MIN_VALUE as a no-location marker, which isLocationNeeded
     * tests. That value is exact in a double, so the == test there holds.
     */
    public transient double lat = Integer.MIN_VALUE;
    public transient double lng = Integer.MIN_VALUE;
    public transient String name = "";

    public int country_index = 0;
    public String address = "";
    public String city = "";
    /**
     * One slot per manufacturer id from 0 to 127. The constructor fills slot i with an entry whose
     * id is i, so index and id agree.
     */
    public ManufacturerData[] manufacturers_data = new ManufacturerData[128];

    /**
     * Private, so code outside the class gets instances through newInstanceForTransfer or the
     * static loaders.
     */
    private Store() {
        for (int i = 0; i < manufacturers_data.length; i++)
            manufacturers_data[i] = new ManufacturerData(i);
    }

    // Static Methods
    public static StoreFragmentItem[] allForStoresFragment(final Context context) {
        // Lists active stores with their most recent visit. The subquery groups visits by cid and
        // takes MAX(ts); SQLite fills the bare visits.id from the row holding that maximum, so
        // visit_id is the latest visit. For a store with no visits, the left join gives NULL.
        // COALESCE turns its timestamp into the bound Integer.MIN_VALUE, and its NULL visit id
        // reads as 0 and becomes Integer.MIN_VALUE below. The first ? is that default and the
        // second is the active flag.
        StoreFragmentItem[] stores;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.TABLE_NAME + "." + DBFields.STORE_ID + " ," + DBFields.TABLE_NAME + "." + DBFields.NAME + "," + DBFields.TABLE_NAME + "." + DBFields.LAT + "," + DBFields.TABLE_NAME + "." + DBFields.LNG + ",COALESCE (max_timestamp, ?),visit_id," + DBFields.TABLE_NAME + "." + DBFields.ACTIVE + " FROM " + DBFields.TABLE_NAME + " LEFT JOIN (SELECT cid,MAX(ts) as max_timestamp,visits.id as visit_id FROM visits GROUP BY cid ) as time_table ON time_table.cid = " + DBFields.TABLE_NAME + "." + DBFields.STORE_ID + " WHERE " + DBFields.TABLE_NAME + "." + DBFields.ACTIVE + " = ?", new String[]{Integer.toString(Integer.MIN_VALUE), SC.INT_AS_STRING_TRUE});

            final int count = c.getCount();
            stores = new StoreFragmentItem[count];
            for (int i = 0; i < count; ++i) {
                c.moveToNext();
                final StoreFragmentItem store = new StoreFragmentItem();
                stores[i] = store;
                store.id = c.getInt(0);
                store.name = c.getString(1);
                store.lat = c.getDouble(2);
                store.lng = c.getDouble(3);
                store.last_active_timestamp = c.getLong(4);
                final int visit_id = c.getInt(5);
                store.last_visit_id = visit_id == 0 ? Integer.MIN_VALUE : visit_id;
            }
        } finally {
            Database.close(c, db);
        }

        return stores;
    }

    /**
     * Active stores ordered by name, carrying only the local id and the name.
     */
    public static StoreJobTemplateItem[] allForJobTemplateCredit(final Context context) {
        StoreJobTemplateItem[] stores;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.STORE_ID + "," + DBFields.NAME + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ACTIVE + " = ? ORDER BY " + DBFields.NAME, new String[]{SC.INT_AS_STRING_TRUE});

            final int count = c.getCount();
            stores = new StoreJobTemplateItem[count];
            for (int i = 0; i < count; ++i) {
                c.moveToNext();
                final StoreJobTemplateItem store = new StoreJobTemplateItem();
                stores[i] = store;
                store.store_id = c.getInt(0);
                store.name = c.getString(1);
            }
        } finally {
            Database.close(c, db);
        }

        return stores;
    }

    /**
     * Selects active stores whose lu is strictly greater than timestamp; for 1000, a row at 1000
     * is skipped and one at 1001 is sent. Each row's JSON is parsed first, then the column values
     * overwrite the transient fields before conversion to StoreTransfer. active is not read and
     * keeps its default 1.
     */
    public static StoreTransfer[] allUpload(final Context context, final long timestamp) {
        StoreTransfer[] stores;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.STORE_ID + "," + DBFields.NAME + "," + DBFields.LAT + "," + DBFields.LNG + "," + DBFields.LAST_UPDATE_TIMESTAMP + "," + DBFields.SERVER_STORE_ID + "," + DBFields.JSON + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.LAST_UPDATE_TIMESTAMP + " > ? AND " + DBFields.ACTIVE + "=?", new String[]{Long.toString(timestamp), SC.INT_AS_STRING_TRUE});

            final int count = c.getCount();
            stores = new StoreTransfer[count];
            for (int i = 0; i < count; ++i) {
                c.moveToNext();
                final Store store = FieldsTemplateData.JSONFactory.fromJSON(c.getString(6), Store.class);
                store.store_id = c.getInt(0);
                store.name = c.getString(1);
                store.lat = c.getDouble(2);
                store.lng = c.getDouble(3);
                store.last_update_timestamp = c.getLong(4);
                store.server_store_id = c.getInt(5);
                stores[i] = StoreTransfer.fromStore(store);
            }
        } finally {
            Database.close(c, db);
        }

        return stores;
    }

    public static Store newInstanceForTransfer() {
        return new Store();
    }

    /**
     * Integer.MIN_VALUE yields a blank new store. Otherwise a row with that local id must exist,
     * because the moveToFirst result is not checked and reading columns from an empty cursor
     * throws. lu and act are not loaded, so they keep their defaults (Integer.MIN_VALUE and 1),
     * and credit writes those back unless the caller sets them first.
     */
    public static Store instanceCreditById(final Context context, int store_id) {
        Store store;

        if (store_id == Integer.MIN_VALUE) {
            store = new Store();
        } else {
            final SQLiteDatabase db = Database.getInstance(context);
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT " + DBFields.STORE_ID + "," + DBFields.NAME + "," + DBFields.LAT + "," + DBFields.LNG + "," + DBFields.SERVER_STORE_ID + "," + DBFields.JSON + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.STORE_ID + "=?", new String[]{Integer.toString(store_id)});
                c.moveToFirst();
                store = FieldsTemplateData.JSONFactory.fromJSON(c.getString(5), Store.class);
                store.store_id = c.getInt(0);
                store.name = c.getString(1);
                store.lat = c.getDouble(2);
                store.lng = c.getDouble(3);
                store.server_store_id = c.getInt(4);
            } finally {
                Database.close(c, db);
            }
        }

        return store;
    }

    /**
     * Returns null when no local row has this server id. Otherwise only the local id and the
     * timestamp are set.
     */
    public static Store instanceForUpdateByServerId(final Context context, final int server_store_id) {
        Store store = null;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.STORE_ID + "," + DBFields.LAST_UPDATE_TIMESTAMP + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.SERVER_STORE_ID + "=?", new String[]{Integer.toString(server_store_id)});
            if (c.moveToFirst()) {
                // JSON is not parsed here; only the local id and timestamp are needed
                store = new Store();
                store.store_id = c.getInt(0);
                store.last_update_timestamp = c.getLong(1);
            }
        } finally {
            Database.close(c, db);
        }

        return store;
    }

    /**
     * Returns Integer.MIN_VALUE when no row has this server id.
     */
    public static int getStoreIdByServerStoreId(final Context context, final int server_store_id) {
        int store_id = Integer.MIN_VALUE;

        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.STORE_ID + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.SERVER_STORE_ID + "=?", new String[]{Integer.toString(server_store_id)});
            if (c.moveToFirst())
                store_id = c.getInt(0);
        } finally {
            Database.close(c, db);
        }

        return store_id;
    }


    /**
     * Passes this table's name, its local and server id columns, and the two ids to
     * Database.S.updateServerId.
     */
    public static void updateServerId(final Context context, final int store_id, final int server_store_id) {
        Database.S.updateServerId(context, Store.DBFields.TABLE_NAME, Store.DBFields.STORE_ID, Store.DBFields.SERVER_STORE_ID, store_id, server_store_id);
    }

    /**
     * Sets act to SC.INT_AS_STRING_FALSE on each row whose sid differs from SC.STRING_NOT_EXISTS
     * and whose id column is not in the list. The list is written into the SQL as text, so [5, 9]
     * becomes "5,9". With an empty list, SQLite reads NOT IN() as true for every row.
     */
    public static void markLocalAsInactive(final Context context, final LinkedList<Integer> server_store_ids) {
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            final StringBuilder store_ids_as_string = new StringBuilder(64);

            // Puts a comma before every id except the first.
            for (Integer id : server_store_ids)
                store_ids_as_string.append(store_ids_as_string.length() == 0 ? "" : ',').append(Integer.toString(id));

            db.execSQL("UPDATE " + DBFields.TABLE_NAME + " SET " + DBFields.ACTIVE + "=? WHERE " + DBFields.SERVER_STORE_ID + "!=? AND " + DBFields.STORE_ID + " NOT IN(" + store_ids_as_string.toString() + ")", new String[]{SC.INT_AS_STRING_FALSE, SC.STRING_NOT_EXISTS});
        } finally {
            Database.close(db);
        }
    }

    /**
     * Passes the caller's table and column, plus this table's name and id columns, to
     * Database.S.updateMappedIds.
     */
    public static void updateStoreIds(final Context context, final String table_name, final String column_name) {
        Database.S.updateMappedIds(context, table_name, column_name, Store.DBFields.TABLE_NAME, Store.DBFields.STORE_ID, Store.DBFields.SERVER_STORE_ID);
    }

    // Instance Methods
    public final void credit(final Context context) {
        // Writes every column from the fields. When store_id is Integer.MIN_VALUE, the row is
        // inserted and the returned rowid is kept in store_id, so a later credit on the same
        // object updates the row instead of inserting again. insert returns -1 on failure, and
        // that value would then be stored.
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            final ContentValues cv = new ContentValues();
            cv.put(DBFields.NAME, name);
            cv.put(DBFields.LAT, lat);
            cv.put(DBFields.LNG, lng);
            cv.put(DBFields.SERVER_STORE_ID, server_store_id);
            cv.put(DBFields.JSON, FieldsTemplateData.JSONFactory.toJSON(this));
            cv.put(DBFields.LAST_UPDATE_TIMESTAMP, last_update_timestamp);
            cv.put(DBFields.ACTIVE, active);

            if (store_id == Integer.MIN_VALUE)
                store_id = (int) db.insert(DBFields.TABLE_NAME, null, cv);
            else
                db.update(DBFields.TABLE_NAME, cv, DBFields.STORE_ID + "=?", new String[]{Integer.toString(store_id)});
        } finally {
            Database.close(db);
        }
    }

    // Database
    final static class DBFields {
        /**
         * The table is named clients, and the JSON column name is the upper-case "JSON".
         */
        final static String TABLE_NAME = "clients";

        final static String STORE_ID = "id";
        final static String SERVER_STORE_ID = "sid";
        final static String LAST_UPDATE_TIMESTAMP = "lu";
        final static String ACTIVE = "act";
        final static String NAME = "nm";
        final static String LAT = "lat";
        final static String LNG = "lng";
        final static String JSON = "JSON";
    }

    /**
     * True for a store never saved locally, or one whose latitude is still the Integer.MIN_VALUE
     * marker; lng is not checked.
     */
    public final boolean isLocationNeeded() {
        return store_id == Integer.MIN_VALUE || lat == Integer.MIN_VALUE;
    }

    /**
     * When the Store constructor creates an entry, its id matches its slot index in
     * manufacturers_data. product_ids defaults to an empty array.
     */
    public static final class ManufacturerData {
        public int id;
        public int[] product_ids = new int[0];

        private ManufacturerData() {
        }

        private ManufacturerData(final int id) {
            this.id = id;
        }

        public ManufacturerData(final int id, final int[] product_ids) {
            this.id = id;
            this.product_ids = product_ids;
        }
    }

    /**
     * Drops and recreates the table and its indexes, erasing all stores. sid defaults to
     * Integer.MIN_VALUE and has a unique index for server-id lookups. The act and lu indexes back
     * the active filter and the timestamp test in allUpload. A null db is opened here and closed
     * afterwards; a handle passed in stays open.
     */
    public static void init(final Context context, SQLiteDatabase db) {
        boolean close_db = false;
        if (db == null) {
            db = Database.getInstance(context);
            close_db = true;
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
            db.execSQL("CREATE TABLE " + DBFields.TABLE_NAME + "(" + DBFields.STORE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + DBFields.SERVER_STORE_ID + " INTEGER DEFAULT " + Integer.MIN_VALUE + "," + DBFields.LAST_UPDATE_TIMESTAMP + " INTEGER," + DBFields.ACTIVE + " INTEGER," + DBFields.NAME + " TEXT," + DBFields.LAT + " REAL," + DBFields.LNG + " REAL," + DBFields.JSON + " TEXT);");

            db.execSQL("DROP INDEX IF EXISTS " + DBFields.SERVER_STORE_ID);
            db.execSQL("CREATE UNIQUE INDEX " + DBFields.SERVER_STORE_ID + " ON " + DBFields.TABLE_NAME + "(" + DBFields.SERVER_STORE_ID + ")");
            db.execSQL("DROP INDEX IF EXISTS " + DBFields.ACTIVE);
            db.execSQL("CREATE INDEX " + DBFields.ACTIVE + " ON " + DBFields.TABLE_NAME + "(" + DBFields.ACTIVE + ")");
            db.execSQL("DROP INDEX IF EXISTS " + DBFields.LAST_UPDATE_TIMESTAMP);
            db.execSQL("CREATE INDEX " + DBFields.LAST_UPDATE_TIMESTAMP + " ON " + DBFields.TABLE_NAME + "(" + DBFields.LAST_UPDATE_TIMESTAMP + ")");
        } finally {
            if (close_db)
                Database.close(db);
        }
    }

    /**
     * Deletes all rows. With AUTOINCREMENT, SQLite keeps its sequence counter, so later local ids
     * continue above earlier ones.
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
