/*
 * Lists bonded and discovered Bluetooth devices, reacts to Bluetooth and SPP-connection
 * broadcasts, and moves on to LightActivity once a link is up. onCreate checks permissions, jumps
 * straight to LightActivity when DeviceManager already holds a current device and SPPService
 * reports STATE_CONNECTED, then builds the views, registers mReceiver and asks for the A2DP proxy.
 * proxyListener hands the first connected A2DP device with a matching name to SPPService.connect.
 * ACTION_FOUND feeds DeviceManager's discovery list and rebuilds the list view. A success
 * broadcast or a MSG_DEVICE_NAME message on mHandler leads to goHomeActivity, which finishes this
 * activity. mReceiver is registered in initData and unregistered in onDestroy.
 */
package com.renrelio.aurabox1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.Constant;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.BluetoothDeviceListAdapter;
import com.renrelio.aurabox1.adapter.BluetoothDeviceListOnItemClickListener;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.sqlite.PrepareDatabase;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.PermissionUtils;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceConnectActivity extends BaseActivity {

    public static final String TAG = "octopus.DeviceConnectActivity";
    public static final int MESSAGE_DISMISS_DIALOG = 0x100;
    private BluetoothAdapter mBluetoothAdapter;
    private ListView device_list;
    /**
     * Created empty in initData and refilled from the adapter's bonded set by freshDeviceList; the
     * list adapter is given this same list, so clearing it and notifying empties the bonded
     * section on screen.
     */
    private List<BluetoothDevice> pairedDevices;

    private BluetoothDeviceListAdapter adapter;
    private BluetoothDeviceListOnItemClickListener listener;

    // 与SPP有联系
    private SPPService sppService;
    /**
     * Filled from MSG_DEVICE_NAME and used as the prefix of the MSG_READ toast; it stays null
     * until a name message arrives.
     */
    private String connectedNameStr;

    /**
     * Non-cancelable progress dialog built in initViews; compareVersion shows it while the
     * database is prepared, and only a MESSAGE_DISMISS_DIALOG message or onDestroy closes it.
     */
    private ProgressDialog dialog;

    private PrepareDatabase prepareData;

    private AlertDialog dialog2;
    private Dialog updateDialog;

    /**
     * 广播接收processing
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DLog.i(TAG, "搜索结束 ------------: ");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                DLog.i(TAG, "搜索开始 : ");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                DLog.i(TAG, "连接到了新设备 : ");
                SPPService.getInstance().getDevice();
                // Only logs here; navigation after a connection goes through the SPP success
                // broadcast or MSG_DEVICE_NAME instead.
                if (!SharedPerferenceUtils.getIsUpdateDeviceSoftware()) {
                    DLog.i(TAG, "跳转到主界面 : ");
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                DLog.i(TAG, "静态广播接受者 : 发现设备  device : " + device.getName() + " , " +
                        device.getAddress() + " , 配对个数 : " +
                        DeviceManager.getInstance().getPairedDevices().size());

                // Only devices whose name contains the filter string join the discovery list, but
                // the list view is rebuilt on every ACTION_FOUND, so bonded devices are re-read
                // even when an unrelated device is found.
                if (device != null && device.getName() != null && device.getName().contains
                        ("AuraBox")) {
                    DeviceManager.addDiscoveryDevice(device);
                }
                freshDeviceList();
            } else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS".equals(action)) {
                // Both SPP results first close DeviceDialogManager's dialog; success leaves for
                // LightActivity, while failure keeps the user here with a toast.
                DeviceDialogManager.dismissDialog(DeviceConnectActivity.this);
                goHomeActivity();
            } else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL".equals(action)) {
                DeviceDialogManager.dismissDialog(DeviceConnectActivity.this);
                Toast.makeText(DeviceConnectActivity.this, R.string.connected_failed, Toast
                        .LENGTH_SHORT).show();
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                DLog.i(TAG, "静态广播接受者 : 请求配对");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice
                        .EXTRA_DEVICE);
                // Pairing is auto-confirmed only for a device this activity already knows by
                // address; requests from any other device are left alone.
                if (!isKnownAuraBoxDevice(device)) {
                    return;
                }
                // setPairingConfirmation is called through reflection; any exception is printed
                // and swallowed, so the request is then not confirmed by this code.
                Class cl = device.getClass();
                try {
                    Method method = cl.getMethod("setPairingConfirmation", boolean.class);
                    method.invoke(device, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 只对本应用发现或选中的 AuraBox 设备自动确认配对
     */
    private boolean isKnownAuraBoxDevice(BluetoothDevice device) {
        // Matching compares address strings, not object identity. A null device or address gives
        // false; an address equal to the current device's returns true before the discovery list
        // is scanned.
        if (device == null || device.getAddress() == null) {
            return false;
        }
        BluetoothDevice current = DeviceManager.getInstance().getCurrentDevice();
        if (current != null && device.getAddress().equals(current.getAddress())) {
            return true;
        }
        for (BluetoothDevice known : DeviceManager.getInstance().getDiscoveryDevices()) {
            if (known != null && device.getAddress().equals(known.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created with the no-argument constructor during field initialization, so it is bound to the
     * thread that builds the activity. The database worker threads in compareVersion post
     * MESSAGE_DISMISS_DIALOG here so the dialog is dismissed on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case Constant.MSG_DEVICE_NAME:// 设置已经连接设备名称
                    connectedNameStr = msg.getData().getString("connect_device_name");

                    // The isFinishing check keeps the dialog from being dismissed after the
                    // activity has begun to finish.
                    if (dialog != null && DeviceConnectActivity.this != null && !DeviceConnectActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.connected_to) + connectedNameStr, Toast.LENGTH_LONG).show();
                    goHomeActivity();
                    break;
                case Constant.MSG_READ:// 接收数据
                    byte[] readBuf = (byte[]) msg.obj;
                    // readMessage covers only the first arg1 bytes, while the toast and log below
                    // hex-encode the whole readBuf.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    ToastUtils.showLongToast(connectedNameStr + ":  " + StringUtils.getHex(readBuf));
                    DLog.i(TAG, "收到数据 : " + StringUtils.getHex(readBuf));

                    break;
                case Constant.MESSAGE_DISMISS_DIALOG:// 关闭初始化对话框
                    if (dialog != null && DeviceConnectActivity.this != null && !DeviceConnectActivity.this.isFinishing()) {
                        dialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_device_connect);
        // The request is asynchronous; its outcome arrives in onRequestPermissionsResult, not in
        // the checks later in onCreate.
        if (!PermissionUtils.getSingleton().hasAllPermissions(this)) {
            PermissionUtils.getSingleton().requestPermissions(this);
        }
        AuroBoxApplication.isAppRunning = true;
        isLastActivity = true;

        DLog.i(TAG, "DeviceManager.getInstance() : " + DeviceManager.getInstance().toString
                ());
        // goHomeActivity calls finish but onCreate keeps running, so views and the receiver are
        // still set up and onDestroy can unregister mReceiver.
        if (DeviceManager.getInstance().getCurrentDevice() != null && SPPService.getInstance()
                .getState() == SPPService.STATE_CONNECTED) {
            goHomeActivity();
        }
        initViews();
        initData();

        // The A2DP proxy is queried only if permissions were already granted at creation; granting
        // them later through the dialog does not trigger this call again.
        if (PermissionUtils.getSingleton().hasAllPermissions(this)) {
            getA2dpConnectDevice();
        }
    }

    /**
     * Compares the running app version with the stored one. Example: stored "1.0", running "1.1":
     * "1.1" is saved, the progress dialog shown and a worker thread prepares the database; when
     * both are equal nothing happens and no dialog appears.
     */
    private void compareVersion() {
        String oldVersion;
        String newVersion = AuroBoxApplication.getInstance().getVersion();
        oldVersion = SharedPerferenceUtils.getAppVersion();
        DLog.i(TAG, "version : " + newVersion + " , sp_version : " + oldVersion);
        // 如果app版本号改变，则说明发生过升级, 每次安装后， 应用启动后需要将版本更新，然后数据库拷贝后将version改变
        if (!newVersion.equals(oldVersion)) {
            // 将新版本存入
            SharedPerferenceUtils.saveAppVersion(newVersion);

            // Relies on initViews having built dialog; only the worker's MESSAGE_DISMISS_DIALOG
            // closes it, since it is not cancelable.
            dialog.show();

            // 判断数据库是否存在
            boolean dbExist = PrepareDatabase.checkDataBase();
            // No database yet means a full copy via prepareDataBase; an existing one goes through
            // prepareAddDataBase instead. Both run off the UI thread and end by posting to
            // mHandler.
            if (!dbExist) {
                DLog.i(TAG, "数据库不存在, 直接拷贝");
                // 如果不存在，则拷贝整个数据库
                new Thread() {
                    @Override
                    public void run() {
                        PrepareDatabase.prepareDataBase();
                        Message message = new Message();
                        message.what = Constant.MESSAGE_DISMISS_DIALOG;
                        mHandler.sendMessage(message);
                    }
                }.start();
            } else {
                DLog.i(TAG, "数据库存在对比数据库");
                new Thread() {
                    @Override
                    public void run() {
                        PrepareDatabase.prepareAddDataBase();
                        Message message = new Message();
                        message.what = Constant.MESSAGE_DISMISS_DIALOG;
                        mHandler.sendMessage(message);
                    }
                }.start();

            }
        }
    }

    private void initViews() {
        device_list = (ListView) findViewById(R.id.device_list);
        // A theme id of 0 lets ProgressDialog use the context's default dialog theme.
        dialog = new ProgressDialog(DeviceConnectActivity.this, 0);
        dialog.setMessage(StringUtils.getString(R.string.init));
        dialog.setCancelable(false);
    }

    private void initData() {
        sppService = SPPService.getInstance();

        // 动态注册广播接收器
        IntentFilter actionFilter = new IntentFilter();
        // Everything goes into filter; it is the one registered with mReceiver, so new actions
        // must be added to it.
        IntentFilter filter = new IntentFilter();
        // 搜索开始
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // 搜索结束
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // 手机上任意设备连接
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // 找到设备
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 请求配对
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // 当连接成功
        filter.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS");
        // 当连接失败
        filter.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL");
        // 注册广播接收
        registerReceiver(mReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        pairedDevices = new ArrayList<>();
    }

    /**
     * refresh the devices
     */
    private void freshDeviceList() {
        // pairedDevices is refilled with the bonded devices on every refresh.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        // Clearing before re-adding keeps a device from appearing twice across refreshes.
        pairedDevices.clear();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                pairedDevices.add(device);
                DLog.i(TAG, "已配对的设备 : " + device.getName() + " , " + device.getAddress());
            }
        }

        // A snapshot copy of DeviceManager's discovery list, so devices added later appear only
        // after the next refresh.
        List<BluetoothDevice> discoveryDevices = new ArrayList<>();
        for (BluetoothDevice device : DeviceManager.getInstance().getDiscoveryDevices()) {
            discoveryDevices.add(device);
        }

        // A new adapter and listener are built on every refresh instead of notifying the old
        // adapter; the listener is recreated because it is constructed with the adapter.
        adapter = new BluetoothDeviceListAdapter(pairedDevices, discoveryDevices);
        device_list.setAdapter(adapter);
        listener = new BluetoothDeviceListOnItemClickListener(adapter, this);
        device_list.setOnItemClickListener(listener);
    }

    /**
     * Button click event response
     *
     * @param view
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bluetooth_discover:
                // Without permissions the click only requests them; with them it prepares
                // directories, checks the version and database, refreshes the list, then starts
                // discovery in that order.
                if (!PermissionUtils.getSingleton().hasAllPermissions(this)) {
                    PermissionUtils.getSingleton().requestPermissions(this);
                } else {
                    FileUtils.prepareDirs();
                    compareVersion();
                    freshDeviceList();
                    DeviceManager.startDiscovery(this);
                }
                break;
            case R.id.enter_home:
                goHomeActivity();
                break;
        }
    }

    /**
     * 清空设备列表
     */
    private void clearDevices() {
        pairedDevices.clear();
        // Needs adapter to exist, i.e. freshDeviceList must have run at least once before this.
        adapter.notifyDataSetChanged();
    }

    /**
     * 扫描新设备
     */
    private void startDiscovery() {
        clearDevices();
        // enableBluetooth only launches the system request and returns, so the adapter may still
        // be off when discovery is started below.
        if (!mBluetoothAdapter.isEnabled()) {
            enableBluetooth();
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        try {
            // Blocks the calling thread for 2000 ms between cancelling and restarting discovery.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mBluetoothAdapter.startDiscovery();
    }

    private void enableBluetooth() {
        // 检测 bluetooth 可用，引导打开
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, Constant.REQUEST_ENABLE_BT);
        }
    }


    /**
     * 发送数据
     *
     * @param message
     */
    private void sendMessage(String message) {
        // 检查是否已经连接
        if (sppService.getState() != SPPService.STATE_CONNECTED) {
            // When not connected, the user gets a toast and nothing is written.
            ToastUtils.showLongToast(StringUtils.getString(R.string.bluetooth_not_connected));
            return;
        }

        // 如果存在，则读取并转换
        if (message.length() > 0) {
            // 获取字符串并转换
            byte[] send = message.getBytes();
            sppService.write(send);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * jump to home activity
     */
    private void goHomeActivity() {
        // finish after startActivity removes this activity, so returning from LightActivity does
        // not come back to this screen.
        final Intent intent = new Intent(getApplicationContext(), LightActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData.
        unregisterReceiver(mReceiver);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringUtils.getString(R.string.bluetooth_update_tittle));
        builder.setMessage(StringUtils.getString(R.string.bluetooth_update_message));
        // Yes sends the update command and clears the update flag before dismissing, so the
        // dismiss listener below then sees false and stays here.
        builder.setPositiveButton(StringUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DLog.i(TAG, "发送升级命令");
                SPPService.getInstance().write(CmdManager.getIsDeviceUpdateCmd(true));
                SharedPerferenceUtils.saveIsUpdateDeviceSoftware(false);
                dialog.dismiss();
                DeviceDialogManager.dismissDialog(DeviceConnectActivity.this);
            }
        });
        // No only dismisses; the flag is still true, so the dismiss listener sends the user to
        // LightActivity.
        builder.setNegativeButton(StringUtils.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one showDialog triggers before
                // re-showing, so going home depends only on the flag at that moment.
                if (SharedPerferenceUtils.getIsUpdateDeviceSoftware()) {
                    goHomeActivity();
                }
            }
        });
    }

    // 对话框
    private void showDialog() {
        boolean isNeedUpdate = SharedPerferenceUtils.getIsUpdateDeviceSoftware();
        DLog.i(TAG, "是否需要弹出对话框 : " + isNeedUpdate + " , SPPService.getInstance().getState() : " + SPPService.getInstance()
                .getState());
        // The update prompt needs both the stored update flag and a live SPP connection; either
        // one missing returns silently.
        if (!isNeedUpdate || SPPService.getInstance().getState() != SPPService.STATE_CONNECTED) {
            return;
        }
        if (updateDialog != null) {
            // Dismissing an existing dialog fires its dismiss listener, which with the flag still
            // true calls goHomeActivity before the dialog is shown again.
            updateDialog.dismiss();
        } else {
            initDialog();
        }
        updateDialog.show();
    }

    public void getA2dpConnectDevice(){
        // The proxy arrives asynchronously in proxyListener.onServiceConnected; nothing here waits
        // for it.
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(AuroBoxApplication.getInstance(),
                proxyListener,
                BluetoothProfile.A2DP);
    }

    /**
     * 监听代理设备， 当配对且链接成功时开始连接设备
     */
    private BluetoothProfile.ServiceListener proxyListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            if (null == bluetoothProfile) {
                return;
            }
            // The device list is read before closing the proxy, since the proxy object is released
            // right after.
            List<BluetoothDevice> connectedDevices = bluetoothProfile.getConnectedDevices();
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, bluetoothProfile);
            if (null == connectedDevices) {
                return;
            }
            // Only the first connected device whose name matches is used; break skips the rest.
            for (int m = 0; m < connectedDevices.size(); m++) {
                BluetoothDevice bluetoothDevice = connectedDevices.get(m);
                String name = bluetoothDevice.getName();
                if (name != null && name.contains("AuraBox")) {
                    // Setting the current device before connect lets isKnownAuraBoxDevice accept a
                    // pairing request from it during the connection.
                    DeviceManager.getInstance().setCurrentDevice(bluetoothDevice);
                    SPPService.getInstance().connect(bluetoothDevice);
                    DeviceManager.addDiscoveryDevice(bluetoothDevice);
                    break;
                }
            }

        }

        @Override
        public void onServiceDisconnected(int i) {
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        checkAndStartSystemPermission(permissions, grantResults, this);
    }

    public void checkAndStartSystemPermission(@NonNull String[] permissions,
                                              @NonNull int[] grantResults, Activity activity) {
        String missingPermission = "";
        // Any single denied result sets a non-empty marker; all granted, or an empty grantResults
        // array, leaves it empty and shows nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                missingPermission = "123";
            }
        }

        // The marker only decides whether the dialog opens; its text is passed on but the dialog
        // shows a fixed message.
        if (!"".equals(missingPermission)) {
            showMissingPermissionDialog(missingPermission, activity);
        }
    }

    /**
     * 显示提示信息
     */
    private void showMissingPermissionDialog(String missingPermission, final Activity activity) {
        new AlertDialog.Builder(this)
                .setMessage("Need Permission Storage and GPS")
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // OK dismisses the dialog on the UI thread and opens the app's
                                // settings screen through PermissionUtils so permissions can be
                                // granted there.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });
                                PermissionUtils.getSingleton().startAppSettings(activity);
                            }
                        }).create().show();
    }

}
