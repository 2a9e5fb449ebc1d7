/*
 * Passes info and error logging to android.util.Log only while Constant.DEBUG is true. With the
 * flag off, callers still build their message strings.
 */
package com.renrelio.aurabox1.util;

import android.util.Log;

import com.renrelio.aurabox1.Constant;

/**
 * Logs through android.util.Log only while Constant.DEBUG is on.
 */
public class DLog {

    public static void i(String tag, String msg) {
        if (Constant.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Constant.DEBUG) {
            Log.e(tag, msg, tr);
        }
    }
}
