/*
 * Lists discovered Bluetooth devices in a swipe list. Each row shows a display name, a connection
 * state and a disconnect action. The constructor copies the device manager's discovery list and
 * leaves out the device that SPPService is connected to. setData later replaces the whole list.
 * Rows read the live state of DeviceManager and SPPService when they are bound, so
 * notifyDataSetChanged is enough to refresh the state labels.
 */
package com.renrelio.aurabox1.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class ReBluAdapter extends BaseAdapter {
    public static final String TAG = "octopus.ReBluAdapter";

    private LayoutInflater inflater;

    class ViewHolder {
        TextView device;
        TextView device_state;
        TextView diconnectDevice;
    }

    private Activity activity;
    private List<BluetoothDevice> discoveryDevices = new ArrayList<BluetoothDevice>();

    public ReBluAdapter(Activity act) {
        // skip the device that is currently connected
        for (BluetoothDevice device : DeviceManager.getInstance().getDiscoveryDevices()) {
            // A device is left out only while SPPService has a device and reports STATE_CONNECTED.
            // Otherwise every discovered device is listed.
            if (SPPService.getInstance().getDevice() != null
                    && SPPService.getInstance().getState() == SPPService.STATE_CONNECTED) {
                if (SPPService.getInstance().getDevice().getAddress().equals(device.getAddress())) {
                    continue;
                }
            }
            discoveryDevices.add(device);
        }
        activity = act;
        inflater = LayoutInflater.from(act);
    }

    /**
     * For a null or empty list, the data is cleared; the change is notified either way.
     */
    public void setData(List<BluetoothDevice> devices) {
        discoveryDevices.clear();
        if (devices != null && devices.size() > 0) {
            discoveryDevices.addAll(devices);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_swipelistview, parent, false);
            holder.device = (TextView) convertView.findViewById(R.id.current_device);
            holder.device_state = (TextView) convertView.findViewById(R.id.current_device_state);
            holder.diconnectDevice = (TextView) convertView.findViewById(R.id.discurrent_device);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // If the list holds a null entry, the texts of a recycled row are not rewritten and it
        // keeps the previous device's labels.
        BluetoothDevice device = (BluetoothDevice) getItem(position);
        if (device != null) {
            String name = null;
            // Any name containing "AuraBox" is shown as "AuraBox-light". getName() is null once the
            // phone no longer knows the name, and the row then shows no name.
            if (device.getName() != null && device.getName().contains("AuraBox")) {
                name = "AuraBox-light";
                holder.device.setText(name);
            } else {
                name = device.getName();
                holder.device.setText(name);
            }
            // A row shows "connected" only when its address matches the manager's current device
            // and SPPService reports STATE_CONNECTED. A matching device in any other service state
            // shows "unconnected".
            BluetoothDevice current = DeviceManager.getInstance().getCurrentDevice();
            if (current != null && device.getAddress().equals(current.getAddress())
                    && SPPService.getInstance().getState() == SPPService.STATE_CONNECTED) {
                holder.device_state.setText(StringUtils.getString(R.string.connected));
            } else {
                holder.device_state.setText(StringUtils.getString(R.string.unconnected));
            }
        }

        // A new listener is set on each bind and replaces the one on a recycled row, so the
        // position always refers to the row being shown.
        holder.diconnectDevice.setOnClickListener(new View.OnClickListener()

        {

            @Override
            public void onClick(View v) {
                // The swiped list returns to its normal state first. stop() is called only when
                // this row's address is the manager's current device, and the list is then rebound
                // so the state labels are read again.
                DLog.i(TAG, "diconnectDevice");
                ((SwipeListView) activity.findViewById(R.id.swipe_device_list)).turnToNormal();
                if (DeviceManager.getInstance().getCurrentDevice() != null) {
                    if (((BluetoothDevice) getItem(position)).getAddress().equals(DeviceManager.getInstance().getCurrentDevice().getAddress())) {
                        SPPService.getInstance().stop();
                    }
                }
                // The list is rebound even when nothing was stopped, which also redraws rows after
                // the swipe is reset.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

}
