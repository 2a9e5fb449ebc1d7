/*
 * Connects to the tapped device from the device manager list unless it is already the live
 * connection. In that case it only shows a toast.
 */
package com.renrelio.aurabox1.adapter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.activity.ConnectActivity;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;

public class DeviceManagerListOnItemClickListener implements  AdapterView.OnItemClickListener{
    public static final String TAG = "octopus.BluetoothDeviceListOnItemClickListener";
    private DeviceManagerListAdapter adapter;
    private ConnectActivity activity;
    public DeviceManagerListOnItemClickListener(DeviceManagerListAdapter adapter, ConnectActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        BluetoothDevice device=(BluetoothDevice) adapter.getItem(position);
        Log.i(TAG, "device : "+device.getName()+" , "+device.getAddress());
        // state 2: connected
        if(DeviceManager.getInstance().getCurrentDevice()!=null
                &&device.getAddress().equals(DeviceManager.getInstance().getCurrentDevice().getAddress())
                && SPPService.getInstance().getState()== SPPService.STATE_CONNECTED){
            ToastUtils.showLongToast(StringUtils.getString(R.string.connection_already));
        }else{
            // This listener has no minimum gap between taps, so every tap that is not already
            // connected shows the dialog and calls connect.
            DeviceDialogManager.showConnectingDialog(activity, true);
            SPPService.getInstance().connect(device);
        }
    }
}
