package com.testin.agent.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {
  /** Time of the agent's latest step (start, crash, upload); crashes are stamped with it. */
  static long recordedTime = System.currentTimeMillis();

  public static boolean hasPermission(Context context, String permission) {
    return context.getPackageManager().checkPermission(permission, context.getPackageName())
        == PackageManager.PERMISSION_GRANTED;
  }

  /** The app key from the manifest's meta-data "TESTIN_APPKEY", or null. */
  public static String getAppKey(Context context) {
    return getMetaData(context, "TESTIN_APPKEY");
  }

  /** The channel from the manifest's meta-data "TESTIN_CHANNEL", or null. */
  public static String getChannel(Context context) {
    return getMetaData(context, "TESTIN_CHANNEL");
  }

  private static String getMetaData(Context context, String name) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = info.metaData;
      return metaData == null || metaData.get(name) == null ? null : String.valueOf(metaData.get(name));
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /** Records the given time, or now if null. */
  public static void recordTime(Long time) {
    recordedTime = time != null ? time : System.currentTimeMillis();
  }

  public static String getStackTraceString(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
