/*
 * Static helpers that save and read app settings in Android SharedPreferences. Every call gets the
 * preferences through AuroBoxApplication.getInstance(), so the application instance must exist
 * before any of these methods runs. Each setter writes a single key and commits it at once. Each
 * getter returns a fixed default while its key has never been written. The methods keep no fields
 * of their own, so the preference file is the only state they share, and a value saved by one
 * caller is visible to every later getter.
 */
package com.renrelio.aurabox1.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.Constant;

/**
 * All settings share the private "AuraBox" file.
 */
public class SharedPerferenceUtils {
    public static final String TAG = "octopus.SharedPerferenceUtils";

    /**
     * Keeps one flag per notification, keyed by getPackage_name(). Two notifications with the same
     * name would share one flag.
     */
    public static void saveNotification(Constant.NOTIFICATION notification, boolean status) {
        // MODE_PRIVATE keeps the file readable only by this app. Asking for the same name on every
        // call gives back the same preferences data, so setters and getters stay consistent.
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(notification.getPackage_name(), status);
        // commit() writes to disk on the calling thread before it returns. Its boolean result,
        // which is false if the write fails, is ignored here.
        editor.commit();
    }

    public static boolean getNotification(Constant.NOTIFICATION notification) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        // A notification that was never saved reads as off (false).
        return sharedPreferences.getBoolean(notification.getPackage_name(), false);
    }

    public static void saveTempMode(boolean status) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.renrelio.aurabox.TEMPMODE", status);
        editor.commit();
    }

    public static boolean getTempMode() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        // The default here is true, unlike the other boolean settings, so temp mode reads as on
        // until false is saved.
        return sharedPreferences.getBoolean("com.renrelio.aurabox.TEMPMODE", true);
    }

    public static void saveDownloadUpdateFileFinish(boolean isFinish) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("com.renrelio.aurabox.DOWNLOADUPDATE", isFinish);
        edit.commit();
    }

    public static boolean getDownloadUpdateFileFinish() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        // Reads false until saveDownloadUpdateFileFinish(true) has been called.
        return sharedPreferences.getBoolean("com.renrelio.aurabox.DOWNLOADUPDATE", false);
    }

    /**
     * 保存点阵屏动画计数
     */
    public static void saveAnimFixedCount(int animFixedCount) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // putInt stores the full int range, so negative counts are kept as they are.
        editor.putInt("com.renrelio.aurabox.ANIM_COUNT_KEY", animFixedCount);
        editor.commit();
    }

    /**
     * 获取点阵屏动画计数
     */
    public static int getAnimFixedCount() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        // Returns 0 before any count has been saved.
        return sharedPreferences.getInt("com.renrelio.aurabox.ANIM_COUNT_KEY", 0);
    }

    /**
     * 保存摇一摇状态
     */
    public static void saveShakeMode(boolean status) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("com.renrelio.aurabox.SHAKEMODE", status);
        editor.commit();
    }

    public static boolean getShakeMode() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences(
                "AuraBox", Activity.MODE_PRIVATE);
        // Shake mode reads as off until it is saved.
        return sharedPreferences.getBoolean("com.renrelio.aurabox.SHAKEMODE", false);
    }

    /**
     * 保存App Version
     */
    public static void saveAppVersion(String version) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The version string is stored under this key, and getAppVersion reads the same key back,
        // so both methods must keep the key identical.
        edit.putString("com.renrelio.aurabox.SP_IS_PREPARE_DATABASE_KEY", version);
        edit.commit();
    }

    /**
     * 获取App Version
     */
    public static String getAppVersion() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        // The default is the string "-1", not a number, so callers must compare it as a string.
        return sharedPreferences.getString("com.renrelio.aurabox.SP_IS_PREPARE_DATABASE_KEY", "-1");//默认值为-1
    }

    /**
     * 保存屏幕软件是否被更新
     */
    public static void saveIsUpdateDeviceSoftware(boolean isUpdate) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("com.renrelio.aurabox.SP_IS_UPDATE_DEVICE_KEY", isUpdate);
        edit.commit();
    }

    /**
     * 获取屏幕软件是否被更新
     */
    public static boolean getIsUpdateDeviceSoftware() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        // Returns false until saveIsUpdateDeviceSoftware(true) has been called.
        return sharedPreferences.getBoolean("com.renrelio.aurabox.SP_IS_UPDATE_DEVICE_KEY", false);
    }

    /**
     * 保存点阵屏显示句子或词句滑动的时间(1句话显示完成或者1个词显示完成)
     */
    public static void saveSlidTime(long time) {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The value is stored as a long. Reading it with getInt would throw ClassCastException.
        edit.putLong("com.renrelio.aurabox.SP_SLID_TIME_KEY", time);
        edit.commit();
    }

    /**
     * 点阵屏显示句子或词句滑动的时间(1句话显示完成或者1个词显示完成)
     */
    public static long getSlidTime() {
        SharedPreferences sharedPreferences = AuroBoxApplication.getInstance().getSharedPreferences("AuraBox", Activity.MODE_PRIVATE);
        // A slide time of 0 means none has been saved yet.
        return sharedPreferences.getLong("com.renrelio.aurabox.SP_SLID_TIME_KEY", 0);
    }

}
