/*
 * Shows long or short toasts using the application instance as the Context, so callers need no
 * Context of their own.
 */
package com.renrelio.aurabox1.util;

import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;

public class ToastUtils {
    public static void showLongToast(String text) {
        Toast.makeText(AuroBoxApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(String text) {
        Toast.makeText(AuroBoxApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
