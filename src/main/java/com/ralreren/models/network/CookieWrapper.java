package com.ralreren.models.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralreren.utilities.Database;

import java.net.HttpCookie;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The Cookie Wrapper allows saving and retrieving cookies using the local database.
 * <p/>
 */
public final class CookieWrapper {
	/**
	 * Cookies with this name are kept by receive() even when they carry no positive max age.
	 */
	private static final String SESSION_COOKIE = "PHPSESSID";
	/**
	 * The Cookie DB Fields.
	 */
	private static final class DBFields {
		/**
		 * The Table Name
		 */
		private static final String TABLE_NAME =
			"cookies";

		/**
		 * The Name Field: The cookie name (key)
		 */
		private static final String NAME =
			"name";

		/**
		 * The Value Field: The cookie value
		 */
		private static final String VALUE =
			"value";

		/**
		 * The Expire Field: Max cookie lifetime.
		 */
		private static final String EXPIRE =
			"expire";

		/**
		 * The Path Field: Cookie allowed path
		 */
		private static final String PATH =
			"path";

		/**
		 * The Domain Field: Cookie allowed domain
		 */
		private static final String DOMAIN =
			"domain";
	}

	/**
	 * The Local Cookie Cache: Params are important for comparison when we find a new cookie
	 * which must be compared with the previous cookie to find validity cause.
	 */
	private static final HashMap<String, HttpCookie> cache =
		new HashMap<String, HttpCookie>();

	/**
	 * Returns all Cookies from the database and set them in the cache.
	 *
	 * @param context
	 * @return
	 */
	public static Collection<HttpCookie> all(final Context context) {
		// An empty cache is taken to mean "not loaded yet", so an empty table is re-read on every
		// call.
		if(cache.size() == 0) {
			SQLiteDatabase con =
				Database.getInstance(context);

			Cursor cur = null;

			try {
				cur = con.rawQuery(
					"SELECT " +
							DBFields.NAME + "," +
							DBFields.VALUE + "," +
							DBFields.EXPIRE + "," +
							DBFields.PATH + "," +
							DBFields.DOMAIN +
						" FROM " + DBFields.TABLE_NAME,
					null
				);

				// Rows are keyed by name only; a later row with the same name replaces an earlier
				// one in the cache.
				while(cur.moveToNext()) {
					HttpCookie c =
						new HttpCookie(
							cur.getString(0),
							cur.getString(1)
						);

					// Only positive stored lifetimes are restored.
					long max_age =
						cur.getLong(2);
					// Otherwise the cookie keeps HttpCookie's default of -1. The stored value is a
					// lifetime in seconds, so restoring it starts the countdown again.
					if(max_age > 0) c.setMaxAge(max_age);

					c.setPath(cur.getString(3));
					c.setDomain(cur.getString(4));

					cache.put(c.getName(), c);
				}
			}
			finally {
				// Runs even if the query or a row throws; any cookies read before the failure stay
				// in the cache.
				Database.close(cur, con);
			}
		}

		// This is the live values view of the cache, so later credit(), delete() or wipe() calls
		// show through it.
		return cache.values();
	}

	/**
	 * Returns a Cookie by its key from the Database if doesn't exist in cache.
	 *
	 * @param context
	 * @param key
	 * @return
	 */
	public static HttpCookie getByName(final Context context, final String key) {
		// After the load, a name that was never stored still returns null.
		if(cache.size() == 0)
			all(context);

		return cache.get(key);
	}

	/**
	 * Receives cookies from the http response. Expired non-session cookies are deleted,
	 * new or changed cookies are credited.
	 *
	 * @param context
	 * @param list
	 */
	public static void receive(final Context context, final List<HttpCookie> list) {
		for(HttpCookie cookie : list) {
			//Delete old cookies.
			if(cookie.getMaxAge() <= 0 && !cookie.getName().equals(SESSION_COOKIE))
				CookieWrapper.delete(context, cookie.getName());

			else {
				//New or changed cookie.
				HttpCookie c = cache.get(cookie.getName());
				// HttpCookie.equals compares only name, domain and path, so a changed value must
				// be checked separately.
				if(c == null || !c.equals(cookie) || !c.getValue().equals(cookie.getValue()))
					CookieWrapper.credit(context, cookie);
			}
		}
	}

	/**
	 * Wipes the database and cache.
	 *
	 * @param context
	 */
	public final static void wipe(final Context context) {
		SQLiteDatabase con =
			Database.getInstance(context);

		try {
			con.execSQL("DELETE FROM " + DBFields.TABLE_NAME);
		}
		finally {
			Database.close(con);
		}

		// Cleared only after the DELETE succeeds; if it throws, the cache keeps its entries.
		cache.clear();
	}

	/**
	 * Inserts/Updates a Cookie into the local database by its key.
	 *
	 * @param context
	 * @param c
	 */
	private static void credit(final Context context, final HttpCookie c) {
		SQLiteDatabase con =
			Database.getInstance(context);

		Cursor cur = null;

		try {
			ContentValues cv =
				new ContentValues();

			cv.put(DBFields.VALUE, c.getValue());
			// Max age in seconds; a cookie sent without a lifetime is stored as -1.
			cv.put(DBFields.EXPIRE, c.getMaxAge());
			cv.put(DBFields.PATH, c.getPath());
			cv.put(DBFields.DOMAIN, c.getDomain());

			// The name column is not unique, so this lookup keeps one row per name by choosing
			// update over insert.
			cur = con.rawQuery(
				"SELECT * " +
					"FROM " + DBFields.TABLE_NAME + " " +
					"WHERE " + DBFields.NAME + "=?",
				new String[] {c.getName()}
			);

			if(cur.getCount() == 0) {
				// The name is set only on insert, because an update already matches the row by
				// name.
				cv.put(DBFields.NAME, c.getName());
				con.insert(DBFields.TABLE_NAME, null, cv);
			}
			else
				con.update(DBFields.TABLE_NAME, cv, DBFields.NAME + "=?", new String[] {
					c.getName(),
				});
		}
		finally {
			Database.close(cur, con);
		}

		// The cache is updated only after the database write; if the write throws, the cached
		// cookie is left as it was.
		cache.put(c.getName(), c);
	}

	/**
	 * Deletes a Cookie from the local database by its key.
	 *
	 * @param key
	 */
	public static void delete(final Context context, final String key) {
		SQLiteDatabase con =
			Database.getInstance(context);

		try {
			con.execSQL(
				new StringBuilder(32)
				.append("DELETE FROM ").append(DBFields.TABLE_NAME)
				.append(" WHERE ").append(DBFields.NAME).append("=?")
				.toString(),
				new String[] {
					key,
				}
			);
		}
		finally {
			Database.close(con);
		}

		cache.remove(key);
	}

	/**
	 * Creates the Cookie DB.
	 *
	 * @param con
	 */
	public static void init(final Context context, SQLiteDatabase con) {
		// Only a connection opened here is closed; one passed in belongs to the caller and stays
		// open.
		boolean _new = false;

		//Data Base Selection.
		if(con == null) {
			con = Database.getInstance(context);
			_new = true;
		}

		//Table Action
		try {
			// Dropping first lets init run more than once, but every stored cookie is lost each
			// time.
			con.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
			con.execSQL(
				"CREATE TABLE " + DBFields.TABLE_NAME +
					"(" +
						"id INTEGER PRIMARY KEY," +
						DBFields.NAME + " TEXT," +
						DBFields.VALUE + " TEXT," +
						DBFields.EXPIRE + " INTEGER," +
						DBFields.PATH + " TEXT," +
						DBFields.DOMAIN + " TEXT" +
					");"
			);
		}
		finally {
			if(_new) Database.close(con);
		}
	}
}
