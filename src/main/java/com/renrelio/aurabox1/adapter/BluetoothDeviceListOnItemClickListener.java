/*
 * Starts an SPP connection to the tapped discovered device, showing a connecting dialog first.
 * Taps that come within four seconds of the last accepted one are ignored.
 */
package com.renrelio.aurabox1.adapter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.activity.DeviceConnectActivity;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.SPPService;

public class BluetoothDeviceListOnItemClickListener implements  AdapterView.OnItemClickListener{
    public static final String TAG = "octopus.BluetoothDeviceListOnItemClickListener";
    private BluetoothDeviceListAdapter adapter;
    private DeviceConnectActivity activity;
    /**
     * Time in milliseconds of the last accepted tap. It starts at 0, so the first tap passes.
     */
    long lastSendTime;
    public BluetoothDeviceListOnItemClickListener(BluetoothDeviceListAdapter adapter, DeviceConnectActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        if (sendDelay(System.currentTimeMillis())) {
            // The row index maps straight into the adapter's discovered list.
            BluetoothDevice device = (BluetoothDevice) adapter.getItem(position);
            Log.i(TAG, "device : " + device.getName() + " , " + device.getAddress());
            DeviceDialogManager.showConnectingDialog(activity, true);
            SPPService.getInstance().connect(device);
        }
    }

    /**
     * Returns true and records the current time when at least 4000 ms have passed since the last
     * accepted tap. With an accepted tap at 10000, a tap at 12500 (2500 ms later) is rejected and
     * one at 14000 is accepted. Rejected taps do not move the window.
     */
    private boolean sendDelay(long t) {
        if (t - lastSendTime >= 4000) {
            lastSendTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }
}
