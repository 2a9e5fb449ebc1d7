/*
 * Lists AuraBox speakers and connects to them over the SPP service. The broadcast receiver is
 * registered in onResume and unregistered in onStop, so discovery, pairing and connection events
 * are handled only while the screen is shown. Most of those events end in freshDeviceList, which
 * rebuilds both list adapters. The refresh button starts discovery and asks the A2DP profile for
 * speakers that are already connected. Tapping a row starts an SPP connection behind a four-second
 * throttle, and the SPP success or fail broadcast dismisses the connecting dialog.
 */
package com.renrelio.aurabox1.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.adapter.DeviceManagerListOnItemClickListener;
import com.renrelio.aurabox1.adapter.ReBluAdapter;
import com.renrelio.aurabox1.adapter.ReBluCurrentAdapter;
import com.renrelio.aurabox1.bluetooth.DeviceDialogManager;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;
import com.renrelio.aurabox1.util.ToastUtils;
import com.renrelio.aurabox1.widget.SwipeListView;

import java.lang.reflect.Method;
import java.util.List;

public class ConnectActivity extends BaseActivity
{
	public static final String TAG = "octopus.ConnectActivity";
	ImageView imagelist;
	/**
	 * Time of the last accepted row tap, read and set only by sendDelay.
	 */
	long lastSendTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect1);
		isLastActivity = true;
		initView();
		setListen();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		DLog.i("lin", "onResume");
		// Registering here pairs with the unregister in onStop, and the list is redrawn each time
		// the screen comes back.
		initContent();
		freshDeviceList();
	}
	
	@Override
	protected void onStop()
	{
		DLog.i("lin", "onStop");
		unregisterReceiver(mReceiver);
		super.onStop();
	}
	
	/**
	 * 初始化
	 */
	private void initContent()
	{
		// These custom action strings must match, character for character, the ones compared in
		// mReceiver. The three Bluetooth constants are system broadcasts for pairing requests,
		// found devices and the end of discovery.
		IntentFilter filter_state = new IntentFilter();
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.STARTED");
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.FINISHED");
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.CONNECT");
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.FOUND");
		filter_state.addAction("com.renrelio.aurabox.activity.ConnectActivity.device.CONNECT");
		filter_state.addAction("com.renrelio.aurabox.activity.ConnectActivity.device.DISCONNECT");
		filter_state.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter_state.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter_state.addAction(BluetoothDevice.ACTION_FOUND);
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS");
		filter_state.addAction("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL");
		registerReceiver(mReceiver, filter_state);
	}
	
	/**
	 * 接收蓝牙广播
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {// 当全部搜索完后触发该条消息
				freshDeviceList();
				DLog.i("lin", "搜索结束");
			} else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.DISCOVERY.STARTED".equals(action)) {
				DLog.i("lin", "搜索");
			} else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.new.device.CONNECT".equals(action)) {// 设备连接
				BluetoothDevice dev = SPPService.getInstance().getDevice();
				DLog.i(TAG, "连接到了新设备 : " + dev.getName() + " , " + dev.getAddress());
				Toast.makeText(getApplicationContext(), StringUtils.getString(R.string.connected_to) + "AuraBox-light", Toast.LENGTH_LONG).show();
				freshDeviceList();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Only devices with a non-null name containing "AuraBox" are added, but the list
				// is refreshed for every found broadcast.
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (dev != null) {
					if (dev.getName() != null && dev.getName().contains("AuraBox")) {

						DeviceManager.addDiscoveryDevice(dev);
					}
				}
				freshDeviceList();
			} else if ("com.renrelio.aurabox.activity.ConnectActivity.device.CONNECT".equals(action)) {// 设备连接
				DLog.i(TAG, "音箱连接设备 :  ACTION_ACL_CONNECTED ");
			} else if ("com.renrelio.aurabox.activity.ConnectActivity.device.DISCONNECT".equals(action)) {
				freshDeviceList();
				DLog.i(TAG, "音箱连接断开设备 :  ACTION_ACL_DISCONNECTED ");
			} else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS".equals(action)) {
				// Closes the connecting dialog opened by a row click before the result is
				// reported.
				DeviceDialogManager.dismissDialog(ConnectActivity.this);
				freshDeviceList();
				Toast.makeText(ConnectActivity.this, R.string.connection_success, Toast.LENGTH_SHORT).show();
			} else if ("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL".equals(action)) {
				DeviceDialogManager.dismissDialog(ConnectActivity.this);
				Toast.makeText(ConnectActivity.this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
				freshDeviceList();
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				DLog.i(TAG, "静态广播接受者 : 请求配对");
				// Pairing requests from devices whose name lacks "AuraBox" are left alone. For the
				// rest, setPairingConfirmation(true) is called by reflection, and any failure is
				// only printed and logged.
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (bluetoothDevice == null || bluetoothDevice.getName() == null
						|| !bluetoothDevice.getName().contains("AuraBox")) {
					return;
				}
				Class<?> deviceClass = bluetoothDevice.getClass();
				try {
					Method setPairingConfirmation = deviceClass.getMethod("setPairingConfirmation", boolean.class);
					setPairingConfirmation.invoke(bluetoothDevice, true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "error:" + e.toString());
				}
			}
		}
	};
	
	/**
	 * Calls cancelPairingUserInput on the device by reflection and returns its result, or false
	 * when the lookup or the call throws.
	 */
	public boolean cancelPairingUserInput(BluetoothDevice device)
	{
		Boolean returnValue = false;
		try {
			Method cancelMethod = device.getClass().getMethod("cancelPairingUserInput");
			returnValue = (Boolean) cancelMethod.invoke(device);
		} catch (Exception e) {
		}
		return returnValue.booleanValue();
	}

	private ReBluAdapter swipeAdater;
	private SwipeListView swipeDeviceList;
	
	private ReBluCurrentAdapter currentDeviceAdapter;
	private SwipeListView swipeCurrentDevice;
	
	/**
	 * 设置监听
	 */
	private void setListen()
	{
		imagelist.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				menu.showMenu();
			}
		});
		refresh.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Discovery results arrive later through ACTION_FOUND and
				// ACTION_DISCOVERY_FINISHED in mReceiver, and the A2DP query reports back through
				// proxyListener.
				DeviceManager.startDiscovery(ConnectActivity.this);
				
				getA2dpConnectDevice();
			}
		});
		
		disconnect.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				SPPService.getInstance().stop();
				freshDeviceList();
			}
		});
		
		swipeDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // A click while a row's delete action is showing only closes it. Otherwise
                // sendDelay lets through at most one connect attempt every four seconds.
                if (swipeDeviceList.canClick())
                {
                    if (swipeDeviceList.getIsDelectShow())
                    {
                        swipeDeviceList.turnToNormal();
                    }else
                    {
                        if (sendDelay(System.currentTimeMillis()))
                        {
                            BluetoothDevice device = (BluetoothDevice) swipeAdater.getItem(position);
                            // Tapping the device that is already current and connected only shows
                            // a toast. Any other row, including the current device when the link
                            // is down, closes any open dialog, shows the connecting dialog and
                            // starts an SPP connection.
                            if (DeviceManager.getInstance().getCurrentDevice() != null && device.getAddress().equals(DeviceManager.getInstance().getCurrentDevice().getAddress())&&
                                    SPPService.getInstance().getState() == SPPService.STATE_CONNECTED)
                            {
                                ToastUtils.showLongToast(StringUtils.getString(R.string.connection_already));
                            }else
                            {
                                DeviceDialogManager.dismissDialog(ConnectActivity.this);
                                DeviceDialogManager.showConnectingDialog(ConnectActivity.this, true);
                                SPPService.getInstance().connect(device);
                            }
                        }
                    }
                }

            }
        });
		
		swipeCurrentDevice.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                if (swipeCurrentDevice.canClick())
                {
                    if (swipeCurrentDevice.getIsDelectShow())
                    {
                    	swipeCurrentDevice.turnToNormal();
                    }else
                    {
                        if (sendDelay(System.currentTimeMillis()))
                        {
                            BluetoothDevice device = (BluetoothDevice) currentDeviceAdapter.getItem(position);
                            // Unlike the list above, this test skips the SPP state, because
                            // freshDeviceList shows this row only while the current device is
                            // connected.
                            if (DeviceManager.getInstance().getCurrentDevice() != null && device.getAddress().equals(DeviceManager.getInstance().getCurrentDevice().getAddress()))
                            {
                                ToastUtils.showLongToast(StringUtils.getString(R.string.connection_already));
                            }else
                            {
                                DeviceDialogManager.dismissDialog(ConnectActivity.this);
                                DeviceDialogManager.showConnectingDialog(ConnectActivity.this, true);
                                SPPService.getInstance().connect(device);
                            }
                        }
                    }
                }

            }
        });
	}
	
	
	Menu menu;
	ImageView refresh;
	
	/**
	 * 初始化控件
	 */
	private void initView()
	{
		swipeCurrentDevice = (SwipeListView)findViewById(R.id.currentSwipeDevice);
		swipeDeviceList = (SwipeListView)findViewById(R.id.swipe_device_list);
		imagelist = (ImageView) findViewById(R.id.image_list);
		refresh = (ImageView) findViewById(R.id.refresh);
		menu = new Menu(this);
		disconnect = (Button) findViewById(R.id.disconnect);
		// Fills the lists once at creation; onResume fills them again after registering the
		// receiver.
		freshDeviceList();
	}
	
	private Button disconnect;
	
	/**
	 * 刷新蓝牙列表
	 */
	public void freshDeviceList()
	{
	    // A new adapter is built on every call rather than the old one being updated.
	    swipeAdater = new ReBluAdapter(this);
        swipeDeviceList.setAdapter(swipeAdater);

        // The current device row is shown only when DeviceManager has a current device and
        // SPPService reports STATE_CONNECTED. Otherwise the row is removed from the layout with
        // GONE, and its previous adapter is left in place.
        if (DeviceManager.getInstance().getCurrentDevice() != null
				&& SPPService.getInstance().getState() == SPPService.STATE_CONNECTED) {
        	currentDeviceAdapter = new ReBluCurrentAdapter(this, DeviceManager.getInstance().getCurrentDevice());
        	swipeCurrentDevice.setAdapter(currentDeviceAdapter);

			swipeCurrentDevice.setVisibility(View.VISIBLE);
		}else
        {
            swipeCurrentDevice.setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	public void getA2dpConnectDevice() {// 获取 A2DP 已连接设备
		// getProfileProxy answers asynchronously, through proxyListener.onServiceConnected.
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(AuroBoxApplication.getInstance(), proxyListener, BluetoothProfile.A2DP);
	}
	
	private DeviceManagerListOnItemClickListener listener;
	/**
	 * Reads the connected A2DP devices and closes the proxy straight after. It then adds only the
	 * first device whose name contains "AuraBox" to DeviceManager and returns.
	 */
	private BluetoothProfile.ServiceListener proxyListener = new BluetoothProfile.ServiceListener() {
		
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (proxy != null) {
				List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
				BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
				if (connectedDevices != null) {
					for (int i = 0; i < connectedDevices.size(); i++) {
						BluetoothDevice device = connectedDevices.get(i);
						if (device.getName() != null && device.getName().contains("AuraBox")) {
							DeviceManager.addDiscoveryDevice(device);
							return;
						}
					}
				}
			}
			
		}
		
		@Override
		public void onServiceDisconnected(int profile) {
		}
	};
	
	/**
	 * Returns true at most once per 4000 ms and then restarts the window from the current clock.
	 * lastSendTime starts at 0, so the first tap passes. After a pass at 7000 ms, a tap at 10000
	 * ms gives 3000 and is refused, while one at 11000 ms gives 4000 and passes.
	 */
	private boolean sendDelay(long current)
	{
		if (current - lastSendTime >= 4000)
		{
			lastSendTime = System.currentTimeMillis();
			return true;
		}else
		{
			return false;
		}
	}
}
