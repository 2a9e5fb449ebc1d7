package com.testin.agent.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.testin.agent.base.Logger;
import com.testin.agent.base.TestinGVariables;
import com.testin.agent.data.CrashInfo;
import com.testin.agent.model.AppInfo;
import com.testin.agent.model.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds the agent's JSON texts and stores crashes in the app's files dir (testin_crash/).
 */
public class CrashStorage {

  private static JSONObject appJson() {
    AppInfo appInfo = TestinGVariables.getInstance().getAppInfo();
    return appInfo == null ? null : appInfo.toJson();
  }

  private static JSONObject systemJson() {
    SystemInfo systemInfo = TestinGVariables.getInstance().getSystemInfo();
    return systemInfo == null ? null : systemInfo.toJson();
  }

  /** The app and device description sent to /cpi/crash at registration. */
  public static String buildRegisterJson(Context context) {
    JSONObject json = new JSONObject();
    json.put("app", appJson());
    json.put("system", systemJson());
    return json.toJSONString();
  }

  /** The Upload-Json header: the request mode and the app it comes from. */
  public static String buildUploadHeader(String requestMode) {
    JSONObject json = new JSONObject();
    json.put("mode", requestMode);
    json.put("app", appJson());
    return json.toJSONString();
  }

  public static CrashInfo createCrashInfo(Context context, int errorType, int type, String tag, String errorName, String detail) {
    return new CrashInfo(errorType, type, tag, errorName, detail, CommonUtils.recordedTime);
  }

  /** Writes the crash as its report JSON to testin_crash/crash_TIME.json. */
  public static void saveCrash(Context context, CrashInfo crashInfo) {
    File dir = new File(context.getFilesDir(), "testin_crash");
    dir.mkdirs();
    String json = crashInfo.getType() == 11 ? toExceptionJson(crashInfo) : toSubmitJson(crashInfo);
    try {
      FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + crashInfo.getTime() + ".json"));
      try {
        out.write(json.getBytes("UTF-8"));
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Logger.error("CrashStorage", "save crash failed: " + e);
    }
  }

  private static JSONObject crashJson(CrashInfo crashInfo) {
    JSONObject json = new JSONObject();
    json.put("type", crashInfo.getType());
    json.put("errorType", crashInfo.getErrorType());
    json.put("tag", crashInfo.getTag());
    json.put("errorName", crashInfo.getErrorName());
    json.put("detail", crashInfo.getDetail());
    json.put("time", crashInfo.getTime());
    return json;
  }

  /** A crash report: the crash with the app and device it happened on. */
  public static String toSubmitJson(CrashInfo crashInfo) {
    JSONObject json = crashJson(crashInfo);
    json.put("app", appJson());
    json.put("system", systemJson());
    return json.toJSONString();
  }

  /** An exception report: the exception alone. */
  public static String toExceptionJson(CrashInfo crashInfo) {
    return crashJson(crashInfo).toJSONString();
  }
}
