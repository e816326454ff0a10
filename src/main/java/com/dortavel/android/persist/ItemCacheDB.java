/*
 * Local SQLite cache of estate and garden items in mapitem.db, guarded by its own static lock,
 * separate from CPBaseDB's. addEstateList writes JSON estate items in one transaction.
 * getEstateList reads back those inside a latitude and longitude box that match sale status,
 * district and a price band, as JSON objects under the keys addEstateList reads. The garden table
 * is created and dropped here but not read or written by this class.
 */
package com.dortavel.android.persist;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortavel.android.Logger;
import com.dortavel.android.util.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemCacheDB extends SQLiteOpenHelper
{

	private static final String DATABASE_NAME = "mapitem.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Every open, query and close in this class runs under this lock, one per class rather than
	 * per instance.
	 */
	private static final Object sDatabaseSync = new Object();
	
	private static final String TABLE_ESTATE = "zfwestateitem";
	private static final String TABLE_GARDEN = "zshgarden";
	
	private static final String ITEM_ID = "item_id";
	private static final String ORDER_BY = ITEM_ID+" ASC";
	private static final String NAME = "name";
	private static final String LOC_LAT = "baidulat";
	private static final String LOC_LNG = "baidulng";
	private static final String DISTRICT = "district_id";
	
	private static final String RENT_HOUSE_COUNT = "rent_house_count";
	private static final String RENT_VILLA_COUNT = "rent_villa_count";
	private static final String RENT_SHOP_COUNT = "rent_shop_count";
	private static final String RENT_OFFICE_COUNT = "rent_office_count";
	private static final String SALE_HOUSE_COUNT = "sale_house_count";
	private static final String SALE_VILLA_COUNT = "sale_villa_count";
	private static final String SALE_SHOP_COUNT = "sale_shop_count";
	private static final String SALE_OFFICE_COUNT = "sale_office_count";
	
	private static final String PRICE = "price";
	private static final String SALE_STATUS = "on_sale_status";
	
	/**
	 * getEstateList reads the columns by index 0 to 4 in this order.
	 */
	private static final String[] ESTATE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, PRICE};
	private static final String[] GARDEN_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG,
		RENT_HOUSE_COUNT, RENT_VILLA_COUNT, RENT_SHOP_COUNT, RENT_OFFICE_COUNT,
		SALE_HOUSE_COUNT, SALE_VILLA_COUNT, SALE_SHOP_COUNT, SALE_OFFICE_COUNT};
	private static final String[] RENT_HOUSE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_HOUSE_COUNT};
	private static final String[] RENT_VILLA_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_VILLA_COUNT};
	private static final String[] RENT_SHOP_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_SHOP_COUNT};
	private static final String[] RENT_OFFICE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_OFFICE_COUNT};
	private static final String[] SALE_HOUSE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_HOUSE_COUNT};
	private static final String[] SALE_VILLAE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_VILLA_COUNT};
	private static final String[] SALE_SHOP_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_SHOP_COUNT};
	private static final String[] SALE_OFFICE_COLUMNS = {ITEM_ID, NAME, LOC_LAT, LOC_LNG, RENT_OFFICE_COUNT};
	
	public ItemCacheDB(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// item_id is the primary key, so the insert or replace in addEstateList overwrites an item
		// already cached.
		String sqlString = "CREATE TABLE " + TABLE_ESTATE
				+ " (" + ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " " + NAME + " TEXT,"
				+ " " + LOC_LAT + " REAL,"
				+ " " + LOC_LNG + " REAL,"
				+ " " + DISTRICT + " INTEGER,"
				+ " " + PRICE + " INTEGER,"
				+ " " + SALE_STATUS + " TEXT);";
		db.execSQL(sqlString);
		
		sqlString = "CREATE TABLE " + TABLE_GARDEN
				+ " (" + ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " " + NAME + " TEXT,"
				+ " " + LOC_LAT + " REAL,"
				+ " " + LOC_LNG + " REAL,"
				+ " " + DISTRICT + " INTEGER,"
				+ " " + PRICE + " INTEGER,"
				+ " " + RENT_HOUSE_COUNT + " INTEGER,"
				+ " " + RENT_VILLA_COUNT + " INTEGER,"
				+ " " + RENT_SHOP_COUNT + " INTEGER,"
				+ " " + RENT_OFFICE_COUNT + " INTEGER,"
				+ " " + SALE_HOUSE_COUNT + " INTEGER,"
				+ " " + SALE_VILLA_COUNT + " INTEGER,"
				+ " " + SALE_SHOP_COUNT + " INTEGER,"
				+ " " + SALE_OFFICE_COUNT + " INTEGER);";
		db.execSQL(sqlString);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version change drops all cached items; nothing is migrated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ESTATE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GARDEN);
		onCreate(db);
	}
	
	
	public JSONArray getEstateList(double nlat, double nlng, double slat, double slng, int sale_status, int price_lvl, int dqid)
	{
		JSONArray retList = new JSONArray();
		// Locale.US keeps the decimal point a dot, and values are written to six places, e.g. 22.5
		// as 22.500000. BETWEEN matches only when the first bound is not above the second, so nlat
		// must not exceed slat, nor nlng exceed slng.
		String selection = String.format(Locale.US, "%s BETWEEN %.6f AND %.6f AND %s BETWEEN %.6f AND %.6f AND %s = %d AND %s = %d",
					LOC_LAT, nlat, slat, LOC_LNG, nlng, slng, SALE_STATUS, sale_status, DISTRICT, dqid);
		// Levels 1 to 7 add a price band; any other value adds none. BETWEEN is inclusive, so a
		// price of 10000 falls in both level 2 and level 3.
		switch (price_lvl)
		{
			case 1:
				selection += " AND price <= 8000";
				break;
			case 2:
				selection += " AND price BETWEEN 8000 AND 10000";
				break;
			case 3:
				selection += " AND price BETWEEN 10000 AND 12000";
				break;
			case 4:
				selection += " AND price BETWEEN 12000 AND 15000";
				break;
			case 5:
				selection += " AND price BETWEEN 15000 AND 18000";
				break;
			case 6:
				selection += " AND price BETWEEN 18000 AND 20000";
				break;
			case 7:
				selection += " AND price >= 20000";
				break;
			default:
				break;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (sDatabaseSync)
		{
			db = getReadableDatabase();
			try
			{
				cursor = db.query(TABLE_ESTATE, ESTATE_COLUMNS, selection, null, null, null, ORDER_BY);
				if (cursor != null && cursor.getCount() > 0)
				{
					boolean success = cursor.moveToFirst();
					JSONObject obj;
					while (success)
					{
						// The row's columns under the keys addEstateList reads.
						obj = new JSONObject().put("id", cursor.getInt(0)).put("tgmc", cursor.getString(1))
								.put("baidulat", cursor.getDouble(2)).put("baidulng", cursor.getDouble(3)).put("price", cursor.getInt(4));
						if (obj != null)
						{
							retList.put(obj);
						}
						success = cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				Logger.e("getEstateMapList", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				// The database is closed after every read, so each call reopens it.
				db.close();
			}
		}
		return retList;
	}
	
	public void addEstateList(JSONArray jsa)
	{
		String sql;
		JSONObject jso;
		synchronized (sDatabaseSync)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				// One explicit transaction wraps all inserts: on an exception the method logs and
				// returns without COMMIT, and finally still closes the database.
				db.execSQL("BEGIN");
				// A null jsa skips the loop, leaving an empty transaction that still commits.
				for (int i=0; jsa!=null && i<jsa.length(); ++i)
				{
					jso = jsa.getJSONObject(i);
					// A missing id makes getInt throw, ending the batch; missing coordinates come
					// from optDouble as NaN, and a missing price or xmzt as 0. xmzt is stored as
					// the sale status that getEstateList filters on.
					sql = String.format(Locale.US, "insert or replace into %s(%s,%s,%s,%s,%s,%s,%s) values (%d,%s,%.6f,%.6f,%d,%d,%d,%d)",
							TABLE_ESTATE, ITEM_ID, NAME, LOC_LAT, LOC_LNG, DISTRICT, PRICE, SALE_STATUS,
							jso.getInt("id"), DatabaseUtils.sqlEscapeString(String.valueOf(Utils.getJSONString(jso, "tgmc"))),
							jso.optDouble("baidulat"), jso.optDouble("baidulng"),
							12000, jso.optInt("price"), jso.optInt("xmzt"));
					db.execSQL(sql);
				}
				db.execSQL("COMMIT");
			}
			catch (Exception e)
			{
				Logger.e("addHistoryData", e);
				return;
			}
			finally
			{
				db.close();
			}
		}
	}
	
	/**
	 * Runs one statement on a freshly opened writable database under the lock, returning false if
	 * it throws.
	 */
	private boolean writeDBWithSQL(String sqlString)
	{
		boolean isSuccess = true;
		synchronized (sDatabaseSync)
		{
			SQLiteDatabase db = getWritableDatabase();
			try 
			{
				db.execSQL(sqlString);
			}
			catch (Exception e)
			{
				Logger.e("addHistoryData", e);
				isSuccess = false;
			}
			finally
			{
				db.close();
			}
		}
		return isSuccess;
	}
}
