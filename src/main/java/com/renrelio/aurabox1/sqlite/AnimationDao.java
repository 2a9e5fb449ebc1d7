/*
 * Holds the column names and queries for the animation table. insert flattens an AnimationData's
 * eight map slots into data_1 to data_8 alongside name and time stamp. Reads split rows by _id
 * against the fixed count from util.SharedPerferenceUtils. Ids up to that count come back from
 * queryAll, and higher ids come back from queryMyAnim, both sorted by name. Callers own the
 * returned cursors and must close them.
 */
package com.renrelio.aurabox1.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import com.renrelio.aurabox1.util.SharedPerferenceUtils;

public class AnimationDao {
	public final static String TABLE_NAME = "animation";
	public final static String ID = "_id";
	public final static String DATA1 = "data_1";
	public final static String DATA2 = "data_2";
	public final static String DATA3 = "data_3";
	public final static String DATA4 = "data_4";
	public final static String DATA5 = "data_5";
	public final static String DATA6 = "data_6";
	public final static String DATA7 = "data_7";
	public final static String DATA8 = "data_8";
	public static final String NAME = "name";
	public static final String TIME_STAMP = "time_stamp";
	public static long insert(AnimationData data) {
		ContentValues values = new ContentValues();
		// Map keys 1 to 8 go to columns data_1 to data_8; a missing key yields null, which is
		// stored as NULL.
		values.put(DATA1, data.getMap().get(1));
		values.put(DATA2, data.getMap().get(2));

		values.put(DATA3, data.getMap().get(3));
		values.put(DATA4, data.getMap().get(4));
		values.put(DATA5, data.getMap().get(5));
		values.put(DATA6, data.getMap().get(6));

		values.put(DATA7, data.getMap().get(7));
		values.put(DATA8, data.getMap().get(8));
		values.put(TIME_STAMP, data.getTime_stamp());
		values.put(NAME, data.getName());
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.insert(TABLE_NAME, null, values);
	}

	/**
	 * Example: with a fixed count of 10, ids 1 to 10 are returned here and ids 11 and up by
	 * queryMyAnim.
	 */
	public static Cursor queryAll() {
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+" where "+ID+ " <= "+SharedPerferenceUtils.getAnimFixedCount() +" order by name asc", null);
	}
	public static Cursor queryMyAnim() {
		
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase()
				.rawQuery("select * from " + TABLE_NAME+" where "+ID+ " > "+SharedPerferenceUtils.getAnimFixedCount() +" order by name asc", null);
	}


	/**
	 * Returns the number of rows deleted, 0 or 1 since _id is the primary key.
	 */
	public static long deleteDataById(int id) {
		return ABSQLiteOpenHelper.getInstance().getReadableDatabase().delete(TABLE_NAME,
				ID + " =" + (id), null);
	}
}
