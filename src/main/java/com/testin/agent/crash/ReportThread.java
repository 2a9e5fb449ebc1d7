package com.testin.agent.crash;

import com.testin.agent.data.CrashInfo;
import com.testin.agent.util.ConfigUtils;
import com.testin.agent.util.CrashStorage;

class ReportThread extends Thread
{
  private final String message;
  private final int type;
  private final String detail;
  final CrashHandler crashHandler;

  ReportThread(CrashHandler crashHandler, int type, String errorName, String message)
  {
    this.crashHandler = crashHandler;
    this.type = type;

    // errorName is stored as message and the message argument as detail. They reach
    // createCrashInfo in that order.
    this.message = errorName;
    this.detail = message;
  }

  @Override
  public void run()
  {
    CrashInfo info = CrashStorage.createCrashInfo(this.crashHandler.context, this.type, 10, "", this.message, this.detail);
    
    // Mode 0 uploads now and mode 1 only stores the crash. Both paths set crashReported, so
    // sendCrashSync can return.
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
    	  this.crashHandler.crashReported = true;  
      }
    }
    
    super.run();
  }
}
