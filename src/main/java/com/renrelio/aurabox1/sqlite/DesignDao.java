/*
 * Holds the column names and queries for the design table, converting rows to and from
 * DesiginData. insert stores the gallery type as its enum ordinal. The lookups by name, time stamp
 * and id rebuild the first matching row through DesiginData's cursor constructor and close the
 * cursor. The methods that return a Cursor leave closing it to the caller.
 */
package com.renrelio.aurabox1.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DesignDao {
	public final static String TABLE_NAME = "design";
	public final static String ID = "_id";
	public final static String DATA = "data";
	public final static String DATA_MD5 = "datamd5";
	public final static String HEIGHT = "height";
	public final static String WIDTH = "width";
	public static final String NAME = "name";
	public static final String SHARED = "shared";
	public static final String TIME_STAMP = "time_stamp";
	public static final String GARRELY_TYPE_STR = "garrely_type";
	public static final String WASTE = "waste";

	/**
	 * getGarrely_type must be non-null, because its ordinal is stored. shared is written from the
	 * boolean and read back through setShared(int).
	 */
	public static long insert(DesiginData data) {
		ContentValues values = new ContentValues();
		values.put(DATA, data.getData());
		values.put(DATA_MD5, data.getDatamd5());
		values.put(HEIGHT, data.getHeight());
		values.put(WIDTH, data.getWidth());
		values.put(NAME, data.getName());
		values.put(SHARED, data.isShared());
		values.put(WASTE, data.getWaste());
		values.put(TIME_STAMP, data.getTime_stamp());
		values.put(GARRELY_TYPE_STR, data.getGarrely_type().ordinal());
		// Returns the new row id, or -1 if the insert fails.
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.insert(TABLE_NAME, null, values);
	}
	/**
	 * Example: POPULAR has ordinal 1, so rows with garrely_type = 1 are returned, sorted by name.
	 */
	public static Cursor queryByGarrelyType(DesiginData.GARRELY_TYPE type) {
		int ordinal = type.ordinal();
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+ " where "+GARRELY_TYPE_STR+" = "+ordinal+" order by name asc", null);
		
	}
	/**
	 * Counts rows by running the same query as queryByGarrelyType, then closes the cursor before
	 * returning.
	 */
	public static int queryGarrelyTypeCount(DesiginData.GARRELY_TYPE type) {
		int ordinal = type.ordinal();
		Cursor cursor = ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+ " where "+GARRELY_TYPE_STR+" = "+ordinal+" order by name asc", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
		
	}
	public static Cursor queryAll() {
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME	, null);
	}
	public static DesiginData queryBeanByName(String name) {
		// "= NULL" never matches a row
		if(name == null){
			return null;
		}
		// The name is passed as a bound argument; when several rows share it, only the first
		// returned row is used.
		Cursor query = ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+ " where "+NAME+" = ?", new String[]{name});
		if(query.getCount()>0){
			DesiginData data = new DesiginData(query, 0);
			query.close();
			return data;
		}else{
			query.close();
			return null;
		}
	}
	/**
	 * Returns the first row whose time stamp equals the argument, or null when none does.
	 */
	public static DesiginData queryBeanByTimeStamp(long timeStamp) {
		Cursor query = ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+ " where "+TIME_STAMP+" = "+timeStamp , null);
		if(query.getCount()>0){
			DesiginData data = new DesiginData(query, 0);
			query.close();
			return data;
		}else{
			query.close();
			return null;
		}
	}
	/**
	 * Does not check the row count first, so an id with no row makes the cursor reads in the
	 * DesiginData constructor throw.
	 */
	public static DesiginData queryBeanByID(int id) {
		Cursor query = queryCursorByID(id);
		DesiginData data = new DesiginData(query, 0);
		query.close();
		return data;
	}
	public static Cursor queryCursorByID(int id) {
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+ " where "+ID+" = "+id, null);
	}
	/**
	 * Returns the number of rows deleted, 0 or 1 since _id is the primary key.
	 */
	public static long deleteDataById(int id) {
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase().delete(TABLE_NAME,
				ID + " =" + (id), null);
	}
	/**
	 * Keeps only LOCAL rows (ordinal 0) and removes POPULAR, FLAGS, NOLETTER and ANIMATION rows,
	 * returning how many were deleted.
	 */
	public static long deleteAllButLocal() {
		SQLiteDatabase readableDatabase = ABSQLiteOpenHelper.getInstance().getReadableDatabase();
		return readableDatabase.delete(TABLE_NAME,
 GARRELY_TYPE_STR + " != ?", new String[]{String.valueOf(DesiginData.GARRELY_TYPE.LOCAL.ordinal())});
	}
}
