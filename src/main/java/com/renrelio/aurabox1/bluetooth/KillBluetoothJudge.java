/*
 * Decides from the manufacturer string and a system property whether the phone belongs to either
 * of two vendor families; isKill is true when either check passes.
 */
package com.renrelio.aurabox1.bluetooth;

import android.os.Build;
import android.util.Log;

import com.renrelio.aurabox1.util.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 判断手机类型是否是华为或者小米
 */
public class KillBluetoothJudge {
    public static final String TAG = "octopus.KillBluetoothJudge";
    /**
     * 是否是华为或者小米手机
     */
    public static boolean isKill() {

        DLog.i(TAG,"isHuawei() : " + isHuawei() + " , isMIUI() : " +isMIUI());
        return isHuawei() || isMIUI();

    }

    /**
     * 是否是华为
     */
    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        // Case-sensitive substring match on Build.MANUFACTURER.
        return manufacturer.contains("HUAWEI");
    }

    /**
     * 是否是小米
     */
    public static boolean isMIUI() {
        String MiuiName = getSystemProperty("ro.miui.ui.version.name");
        DLog.i(TAG,"MIUI_Name : " + MiuiName);
        // True only when the property could be read and its value contains an uppercase V.
        return MiuiName != null && MiuiName.contains("V");
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        Process p = null;
        try {
            // Runs the getprop shell command and reads only the first line of its output. An
            // IOException returns null, and the finally block closes the reader and destroys the
            // process on every path.
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
            if (p != null)
                p.destroy();
        }
        return line;
    }
}
