/*
 * Tracks the Bluetooth devices this app cares about: bonded ones, ones found by the current scan,
 * and the one currently in use. Devices are kept only when their name contains a fixed substring,
 * and found devices are deduplicated by address. startDiscovery clears the found list, shows the
 * search dialog and starts the adapter scan, while addDiscoveryDevice adds scan results one at a
 * time.
 */
package com.renrelio.aurabox1.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.renrelio.aurabox1.Constant;
import com.renrelio.aurabox1.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 管理蓝牙设备的搜索、已配对设备和当前设备
 */
public class DeviceManager {

    public static final String TAG = "octopus.DeviceManager";

    private static DeviceManager INSTANCE;
    /**
     * Static and set only by startDiscovery and getPairedDevices, so stopDiscovery does nothing
     * until one of them has run.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice currentDevice;
    private List<BluetoothDevice> pairedDevices;
    private List<BluetoothDevice> discoveryDevices;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceManager();
            // The first call creates an empty scan list and fills the bonded list from the
            // adapter.
            INSTANCE.setDiscoveryDevices(new ArrayList<BluetoothDevice>());
            INSTANCE.getPairedDevices();
        }

        return INSTANCE;
    }

    public static void stopDiscovery() {
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    public static void startDiscovery(Activity activity) {
        DLog.i(TAG, "开始搜索");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (INSTANCE != null) {
            if (INSTANCE.discoveryDevices != null) {
                // Clearing is skipped when no instance exists yet, since the list is created only
                // in getInstance.
                INSTANCE.discoveryDevices.clear();
            }
        }

        // When the adapter is off, the system enable prompt is launched with
        // Constant.REQUEST_ENABLE_BT. The method then goes on to show the dialog and start
        // scanning without waiting for the result.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                DLog.i(TAG, "蓝牙模块关闭, 打开蓝牙模块");
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(intent, Constant.REQUEST_ENABLE_BT);
            }
        }
        if (mBluetoothAdapter.isDiscovering()) {
            DLog.i(TAG, "蓝牙模块正在扫描, 取消扫描");
            mBluetoothAdapter.cancelDiscovery();
        }
        DeviceDialogManager.showDiscoveryDialog(activity, true);
        DLog.i(TAG, "蓝牙模快开始扫描");
        mBluetoothAdapter.startDiscovery();
    }

    public BluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(BluetoothDevice currentDevice) {
        this.currentDevice = currentDevice;
    }

    public List<BluetoothDevice> getPairedDevices() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded list is rebuilt on every call. Devices whose name is null or empty are
        // dropped, and those whose name contains the fixed substring are kept.
        Set<BluetoothDevice> pairedDeviceSet = mBluetoothAdapter.getBondedDevices();
        pairedDevices = new ArrayList<>();
        if (pairedDeviceSet.size() > 0) {

            for (BluetoothDevice device : pairedDeviceSet) {
                if(device.getName() == null || "".equals(device.getName())){
                    continue;
                }
                if(device.getName().contains("AuraBox")) {
                    pairedDevices.add(device);
                }
            }
        }
        return pairedDevices;
    }

    public void setPairedDevices(List<BluetoothDevice> pairedDevices) {
        this.pairedDevices = pairedDevices;
    }

    public List<BluetoothDevice> getDiscoveryDevices() {
        return discoveryDevices;
    }

    public void setDiscoveryDevices(List<BluetoothDevice> discoveryDevices) {
        this.discoveryDevices = discoveryDevices;
    }

    public static boolean addDiscoveryDevice(BluetoothDevice device) {
        if (device == null || device.getName() == null || !device.getName().contains("AuraBox") || device.getAddress() == null) {
            return false;
        } else {
            boolean isNew = true;
            // Calling getInstance here guarantees INSTANCE exists before the add below. A device
            // is new only when no listed device has the same address, so a second report of one
            // address returns false.
            for (BluetoothDevice listDevice : DeviceManager.getInstance().discoveryDevices) {
                if (device.getAddress().equals(listDevice.getAddress())) {
                    isNew = false;
                }
            }
            if (isNew) {
                INSTANCE.discoveryDevices.add(device);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return "DeviceManager [currentDevice=" + currentDevice + ", pairedDevices=" + pairedDevices
                + ", discoveryDevices=" + discoveryDevices + "]";
    }
}
