/*
 * Uses the same row layout and binding rules as the discovered-device list, but the list starts
 * with only the device passed in. When the disconnect action is used on the row for the current
 * device, SPPService is stopped and ConnectActivity is asked to reload its device lists. The
 * activity must be a ConnectActivity for that cast to work.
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
import com.renrelio.aurabox1.activity.ConnectActivity;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class ReBluCurrentAdapter extends BaseAdapter {
    /**
     * The log tag is the same as ReBluAdapter's, so log lines from the two adapters look alike.
     */
    public static final String TAG = "octopus.ReBluAdapter";

    private LayoutInflater inflater;

    class ViewHolder {
        TextView device;
        TextView device_state;
        TextView diconnectDevice;
    }

    private Activity activity;
    private List<BluetoothDevice> currentDevice = new ArrayList<BluetoothDevice>();

    /**
     * The device is added as given. If it is null, the list still has one row, and getView leaves
     * that row's texts unset.
     */
    public ReBluCurrentAdapter(Activity act, BluetoothDevice device) {
        currentDevice.add(device);
        activity = act;
        inflater = LayoutInflater.from(act);
    }

    /**
     * For a null or empty list, the data is cleared; the change is notified either way.
     */
    public void setData(List<BluetoothDevice> devices) {
        currentDevice.clear();
        if (devices != null && devices.size() > 0) {
            currentDevice.addAll(devices);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentDevice.size();
    }

    @Override
    public Object getItem(int position) {
        return currentDevice.get(position);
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
            // and SPPService reports STATE_CONNECTED. Otherwise it shows "unconnected".
            BluetoothDevice current = DeviceManager.getInstance().getCurrentDevice();
            if (current != null && device.getAddress().equals(current.getAddress())
                    && SPPService.getInstance().getState() == SPPService.STATE_CONNECTED) {
                holder.device_state.setText(StringUtils.getString(R.string.connected));
            } else {
                holder.device_state.setText(StringUtils.getString(R.string.unconnected));
            }

        }
        // A new listener is set on each bind, replacing the one on a recycled row, so the position
        // always matches the row being shown.
        holder.diconnectDevice.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                DLog.i(TAG, "diconnectDevice");
                ((SwipeListView) activity.findViewById(R.id.currentSwipeDevice)).turnToNormal();

                // The swiped list is reset first. Stopping the service and refreshing the activity
                // happen only for the current device. This adapter does not call
                // notifyDataSetChanged itself, so updated rows come from the activity's refresh.
                if (DeviceManager.getInstance().getCurrentDevice() != null) {
                    if (((BluetoothDevice) getItem(position)).getAddress().equals(DeviceManager.getInstance().getCurrentDevice().getAddress())) {
                        SPPService.getInstance().stop();
                        ((ConnectActivity) activity).freshDeviceList();
                    }
                }
            }
        });

        return convertView;
    }

}
