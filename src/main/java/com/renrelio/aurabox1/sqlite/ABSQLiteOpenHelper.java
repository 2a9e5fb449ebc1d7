/*
 * Provides one shared helper for the "AuroBox" database at schema version 1, built on the
 * application context. The DAO classes reach it through getInstance. On the first open it creates
 * the design and animation tables from the statements below.
 */
package com.renrelio.aurabox1.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.DLog;

public class ABSQLiteOpenHelper extends SQLiteOpenHelper {
	public static final String TAG = "octopus.ABSQLiteOpenHelper";
	public static final String SQL_NAME = "AuroBox";
	private static ABSQLiteOpenHelper INSTANCE;

	private ABSQLiteOpenHelper() {
		super(AuroBoxApplication.getInstance(), SQL_NAME, null, 1);
	}

	/**
	 * Created lazily on the first call, and later calls return the same object.
	 */
	public static ABSQLiteOpenHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ABSQLiteOpenHelper();
		}
		return INSTANCE;
	}
	/**
	 * garrely_type holds the ordinal of DesiginData.GARRELY_TYPE, and shared holds 0 or 1, as
	 * DesiginData's cursor constructor expects.
	 */
	private final String DESIGN_TABLE = "CREATE TABLE " + DesignDao.TABLE_NAME
			+ " (" + DesignDao.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DesignDao.DATA
			+ " BLOB, " + DesignDao.DATA_MD5 + " TEXT, "

			+ DesignDao.HEIGHT + " INTEGER, " + DesignDao.WIDTH
			+ " INTEGER, " + DesignDao.NAME + " TEXT, " + DesignDao.SHARED
			+ " INTEGER, " + DesignDao.TIME_STAMP + " INTEGER, " + DesignDao.GARRELY_TYPE_STR + " INTEGER, " + DesignDao.WASTE+ " INTEGER)";
	/**
	 * data_1 to data_8 hold the eight slot values of AnimationData's map, keyed 1 to 8, as longs.
	 */
	private final String ANIMATION_TABLE = "CREATE TABLE " + AnimationDao.TABLE_NAME
			+ " (" + AnimationDao.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + AnimationDao.DATA1
			+ " INTEGER, " + AnimationDao.DATA2 + " INTEGER, "
			+ AnimationDao.DATA3 + " INTEGER, " + AnimationDao.DATA4 + " INTEGER, "
			+ AnimationDao.DATA5 + " INTEGER, " + AnimationDao.DATA6 + " INTEGER, "

			+ AnimationDao.DATA7 + " INTEGER, " + AnimationDao.DATA8
			+ " INTEGER, " + AnimationDao.NAME + " TEXT, " + AnimationDao.TIME_STAMP + " INTEGER)";
	@Override
	public void onCreate(SQLiteDatabase db) {
		DLog.i(TAG, "DESIGN_TABLE : " + DESIGN_TABLE + "\n"
				+ "ANIMATION_TABLE : " + ANIMATION_TABLE);
		db.execSQL(DESIGN_TABLE);
		// Both tables are created in the same onCreate, which runs once when the database file
		// does not yet exist.
		db.execSQL(ANIMATION_TABLE);
	}

	/**
	 * Runs only when the version passed to super exceeds the stored one; as written it leaves the
	 * existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
