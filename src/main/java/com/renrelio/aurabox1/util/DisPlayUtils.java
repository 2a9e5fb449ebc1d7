package com.renrelio.aurabox1.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.renrelio.aurabox1.AuroBoxApplication;

public class DisPlayUtils {

    /**
     * Width in pixels of the default display, as the window manager reports it.
     */
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) AuroBoxApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Width in pixels from the application's resource display metrics.
     */
    public static int getMetricsWidth() {
        return AuroBoxApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
