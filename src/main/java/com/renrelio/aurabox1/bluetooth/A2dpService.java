/*
 * Obtains the platform's A2DP profile proxy once, through a lazily created singleton, and uses it
 * to drop a device's A2DP link. The constructor requests the proxy asynchronously, and the
 * listener stores it when the service connects. Only after that does a2dpDisconnect act.
 */
package com.renrelio.aurabox1.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.DLog;

import java.lang.reflect.Method;

/**
 * 持有A2DP代理，用于断开A2DP连接
 */
public class A2dpService {


	public static final String TAG = "octopus.A2dpService";

	private  static A2dpService INSTANCE;

	private BluetoothAdapter mBluetooth = null;
	private BluetoothProfile mBluetoothProfile;

	private A2dpService() {
		mBluetooth = BluetoothAdapter.getDefaultAdapter();
		// getProfileProxy returns at once and the proxy arrives later in onServiceConnected, so
		// disconnect calls made before then do nothing.
		mBluetooth.getProfileProxy(AuroBoxApplication.getInstance(), new profileListener(), BluetoothProfile.A2DP);

	}

	public static A2dpService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new A2dpService();
		}

		return INSTANCE;
	}

	public class profileListener implements BluetoothProfile.ServiceListener{

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			DLog.i(TAG, "a2dp连接");
			mBluetoothProfile = proxy;

		}
		@Override
		public void onServiceDisconnected(int profile) {
			DLog.i(TAG, "a2dp断开");

		}
	}

	public void a2dpDisconnect(BluetoothDevice device) {
		if (mBluetoothProfile != null) {
			BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) mBluetoothProfile;
			Class<? extends BluetoothA2dp> clazz = bluetoothA2dp.getClass();
			try {
				Log.i(TAG, "use reflect to disconnect a2dp");
				// The disconnect method is looked up by name at runtime. Any lookup or invocation
				// failure is logged and swallowed, so callers get no signal that the link stayed
				// up.
				Method method = clazz.getMethod("disconnect", BluetoothDevice.class);
				method.invoke(bluetoothA2dp, device);
			} catch (Exception e) {
				Log.e(TAG, "error:" + e.toString());
			}
		}
	}
}
