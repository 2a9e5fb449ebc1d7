/*
 * Keeps one spinner ProgressDialog at a time in static fields, together with the activity that
 * opened it. Each show method first closes the previous dialog, builds a new one through
 * showDialog, records the activity and shows the dialog. The discovery variant also arms a
 * 5-second auto-dismiss and stops Bluetooth discovery when its dialog goes away.
 */
package com.renrelio.aurabox1.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

public class DeviceDialogManager {

    public static final String TAG = "octopus.DeviceDialogManager";

    private static DeviceDialogManager INSTANCE = null;

    private static Activity activity;

    private static ProgressDialog dialog;

    private DeviceDialogManager() {
    }

    public static DeviceDialogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceDialogManager();
        }

        return INSTANCE;
    }

    public static ProgressDialog getDialog() {
        return dialog;
    }

    /**
     * Dismisses only when act opened the current dialog. The show methods pass the current
     * dialog's own activity, so the dialog they replace is always closed first.
     */
    public static void dismissDialog(Activity act) {
        if (dialog != null) {
            if (activity == act)
                dialog.dismiss();
        }
    }

    /**
     * True from showing a discovery dialog until its dismiss listener runs; the delayed runnable
     * dismisses only while it is set.
     */
    public static boolean dialogIsShow;

    /**
     * new Handler() binds to the looper of the thread that first loads this class, so the delayed
     * dismiss runs on that thread.
     */
    static Handler delayCancelDialogHandler = new Handler();

    static Runnable cancelDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialogIsShow) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    public static ProgressDialog showConnectingDialog(Activity act, boolean cancelable) {
        //先关闭之前的Dialog
        dismissDialog(activity);
        dialog = showDialog(act, StringUtils.getString(R.string.connecting), cancelable);
        activity = act;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DLog.i(TAG, "连接对话框取消");
            }
        });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DLog.i(TAG, "连接对话框取消Dismiss");
            }
        });
        return dialog;
    }

    //查找连接设备弹出窗口
    public static ProgressDialog showDiscoveryDialog(Activity act, boolean cancelable) {
        //先关闭之前的Dialog
        dismissDialog(activity);
        dialog = showDialog(act, StringUtils.getString(R.string.bluetooth_search), cancelable);
        activity = act;
        dialog.show();
        dialogIsShow = true;
        //5秒后自动关闭对话框
        delayCancelDialogHandler.removeCallbacks(cancelDialogRunnable);
        delayCancelDialogHandler.postDelayed(cancelDialogRunnable, 5000);
        //关闭时停止搜索
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DLog.i(TAG, "-------------搜索对话框取消Dismiss");
                // Dismissal from any cause (timeout, cancel or dismissDialog) ends the adapter
                // scan and clears the flag.
                DeviceManager.stopDiscovery();
                dialogIsShow = false;
            }
        });
        return dialog;
    }

    public static ProgressDialog showDialog(Activity act, String message, boolean cancelable) {
        // Only builds the dialog and stores it in the static field; callers must call show
        // themselves.
        dialog = new ProgressDialog(act, ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }


}
