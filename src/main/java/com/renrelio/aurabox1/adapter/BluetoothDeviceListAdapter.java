/*
 * Lists Bluetooth devices for a picker, one row per discovered device, with a display name and a
 * connected or unconnected label. The paired list never becomes rows; it is only used to decide
 * the label. Both lists are kept by reference, so the caller can change them and then notify the
 * adapter.
 */
package com.renrelio.aurabox1.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.StringUtils;

import java.util.List;

public class BluetoothDeviceListAdapter extends BaseAdapter {
    public static final String TAG = "octopus.BluetoothDeviceListAdapter";
    private List<BluetoothDevice> pairedDevices;
    private List<BluetoothDevice> discoveryDevices;
    private LayoutInflater inflater = null;

    public BluetoothDeviceListAdapter(List<BluetoothDevice> pairedDevices,
                                      List<BluetoothDevice> discoveryDevices) {
        this.pairedDevices = pairedDevices;
        this.discoveryDevices = discoveryDevices;
        inflater = LayoutInflater.from(AuroBoxApplication.getInstance());
    }

    @Override
    public int getCount() {
        // The row count comes from the discovered list alone, so paired devices that were not
        // discovered get no row.
        return discoveryDevices.size();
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
                    R.layout.item_device_list, parent, false);
            holder.item_device_list_image = (ImageView) convertView
                    .findViewById(R.id.item_device_list_image);
            holder.item_device_list_name = (TextView) convertView
                    .findViewById(R.id.item_device_list_name);
            holder.item_device_list_state = (TextView) convertView
                    .findViewById(R.id.item_device_list_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = (BluetoothDevice) getItem(position);
        if (device != null) {
            // Any name containing "AuraBox" is shown as "AuraBox-light". The null check keeps
            // contains from running on a device with no name; such a device falls to the else
            // branch.
            if(device.getName() != null && device.getName().contains("AuraBox")){
                holder.item_device_list_name.setText("AuraBox-light");
            }else {
                holder.item_device_list_name.setText(device.getName());
            }
            // The label starts as unconnected. It turns connected only when this device's address
            // matches a paired device and the SPP service reports STATE_CONNECTED. The service
            // check does not look at which device is connected, so every paired, discovered row
            // reads connected while any connection is up.
            String state = StringUtils.getString(R.string.unconnected);
            for (BluetoothDevice d : pairedDevices) {
                if (device.getAddress().equals(d.getAddress())) {
                    SPPService service = SPPService.getInstance();
                    // state 2: connected
                    if(service.getState() == SPPService.STATE_CONNECTED) {
                        state = StringUtils.getString(R.string.connected);
                    }
                }
            }
            holder.item_device_list_state.setText(state);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView item_device_list_image;
        TextView item_device_list_name;
        TextView item_device_list_state;
    }
}
