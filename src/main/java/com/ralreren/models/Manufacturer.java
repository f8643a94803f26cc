/*
 * Stores manufacturer catalogs in the manufacturers table, one row per server id holding its name
 * and a JSON copy of its item tree, and builds visit data from them. The id and name fields are
 * transient, so Gson writes only the item tree into the json column, and instancesByIds restores
 * the two fields from their own columns. makeVisitManufacturersData creates a Builder from the
 * chosen manufacturers and product ids, loads those manufacturers, and walks each tree so that
 * only chosen products are kept, grouped into categories named by their path.
 */
package com.ralreren.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.ralreren.utilities.Database;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import java.util.LinkedList;

public final
class Manufacturer {
	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	final class Item {
		public int server_id = Integer.MIN_VALUE;
		public String name = "";
		/**
		 * null marks a product leaf; any non-null array, even an empty one, makes the item a
		 * category.
		 */
		public Item[] items = null;

		public
		boolean isCategory()
		{
			return (items != null);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	public transient int server_manufacturer_id = Integer.MIN_VALUE;
	public transient String name = "";
	/**
	 * The only non-transient field, and so the only one in the stored JSON.
	 */
	public Item[] items = new Item[0];

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	int[] allIds(Context context)
	{
		SQLiteDatabase db = Database.getInstance(context);
		Cursor cursor = null;
		int[] result;

		try
		{
			cursor = db.rawQuery("SELECT " + DBFields.SERVER_MANUFACTURER_ID + " FROM " +
				DBFields.TABLE_NAME, null);

			// The row count sizes the array up front, then each row is read in turn.
			int count = cursor.getCount();
			result = new int[count];

			for (int i = 0; i < count; i++)
			{
				cursor.moveToNext();
				result[i] = cursor.getInt(0);
			}
		}
		finally
		{
			Database.close(cursor, db);
		}

		return result;
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	Manufacturer[]
		instancesByIds(Context context, int[] server_ids)
	{
		// Empty input returns without touching the database.
		if (server_ids.length == 0)
			return new Manufacturer[0];

		SQLiteDatabase db = Database.getInstance(context);
		Cursor cursor = null;
		Manufacturer[] result;

		try
		{
			Gson gson = new Gson();

			// Filters on the id column, which is SERVER_MANUFACTURER_ID; ids with no row are
			// absent, so the result may be shorter than server_ids and follows the query's row
			// order.
			cursor = db.rawQuery("SELECT " + DBFields.SERVER_MANUFACTURER_ID + "," +
				DBFields.NAME + "," + DBFields.JSON + " FROM " + DBFields.TABLE_NAME +
				" WHERE id IN(" + SC.joinIntArray(',', server_ids) + ")", null);

			result = new Manufacturer[cursor.getCount()];

			for (int i = 0; cursor.moveToNext(); i++)
			{
				result[i] = gson.fromJson(cursor.getString(2), Manufacturer.class);
				// Set after parsing because Gson skips these transient fields.
				result[i].server_manufacturer_id = cursor.getInt(0);
				result[i].name = cursor.getString(1);
			}
		}
		finally
		{
			Database.close(cursor, db);
		}

		return result;
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	private static
	final class BuilderStruct {
		/**
		 * Mutable accumulator for one category, its display name and its kept products, turned
		 * into a VisitProductCategoryData by toProductStruct.
		 */
		private String category_name;
		private LinkedList<VisitProductData> products;

		private
		BuilderStruct()
		{
			this("");
		}

		private
		BuilderStruct(final String category_name_)
		{
			category_name = category_name_;
			products = new LinkedList<VisitProductData>();
		}

		private
		VisitProductCategoryData toProductStruct()
		{
			// Copies the products into a new array, so clearing this struct later does not change
			// the returned data.
			VisitProductCategoryData result = new VisitProductCategoryData(category_name,
				new VisitProductData[products.size()]);

			int i = 0;

			for (VisitProductData item : products)
			{
				result.products[i] = item;
				i ++;
			}

			return result;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	private static
	final class Builder {
		// marks a product id that belongs to the requested manufacturers
		private static final int FOUND = Integer.MIN_VALUE + 1;

		private int[] manufacturer_server_ids;
		private SparseIntArray products_map;
		private int default_product_data_status;

		private
		Builder(final Store.ManufacturerData[] manufacturers_data)
		{
			// Walks the manufacturers back to front; a product id listed twice just overwrites the
			// same FOUND marker.
			manufacturer_server_ids = new int[manufacturers_data.length];
			products_map = new SparseIntArray();

			int i = manufacturers_data.length;
			int j;

			while (i-- > 0)
			{
				manufacturer_server_ids[i] = manufacturers_data[i].id;

				j = manufacturers_data[i].product_ids.length;

				while (j-- > 0)
					products_map.put(manufacturers_data[i].product_ids[j], FOUND); // keep product
			}
		}

		private
		VisitManufacturerData[] make(Context context)
		{
			// Manufacturers with no stored row produce no entry, so the result is sized from the
			// loaded ones.
			Manufacturer[] manufacturers = instancesByIds(context, manufacturer_server_ids);

			int i = manufacturers.length;

			VisitManufacturerData[] result = new VisitManufacturerData[i];

			BuilderStruct current = new BuilderStruct();
			LinkedList<BuilderStruct> categories_list = new LinkedList<BuilderStruct>();

			// Read once per make and applied to every product built.
			default_product_data_status = (AppState.isDefaultProductStatusOutOfStock(context) ?
				VisitProductData.STATUS_OUT_OF_STOCK : VisitProductData.STATUS_AVAILABLE);

			// Runs from last to first but writes result[i], so the output order matches the loaded
			// manufacturers.
			while (i-- > 0)
			{
				result[i] = new VisitManufacturerData();

				result[i].manufacturer_server_id = manufacturers[i].server_manufacturer_id;
				result[i].manufacturer_name = manufacturers[i].name;

				// One root struct is reused for every manufacturer: it is reset here, named after
				// the manufacturer, and receives top-level products outside any category. This
				// works only because toProductStruct below copies its products before the next
				// pass clears them. The root entry is kept even when empty.
				categories_list.clear();
				categories_list.add(current);

				current.category_name = manufacturers[i].name;
				current.products.clear();

				makeItemList(manufacturers[i].items, current, categories_list, true);

				result[i].product_categories = new VisitProductCategoryData[categories_list.size()];

				int j = 0;

				for (BuilderStruct item : categories_list)
				{
					result[i].product_categories[j] = item.toProductStruct();
					j ++;
				}
			}

			return result;
		}

		private
		void makeItemList(Item[] items, BuilderStruct current, LinkedList<BuilderStruct> categories_list, boolean first_invoke)
		{
			BuilderStruct it;

			for (Item item : items)
				if (item.isCategory())
				{
					// Top-level categories use their own name; deeper ones get the parent path, so
					// Cold inside Drinks becomes Drinks/Cold.
					it = new BuilderStruct((first_invoke ? "" : (current.category_name + "/")) +
						item.name);

					// Nested categories are appended by the recursive call before their parent, so
					// Drinks{Cold{p1}, p2} yields [root, Drinks/Cold, Drinks]; a category with no
					// kept products of its own is dropped, even when one of its subcategories was
					// kept.
					makeItemList(item.items, it, categories_list, false);

					if (it.products.size() != 0)
						categories_list.add(it);
				}
				else
					if (products_map.get(item.server_id, Integer.MIN_VALUE) == FOUND)
						current.products.add(new VisitProductData(item.server_id, item.name,
							default_product_data_status));
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	VisitManufacturerData[] makeVisitManufacturersData(Context context,
		Store.ManufacturerData[] manufacturers_data)
	{
		// A fresh Builder per call, since it holds per-call state.
		return (new Builder(manufacturers_data)).make(context);
	}

	//./////////////////////////////////////////////////////////////////////////////////////////

	public
	void credit(Context context)
	{
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			ContentValues content_values = new ContentValues();

			content_values.put(DBFields.SERVER_MANUFACTURER_ID, server_manufacturer_id);
			content_values.put(DBFields.NAME, name);
			content_values.put(DBFields.JSON, (new Gson()).toJson(this));

			// CONFLICT_REPLACE overwrites an existing row with the same server id instead of
			// failing.
			db.insertWithOnConflict(DBFields.TABLE_NAME, null, content_values,
				SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally
		{
			Database.close(db);
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static
	void init(Context context, SQLiteDatabase db)
	{
		boolean closing = false;

		if (db == null)
		{
			db = Database.getInstance(context);

			closing = true;
		}

		try
		{
			// Dropping first discards all stored manufacturers.
			db.execSQL("DROP TABLE IF EXISTS " + DBFields.TABLE_NAME);
			db.execSQL("CREATE TABLE " + DBFields.TABLE_NAME + "(" +
				DBFields.SERVER_MANUFACTURER_ID + " INTEGER PRIMARY KEY," + DBFields.NAME +
				" TEXT," + DBFields.JSON + " TEXT);");
		}
		finally
		{
			if (closing)
				Database.close(db);
		}
	}

	//:::////////////////////////////////////////////////////////////////////////////////////////

	public static final
	void wipe(Context context)
	{
		SQLiteDatabase db = Database.getInstance(context);

		try
		{
			// Empties the table but keeps its schema.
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
		static final String TABLE_NAME = "manufacturers";
		/**
		 * The id column name is also written literally in instancesByIds.
		 */
		static final String SERVER_MANUFACTURER_ID = "id";
		static final String NAME = "nm";
		static final String JSON = "json";
	}
}
