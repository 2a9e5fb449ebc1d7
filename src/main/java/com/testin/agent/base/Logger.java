package com.testin.agent.base;

import android.util.Log;

/**
 * The agent's log: log for its own notices, info and error under the caller's tag.
 */
public class Logger {
  private static final String TAG = "TestinAgent";

  public static void log(String msg) {
    Log.w(TAG, msg);
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void error(String tag, String msg) {
    Log.e(tag, msg);
  }
}
