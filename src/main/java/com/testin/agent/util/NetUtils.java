/*
 * Reads the device's identifiers and network state and builds server URLs for the agent.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class NetUtils {
  /** The agent's server. */
  private static final String SERVER = "http://crash.example";

  /** ANDROID_ID: TelephonyManager.getDeviceId throws SecurityException for apps targeting 29+. */
  public static String getDeviceId(Context context) {
    // The ID comes from the secure settings through the content resolver.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getMacAddress(Context context) {
    // The WifiManager is taken from the application context rather than the given one.
    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wm.getConnectionInfo();
    // Null when there is no connection info.
    return info == null ? null : info.getMacAddress();
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // False when there is no active network as well as when it is not connected.
    return info != null && info.isConnected();
  }

  public static String buildUrl(String path) {
    // Plain concatenation with no separator, so the path must begin with "/", as in "/cpi/crash".
    return SERVER + path;
  }
}
