/*
 * Lists the devices DeviceManager has discovered, showing each one's name and whether it is
 * DeviceManager's current device. The list is copied once in the constructor, so devices found
 * later appear only in a newly built adapter. The connected label follows the current device's
 * address alone, not the SPP service state.
 */
package com.renrelio.aurabox1.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerListAdapter extends BaseAdapter {
    public static final String TAG = "octopus.BluetoothDeviceListAdapter";
    /**
     * Owned by this adapter and filled only in the constructor.
     */
    private List<BluetoothDevice> discoveryDevices = new ArrayList<>();
    private LayoutInflater inflater = null;

    public DeviceManagerListAdapter() {
        List<BluetoothDevice> list = DeviceManager.getInstance().getDiscoveryDevices();
        // Copying into this adapter's own list means later changes to DeviceManager's list do not
        // change the rows or the count.
        for (BluetoothDevice device : list) {
            discoveryDevices.add(device);
        }
        inflater = LayoutInflater.from(AuroBoxApplication.getInstance());
    }

    @Override
    public int getCount() {
        return discoveryDevices != null ? discoveryDevices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return discoveryDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only for a new row. A recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.item_device_activity_list, parent, false);
            holder.device = (TextView) convertView
                    .findViewById(R.id.device);
            holder.device_state = (TextView) convertView
                    .findViewById(R.id.device_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = (BluetoothDevice) getItem(position);
        if (device != null) {
            // Any name containing "AuraBox" is shown as "AuraBox-light". A null name skips
            // contains and falls to the else branch.
            if(device.getName() != null && device.getName().contains("AuraBox")){
                holder.device.setText("AuraBox-light");
            }else {
                holder.device.setText(device.getName());
            }
            DLog.i(TAG, "DeviceManager.getInstance().getCurrentDevice() : " + DeviceManager.getInstance().getCurrentDevice());
            BluetoothDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
            // A row reads connected when its address equals the current device's address. A null
            // current device leaves every row unconnected.
            if (currentDevice != null && device.getAddress().equals(currentDevice.getAddress())) {
                holder.device_state.setText(StringUtils.getString(R.string.connected));
            } else {
                holder.device_state.setText(StringUtils.getString(R.string.unconnected));
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView device;
        TextView device_state;
    }
}
