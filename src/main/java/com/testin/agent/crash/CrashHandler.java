/*
 * Singleton uncaught-exception handler that reports crashes to a server. uncaughtException turns
 * the throwable into a stack-trace string and calls sendCrashSync. That method starts a
 * ReportThread and polls until crashReported becomes true; the report thread either calls
 * reportCrash or saves the crash locally. reportCrash posts the new crash together with any cached
 * payload, and stores the crash through CrashStorage when the network is down or the post fails.
 * After reporting, control passes to whichever handler was the default when the singleton was
 * built.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashInfo;
import com.testin.agent.data.ReportCache;
import com.testin.agent.model.ReportPayload;
import com.testin.agent.util.CommonUtils;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.NetUtils;

public class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  private static CrashHandler sInstance = null;

  /**
   * Captured in the constructor. uncaughtException forwards to it after reporting.
   */
  private Thread.UncaughtExceptionHandler defaultHandler;
  /**
   * volatile because the report thread writes it while sendCrashSync polls it on another thread.
   * Once true, later uncaught exceptions end the process at once.
   */
  volatile boolean crashReported = false;

  boolean exceptionReported = false;
  Context context;

  private CrashHandler(Context context)
  {
    this.context = context;
    saveDefaultHandler();
  }

  public static CrashHandler getInstance(Context context)
  {
    // Only the context from the first call is kept. Later calls return the existing instance and
    // ignore their argument.
    if (sInstance == null) {
      sInstance = new CrashHandler(context);
    }

    return sInstance;
  }

  private void saveDefaultHandler() {
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  void reportCrash(CrashInfo crashInfo) {
    ReportPayload reportPayload = new ReportPayload();
    ReportCache reportCache = new ReportCache(this.context);
    // Read before the network check, so it is also read when the device is offline.
    ReportPayload cachePayload = reportCache.getCachedPayload();
   
    // When offline, the crash is stored locally and the flag is set so the waiting caller can
    // continue.
    if (!NetUtils.isNetworkAvailable(this.context)) {
      CrashStorage.saveCrash(this.context, crashInfo);
      Logger.info("TesetinCrashHandler", "Current network is disconnected or disabled");
      this.crashReported = true;
      return;
    }
    // Type 10 is sent as "submit" and type 11 as "exception". Any other type leaves reportPayload
    // without a type or content.
    switch (crashInfo.getType()) {
    case 10:
      reportPayload.setType("submit");
      reportPayload.setContent(CrashStorage.toSubmitJson(crashInfo));
      break;
    case 11:
      reportPayload.setType("exception");
      reportPayload.setContent(CrashStorage.toExceptionJson(crashInfo));
      break;
    }
    // Send the new report together with a previously cached one, if any
    JSONArray payload = new JSONArray();   
    // The new report goes first, followed by the cached one when there is one.
    payload.put(reportPayload.toJson());
    if (cachePayload != null)
      payload.put(cachePayload.toJson());
    try
    {
      CommonUtils.recordTime(null);
      // This is the timeout that registerDevice saved from the server's "to" value.
      int timeOut = ConfigUtils.getTimeout(this.context);
      String response = HttpUtils.postJson(NetUtils.buildUrl("/cpi/crash"), payload.toString(), "submore", timeOut);
      if (!TextUtils.isEmpty(response)) {
        JSONObject resObj = new JSONObject(response);
        int en = resObj.getInt("en");
        
        // A non-zero en stores the crash, marks the cached payload failed and returns. The finally
        // block still runs. With en 0, the cached payload is marked succeeded instead.
        if (en != 0) {
          CrashStorage.saveCrash(this.context, crashInfo);
          if (cachePayload != null)
          {
            reportCache.markFailed(-1);
          }return;
        }if (cachePayload != null)
          reportCache.markSucceeded(-1);
      }
      else {
        // An empty response also stores the crash for a later attempt.
        CrashStorage.saveCrash(this.context, crashInfo);
      }
    } catch (Exception e) {
      CrashStorage.saveCrash(this.context, crashInfo);
      reportException(e);
    } finally {
      // Runs on every path past the network check, exceptions included. This is what releases
      // sendCrashSync's wait.
      this.crashReported = true;
    }
  }

  /**
   * Posts the exception's stack trace under "et" in mode "sdkcatch". Failures here are only
   * logged, so calling this from catch blocks cannot throw an Exception.
   */
  public static void reportException(Exception exception) {
    try {
      JSONObject totalReport = new JSONObject();
      totalReport.put("et", CommonUtils.getStackTraceString(exception));

      String payload = totalReport.toString();
      HttpUtils.postJson(NetUtils.buildUrl("/cpi/crash"), payload, "sdkcatch", 30000);
    } catch (Exception e) {
      Logger.error("TesetinCrashHandler", "Exception: " + e.toString());
    }
  }

  public void sendCrashSync(int type, String name, String message)
  {
    // Without a context nothing can be built, so the problem is reported and the method returns
    // without waiting.
    if (this.context == null) {
      reportException(new Exception("mContext is null"));
      return;
    }
    CommonUtils.recordTime(null);
    // After starting the thread, the method sleeps 1 ms at a time and returns only once
    // crashReported is true.
    new ReportThread(this, type, name, message).start();
   
    // Block until the report thread has finished
    while (!this.crashReported)
      try {
        Thread.sleep(1L);
      } catch (Exception e) {
        reportException(e);
      }
  }

  public void sendExceptionAsync(int type, String name, String message)
  {
    if (this.context == null) {
      return;
    }
    // Once exceptionReported is true, further exceptions are only logged.
    if (this.exceptionReported) {
      Logger.error("TesetinCrashHandler", "Exception info is reported");
      return;
    }
    CommonUtils.recordTime(null);
    // Unlike sendCrashSync, this returns at once without waiting for the thread.
    new ExceptionReportThread(this, type, name, message).start();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex)
  {
    // A second crash after one has been reported is neither sent nor forwarded. The process is
    // killed directly.
    if (this.crashReported) {
      Logger.error("TesetinCrashHandler", "Crash info is reported");
      
      Process.killProcess(Process.myPid());
      return;
    }
    String stackTrace = CommonUtils.getStackTraceString(ex);
    
    // The stack trace is passed as the name with an empty message, and type 0 is used.
    sendCrashSync(0, stackTrace, "");
    // Hands the crash to the saved handler, so the platform's normal crash handling still happens
    // after the report.
    this.defaultHandler.uncaughtException(thread, ex);
  }
}
