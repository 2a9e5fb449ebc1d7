/*
 * Sets up a crash-reporting agent. It checks required permissions, fills app and device details
 * into the TestinGVariables singleton, starts error collection, and registers the device with the
 * server. start() must run first, because it stores the context that checkPermissions and
 * registerDevice read from the field. registerDevice posts a JSON payload to /cpi/crash. On
 * acceptance it saves the server's settings through ConfigUtils. Otherwise it caches the payload
 * in ReportCache.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.base.TestinGVariables;
import com.testin.agent.data.ReportCache;
import com.testin.agent.model.AppInfo;
import com.testin.agent.model.SystemInfo;
import com.testin.agent.util.CommonUtils;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.NetUtils;

import org.json.JSONObject;

public class AgentInitializer
{
  Context context;
  /**
   * All five must be granted. checkPermissions stops at the first missing one, logs it and returns
   * false.
   */
  private static final String[] REQUIRED_PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE", "android.permission.GET_TASKS" };

  final boolean checkPermissions()
  {
    int permissionsLen = REQUIRED_PERMISSIONS.length;
    for (int i = 0; i < permissionsLen; i++) {
      String permission = REQUIRED_PERMISSIONS[i];
      if (!CommonUtils.hasPermission(this.context, permission)) {
        Logger.log(permission + " is missing!!!");
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a fresh SystemInfo holding only the device id and MAC address, then replaces the one
   * held by the singleton.
   */
  public static void fillIdentifiers(Context context) {
    SystemInfo sysInfo = new SystemInfo();
    sysInfo.setDeviceId(NetUtils.getDeviceId(context));
    sysInfo.setMacAddress(NetUtils.getMacAddress(context));
    TestinGVariables.getInstance().setSystemInfo(sysInfo);
  }

  public static void fillDeviceInfo(Context context) {
    AppInfo appInfo = new AppInfo();
    
    appInfo.setAppKey(CommonUtils.getAppKey(context));
    appInfo.setChannel(CommonUtils.getChannel(context));
    // Platform, protocol version and SDK version are fixed strings sent with every report.
    appInfo.setPlatform("1");

    appInfo.setPackageName(context.getPackageName());
    appInfo.setOsVersion(Build.VERSION.RELEASE);
    appInfo.setDeviceModel(Build.BRAND + "/" + Build.MODEL);
    appInfo.setProtocolVersion("5.1");
    appInfo.setSdkVersion("1.7.4");
    // Takes whatever user info the singleton holds at this moment.
    appInfo.setUserInfo(TestinGVariables.getInstance().userInfo);
    TestinGVariables.getInstance().setAppInfo(appInfo);
  }

  final void startMonitor(Context context) {
    ErrorCollector.getInstance(context).start();
  }

  /**
   * Fills in only the parts still null, so info set earlier is left as it is.
   */
  final void ensureInfoReady(Context context) {
    CommonUtils.recordTime(null);
    if (TestinGVariables.getInstance().getAppInfo() == null) {
      fillDeviceInfo(context);
    }
    if (TestinGVariables.getInstance().getSystemInfo() == null)
      fillIdentifiers(context);
  }

  public void start(Context context) {
    this.context = context;
    new InitThread(this).start();
  }

  /**
   * The payload and the network check use the context saved by start(). The parameter is used only
   * for the cache and the saved settings.
   */
  public void registerDevice(Context context) {
    String payload = CrashStorage.buildRegisterJson(this.context);
    ReportCache reportCache = new ReportCache(context);
    // When offline, the payload is cached and no request is made.
    if (!NetUtils.isNetworkAvailable(this.context)) {
      Logger.error("TestinTestHandler", "Current network is disconnected or disabled");
     
      reportCache.cacheRegisterPayload(payload);
      return;
    }
    try
    {
      // Allows 30000 ms for both connecting and reading.
      String response = HttpUtils.postJson(NetUtils.buildUrl("/cpi/crash"), payload, "register", 30000);
      if (!TextUtils.isEmpty(response)) {
        JSONObject resObj = new JSONObject(response);
        int en = resObj.optInt("en");
   
        // en 0 means the server accepted the registration. Any other value caches the payload and
        // logs the server message "ms".
        if (en == 0) {
          // The server sends "to" in seconds. For example, 15 becomes 15000 ms. A missing key
          // gives 0 through optInt.
          int onlineTimeout = resObj.optInt("to") * 1000;
         
          int reportMode = resObj.optInt("po");
          int rc = resObj.optInt("rc");
          int mc = resObj.optInt("mc");
     
          int ep = resObj.optInt("ep");
         
          ConfigUtils.saveTimeout(context, onlineTimeout);
     
          ConfigUtils.saveReportMode(context, reportMode);
      
          ConfigUtils.saveRc(context, rc);
          ConfigUtils.saveMc(context, mc);
          ConfigUtils.saveEp(context, ep);

          // getString throws JSONException when "lv" or "tag" is absent. The catch below then
          // caches the payload, even though the earlier settings are already saved.
          String logVersion = resObj.getString("lv");
          String tag = resObj.getString("tag");
      
          ConfigUtils.saveLogVersionAndTag(context, logVersion, tag);
        } else {
          reportCache.cacheRegisterPayload(payload);      
          Logger.error("TestinTestHandler", " Regist Failled. " + resObj.optString("ms"));
        }
      } else {
        // An empty response means postJson saw a non-200 status or an I/O error.
        reportCache.cacheRegisterPayload(payload);
      }
    } catch (Exception e) {
      // Any failure, including bad JSON, caches the payload for a later try and reports the
      // exception.
      reportCache.cacheRegisterPayload(payload);
      CrashHandler.reportException(e);
    }
  }
}
