package com.renrelio.aurabox1.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The AuraBox folders on external storage: AuraBox/update holds the firmware files (FileService)
 * and AuraBox/image the design pictures, each saved as "time stamp".png.
 */
public class FileUtils {
    public static final String TAG = "octopus.FileUtils";

    private static String getRoot() {
        return Environment.getExternalStorageDirectory() + "/AuraBox/";
    }

    private static String getImageDir() {
        return getRoot() + "image/";
    }

    public static void prepareDirs() {
        String[] dirs = {getRoot(), getRoot() + "update", getImageDir()};
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.exists()) {
                DLog.i(TAG, "mkdirs " + dir + " : " + file.mkdirs());
            }
        }
    }

    /**
     * Saves the bitmap as PNG under the given name (a design's time stamp).
     */
    public static void saveMyBitmap(String name, Bitmap bitmap) {
        File dir = new File(getImageDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            DLog.e(TAG, "saveMyBitmap " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    DLog.e(TAG, "close " + file, e);
                }
            }
        }
    }

    public static String getLoacalBitmapPath(long timeStamp) {
        return getImageDir() + timeStamp + ".png";
    }

    /**
     * The saved picture of the design with this time stamp, or null when there is none.
     */
    public static Bitmap getLoacalBitmap(long timeStamp) {
        return BitmapFactory.decodeFile(getLoacalBitmapPath(timeStamp));
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
