/*
 * Builds a CrashInfo for a caught exception and, on its own thread, sends or stores it according
 * to the report mode the server set. The result goes back to the shared CrashHandler through its
 * exceptionReported flag.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashInfo;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.CrashStorage;

/**
 * Like ReportThread, for a caught exception (type 11). Sets exceptionReported when done.
 */
class ExceptionReportThread extends Thread
{
  private final String errorName;
  private final int errorType;
  private final String detail;
  final CrashHandler crashHandler;

  ExceptionReportThread(CrashHandler crashHandler, int type, String errorName, String message)
  {
    this.crashHandler = crashHandler;
    this.errorType = type;
    this.errorName = errorName;
    this.detail = message;
  }

  @Override
  public void run()
  {
    // The caller's type becomes the CrashInfo's errorType, while 11 marks it as an exception,
    // which CrashStorage writes without the app and device parts.
    CrashInfo info = CrashStorage.createCrashInfo(this.crashHandler.context, this.errorType, 11, "", this.errorName, this.detail);
    try {
      // Mode 0 uploads, mode 1 only stores; any other value does neither.
      switch (ConfigUtils.getReportMode(this.crashHandler.context)) {
      case 0:
        this.crashHandler.reportCrash(info);
        break;
      case 1:
        CrashStorage.saveCrash(this.crashHandler.context, info);
      }
    } catch (Exception e) {
      CrashHandler.reportException(e);
    } finally {
      // In finally, so the flag is raised even when sending or storing threw.
      this.crashHandler.exceptionReported = true;
    }
  }
}
