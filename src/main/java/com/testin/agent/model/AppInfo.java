/*
 * Holds the app's key, channel, versions, device model and user text, set field by field, and
 * turns them into a fastjson object. CrashStorage reads it from TestinGVariables and puts that
 * object under "app" in the register text, the Upload-Json header and each crash report. Nothing
 * here checks that a field was set.
 */
package com.testin.agent.model;

import com.alibaba.fastjson.JSONObject;

/**
 * The app and device description that the agent registers and sends with crash reports.
 */
public class AppInfo {
  private String appKey;
  private String channel;
  private String platform;
  private String packageName;
  private String osVersion;
  private String deviceModel;
  private String protocolVersion;
  private String sdkVersion;
  private String userInfo;

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public void setSdkVersion(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  public void setUserInfo(String userInfo) {
    this.userInfo = userInfo;
  }

  /**
   * Each call builds a new object, keyed by the field names, so a caller can add to it without
   * changing this AppInfo or an earlier result; a field never set is put as null.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("appKey", appKey);
    json.put("channel", channel);
    json.put("platform", platform);
    json.put("packageName", packageName);
    json.put("osVersion", osVersion);
    json.put("deviceModel", deviceModel);
    json.put("protocolVersion", protocolVersion);
    json.put("sdkVersion", sdkVersion);
    json.put("userInfo", userInfo);
    return json;
  }
}
