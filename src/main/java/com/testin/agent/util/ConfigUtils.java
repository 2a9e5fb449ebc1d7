package com.testin.agent.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the server hands out at registration, kept in SharedPreferences.
 */
public class ConfigUtils {
  /** Upload timeout in milliseconds until the server has given one. */
  private static final int DEFAULT_TIMEOUT = 30000;

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("testin_config", Context.MODE_PRIVATE);
  }

  private static void saveInt(Context context, String key, int value) {
    prefs(context).edit().putInt(key, value).commit();
  }

  public static void saveTimeout(Context context, int timeout) {
    saveInt(context, "to", timeout);
  }

  /** "po": the report policy, read back by getReportMode. */
  public static void saveReportMode(Context context, int reportMode) {
    saveInt(context, "po", reportMode);
  }

  public static void saveRc(Context context, int rc) {
    saveInt(context, "rc", rc);
  }

  public static void saveMc(Context context, int mc) {
    saveInt(context, "mc", mc);
  }

  public static void saveEp(Context context, int ep) {
    saveInt(context, "ep", ep);
  }

  public static void saveLogVersionAndTag(Context context, String logVersion, String tag) {
    prefs(context).edit().putString("lv", logVersion).putString("tag", tag).commit();
  }

  public static int getTimeout(Context context) {
    return prefs(context).getInt("to", DEFAULT_TIMEOUT);
  }

  /** 0 uploads a crash at once, 1 only stores it. */
  public static int getReportMode(Context context) {
    return prefs(context).getInt("po", 0);
  }
}
