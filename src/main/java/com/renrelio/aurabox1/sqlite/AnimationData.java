/*
 * Represents an animation as eight numbered slots, each holding a design's time stamp, 0 when
 * empty, plus a row id, name and own time stamp. It can be built zeroed, from a slot-to-design
 * map, or from a cursor row of the animation table. AnimationDao.insert reads the slots back by
 * keys 1 to 8.
 */
package com.renrelio.aurabox1.sqlite;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AnimationData extends BaseDesignData{
	private int id;
	/**
	 * Keys 1 to 8 correspond to data_1 to data_8; each value is a DesiginData time stamp, which
	 * DesignDao.queryBeanByTimeStamp can resolve.
	 */
	private Map<Integer, Long> map;
	private String name;
	private long time_stamp;

	/**
	 * All eight slots start at 0, so every column gets a value on insert.
	 */
	public AnimationData() {
		super(true);
		map = new HashMap<Integer, Long>();
		map.put(1, 0l);
		map.put(2, 0l);
		map.put(3, 0l);
		map.put(4, 0l);
		map.put(5, 0l);
		map.put(6, 0l);
		map.put(7, 0l);
		map.put(8, 0l);

	}

	/**
	 * Only keys present in the argument are copied, and a null design becomes 0. Example: {1:
	 * design with time stamp 500, 2: null} gives {1: 500, 2: 0}, and slots 3 to 8 stay absent.
	 */
	public AnimationData(Map<Integer, DesiginData> map) {
		super(true);
		this.map = new HashMap<Integer, Long>();
		Set<Entry<Integer, DesiginData>> entrySet = map.entrySet();
		for(Entry<Integer, DesiginData> e : entrySet){
			long time_stamp = 0;
			if(e.getValue()!=null){
				time_stamp = e.getValue().getTime_stamp();
			}
			this.map.put(e.getKey(), time_stamp);
		}
	}
	/**
	 * Moves the given cursor to index and reads that row, so the cursor must still be open and the
	 * index within its count.
	 */
	public AnimationData(Cursor cursor, int index) {
		super(true);
		cursor.moveToPosition(index);
		this.id = cursor.getInt(cursor.getColumnIndex(AnimationDao.ID));
		this.map = new HashMap<Integer, Long>();
		this.map.put(1, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA1)));
		this.map.put(2, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA2)));
		this.map.put(3, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA3)));
		this.map.put(4, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA4)));
		this.map.put(5, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA5)));
		this.map.put(6, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA6)));
		this.map.put(7, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA7)));
		this.map.put(8, cursor.getLong(cursor.getColumnIndex(AnimationDao.DATA8)));
		name = cursor.getString(cursor.getColumnIndex(AnimationDao.NAME));
		time_stamp = cursor.getLong(cursor.getColumnIndex(AnimationDao.TIME_STAMP));
	}

	/**
	 * Stays 0 unless read from a cursor or set.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the map itself, so changes through it alter this object.
	 */
	public Map<Integer, Long> getMap() {
		return map;
	}

	public void setMap(Map<Integer, Long> map) {
		this.map = map;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime_stamp() {
		return time_stamp;
	}

	public void setTime_stamp(long time_stamp) {
		this.time_stamp = time_stamp;
	}

}
