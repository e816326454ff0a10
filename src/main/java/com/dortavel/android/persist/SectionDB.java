/*
 * Keeps at most one cached response string per reference id in a SQLite table, which can be read,
 * replaced, deleted by id or wiped entirely. Each data method holds a class-wide lock while it
 * opens the database, runs one statement and, in the per-id methods, closes it. Failures in those
 * methods are logged and swallowed, so a failed read yields null.
 */
package com.dortavel.android.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortavel.android.Logger;

/**
 * Caches response strings per reference id in a local SQLite table.
 */
public class SectionDB extends SQLiteOpenHelper {
	/**
	 * Static, so calls through different instances on any thread are serialized, not just calls on
	 * one object.
	 */
	private static final Object sDatabaseSync = new Object();
	private static final String DATABASE_NAME = "section.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "section";
	private static final String _ID = "id";
	private static final String REF_ID = "reference_id";
	private static final String RESP = "respond_string";
	private static final String ORDER_BY = _ID + " ASC";

	private static final String[] COLUMNS = { _ID, REF_ID, RESP };

	public SectionDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique constraint keeps one row per reference id, which lets the insert-or-replace
		// in addSectionData overwrite instead of duplicating.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + REF_ID
				+ " TEXT NOT NULL unique, " + RESP + " TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards cached responses instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void clearSectionData(String referenceId){
		String selection = REF_ID+"=?";

		synchronized (sDatabaseSync) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.delete(TABLE_NAME, selection, new String[] { referenceId });

			} catch (Exception e) {
				Logger.e("getSectionData", e);
				return;
			} finally {
				db.close();
			}

		}
	}

	public String getSectionData(String referenceId) {
		String resp = null;
		String selection = REF_ID+"=?";

		synchronized (sDatabaseSync) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			try {
				c = db.query(TABLE_NAME, COLUMNS, selection, new String[] { referenceId }, null, null,
						ORDER_BY);
				if (c != null && c.getCount() > 0) {
					// the newest entry is the last one by id
					c.moveToLast();
					// Index 2 is the response column, following the order in COLUMNS.
					resp = c.getString(2);
				}
			} catch (Exception e) {
				Logger.e("getSectionData", e);
				return resp;
			} finally {
				if (c != null) {
					c.close();
				}

				db.close();
			}

		}
		// Null when no row matches or the query threw.
		return resp;
	}

	public void addSectionData(String referenceId,String respondString){
		ContentValues values = new ContentValues();
		values.put(REF_ID, referenceId);
		values.put(RESP, respondString);

		synchronized (sDatabaseSync) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				// Adding "a" twice leaves one row holding the second string, because REPLACE
				// deletes the conflicting row before inserting.
				db.execSQL("insert or replace into " + TABLE_NAME + "(" + REF_ID
						+ "," + RESP + ") values(?,?)",
						new Object[] { referenceId, respondString });
			} catch (Exception e) {
				Logger.e("addSectionData", e);
				return;
			} finally {
				db.close();
			}

		}
	}
	
	public void resetSectionData(){
		synchronized (sDatabaseSync) {
			SQLiteDatabase db = getWritableDatabase();
			// Recreating the table empties it for every reference id at once.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

}
