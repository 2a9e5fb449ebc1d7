/*
 * Holds one row of the design table: image bytes, an md5 string, height, width, name, shared flag,
 * time stamp, waste value and gallery type. It can be built from a cursor row, empty, or from
 * field values. DesignDao writes it with insert and rebuilds it through the cursor constructor.
 */
package com.renrelio.aurabox1.sqlite;

import android.database.Cursor;

import java.util.Arrays;

public class DesiginData extends BaseDesignData{
	/**
	 * The ordinal is what the garrely_type column stores, so reordering or inserting constants
	 * changes the meaning of rows already saved.
	 */
	public enum GARRELY_TYPE {
		LOCAL, POPULAR, FLAGS, NOLETTER, ANIMATION
	};
	private GARRELY_TYPE garrely_type;
	private int _id;
	private byte[] data;
	private String datamd5;
	private int height;
	private int width;
	private String name;
	private boolean shared;
	/**
	 * Also serves as the key that AnimationData slots store and that
	 * DesignDao.queryBeanByTimeStamp searches by.
	 */
	private long time_stamp;
	private int waste;
	/**
	 * Reads the row at index, so the cursor must be open and positioned within range.
	 */
	public DesiginData (Cursor cursor, int index){
		super(false);
		cursor.moveToPosition(index);
		this._id = cursor.getInt(cursor.getColumnIndex(DesignDao.ID));
		this.data = cursor.getBlob(cursor.getColumnIndex(DesignDao.DATA));
		this.datamd5 = cursor.getString(cursor.getColumnIndex(DesignDao.DATA_MD5));
		this.height = cursor.getInt(cursor.getColumnIndex(DesignDao.HEIGHT));
		this.width = cursor.getInt(cursor.getColumnIndex(DesignDao.WIDTH));
		this.name = cursor.getString(cursor.getColumnIndex(DesignDao.NAME));
		// Uses the int overload, which maps the stored 0 or 1 to the boolean.
		this.setShared(cursor.getInt(cursor.getColumnIndex(DesignDao.SHARED)));
		this.time_stamp = cursor.getLong(cursor.getColumnIndex(DesignDao.TIME_STAMP));
		int typeOrdinal = cursor.getInt(cursor.getColumnIndex(DesignDao.GARRELY_TYPE_STR));
		// A stored ordinal outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
		this.garrely_type = GARRELY_TYPE.values()[typeOrdinal];
	}
	public DesiginData(){
		super(false);
		
	}
	/**
	 * Leaves time_stamp at 0 and garrely_type null, so setGarrely_type must be called before
	 * DesignDao.insert, which reads its ordinal.
	 */
	public DesiginData(int _id, byte[] data, String datamd5, int height,
			int width, String name, boolean shared, int waste) {
		super(false);
		this._id = _id;
		this.data = data;
		this.datamd5 = datamd5;
		this.height = height;
		this.width = width;
		this.name = name;
		this.shared = shared;
		this.waste = waste;
	}
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public String getDatamd5() {
		return datamd5;
	}
	public void setDatamd5(String datamd5) {
		this.datamd5 = datamd5;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isShared() {
		return shared;
	}
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	// 0 and 1 as stored in the database; other values leave the flag unchanged
	public void setShared(int sharedValue) {
		if(sharedValue == 0){
			this.shared = false;
		}
		if(sharedValue == 1){
			this.shared = true;
		}
	}
	public int getWaste() {
		return waste;
	}
	public long getTime_stamp() {
		return time_stamp;
	}
	public void setTime_stamp(long time_stamp) {
		this.time_stamp = time_stamp;
	}
	public void setWaste(int waste) {
		this.waste = waste;
	}
	public GARRELY_TYPE getGarrely_type() {
		return garrely_type;
	}
	public void setGarrely_type(GARRELY_TYPE garrely_type) {
		this.garrely_type = garrely_type;
	}
	/**
	 * Prints every byte of data, so the text grows with the image size.
	 */
	@Override
	public String toString() {
		return "DesiginData [_id=" + _id + ", data=" + Arrays.toString(data)
				+ ", datamd5=" + datamd5 + ", height=" + height + ", width="
				+ width + ", name=" + name + ", shared=" + shared
				+ ", time_stamp=" + time_stamp + ", waste=" + waste
				+ ", garrely_type=" + garrely_type + "]";
	}
	
}
