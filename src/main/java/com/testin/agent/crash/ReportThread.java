/*
 * Background thread that builds a CrashInfo from the handler's context and the given type, name
 * and message. Depending on the saved report mode, it then sends the crash through
 * CrashHandler.reportCrash (mode 0) or stores it locally (mode 1).
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashInfo;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.CrashStorage;

class ReportThread extends Thread
{
  private final String errorName;
  private final int errorType;
  private final String detail;
  final CrashHandler crashHandler;

  ReportThread(CrashHandler crashHandler, int type, String errorName, String message)
  {
    this.crashHandler = crashHandler;
    this.errorType = type;
    this.errorName = errorName;
    this.detail = message;
  }

  @Override
  public void run()
  {
    CrashInfo info = CrashStorage.createCrashInfo(this.crashHandler.context, this.errorType, 10, "", this.errorName, this.detail);
    
    switch (ConfigUtils.getReportMode(this.crashHandler.context)) {
    case 0:
      this.crashHandler.reportCrash(info);
      break;
    case 1:
      try {
        CrashStorage.saveCrash(this.crashHandler.context, info);
      } catch (Exception e) {
    	 CrashHandler.reportException(e); 
      }finally{
    	  // Setting the flag ends sendCrashSync's wait. In mode 0, reportCrash sets the flag
    	  // itself.
    	  this.crashHandler.crashReported = true;  
      }
    }
  }
}
