/*
 * Makes one process-wide collector and, on start, points uncaught exceptions at CrashHandler.
 * getInstance keeps the first Context it is given, and start hands that same Context on to
 * CrashHandler.getInstance.
 */
package com.testin.agent.crash;

import android.content.Context;

/**
 * Installs CrashHandler as the process's uncaught-exception handler.
 */
public class ErrorCollector
{
  private static ErrorCollector sInstance;
  private final Context context;

  private ErrorCollector(Context context)
  {
    this.context = context;
  }

  /**
   * Synchronized so two first callers cannot make two collectors; a later call's Context is
   * ignored once the instance exists.
   */
  public static synchronized ErrorCollector getInstance(Context context)
  {
    if (sInstance == null) {
      sInstance = new ErrorCollector(context);
    }
    return sInstance;
  }

  public void start()
  {
    // Replaces whatever default handler the process had before.
    Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this.context));
  }
}
