package com.testin.agent.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One entry of an upload: its type ("submit", "exception" or "register") and its JSON text.
 */
public class ReportPayload {
  private String type;
  private String content;

  public void setType(String type) {
    this.type = type;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public JSONObject toJson() {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("type", type);
    map.put("content", content);
    return new JSONObject(map);
  }
}
