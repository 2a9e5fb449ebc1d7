package com.testin.agent.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.testin.agent.base.Logger;
import com.testin.agent.model.ReportPayload;

/**
 * Keeps the register payload that could not be sent, so the next crash report carries it along.
 * The index argument of markFailed/markSucceeded names the cached entry; -1 is the one kept here.
 */
public class ReportCache {
  private static final String KEY_REGISTER = "register";
  private final SharedPreferences prefs;

  public ReportCache(Context context) {
    this.prefs = context.getSharedPreferences("testin_report_cache", Context.MODE_PRIVATE);
  }

  public void cacheRegisterPayload(String payload) {
    prefs.edit().putString(KEY_REGISTER, payload).commit();
  }

  /** The cached register payload, or null if none is waiting. */
  public ReportPayload getCachedPayload() {
    String content = prefs.getString(KEY_REGISTER, null);
    if (content == null) {
      return null;
    }
    ReportPayload payload = new ReportPayload();
    payload.setType("register");
    payload.setContent(content);
    return payload;
  }

  /** The server rejected it: it stays cached for the next report. */
  public void markFailed(int index) {
    Logger.error("ReportCache", "cached payload " + index + " was rejected, kept for the next report");
  }

  /** The server took it: it leaves the cache. */
  public void markSucceeded(int index) {
    prefs.edit().remove(KEY_REGISTER).commit();
  }
}
