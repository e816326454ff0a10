/*
 * Stores property records and per-user lists (favorites, history, enrollment) in a local SQLite
 * database, and answers map queries over cached projects and grid regions. Four entity tables
 * (project, house, rent, garden) are filled by the insert methods. The list and listitem tables
 * tie entity ids to named lists. Each list is named "<base>.<type>" and is found or created by
 * getListIdWithName, and its max_count column is kept as the running item count. Most public calls
 * take the base class's sDatabaseSync lock, open a database, do their work and close it before
 * returning.
 */
package com.dortavel.android.persist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dortavel.android.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDB extends CPBaseDB {
    private static final String DATABASE_NAME = "userstore.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Base names of the user lists; the list actually stored is the base joined to an entity type
     * with a dot, such as "favorites.house".
     */
    public static final String ENROLLLIST = "enrollment";
    public static final String FAVORLIST = "favorites";
    public static final String HISTORYLIST = "history";

    /**
     * Column-name constants for the garden, house, list item, list, map list and project tables;
     * several sets share the same text (address, price, baidulat, baidulng), so a name is only
     * unique within one table.
     */
    public static final String GADDR = "address";
    public static final String GIMG = "thumbnail";
    public static final String GLAT = "baidulat";
    public static final String GLNG = "baidulng";
    public static final String GNAME = "garden_name";
    public static final String GPRICE = "price";
    public static final String GRENT = "rent_count";
    public static final String GSALE = "sale_count";

    public static final String HADDR = "address";
    public static final String HAREA = "area";
    public static final String HGARDEN = "garden";
    public static final String HIMG = "thumbnail";
    public static final String HLAT = "baidulat";
    public static final String HLNG = "baidulng";
    public static final String HPRICE = "price";
    public static final String HTITLE = "title";
    public static final String HTYPE = "unit_type";

    public static final String IITEM = "item";
    public static final String ILIST = "list";

    public static final String LMAX = "max_count";
    public static final String LNAME = "name";

    public static final String MCOUNT = "count";
    public static final String MITEM = "map_item";
    public static final String MLEVEL = "level";
    public static final String MLIST = "map_list";
    public static final String MREPRESENT = "represented_item";
    public static final String MRGN = "region_id";
    public static final String MTYPE = "map_type";

    public static final String PADDR = "address";
    public static final String PIMG = "xgt";
    public static final String PLAT = "baidulat";
    public static final String PLNG = "baidulng";
    public static final String PNAME = "tgmc";
    public static final String PPRICE = "price";
    public static final String PSALE = "housesonsale";
    public static final String PTOTAL = "housestotal";

    public static UserDB shareDB;

    private static final String TABLE_PROJECT = "project";
    /**
     * Order matters: insertProjectList picks columns by index (0, 2, 4, 7, 8 are id, tgmc, price,
     * baidulat, baidulng).
     */
    private static final String[] PRJ_COLUMNS = new String[]{
            "id", "xgt", "tgmc", "address", "price", "housestotal", "housesonsale", "baidulat", "baidulng"};

    private static final String TABLE_HOUSE = "house";
    private static final String[] HOUSE_COLUMNS = new String[]{
            "id", "thumbnail", "title", "address", "price", "unit_type", "area", "garden", "baidulat", "baidulng"};
    private static final String TABLE_RENT = "rent";
    private static final String[] RENT_COLUMNS = new String[]{
            "id", "thumbnail", "title", "address", "price", "unit_type", "area", "garden"};

    private static final String TABLE_GARDEN = "garden";
    private static final String[] GARDEN_COLUMNS = new String[]{
            "id", "thumbnail", "garden_name", "address", "price", "sale_count", "rent_count", "baidulat", "baidulng"};


    private static final String TABLE_LIST = "list";
    /**
     * getRecordCountOfTable reads index 2 of this array, which must stay max_count.
     */
    private static final String[] LIST_COLUMNS = new String[]{
            "id", "name", "max_count"};

    private static final String TABLE_ITEM = "listitem";
    /**
     * addListItem addresses the item and list columns as indexes 1 and 2.
     */
    private static final String[] ITEM_COLUMNS = new String[]{
            "id", "item", "list"};

    private static final String TABLE_MAPLIST = "maplist";
    /**
     * region_id holds the grid ids produced by RangeToString, which getMapItemsWithRange matches
     * against.
     */
    private static final String[] MAPLIST_COLUMNS = new String[]{
            "id", "region_id", "count", "map_type", "level", "represented_item"};

    private static final String TABLE_MAPITEMS = "mapitems";
    private static final String[] MAPITEMS_COLUMNS = new String[]{
            "map_list", "map_item"};

    /**
     * Reduced project column set used for map markers, so range queries skip image, address and
     * counts.
     */
    private static final String[] PRJ_MAP_COLUMNS = new String[] {
            "id", "tgmc", "price", "baidulat", "baidulng"};

    /**
     * Each getter reads one row by primary key through the base class's objectFromId, passing no
     * database so none is shared with the caller.
     */
    public JSONObject getIOWithId(int pkid) {
        return objectFromId(TABLE_PROJECT, pkid, PRJ_COLUMNS, null);
    }

    public JSONObject getHouseWithId(int pkid) {
        return objectFromId(TABLE_HOUSE, pkid, HOUSE_COLUMNS, null);
    }

    public JSONObject getRentWithId(int pkid) {
        return objectFromId(TABLE_RENT, pkid, RENT_COLUMNS, null);
    }

    public JSONObject getGardenWithId(int pkid) {
        return objectFromId(TABLE_GARDEN, pkid, GARDEN_COLUMNS, null);
    }

    public JSONObject getListWithId(int pkid) {
        return objectFromId(TABLE_LIST, pkid, LIST_COLUMNS, null);
    }

    public JSONObject getItemWithId(int pkid) {
        return objectFromId(TABLE_ITEM, pkid, ITEM_COLUMNS, null);
    }

    public JSONObject getMapListWithId(int pkid) {
        return objectFromId(TABLE_MAPLIST, pkid, MAPLIST_COLUMNS, null);
    }


    /**
     * Opens or creates userstore.db at schema version 1 with the default cursor factory.
     */
    public UserDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The base class's own setup runs before this class's tables are created.
        super.onCreate(db);

        db.execSQL("CREATE TABLE " + TABLE_PROJECT + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + PIMG + " TEXT" + ", "
                + PNAME + " TEXT" + ", "
                + PADDR + " TEXT" + ", "
                + PPRICE + " REAL" + ", "
                + PTOTAL + " INTEGER" + ", "
                + PSALE + " INTEGER" + ", "
                + PLAT + " REAL" + ", "
                + PLNG + " REAL"
                + ");");

        db.execSQL("CREATE TABLE " + TABLE_HOUSE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + HIMG + " TEXT" + ", "
                + HTITLE + " TEXT" + ", "
                + HADDR + " TEXT" + ", "
                + HPRICE + " REAL" + ", "
                + HTYPE + " TEXT" + ", "
                + HAREA + " INTEGER" + ", "
                + HLAT + " REAL" + ", "
                + HLNG + " REAL" + ", "
                + HGARDEN + " INTEGER"
                + ");");

        // The rent table uses exactly the house schema, which is why getListItems can read rent
        // rows with HOUSE_COLUMNS.
        db.execSQL("CREATE TABLE " + TABLE_RENT + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + HIMG + " TEXT" + ", "
                + HTITLE + " TEXT" + ", "
                + HADDR + " TEXT" + ", "
                + HPRICE + " REAL" + ", "
                + HTYPE + " TEXT" + ", "
                + HAREA + " INTEGER" + ", "
                + HLAT + " REAL" + ", "
                + HLNG + " REAL" + ", "
                + HGARDEN + " INTEGER"
                + ");");

        db.execSQL("CREATE TABLE " + TABLE_GARDEN + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + GIMG + " TEXT" + ", "
                + GNAME + " TEXT" + ", "
                + GADDR + " TEXT" + ", "
                + GPRICE + " REAL" + ", "
                + GSALE + " INTEGER" + ", "
                + GRENT + " INTEGER" + ", "
                + GLAT + " REAL" + ", "
                + GLNG + " REAL"
                + ");");
        // max_count is not a limit: addListItem and clearListItem keep it equal to the number of
        // items in the list.
        db.execSQL("CREATE TABLE " + TABLE_LIST + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + LNAME + " TEXT" + ", "
                + LMAX + " INTEGER"
                + ");");
        // One row per (item, list) pair; item is an entity id in the table named by the list's
        // type suffix.
        db.execSQL("CREATE TABLE " + TABLE_ITEM + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + IITEM + " INTEGER" + ", "
                + ILIST + " INTEGER"
                + ");");
        // Cached map clusters keyed by grid region and map type.
        db.execSQL("CREATE TABLE " + TABLE_MAPLIST + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + MRGN + " INTEGER" + ", "
                + MCOUNT + " INTEGER" + ", "
                + MTYPE + " INTEGER" + ", "
                + MLEVEL + " INTEGER" + ", "
                + MREPRESENT + " INTEGER"
                + ");");
        db.execSQL("CREATE TABLE " + TABLE_MAPITEMS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
                + MLIST + " INTEGER" + ", "
                + MITEM + " INTEGER"
                + ");");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped before the base upgrade runs, so cached entities and user lists are
        // discarded on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOUSE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GARDEN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROJECT);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAPLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAPITEMS);
        super.onUpgrade(db, oldVersion, newVersion);
    }
    public int getListIdWithName(String listName, SQLiteDatabase sharedb)
    {
        // Finds the id of the list with this exact name, or inserts a new empty list (max_count 0)
        // and returns its new row id.
        int id = 0;
        SQLiteDatabase db = sharedb;
        // Without a caller-supplied database it opens its own and closes it at the end; with one,
        // it leaves closing to the caller, as every caller in this class does.
        if (db == null)
            db = getWritableDatabase();
        String tblName, query;
        Cursor cursor;
        {
            tblName = "list";
            query = "name = ?";
            cursor = db.query(tblName, ID_ONLY, query, new String[]{listName}, null, null, ORDER_BY);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getInt(0);
                cursor.close();
            } else {
                if (cursor != null)
                    cursor.close();
                ContentValues values = new ContentValues();
                values.put("name", listName);
                values.put("max_count", 0);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a failed
                // insert yields -1 here.
                id = (int)db.insert(tblName, null, values);
            }
        }
        if (sharedb == null)
            db.close();
        return id;
    }
    @SuppressLint("DefaultLocale")
    private JSONArray getListItems(String listName, String type)
    {
        JSONArray retList = new JSONArray();
        String[] cols;
        // Only these four types are accepted, and the type text becomes the joined table name
        // below; any other type returns an empty array without touching the database.
        if (type.compareTo("house")==0 || type.compareTo("rent")==0)
            cols = HOUSE_COLUMNS;
        else if (type.compareTo("garden")==0)
            cols = GARDEN_COLUMNS;
        else if (type.compareTo("project")==0)
            cols = PRJ_COLUMNS;
        else
            return retList;
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getWritableDatabase();
            // For example, getFavorList("garden") resolves the list "favorites.garden", creating
            // it empty if it does not exist yet.
            int listid = this.getListIdWithName(listName + "." + type, db);
            // Joins each listitem row of that list to its entity row in the type's table; items
            // whose entity row is missing drop out of the inner join.
            String q = "SELECT " + ColumnsString(cols, "t") + " FROM listitem i "
                    + " INNER JOIN " + type + " t ON t.id = i.item WHERE i.list = " + listid;
            Cursor c = db.rawQuery(q, null);
            if (c != null && c.getCount() > 0) {
                boolean success = c.moveToFirst();
                while (success) {
                    JSONObject obj = toJSONObject(c, cols);
                    if (obj != null)
                        retList.put(obj);
                    success = c.moveToNext();
                }
            }
            if (c != null)
                c.close();
            db.close();
        }

        return retList;
    }
    /**
     * Removes one entity from a named list and lowers that list's max_count so the count stays
     * equal to the number of items.
     */
    private void clearListItem(String listName, String type, String refId) {
synchronized (sDatabaseSync) {
    SQLiteDatabase db = this.getWritableDatabase();
    int listid = getListIdWithName(listName + "." + type, db);
    try {
        String selection = "list=? AND item=?";
        // Only a row really removed lowers the count (removeFromHistory also clears favourites).
        if (db.delete(TABLE_ITEM, selection, new String[]{String.valueOf(listid), refId}) == 0)
            return;
        // The count is read back from the list row and decremented, with a floor of zero; a stored
        // 1 becomes 0, and a stored 0 also stays 0.
        int max = super.objectFromId(TABLE_LIST, listid, LIST_COLUMNS, db).optInt(LMAX);
        if (--max < 0)
            max = 0;
        db.execSQL("UPDATE list SET max_count = " + max + " WHERE id = " + listid);
    } catch (Exception e) {
        Logger.e("getFavoritesData", e);
    } finally {
        // finally also runs on the early return above, so the database is closed on every path.
        db.close();
    }
}
    }
    /**
     * Reports whether refId is an item of the list "<table>.<type>"; any exception is logged and
     * reported as false.
     */
    private boolean isInTable(String table, String type, String refId)
    {
        boolean res = false;
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = null;
            try {
                // Looking up the list creates it when absent, so a first check for a new type
                // leaves an empty list row behind.
                int listid = this.getListIdWithName(table + "." + type, db);
                String selection = "list=? AND item=?";
                c = db.query(TABLE_ITEM, ID_ONLY, selection,
                        new String[]{String.valueOf(listid), refId}, null, null, ORDER_BY);
                if (c != null && c.getCount() > 0)
                    res = true;
            } catch (Exception e) {
                Logger.e("check exist table failed:", e);
            } finally {
                if (c != null)
                    c.close();
                db.close();
            }
        }
        return res;
    }
    /**
     * Adds up max_count over every list whose name starts with the given base, giving a total
     * across all types.
     */
    private int getRecordCountOfTable(String listName) {
        int retCount = 0;
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getReadableDatabase();
            String tblName, query;
            Cursor cursor;
            {
                tblName = TABLE_LIST;
                // The pattern for FAVORLIST is name LIKE 'favorites.%'; with favorites.house at 3
                // and favorites.garden at 2 the result is 5.
                query = "name LIKE '" + listName + ".%'";
                cursor = db.query(tblName, LIST_COLUMNS, query, null, null, null, ORDER_BY);
                if (cursor != null && cursor.getCount() > 0) {
                    boolean success = cursor.moveToFirst();
                    while (success) {
                        // Column 2 of LIST_COLUMNS is max_count.
                        retCount += cursor.getInt(2);
                        success = cursor.moveToNext();
                    }
                }
            }
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return retCount;
    }
    /**
     * Adds refId to the list "<listName>.<type>" unless it is already there, and raises the list's
     * count only when a row is actually inserted.
     */
    private void addListItem(String listName, String type, String refId, String resp)
    {
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getWritableDatabase();
            int listid = this.getListIdWithName(listName + "." + type, db);
            try {
                // refId is quoted through sqlText because this condition is passed to
                // fetchUniqueObjId as raw SQL text.
                String sql = ITEM_COLUMNS[1] + " = " + sqlText(refId) + " AND " + ITEM_COLUMNS[2] + " = " + listid;
                int oid = fetchUniqueObjId(TABLE_ITEM, sql, db);
                // A zero result is taken to mean no matching row exists, so duplicates neither
                // insert nor change the count.
                if (oid == 0) {
                    ContentValues values = new ContentValues();
                    values.put(ITEM_COLUMNS[1], refId);
                    values.put(ITEM_COLUMNS[2], listid);
                    db.insert(TABLE_ITEM, null, values);
                    int max = super.objectFromId(TABLE_LIST, listid, LIST_COLUMNS, db).optInt(LMAX);
                    // Pre-increment writes the raised value: a stored count of 2 becomes 3.
                    db.execSQL("UPDATE list SET max_count = " + ++max + " WHERE id = " + listid);
                }
            } catch (Exception e) {
                Logger.e("getFavoritesData", e);
            } finally {
                db.close();
            }
        }
    }
    public void addFavorData(String type, String refId, String resp)
    {
        addListItem(FAVORLIST, type, refId, resp);
    }
    public boolean isInFavorTable(String type, String refId)
    {
        return isInTable(FAVORLIST, type, refId);
    }
    /**
     * Formats the int id as text so it goes through the same string-argument lookup as the String
     * overload.
     */
    public boolean isInFavorTable(String type, int refId)
    {
        return isInFavorTable(type, String.format("%d", refId));
    }
    public boolean isInHistoryTable(String type, String refId)
    {
        return isInTable(HISTORYLIST, type, refId);
    }
    public void addHistoryData(String type, String refId, String resp)
    {
        addListItem(HISTORYLIST, type, refId, resp);
    }
    public void addEnrollData(String type, String refId)
    {
        addListItem(ENROLLLIST, type, refId, null);
    }
    public JSONArray getFavorList(String type)
    {
        return getListItems(FAVORLIST, type);
    }
    public JSONArray getHistoryList(String type)
    {
        return getListItems(HISTORYLIST, type);
    }
    public void clearFavorData(String type, String refId) {
        clearListItem(FAVORLIST, type, refId);
    }
    public void clearHistoryData(String type, String refId) {
        clearListItem(HISTORYLIST, type, refId);
    }
    public int getFavoritesCount()
    {
        return getRecordCountOfTable(FAVORLIST);
    }
    public int getHistoryCount()
    {
        return getRecordCountOfTable(HISTORYLIST);
    }
    public int getEnrollmentCount()
    {
        return getRecordCountOfTable(ENROLLLIST);
    }
    /**
     * Wraps the value in single quotes and doubles any quote inside it; a null value becomes the
     * four-letter text null rather than SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * insert or replace keyed on the given id, so an existing garden with that id is replaced as a
     * whole; the result comes from the base class's insertObj.
     */
    public JSONObject insertGardenItem(int pkid, String img, String name, String addr,
                                       float price, int sale, int rent, double lat, double lng,
                                       SQLiteDatabase db) {
        String tblName = TABLE_GARDEN;
        // Locale.US keeps a dot as the decimal separator so the numbers stay valid SQL; price is
        // written with two decimals and coordinates with eight.
        String sqlString = String.format(Locale.US,
                "insert or replace into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                        "values(%d,%s,%s,%s,%.2f,%d,%d,%.8f,%.8f)",
                tblName, "id", GIMG, GNAME, GADDR, GPRICE, GSALE, GRENT, GLAT, GLNG,
                pkid, sqlText(img), sqlText(name), sqlText(addr), price, sale, rent, lat, lng);
        return insertObj(sqlString, tblName, GARDEN_COLUMNS, db);
    }

    /**
     * Writes or replaces a house row with the given id; text values are quoted through sqlText and
     * numbers are formatted with Locale.US, so a price of 1234.567 is written as 1234.57.
     */
    public JSONObject insertHouseItem(int pkid, String img, String title, String addr, float price, String type,
                                      int area, int garden, double lat, double lng,
                                      SQLiteDatabase db) {
        String tblName = TABLE_HOUSE;
        // The column list and the value list must stay in the same order: area and garden come
        // before the two coordinates in both.
        String sqlString = String.format(Locale.US,
                "insert or replace into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                        "values(%d,%s,%s,%s,%.2f,%s,%d,%d,%.2f,%.2f)",
                tblName, "id", HIMG, HTITLE, HADDR, HPRICE, HTYPE, HAREA, HGARDEN, HLAT, HLNG,
                pkid, sqlText(img), sqlText(title), sqlText(addr), price, sqlText(type), area, garden, lat, lng);
        return insertObj(sqlString, tblName, HOUSE_COLUMNS, db);
    }

    /**
     * Same statement shape as insertHouseItem but aimed at the rent table; the returned object
     * uses RENT_COLUMNS.
     */
    public JSONObject insertRentItem(int pkid, String img, String title, String addr, float price, String type,
                                      int area, int garden,  double lat, double lng,
                                      SQLiteDatabase db) {
        String tblName = TABLE_RENT;
        String sqlString = String.format(Locale.US,
                "insert or replace into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                        "values(%d,%s,%s,%s,%.2f,%s,%d,%d,%.2f,%.2f)",
                tblName, "id", HIMG, HTITLE, HADDR, HPRICE, HTYPE, HAREA, HGARDEN, HLAT, HLNG,
                pkid, sqlText(img), sqlText(title), sqlText(addr), price, sqlText(type), area, garden, lat, lng);
        return insertObj(sqlString, tblName, RENT_COLUMNS, db);
    }

    /**
     * Writes or replaces a project row; as in the other inserts, a replaced row keeps none of its
     * old values.
     */
    public JSONObject insertProjectItem(int pkid, String img, String name, String addr, float price,
                                 int total, int sale, double lat, double lng, SQLiteDatabase db) {
        String tblName = TABLE_PROJECT;
        String sqlString = String.format(Locale.US, "insert or replace into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)" +
                        " values(%d,%s,%s,%s,%.2f,%d,%d,%.2f,%.2f)",
                tblName, "id", PIMG, PNAME, PADDR, PPRICE, PTOTAL, PSALE, PLAT, PLNG,
                pkid, sqlText(img), sqlText(name), sqlText(addr), price, total, sale, lat, lng);
        return insertObj(sqlString, tblName, PRJ_COLUMNS, db);
    }

    /**
     * Bulk-loads map projects from a JSON array inside one transaction on a single open database.
     */
    public void insertProjectList(JSONArray jsa) {
        String tblName = TABLE_PROJECT;
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // A null array gives a total of zero, so the transaction commits with no rows
                // written.
                for (int i = 0, total = jsa != null ? jsa.length() : 0; i < total; i++) {
                    JSONObject jso = jsa.optJSONObject(i);
                    if (jso == null)
                        continue;
                    double lat = jso.optDouble(PLAT), lng = jso.optDouble(PLNG);
                    int id = jso.optInt("id");
                    String name = jso.optString(PNAME);
                    // Entries with a non-positive id or coordinate, or an empty name, are skipped
                    // instead of aborting the batch.
                    if (lat <= 0.0 || lng <= 0.0 || id <= 0 || name == null || name.length() <= 0)
                        continue;
                    // the name is bound as an argument rather than formatted into the statement
                    String sqlString = String.format(Locale.US, "insert or replace into %s(%s,%s,%s,%s,%s)" +
                                    " values(%d,?,%d,%.6f,%.6f)",
                            tblName, PRJ_COLUMNS[0], PRJ_COLUMNS[2], PRJ_COLUMNS[4], PRJ_COLUMNS[7], PRJ_COLUMNS[8],
                            id, jso.optInt(PPRICE), lat, lng);
                    // insert or replace removes the old row first, so columns not written here
                    // (image, address, totals) end up NULL for a replaced project; price is read
                    // with optInt, so 12.9 is stored as 12.
                    db.execSQL(sqlString, new Object[]{name});
                }
                // Reached only when no entry threw; after an exception setTransactionSuccessful is
                // skipped, so endTransaction rolls back every row of the batch.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e("insertProjectList", e);
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns the projects whose coordinates lie strictly inside the box; lat0 and lng0 must be
     * the lower corner, otherwise no row matches.
     */
    public JSONArray getProjectMapList(double lat0, double lng0, double lat1, double lng1) {
        String[] cols = PRJ_MAP_COLUMNS;
        String tblName = TABLE_PROJECT;
        JSONArray retList = new JSONArray();
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                String selection = PLAT + " > " + lat0 + " AND " + PLAT + " < " + lat1
                        + " AND " + PLNG + " > " + lng0 + " AND " + PLNG + " < " + lng1;
                Cursor c = db.query(tblName, cols, selection, null, null, null, ORDER_BY);
                if (c != null && c.getCount() > 0) {
                    boolean success = c.moveToFirst();
                    while (success) {
                        JSONObject obj = toJSONObject(c, cols);
                        if (obj != null)
                            retList.put(obj);
                        success = c.moveToNext();
                    }
                }
                if (c != null)
                    c.close();

            } catch (Exception e) {
                Logger.e("getProjectMapList", e);
            }
            db.close();
        }
        return retList;
    }


    // Builds an SQL "(id,id,...)" list of the map grid region ids covering the given range;
    // the grid spans latitude 22.2..22.9 and longitude 113.8..114.4, split into 48 / level cells.
    public String RangeToString(double latmin, double lonmin, double lonmax, double latmax) {
        // Grid size in degrees: 0.6 of longitude wide and 0.7 of latitude high.
        double LWIDTH = Math.abs(114.4 - 113.8);
        double LHEIGHT = Math.abs(22.9 - 22.2);
        // Both bounds of the range are shifted north-east by these offsets before being clamped to
        // the grid.
        double latAdj = 0.004, lonAdj = 0.005;
        double latminx = Math.max(latmin + latAdj, 22.2);
        double latmaxx = Math.min(latmax + latAdj, 22.9);
        double lonminx = Math.max(lonmin + lonAdj, 113.8);
        double lonmaxx = Math.min(lonmax + lonAdj, 114.4);

        {
            String retStr = "(";
            double latheight = Math.abs(latmaxx - latminx);
            int lvl;
            // Picks the coarsest level whose cell height still fits the range height. Because
            // 48/lvl is integer division, the cell heights are 0.7/48, 0.7/24, 0.7/16 and 0.7/12.
            // For a height of 0.035, level 1 (0.0146) and level 2 (0.0292) do not exceed it, level
            // 3 (0.0438) does, and the loop stops at 3.
            for (lvl = 1; lvl < 5; lvl++) {
                double wth = LHEIGHT / (48/lvl);
                if (latheight < wth)
                    break;
            }
            // Steps back one level, so the 0.035 example uses level 2. A range shorter than one
            // level-1 cell gives 0, which is raised to 1, and a range that passes all four tests
            // ends at 4.
            lvl -= 1;
            if (lvl < 1)
                lvl = 1;
            // At level 2 there are 24 cells per side, so a cell is 0.6/24 = 0.025 degrees wide and
            // 0.7/24 ≈ 0.0292 degrees high.
            double width = LWIDTH / (48/lvl);
            double height = LHEIGHT / (48/lvl);
            int x, y;
            // Cell indexes come from truncating offset / cell size; at level 2, longitude 113.91
            // gives 0.11/0.025 = 4.4, so column 4.
            int minx = (int) Math.abs((lonminx - 113.8) / width);
            int miny = (int) Math.abs((latminx - 22.2) / height);
            int maxx = (int) Math.abs((lonmaxx - 113.8) / width);
            int maxy = (int) Math.abs((latmaxx - 22.2) / height);
            for (x = minx; x <= maxx; x++) {
                for (y = miny; y <= maxy; y++) {
                    // Region id = level*10000 + row*100 + column; level 2, row 10, column 4 gives
                    // 21004. With at most 48 cells per side, row and column never spill into each
                    // other's digits.
                    retStr += (lvl * 10000 + y * 100 + x);
                    if (x == maxx && y == maxy)
                        retStr += ")";
                    else
                        retStr += ",";
                }
            }
            return retStr;
        }
    }

    /**
     * Finds the map clusters of one map type whose region id falls in the grid cells covering the
     * given box.
     */
    public JSONArray getMapItemsWithRange(int mapType, double lat0, double lng0, double lat1, double lng1) {
        String tblName = TABLE_MAPLIST;
        String[] cols = MAPLIST_COLUMNS;
        JSONArray retList = new JSONArray();
        // RangeToString takes (latmin, lonmin, lonmax, latmax), so the longitudes are passed
        // before the upper latitude.
        String rangeStr = RangeToString(lat0, lng0, lng1, lat1);
        synchronized (sDatabaseSync) {
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                // The range text is already a parenthesized id list, so it can follow IN directly.
                String selection = MRGN + " IN " + rangeStr + " AND " + MTYPE +" = " + mapType;
                Cursor c = db.query(tblName, cols, selection, null, null, null, ORDER_BY);
                if (c != null && c.getCount() > 0) {
                    boolean success = c.moveToFirst();
                    while (success) {
                        JSONObject obj = toJSONObject(c, cols);
                        if (obj != null)
                            retList.put(obj);
                        success = c.moveToNext();
                    }
                }
                if (c != null)
                    c.close();

            } catch (Exception e) {
                Logger.e("getProjectMapList", e);
            }
            db.close();
        }
        return retList;
    }
}
