package com.renrelio.aurabox1.sqlite;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.util.ColorUtils;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;

/**
 * The built-in gallery data: the designs of the Popular, Flags and Numbers-and-letters tabs and the
 * fixed animations made of them (AnimationDao ids 1 to getAnimFixedCount()). Each design's picture is
 * drawn from its grid and saved by its time stamp, where the gallery reads it.
 */
public class PrepareDatabase {
	public static final String TAG = "octopus.PrepareDatabase";

	/**
	 * Gallery type, name, then the ten rows of the grid, top first. A digit n is the cell colour
	 * SppProc.BOX_COLOR.COLORn, '.' is COLOR8 (black). Design i has the time stamp i + 1, far below the
	 * System.currentTimeMillis() stamps of the designs saved in the editors.
	 */
	private static final String[][] DESIGNS = {
			{"POPULAR", "Heart",
					"..........",
					".11....11.",
					"1111..1111",
					"1111111111",
					"1111111111",
					".11111111.",
					"..111111..",
					"...1111...",
					"....11....",
					".........."},
			{"POPULAR", "Smile",
					"..444444..",
					".44444444.",
					"444.44.444",
					"444.44.444",
					"4444444444",
					"4.444444.4",
					"44.4444.44",
					"444....444",
					".44444444.",
					"..444444.."},
			{"POPULAR", "Star",
					"....77....",
					"....77....",
					"...7777...",
					"7777777777",
					".77777777.",
					"..777777..",
					"..777777..",
					".777..777.",
					".77....77.",
					"7........7"},
			{"FLAGS", "France",
					"..........",
					"..........",
					"3337777111",
					"3337777111",
					"3337777111",
					"3337777111",
					"3337777111",
					"3337777111",
					"..........",
					".........."},
			{"FLAGS", "Italy",
					"..........",
					"..........",
					"2227777111",
					"2227777111",
					"2227777111",
					"2227777111",
					"2227777111",
					"2227777111",
					"..........",
					".........."},
			{"FLAGS", "Japan",
					"..........",
					"..........",
					"7777777777",
					"7777117777",
					"7771111777",
					"7771111777",
					"7777117777",
					"7777777777",
					"..........",
					".........."},
			{"NOLETTER", "1",
					"..........",
					"....11....",
					"...111....",
					"..1111....",
					"....11....",
					"....11....",
					"....11....",
					"....11....",
					"..111111..",
					".........."},
			{"NOLETTER", "2",
					"..........",
					"...2222...",
					"..22..22..",
					"......22..",
					".....22...",
					"....22....",
					"...22.....",
					"..22......",
					"..222222..",
					".........."},
			{"NOLETTER", "A",
					"..........",
					"....33....",
					"...3333...",
					"..33..33..",
					"..33..33..",
					"..333333..",
					"..33..33..",
					"..33..33..",
					"..33..33..",
					".........."},
	};
	private static final String[] ANIM_NAMES = {"Flags", "Hello"};
	/**
	 * The frames of each fixed animation: design time stamps for slots 1, 2, 3...
	 */
	private static final long[][] ANIM_FRAMES = {{4, 5, 6}, {2, 1, 3}};

	public static boolean checkDataBase() {
		return AuroBoxApplication.getInstance().getDatabasePath(ABSQLiteOpenHelper.SQL_NAME).exists();
	}

	/**
	 * Creates the database with the built-in designs and the fixed animations.
	 */
	public static void prepareDataBase() {
		addDesigns();
		addAnimations();
	}

	/**
	 * Replaces the built-in designs (found by their time stamps) and their pictures. Every other row
	 * stays: the user's designs and animations, and the fixed animations, whose frames name the same
	 * time stamps. A database made before the first preparation (the gallery opened first) gets the
	 * fixed animations here.
	 */
	public static void prepareAddDataBase() {
		for (int i = 0; i < DESIGNS.length; i++) {
			DesiginData old = DesignDao.queryBeanByTimeStamp(i + 1);
			if (old != null) {
				DesignDao.deleteDataById(old.get_id());
			}
		}
		addDesigns();
		if (SharedPerferenceUtils.getAnimFixedCount() == 0) {
			addAnimations();
		}
	}

	/**
	 * Adds the fixed animations as ids 1 to ANIM_NAMES.length, which AnimationDao takes for the fixed
	 * set. The user's animations saved in those ids before move past them and every other id.
	 */
	private static void addAnimations() {
		SQLiteDatabase db = ABSQLiteOpenHelper.getInstance().getWritableDatabase();
		db.execSQL("update animation set _id = _id + max(?, (select max(_id) from animation)) where _id <= ?",
				new Object[]{ANIM_NAMES.length, ANIM_NAMES.length});
		for (int i = 0; i < ANIM_NAMES.length; i++) {
			AnimationData anim = new AnimationData();
			for (int j = 0; j < ANIM_FRAMES[i].length; j++) {
				anim.getMap().put(j + 1, ANIM_FRAMES[i][j]);
			}
			anim.setName(ANIM_NAMES[i]);
			long id = AnimationDao.insert(anim);
			db.execSQL("update animation set _id = ? where _id = ?", new Object[]{i + 1, id});
			DLog.i(TAG, "animation " + ANIM_NAMES[i] + " : " + id);
		}
		SharedPerferenceUtils.saveAnimFixedCount(ANIM_NAMES.length);
	}

	private static void addDesigns() {
		for (int i = 0; i < DESIGNS.length; i++) {
			byte[] cells = new byte[100];
			for (int k = 0; k < 100; k++) {
				char c = DESIGNS[i][2 + k / 10].charAt(k % 10);
				cells[k] = (c == '.' ? SppProc.BOX_COLOR.COLOR8 : SppProc.BOX_COLOR.valueOf("COLOR" + c)).getByte();
			}
			// packed as DesignActivity packs its grid: two cells a byte, the odd cell in the high nibble
			byte[] data_50 = new byte[50];
			for (int k = 0; k < 50; k++) {
				data_50[k] = (byte) (((cells[2 * k + 1] & 0x0F) << 4) + (cells[2 * k] & 0x0F));
			}
			DesiginData design = new DesiginData();
			design.setData(data_50);
			design.setWidth(10);
			design.setHeight(10);
			design.setName(DESIGNS[i][1]);
			design.setTime_stamp(i + 1);
			design.setGarrely_type(DesiginData.GARRELY_TYPE.valueOf(DESIGNS[i][0]));
			DLog.i(TAG, "design " + DESIGNS[i][1] + " : " + DesignDao.insert(design));
			FileUtils.saveMyBitmap((i + 1) + "", drawGrid(cells));
		}
	}

	/**
	 * Draws the grid as the editors show it: each cell in the colour ColorUtils gives for its byte.
	 */
	private static Bitmap drawGrid(byte[] cells) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Resources res = AuroBoxApplication.getInstance().getResources();
		for (int k = 0; k < 100; k++) {
			Drawable cell = res.getDrawable(ColorUtils.getColorByData(cells[k]));
			cell.setBounds(k % 10 * 20, k / 10 * 20, k % 10 * 20 + 18, k / 10 * 20 + 18);
			cell.draw(canvas);
		}
		return bitmap;
	}
}
