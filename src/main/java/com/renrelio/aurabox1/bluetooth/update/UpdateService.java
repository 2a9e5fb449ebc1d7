/*
 * Drives a device update over the Bluetooth serial link by reacting to actions sent to
 * onStartCommand. One action asks the device for its version, and the device's reply comes back as
 * a second action carrying the version bytes and the stored-file state. That reply is decoded into
 * the fields, compared with the version in FileService's file bean, and leads to a confirmation
 * dialog, a logged resume case or a file download. A third action sends the bean's update info to
 * the device, and every command goes out through SPPService. The version fields persist between
 * calls, so each reply builds on the values left by earlier ones.
 */
package com.renrelio.aurabox1.bluetooth.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

public class UpdateService extends Service {
    public static final String TAG = "octopus.UpdateService";
    public static final String ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION = "com.renrelio.aurabox.bluetooth.new.UpdateService.ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION";
    public static final String ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK = "com.renrelio.aurabox.bluetooth.new.UpdateService.ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK";
    public static final String ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO= "com.renrelio.aurabox.bluetooth.new.UpdateService.ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO";
    public static final String EXTRA_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK = "com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK";
    public static final String EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_VERSION_ACK= "com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_VERSION_ACK";
    public static final String EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_STATE_ACK= "com.renrelio.aurabox.bluetooth.UpdateService.EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_STATE_ACK";
    /**
     * Created in onCreate and returned from every onBind, so all bound clients share one
     * LocalBinder.
     */
    private IBinder binder;//服务绑定
    private FileService fileService;

    public UpdateService() {

    }

    @Override
    public void onCreate() {
        DLog.i(TAG, "onCreate");
        super.onCreate();
        initData();

    }

    private void initData() {
        binder = new LocalBinder();
        fileService = FileService.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        DLog.i(TAG, "onBind");
        return binder;
    }

    /**
     * Each call dispatches on the intent's action alone; an unknown action sends nothing and falls
     * through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.i(TAG, "onStartCommand");
        String action = intent.getAction();
        if(ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION.equals(action)){
            DLog.i(TAG, "请求设备版本");
            byte[] data = CmdManager.getDeviceVersionCmd();
            SPPService.getInstance().write(data);
        }else if(ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK.equals(action)){
            DLog.i(TAG, "ACTION_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK");
            //获取当前版本号
            byte[] currentDeviceVersionData = intent.getByteArrayExtra(EXTRA_UPDATE_SERVICE_GET_DEVICE_VERSION_ACK);
            // The two bytes are little-endian, with byte 0 low and byte 1 high, so {0x34, 0x12}
            // gives 0x34 + (0x12 << 8) = 4660; the result is always 0 to 65535.
            currentDeviceVersion = (currentDeviceVersionData[0] & 0xff) + ((currentDeviceVersionData[1] & 0xff) << 8);
            DLog.i(TAG, "当前设备版本号 : currentDeviceVersion : " +  currentDeviceVersion);

            //当前设备存储的版本号  Current Storage File Version in Devices
            byte[] currentStorageFileVersionData = intent.getByteArrayExtra(EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_VERSION_ACK);
            currentStorageFileVersion = (currentStorageFileVersionData[0] & 0xff) + ((currentStorageFileVersionData[1] & 0xff) << 8);
            DLog.i(TAG, "当前设备存储软件版本号 : currentStorageFileVersion : " +  currentStorageFileVersion);

            //当前设备文件存储状态   Current Storage File State in Devices (ends with valid end-flag or not)，
            byte stat = intent.getByteExtra(EXTRA_UPDATE_SERVICE_GET_DEVICE_STORE_FILE_STATE_ACK,(byte)-1);
            if(stat == 0x01){//文件结束标志符正确，可以校验文件
                isPerfect = true;
            }else if(stat == 0x00){//文件结束标志符不存在，需要重新下载
                isPerfect = false;
            }
            DLog.i(TAG, "当前设备存储软件版本号 : isPerfect " + isPerfect);

            // Without a file bean, currentRemoteFileVersion keeps its last value, starting at 0; 0
            // can never exceed a decoded device version, so no download starts.
            if (FileService.getInstance().getFileBean() != null) {
                currentRemoteFileVersion = FileService.getInstance().getFileBean().getVersion();
            }

            // A two-byte value can't exceed 0xFFFF, so every reply takes one of these two
            // branches; 0xFFFF means no stored file. A complete stored file shows the dialog,
            // while an incomplete one is only logged here.
            if ( currentStorageFileVersion< 0xFFFF ){
                if (isPerfect){
                    DLog.i(TAG, "跳转到更新界面");
                    initAndShowDialog();
                }else {
                    DLog.i(TAG, "进行断点续传");
                }
            }else if(currentStorageFileVersion == 0xFFFF){
                //设备没有存储文件
                if( currentRemoteFileVersion > currentDeviceVersion){
                    //进行下载文件操作
                    DLog.i(TAG, "开始下载文件");
                    // Runs only when the remote version is strictly newer, for example remote 5
                    // against device 4; equal versions download nothing.
                    FileService.getInstance().prepareFile();
                }
            }
        }else if(ACTION_UPDATE_SERVICE_SEND_UPDATE_INFO.equals(action)){
            DLog.i(TAG, "发送文件信息");
            //发送升级所需的文件信息
            byte[] data = CmdManager.getUpdateInfoCmd(FileService.getInstance().getFileBean().getUpdateInfoData());
            SPPService.getInstance().write(data);

        }
        // If the system kills the service, it is not recreated just to replay these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        DLog.i(TAG, "onDestroy");
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only same-package clients that bind can reach this instance directly
         * and read or drive its state.
         */
        UpdateService getService(){
            return UpdateService.this;
        }
    }

    /**
     * The version fields and isPerfect are set by the version-reply action and read in the same
     * call. They stay in place for the next reply.
     */
    private int currentDeviceVersion;
    private int currentStorageFileVersion;
    private int currentRemoteFileVersion;
    private boolean isPerfect;
    private Dialog updateDialog = null;


    /**
     * A new dialog is built on every complete-file reply. The positive button sends the update
     * command with true, and the negative one only dismisses, sending nothing to the device.
     */
    private void initAndShowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateService.this);
        builder.setTitle(StringUtils.getString(R.string.bluetooth_update_tittle));
        builder.setMessage(StringUtils.getString(R.string.bluetooth_update_message));
        builder.setPositiveButton(StringUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int i) {
                DLog.i(TAG, "发送升级命令");
                dialog.dismiss();
                byte[] data = CmdManager.getIsDeviceUpdateCmd(true);
                SPPService.getInstance().write(data);
            }
        });
        builder.setNegativeButton(
                StringUtils.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        updateDialog = builder.create();
        // The service has no activity window to attach to, so the dialog is given a system alert
        // window type before show.
        updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        updateDialog.show();
    }
}
