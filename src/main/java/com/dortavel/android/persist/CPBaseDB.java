/*
 * Base SQLiteOpenHelper that creates a table of per-table max ids and offers query, insert and
 * update helpers that return rows as JSONObjects. Every database access runs under the static
 * sDatabaseSync lock, shared by all instances and subclasses. The fetch and insert helpers accept
 * an open database, which they use and leave open; given null they open their own and close it.
 * executeFetch turns each row into an object through toJSONObject, and fetchUniqueObjId and
 * objectFromId take its first row.
 */
package com.dortavel.android.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dortavel.android.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPBaseDB extends SQLiteOpenHelper
{
	public static final String PKID = "id";
	/**
	 * Rows map a table name (tblname) to an integer max, with an autoincrement id.
	 */
	protected static final String TABLE_PK = "tbl_primarykey";
	private static final String PKNAME = "tblname";
	private static final String PKMAX = "max";
	protected static final String ORDER_BY = "id DESC";
	
	// helper objects
	private static final String[] PK_COLUMNS = {PKMAX};
	
	protected static final Object sDatabaseSync = new Object();
	
	protected static final String[] ID_ONLY = {"id"};
	
	public CPBaseDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE_PK
				+ " (" + PKID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " " + PKMAX + " INTEGER, " + PKNAME + " TEXT);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade discards every stored max and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PK);
		onCreate(db);
	}
	
	public int getMaxIdForEntity(String tblName)
	{
		int retId = 0;
		String selection = String.format("%s LIKE ?", PKNAME);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (sDatabaseSync)
		{
			db = getReadableDatabase();
			try
			{
				// tblName is bound to LIKE, so % and _ in it act as wildcards; rows come newest id
				// first, so the latest matching row's max wins, and 0 is returned when none match
				// or the query fails.
				cursor = db.query(TABLE_PK, PK_COLUMNS, selection, new String[] {tblName}, null, null, ORDER_BY);
				if (cursor != null && cursor.getCount()>0)
				{
					boolean success = cursor.moveToFirst();
					if (success)
					{
						retId = cursor.getInt(0);
						cursor.moveToNext();// ignore other
					}
				}
			}
			catch (Exception e)
			{
				Logger.e("getMaxIdForEntity", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				db.close();
			}
		}
		return retId;
	}
	
	public JSONArray executeFetch(String tblName, String whereClause, String[] columns, String orderby, SQLiteDatabase sharedb)
	{
		JSONArray retList = new JSONArray();
		SQLiteDatabase db = sharedb;
		Cursor cursor = null;
		synchronized (sDatabaseSync)
		{
			if (db == null)
			{
				db = getReadableDatabase();
			}
			try
			{
				// whereClause goes into the SQL as written, with no bound arguments.
				cursor = db.query(tblName, columns, whereClause, null, null, null, orderby);
				if (cursor != null && cursor.getCount()>0)
				{
					boolean success = cursor.moveToFirst();
					while (success)
					{
						JSONObject obj = toJSONObject(cursor, columns);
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
				// A failure partway keeps the rows already added, so the result can be partial as
				// well as empty.
				Logger.e("queryIOList", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				// A caller-supplied database is left open for the caller to reuse.
				if (sharedb == null)
				{
					db.close();
				}
			}
		}
		return retList;
	}
	
	public JSONArray executeFetch(String tblName, String whereClause, SQLiteDatabase sharedb)
	{
		return executeFetch(tblName, whereClause, ID_ONLY, ORDER_BY, sharedb);
	}
	
	public int fetchUniqueObjId(String tblName, String whereClause, SQLiteDatabase db)
	{
		// ORDER_BY is id DESC, so among matches the highest id is returned; 0 means no match or a
		// failed query.
		JSONArray list = executeFetch(tblName, whereClause, ID_ONLY, ORDER_BY, db);
		int identifier = 0;
		if (list.length() > 0)
		{
			JSONObject obj = list.optJSONObject(0);
			identifier = obj.optInt("id");
		}
		return identifier;
	}
	
	/**
	 * Joins names with commas, prefixing each with table and a dot when table is non-null: {a, b}
	 * with t gives t.a,t.b, and an empty array gives an empty string.
	 */
	protected String ColumnsString(String[] columns, String table)
	{
		String columnsString = "";
		final int maxCol = columns.length;
		for (int i = 0; i < maxCol; ++i)
		{
			if (table != null)
			{
				columnsString += table + ".";
			}
			columnsString += columns[i];
			if (i < maxCol - 1)
			{
				columnsString += ",";
			}
		}
		return columnsString;
	}
	
	/**
	 * Reads the cursor's current row, taking cursor column i to be columns[i], so the query must
	 * select exactly these columns in this order.
	 */
	public JSONObject toJSONObject(Cursor cs, String[] columns)
	{
		final int apilvl = Integer.parseInt(Build.VERSION.SDK);
		JSONObject obj = new JSONObject();
		try
		{
			if (obj != null)
			{
				// From API 11 each value is read by its stored type; earlier, the row is copied
				// into ContentValues and looked up by column name.
				if (apilvl >= Build.VERSION_CODES.HONEYCOMB)
				{
					final int maxCol = columns.length;
					for (int i = 0; i < maxCol; ++i)
					{
						switch (cs.getType(i))
						{
							case Cursor.FIELD_TYPE_INTEGER:
								obj.put(columns[i], cs.getLong(i));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								obj.put(columns[i], cs.getDouble(i));
								break;
							case Cursor.FIELD_TYPE_STRING:
								obj.put(columns[i], cs.getString(i));
								break;
							default:
							case Cursor.FIELD_TYPE_NULL:
								// org.json removes the key on a null value, so NULL columns are
								// left out and opt readers see their defaults.
								obj.put(columns[i], null);
								break;
						}
					}
				}
				else
				{
					final ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cs, values);
					final int maxCol = columns.length;
					for (int i = 0; i < maxCol; ++i)
					{
						obj.put(columns[i], values.get(columns[i]));
					}
				}
			}
		}
		catch (Exception e)
		{
			// On error the fields put so far are returned; obj itself is never null.
			Logger.e("toJSONObject", e);
		}
		return obj;
	}
	
	protected boolean writeDBWithSQL(String sqlString)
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
				Logger.e("writeDBWithSQL", e);
				isSuccess = false;
			}
			finally
			{
				db.close();
			}
		}
		return isSuccess;
	}
	
	public JSONObject objectFromId(String tblName, int pkid, String[] columns, SQLiteDatabase db)
	{
		try
		{
			// For pkid 5 the clause is id = 5; null is returned when no row matches or the fetch
			// fails.
			final String clause = String.format("%s = %d", PKID, pkid);
			final JSONArray list = executeFetch(tblName, clause, columns, ORDER_BY, db);
			if (list.length() > 0)
			{
				return list.getJSONObject(0);
			}
		}
		catch (Exception e)
		{
			Logger.e("objectFromId", e);
		}
		return null;
	}
	
	protected JSONObject insertObj(String sqlString, String tblName, String[] columns, SQLiteDatabase sharedb)
	{
		JSONObject retObj = null;
		synchronized (sDatabaseSync)
		{
			SQLiteDatabase db = null;
			if (sharedb != null)
			{
				db = sharedb;
			}
			else
			{
				db = getWritableDatabase();
			}
			
			Cursor cursor = null;
			try
			{
				db.execSQL(sqlString);
				
				// Reads back the row with the highest id, which is the one just inserted while ids
				// only grow; holding the lock keeps other helpers from writing in between.
				cursor = db.query(tblName, columns, PKID + " > 0", null, null, null, ORDER_BY);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					boolean success = cursor.moveToFirst();
					if (success)
					{
						retObj = toJSONObject(cursor, columns);
					}
				}
			}
			catch (Exception e)
			{
				Logger.e("insertObj", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (db != sharedb)
				{
					db.close();
				}
			}
		}
		return retObj;
	}
	
	protected JSONObject insertObj(String sqlString, String tblName, String[] columns)
	{
		return insertObj(sqlString, tblName, columns, null);
	}
	
	/**
	 * Only an entry that is the PKID constant itself is left out of SET, and so is a column obj has
	 * no value for. Strings are quoted with sqlEscapeString and other values are appended as text.
	 * The row is chosen by obj's id, or 0 if it has none.
	 */
	public boolean updateObj(JSONObject obj, String tblName, String[] columns)
	{
		String sqlString = "UPDATE " + tblName + " SET ";
		
		final int colSize = columns.length;
		for (int i = 0; i < colSize; i++)
		{
			if (columns[i] != PKID)
			{
				final Object value = obj.opt(columns[i]);
				if (value != null)
				{
					// a comma before every assignment but the first
					if (!sqlString.endsWith(" SET "))
					{
						sqlString += ",";
					}
					sqlString += columns[i] + " = ";
					if (value instanceof String)
					{
						// For example it's becomes 'it''s'.
						sqlString += DatabaseUtils.sqlEscapeString((String) value);
					}
					else
					{
						sqlString += value;
					}
				}
			}
		}
		// Columns {id, name, price} with obj {id:7, name:a, price:9} give UPDATE t SET name =
		// 'a',price = 9 WHERE id=7; if no column has a value the SET list stays empty, the
		// statement fails and false is returned.
		sqlString += " WHERE id=" + obj.optInt(PKID);
		return writeDBWithSQL(sqlString);
	}
}
