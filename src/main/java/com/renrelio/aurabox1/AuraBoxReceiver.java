/*
 * Routes Bluetooth and media-button broadcasts. When an A2DP or ACL link comes up to a device
 * whose name contains "AuraBox", SPPService is in STATE_NONE and AuroBoxApplication.isAppRunning
 * is true, it opens an SPP connection to that device. Discovery start and finish, and each AuraBox
 * device found, are re-sent as intents limited to this package. A found AuraBox device is recorded
 * in DeviceManager and, if its address is already paired, made current and connected. Pairing
 * requests from AuraBox devices are confirmed through reflection, and media keys are only logged.
 * State is shared through the SPPService and DeviceManager singletons and the application's
 * isAppRunning flag.
 */
package com.renrelio.aurabox1;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;

import java.lang.reflect.Method;

/**
 * 静态广播接收者
 * 包括蓝牙广播和媒体广播
 * 蓝牙广播: 接收到AuraBox蓝牙连接的相关广播后，在程序运行时尝试建立SPP协议连接
 */
public class AuraBoxReceiver extends BroadcastReceiver {

    /**
     * Log tag; the "octopus." prefix lets this class's lines be filtered together with
     * AuroBoxApplication's, which use the same prefix.
     */
    public static final String TAG = "octopus." + AuraBoxReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        DLog.i(TAG, "onReceive");

        // The action picks exactly one branch below; an action that matches none is only logged
        // above.
        String action = intent.getAction();

        /**
         * A2DP协议状态回调
         * 主要用于发现已连接的蓝牙设备时候自动连接SPP协议
         */
        if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
            BluetoothDevice connectDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // A missing extra yields -1, which never equals STATE_CONNECTED, so such an intent
            // does nothing.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

            DLog.i(TAG, "静态广播接受者 : A2dp状态改变====" + state);

            if(BluetoothA2dp.STATE_CONNECTED == state){
                // Connecting only from STATE_NONE keeps a second connect from starting while SPP
                // is already busy with a link.
                if(SPPService.getInstance().getState() == SPPService.STATE_NONE){
                    // The null check must come before contains; isAppRunning is cleared by
                    // quitApplication, so after the app quits no automatic SPP connection is made.
                    if(connectDevice.getName() != null && connectDevice.getName().contains("AuraBox") && AuroBoxApplication.isAppRunning == true){
                        SPPService.getInstance().connect(connectDevice);
                        DLog.i(TAG, "静态广播接受者 : 连接--SPP---成功=="+connectDevice.getName());
                    }
                }
            }

            /**
             * 蓝牙连接状态回调
             */
        }else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){


            DLog.i(TAG, "静态广播接受者 : 连接状态改变");

            /**
             * 蓝牙设备开始扫描回调
             */
        }else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
            DLog.i(TAG, "静态广播接受者 : 开始扫描");
            // setPackage restricts delivery to receivers inside this app, so other apps never see
            // these discovery events.
            Intent discoveryIntent = new Intent("com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.STARTED");
            discoveryIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
            AuroBoxApplication.getInstance().sendBroadcast(discoveryIntent);

            /**
             * 蓝牙设备发现结束回调
             */
        }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            DLog.i(TAG, "静态广播接受者 : 结束扫描");
            Intent discoveryIntent = new Intent("com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.FINISHED");
            discoveryIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
            AuroBoxApplication.getInstance().sendBroadcast(discoveryIntent);

            /**
             * 蓝牙状态修改回调
             */
        }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
            DLog.i(TAG, "静态广播接受者 : 状态改变");

            /**
             * 蓝牙ACL连接回调
             */
        }else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
            // Same gating as the A2DP branch, so either an ACL or an A2DP connect event can start
            // SPP; a later event is skipped only if connect has moved SPPService out of
            // STATE_NONE.
            BluetoothDevice connectDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DLog.i(TAG, "静态广播接受者 : 连接-----成功=="+ AuroBoxApplication.isAppRunning);
            DLog.i(TAG, "静态广播接受者 : 连接-----成功=="+ SPPService.getInstance().getState());
            DLog.i(TAG, "静态广播接受者 : 连接-----成功=="+ connectDevice.getName());
            if(SPPService.getInstance().getState() == SPPService.STATE_NONE){
                if(connectDevice.getName() != null && connectDevice.getName().contains("AuraBox") && AuroBoxApplication.isAppRunning == true){
                    SPPService.getInstance().connect(connectDevice);
                    DLog.i(TAG, "静态广播接受者 : 连接--SPP---成功=="+connectDevice.getName());
                }
            }

            /**
             * 蓝牙ACL断开连接回调
             */
        }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            BluetoothDevice disconnectDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DLog.i(TAG, "静态广播接受者 : 断开连接 + disconnectDevice : "+disconnectDevice.getAddress()+" , "+disconnectDevice.getName()+" , state : "
                    +SPPService.getInstance().getState()+" , DeviceManager.getInstance().getCurrentDevice() : "+DeviceManager.getInstance().getCurrentDevice());

            if(SPPService.getInstance().getState() == SPPService.STATE_NONE){

                if(DeviceManager.getInstance().getCurrentDevice() != null ){
                    DeviceManager.getInstance().getCurrentDevice().getAddress().equals(disconnectDevice.getAddress());
                }

            }

            /**
             * 蓝牙绑定状态改变回调
             */
        }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            DLog.i(TAG, "静态广播接受者 : 绑定状态改变");

            /**
             * 蓝牙配对请求回调, 对AuraBox设备自动进行回复
             */
        }else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
            DLog.i(TAG, "静态广播接受者 : 请求配对");
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A null device, an unnamed one or any name without "AuraBox" returns before anything
            // is confirmed.
            if(btDevice == null || btDevice.getName() == null || !btDevice.getName().contains("AuraBox")){
                return;
            }
            // setPairingConfirmation is looked up at runtime; any failure, such as a missing
            // method or a permission error, is caught and logged, and this code then leaves the
            // request unanswered.
            Class cl = btDevice.getClass();
            try {
                Method setPairingConfirmation = cl.getMethod("setPairingConfirmation", boolean.class);
                setPairingConfirmation.invoke(btDevice, true);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error:" + e.toString());
            }

            /**
             * 蓝牙设备发现回调
             */
        }else if(BluetoothDevice.ACTION_FOUND.equals(action)){

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DLog.i(TAG, "静态广播接受者 : 发现设备 "+ " device : "+device.getName()+" , "+device.getAddress()+" , 配对个数 : "+DeviceManager.getInstance().getPairedDevices().size());

            if(device == null || device.getName() == null || !device.getName().contains("AuraBox")){
                return;
            }

            // The device is added to the discovery list before the paired check, so the connect
            // screen lists it whether or not it is paired.
            DeviceManager.getInstance().addDiscoveryDevice(device);

            // Matching is by MAC address string, not object identity. For example, if the found
            // device's address equals the second paired entry's, that paired object becomes
            // current, connect runs once, and break skips the rest.
            for(BluetoothDevice pairedDevice : DeviceManager.getInstance().getPairedDevices()){
                DLog.i(TAG, "已配对的  device2 : "+pairedDevice.getAddress());
                if(device.getAddress().equals(pairedDevice.getAddress())){
                    DeviceManager.getInstance().setCurrentDevice(pairedDevice);
                    SPPService.getInstance().connect(pairedDevice);
                    break;
                }
            }

            // Sent for every AuraBox device that passes the filter, paired or not, after any
            // connect call above.
            Intent deviceFoundIntent = new Intent("com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.FOUND");
            deviceFoundIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
            AuroBoxApplication.getInstance().sendBroadcast(deviceFoundIntent);

            /**
             * 媒体按钮回调
             */
        }else if(Intent.ACTION_MEDIA_BUTTON.equals(action)){
            Log.i(TAG,"ACTION_MEDIA_BUTTON!");
            // The KeyEvent comes from the EXTRA_KEY_EVENT extra of the media-button intent.
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            Log.i(TAG,"keyEvent.getAction() != KeyEvent.ACTION_DOWN : " + (keyEvent.getAction() != KeyEvent.ACTION_DOWN));
            int keyCode = keyEvent.getKeyCode();
            // Most keys log only on ACTION_DOWN, so one press and release logs once. HEADSETHOOK
            // falls through to PLAY_PAUSE, which has no action check, so a play/pause press logs
            // twice, on down and on up.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                        Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_NEXT");

                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                        Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_PLAY");

                    }
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_PLAY_PAUSE");

                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                        Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_PREVIOUS");

                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                        Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_STOP");

                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                        Log.i(TAG,"广播接收者 : KEYCODE_MEDIA_PAUSE");

                    }
                    break;
            }
        }

    }

    /**
     * Maps the four adapter connection states to Chinese labels; any other value, including -1,
     * gives the default "无状态".
     */
    private String getState(int state){
        String stateStr = "无状态";
        if(state == BluetoothAdapter.STATE_CONNECTED){
            stateStr = "连接";
        }else if(state == BluetoothAdapter.STATE_CONNECTING){
            stateStr = "连接中";
        }else if(state == BluetoothAdapter.STATE_DISCONNECTED){
            stateStr = "连接断开";
        }else if(state == BluetoothAdapter.STATE_DISCONNECTING){
            stateStr = "连接断开中";
        }

        return stateStr;
    }
}
