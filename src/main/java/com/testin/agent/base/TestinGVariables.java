package com.testin.agent.base;

import com.testin.agent.model.AppInfo;
import com.testin.agent.model.SystemInfo;

/**
 * Process-wide state of the agent: the app and device info that reports carry.
 */
public class TestinGVariables {
  private static final TestinGVariables sInstance = new TestinGVariables();

  /** Free text about the app's user, copied into AppInfo. */
  public String userInfo;
  private AppInfo appInfo;
  private SystemInfo systemInfo;

  public static TestinGVariables getInstance() {
    return sInstance;
  }

  public AppInfo getAppInfo() {
    return appInfo;
  }

  public void setAppInfo(AppInfo appInfo) {
    this.appInfo = appInfo;
  }

  public SystemInfo getSystemInfo() {
    return systemInfo;
  }

  public void setSystemInfo(SystemInfo systemInfo) {
    this.systemInfo = systemInfo;
  }
}
