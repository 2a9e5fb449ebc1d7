package com.renrelio.aurabox1.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The runtime permissions the launcher needs: storage (designs and update files), location
 * (Bluetooth discovery) and phone state (pausing music on calls, the crash agent's check).
 */
public class PermissionUtils {
    public static final String TAG = "octopus.PermissionUtils";

    public static final int REQUEST_CODE_PERMISSIONS = 1;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    private static PermissionUtils INSTANCE;

    private PermissionUtils() {
    }

    public static synchronized PermissionUtils getSingleton() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionUtils();
        }
        return INSTANCE;
    }

    /**
     * True when every permission is granted (always before Android 6, where they are granted at install).
     */
    public boolean hasAllPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DLog.i(TAG, "requestPermissions");
            activity.requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Opens this app's page in the system settings.
     */
    public void startAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
