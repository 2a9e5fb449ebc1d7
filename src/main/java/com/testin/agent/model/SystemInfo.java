/*
 * The device ID and MAC address that CrashStorage puts under "system" in the register text and
 * crash reports.
 */
package com.testin.agent.model;

import com.alibaba.fastjson.JSONObject;

/**
 * The device's identifiers.
 */
public class SystemInfo {
  private String deviceId;
  private String macAddress;

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  /**
   * A new fastjson object on each call, with the two fields under their own names.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("deviceId", deviceId);
    json.put("macAddress", macAddress);
    return json;
  }
}
