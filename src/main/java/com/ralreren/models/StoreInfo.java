/*
 * Holds one JSON-serialized field template in a single-row table whose row has id 1. instance
 * reads that row, or returns an empty StoreInfo when the row is missing, and update overwrites the
 * row's JSON. init and wipe both seed the row with an empty fields list, which gives the other two
 * a row to work on.
 */
package com.ralreren.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralreren.models.abstracts.FieldsTemplate;
import com.ralreren.utilities.Database;

// Model
public final class StoreInfo extends FieldsTemplate {
    /**
     * The queries name id 1 directly and do not read this field.
     */
    public transient int id = 1;

    /**
     * Starts with an empty field array, matching the seeded JSON.
     */
    public StoreInfo() {
        fields = new TextField[0];
    }

    public static StoreInfo instance(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DBFields.JSON + " FROM " + DBFields.TABLE_NAME + " WHERE " + DBFields.ID + "=1", null);
            return c.moveToFirst() ? FieldsTemplate.JSONFactory.fromJSON(c.getString(0), StoreInfo.class) : new StoreInfo();
        } finally {
            Database.close(c, db);
        }
    }

    /**
     * This is an UPDATE only, so nothing is stored if row 1 is absent; init and wipe are what
     * create that row.
     */
    public final void update(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            db.execSQL("UPDATE " + DBFields.TABLE_NAME + " SET " + DBFields.JSON + "=? WHERE " + DBFields.ID + "=1", new String[]{FieldsTemplate.JSONFactory.toJSON(this)});
        } finally {
            Database.close(db);
        }
    }

    // Database
    private final static class DBFields {
        private final static String TABLE_NAME = "client_info";

        private final static String ID = "id";
        private final static String JSON = "json";
    }

    public static void init(final Context context, SQLiteDatabase db) {
        boolean close_db = false;
        if (db == null) {
            db = Database.getInstance(context);
            close_db = true;
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
            db.execSQL("CREATE TABLE " + DBFields.TABLE_NAME + "(" + DBFields.ID + " INTEGER PRIMARY KEY," + DBFields.JSON + " TEXT);");
            db.execSQL("INSERT INTO " + DBFields.TABLE_NAME + "(" + DBFields.ID + "," + DBFields.JSON + ") VALUES(?, ?)", new String[]{"1", "{\"fields\":[]}"});
        } finally {
            if (close_db)
                Database.close(db);
        }
    }

    /**
     * Deletes the row and then reseeds it, so instance and update still find row 1 afterwards.
     */
    public final static void wipe(final Context context) {
        final SQLiteDatabase db = Database.getInstance(context);
        try {
            db.execSQL("DELETE FROM " + DBFields.TABLE_NAME);
            db.execSQL("INSERT INTO " + DBFields.TABLE_NAME + "(" + DBFields.ID + "," + DBFields.JSON + ") VALUES(?, ?)", new String[]{"1", "{\"fields\":[]}"});
        } finally {
            Database.close(db);
        }
    }
}
