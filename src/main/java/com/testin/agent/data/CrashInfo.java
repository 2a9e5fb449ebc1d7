/*
 * An immutable record that CrashStorage fills in, stamping time with CommonUtils.recordedTime, and
 * later turns into report JSON.
 */
package com.testin.agent.data;

/**
 * One crash or caught exception. type is 10 for a crash ("submit") and 11 for an exception.
 */
public class CrashInfo {
  private final int errorType;
  /**
   * Chooses the JSON form in CrashStorage.saveCrash: 11 gives the exception text alone, any other
   * value the crash with app and device.
   */
  private final int type;
  private final String tag;
  private final String errorName;
  private final String detail;
  /**
   * Also names the stored file, as crash_TIME.json.
   */
  private final long time;

  public CrashInfo(int errorType, int type, String tag, String errorName, String detail, long time) {
    this.errorType = errorType;
    this.type = type;
    this.tag = tag;
    this.errorName = errorName;
    this.detail = detail;
    this.time = time;
  }

  public int getErrorType() {
    return errorType;
  }

  public int getType() {
    return type;
  }

  public String getTag() {
    return tag;
  }

  public String getErrorName() {
    return errorName;
  }

  public String getDetail() {
    return detail;
  }

  public long getTime() {
    return time;
  }
}
