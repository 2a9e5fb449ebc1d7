/*
 * Keeps one Bluetooth RFCOMM link to a device and runs its traffic on worker threads behind a
 * lazily created singleton. connect() stops any old threads and starts a ConnectThread, which
 * blocks on the socket connect and then passes the socket to connected(). connected() starts a
 * ConnectedThread that feeds every read into SppDecodeHolder.decodeData, publishes the device and
 * sends broadcasts. Callers send bytes through write(), which only works in STATE_CONNECTED.
 * myState and the two thread references are shared with the workers and changed under the instance
 * lock. A broadcast receiver also turns a shake listener on or off, and each accepted shake sends
 * a level command.
 */
package com.renrelio.aurabox1.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.adapter.ShakeListener;
import com.renrelio.aurabox1.bluetooth.update.FileService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.NetworkUtils;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * SPP服务类
 */
public class SPPService {

    public static final String TAG = "octopus.SPPService";
    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord when ConnectThread builds its
     * socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * write() and the shake receiver act only in STATE_CONNECTED, so any other state stops
     * outgoing traffic.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    private static SPPService INSTANCE;
    ShakeListener mShakeListener = null;
    /**
     * Time in milliseconds of the last accepted shake send. It starts at 0, so the first shake
     * always passes the 300 ms check.
     */
    long lastSendTime;
    shakeLitener shake;
    /**
     * Counts failed connect attempts in a row. Only a successful socket connect resets it to 0.
     */
    private int retryCount=0;
    private final BluetoothAdapter btAdapter;
    private ConnectThread myConnectThread;
    private ConnectedThread myConnectedThread;
    private int myState;
    /**
     * Last device given to connect(). Failed attempts retry with it, and stop() clears it.
     */
    private BluetoothDevice device;


    /**
     * On ACTION_SHAKE it creates the listener and its callback once, then reuses them. Listening
     * starts only when the shake-mode setting is on and the link is connected. In every other case
     * it stops. connected() sends this broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.i("TTTT","action=="+action+"s-s-s=="+SharedPerferenceUtils.getShakeMode());
            if ("com.renrelio.aurabox.connect.ACTION_SHAKE".equals(action)) {
                if (mShakeListener == null) {
                    mShakeListener = new ShakeListener(application);
                }
                if(shake==null){
                    shake = new shakeLitener();
                }
                if(SharedPerferenceUtils.getShakeMode() && myState == STATE_CONNECTED){
                    mShakeListener.setOnShakeListener(shake);
                    mShakeListener.start();
                }else{
                    mShakeListener.stop();
                }
            }
        }
    };
    /**
     * Assigned in the constructor before initReceiver registers through it. The receiver also uses
     * it to build the ShakeListener.
     */
    Application application ;

    /* 摇一摇的数据发送使用的时间戳 */
    private boolean sendDelay(long pmCurrentTime){
        // Example: if lastSendTime is 1000 and a shake arrives at 1250, the gap is 250 and the
        // shake is rejected. At 1300 it is accepted, and lastSendTime is set from the clock again.
        if (pmCurrentTime-lastSendTime >= 300){
            lastSendTime = System.currentTimeMillis();
            return true;
        }else{
            return false;
        }

    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renrelio.aurabox.connect.ACTION_SHAKE");
        application.registerReceiver(receiver, intentFilter);
    }



    /* 单例模式 */
    private SPPService() {
        // Used only to call cancelDiscovery before each connect attempt.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        myState=STATE_NONE;
        application = AuroBoxApplication.getInstance();
        initReceiver();
    }

    /**
     * Created on the first call and returned unchanged after that.
     */
    public static SPPService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SPPService();
        }
        return INSTANCE;
    }

    /* 设置状态 */
    private synchronized void setState(int state) {
        myState = state;
    }

    /* 返回状态 */
    public synchronized int getState() {
        return myState;
    }

    /* 停止所有的线程  */
    public synchronized void stopAllThread() {
		// cancel() closes the socket, which unblocks the thread's blocking connect or read.
		// Nulling the field lets a failing ConnectThread see that it is no longer current and
		// return without retrying.
		if (myConnectThread != null) {
			myConnectThread.cancel();
			myConnectThread = null;
		}

		if (myConnectedThread != null) {
            myConnectedThread.cancel();
            myConnectedThread = null;
        }

        setState(STATE_NONE);
    }

    /* 连接设备 */
    public synchronized void connect(BluetoothDevice pmDevice) {

        // Saved before the old threads stop, so the retry path in ConnectThread reconnects to this
        // device.
        device = pmDevice;

        DLog.i(TAG, "connect : " + pmDevice.getName() + " , " + pmDevice.getAddress() + " , state : " + myState);

        // Runs under the same lock as this method, and leaves STATE_NONE until the new thread's
        // run() sets STATE_CONNECTING.
        stopAllThread();

        DLog.i(TAG, "关闭不必要的线程成功 : " + pmDevice.getName() + " , " + pmDevice.getAddress() + " , state : " + myState);


        myConnectThread = new ConnectThread(pmDevice);
        myConnectThread.start();
    }

    /* 已经连接上 */
    public synchronized void connected(BluetoothSocket pmBtSocket, BluetoothDevice pmDevice) {

        DLog.i(TAG, "connected(BluetoothSocket socket, BluetoothDevice device)");

		/* 把线程都清空 */
        if (myConnectThread != null) {
            myConnectThread.cancel();
            myConnectThread = null;
        }


        if (myConnectedThread != null) {
            myConnectedThread.cancel();
            myConnectedThread = null;
        }

        // The new thread takes over the socket and closes it in its cancel().
        myConnectedThread = new ConnectedThread(pmBtSocket);
        myConnectedThread.start();

        DLog.i(TAG, "设置 当前设备 device : " + pmDevice + " , " + pmDevice.getName());
        DeviceManager.getInstance().setCurrentDevice(pmDevice);
        DLog.i(TAG, "设置 当前设备 device 完毕 : : " + DeviceManager.getInstance().getCurrentDevice() + " , " + pmDevice.getName());

        // Must come before the update-address write, which write() drops in any other state, and
        // before the ACTION_SHAKE broadcast below, because the receiver starts the shake listener
        // only in STATE_CONNECTED.
        setState(STATE_CONNECTED);
        // Update information is prepared and its command is sent only while Wi-Fi is active.
        if (NetworkUtils.isWiFiActive(application)) {
            FileService.getInstance().prepareUpdateInfo();
            write(CmdManager.getUpdateUrlCmd());
        }

        Intent intent = new Intent("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.SUCCESS");
        // The package restriction limits the success broadcast to this application's receivers.
        intent.setPackage(AuroBoxApplication.getInstance().getPackageName());
        AuroBoxApplication.getInstance().sendBroadcast(intent);
        application.sendBroadcast(new Intent("com.renrelio.aurabox.connect.ACTION_SHAKE"));
    }

    /* 断开连接 */
    public synchronized void stop() {

        DLog.i(TAG, "SPPService 断开连接");
        if (myConnectThread != null) {
            myConnectThread.cancel();
            myConnectThread = null;
        }

        if (myConnectedThread != null) {
            myConnectedThread.cancel();
            myConnectedThread = null;
        }

        if (device != null) {
            DLog.i(TAG, "SPPService 断开连接removeBind");
            device = null;
        }

        DeviceManager.getInstance().setCurrentDevice(null);
        setState(STATE_NONE);
    }


    /* 写数据 */
    public void write(byte[] pmBytes) {
        ConnectedThread r;

        // The thread reference is taken under the lock, but the blocking stream write runs outside
        // it. Bytes passed in any state other than STATE_CONNECTED are dropped without notice.
        synchronized (this) {
            if (myState != STATE_CONNECTED) return;
            r = myConnectedThread;
        }

        r.write(pmBytes);
    }

    /**
     * @return the device
     */
    public BluetoothDevice getDevice() {
        return device;
    }


	/* 取消弹出框 */
    public boolean cancelPairingUserInput(BluetoothDevice device) {
        Boolean returnObject = false;
        try {
            Method creMethod = device.getClass().getMethod("cancelPairingUserInput");
            returnObject = (Boolean) creMethod.invoke(device);
        } catch (Exception e) {
        }

        return returnObject.booleanValue();
    }

    /* 绑定 */
    public boolean createBond(BluetoothDevice btDevice) {
        Boolean returnObject = false;
        try {
            Method creMethod = btDevice.getClass().getMethod("createBond");
            returnObject = (Boolean) creMethod.invoke(btDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnObject.booleanValue();
    }

    /* 解除绑定 */
    public void removeBind(BluetoothDevice device) {
        Class clazz = device.getClass();
        Method removeBondMethod = null;
        try {
            DLog.i(TAG, "use reflect to connect a2dp");
            removeBondMethod = clazz.getMethod("removeBond");
            removeBondMethod.invoke(device);

            DLog.i(TAG, "解除绑定");
        } catch (Exception e1) {
            e1.printStackTrace();
            DLog.i(TAG, "error:" + e1.toString());
        }
    }

    /* 连接某个设备 */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket myBtSocket;

        public ConnectThread(BluetoothDevice pmDevice) {
            mmDevice = pmDevice;
            // If socket creation throws, the socket stays null and run() takes the "no socket"
            // failure path, including the retry.
            BluetoothSocket _BtSocket = null;

            try {

                DLog.i(TAG, "通过正在连接的设备获取BluetoothSocket");

                // 这里需要安全性的校验, so 使用createRfcommSocketToServiceRecord()。
                _BtSocket = pmDevice.createRfcommSocketToServiceRecord(MY_UUID);

            } catch (IOException e) {
                DLog.e(TAG, "连接的设备获取BluetoothSocket有异常", null);
                e.printStackTrace();
            }

            myBtSocket = _BtSocket;
        }

        public void run() {

            // The state becomes STATE_CONNECTING only when the thread actually runs, not when it
            // is built.
            setState(STATE_CONNECTING);
            // 设定这个线程的名字为： ConnectThread
            setName("ConnectThread");
            DLog.i(TAG, "ConnectThread is run==ThreadName==" + getName());
            // 一定要放在connect之前，cancelDiscovery()会减低通信速度
            btAdapter.cancelDiscovery();
			/* 开始连接 */

            try {
                DLog.i(TAG, "myBtSocket.connect()");
                if (myBtSocket == null)
                    throw new IOException("no socket");
                // Blocks until the link is up or fails. A cancel() from another thread closes the
                // socket and makes this throw; the failure path below then ends at once, since
                // stop() or the newer connect() that cancelled this thread owns the state.
                myBtSocket.connect();
                retryCount=0;

            } catch (IOException e) {
                // Under the instance lock, a thread that stop() or a newer connect() has replaced
                // returns here without touching state.
                synchronized (SPPService.this) {
                    if (myConnectThread != this)
                        return;
                }
                // Prepares a Looper on this worker thread. run() executes once per thread, so this
                // happens at most once.
                Looper.prepare();
                DLog.e(TAG, "IOException==myBtSocket.connect()", null);

                setState(STATE_NONE);
                // 连接失败了，需要连接失败来告诉应用层


				/* 连接失败了，需要关闭蓝牙连接 */
                try {
                    if (myBtSocket != null)
                        myBtSocket.close();
                } catch (IOException e1) {
                    e.printStackTrace();
                }

                /*启动重连	*/
                stopAllThread();
                // Retries at most three times in a row, since retryCount goes back to 0 only after a
                // successful connect. The retry reuses the last device passed to connect(), and
                // the fail broadcast below is sent even when a retry has started.
                if (retryCount++<3) {
                    // Example: the first failure raises retryCount from 0 to 1 and reconnects, and
                    // so do the second and third. The fourth finds 3, raises it to 4 and stops
                    // retrying until a success resets it.
                    getInstance().connect(device);
                }

                Intent failIntent = new Intent("com.renrelio.aurabox.activity.DeviceConnectActivity.SPP.CONNECT.FAIL");
                failIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                AuroBoxApplication.getInstance().sendBroadcast(failIntent);

                return;
            }

            // 重置ConnectThread，因为已经link完成
            synchronized (SPPService.this) {
                // Must be cleared before connected(). Otherwise connected() would cancel this
                // thread and close the socket that just connected.
                myConnectThread = null;
            }

            // 连接上以后，启动真正的数据传输
            connected(myBtSocket, mmDevice);
        }

        /**
         * Closing the socket makes a blocking connect() in run() throw, so a cancelled attempt
         * ends early.
         */
        public void cancel() {
            try {
                DLog.i(TAG, "ConnectThread关闭蓝牙数据流--------");
                if (myBtSocket != null)
                    myBtSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* 已连接后的数据收发线程 */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket myBtSocket;
        private final InputStream mmInStream;
        private final OutputStream myOs;

        /**
         * Either stream stays null if getting it throws.
         */
        public ConnectedThread(BluetoothSocket pmBtSocket) {
            myBtSocket = pmBtSocket;
            InputStream _tmpIn = null;
            OutputStream _tmpOut = null;

            // 得到输入输出数据流
            try {
                _tmpIn = pmBtSocket.getInputStream();
                _tmpOut = pmBtSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mmInStream = _tmpIn;
            myOs = _tmpOut;
        }

        public void run() {
            // The same buffer is refilled on every read, and only the first bytes entries hold new
            // data.
            byte[] _buffer = new byte[1024];
            int bytes;

            while (true) {
                try {
                    // Blocks until data arrives. When cancel() closes the socket, the read throws
                    // and the loop ends through the catch.
                    bytes = mmInStream.read(_buffer);
                    SppDecodeHolder.decodeData(_buffer, bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure marks the link down and stops shake sending. The thread
                    // references stay in place until the next connect or stop.
                    setState(STATE_NONE);

                    DLog.i(TAG, "while (true)spp断开--->" + e.getMessage());



                    if(mShakeListener != null){
                        mShakeListener.stop();
                    }
                    break;
                }
            }
        }

        /* 写数据 */
        public void write(byte[] pmBuffer) {
            try {
                myOs.write(pmBuffer);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /* 关闭蓝牙数据流 */
        public void cancel() {
            try {
                DLog.i(TAG, "关闭蓝牙数据流ConnectedThread");
                myBtSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The receiver creates only one instance, so level carries over between shakes and between
     * listener restarts.
     */
    private class shakeLitener implements ShakeListener.OnShakeListener {

        int level=0;

        @Override
        public void onShake() {
            DLog.i("TTTT","i=="+level);
            if (sendDelay(System.currentTimeMillis())){
                // Each accepted shake sends the current value and then moves on through 0, 63, 210
                // and back to 0. Any other value of level sends nothing.
                if (level == 0){
                    // The level is sent as one byte. For 210 the cast stores -46, which has the
                    // same bit pattern, 0xD2.
                    byte[] levelCmd = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level&0xFF)});
                    write(levelCmd);
                    level=63;
                }else if (level ==63){
                    byte[] levelCmd = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level&0xFF)});
                    write(levelCmd);
                    level=210;
                }else if (level ==210){
                    byte[] levelCmd = CmdManager.getAdjustLevelCmd(new byte[]{(byte) (level&0xFF)});
                    write(levelCmd);
                    level=0;
                }
            }
        }
    }
}
