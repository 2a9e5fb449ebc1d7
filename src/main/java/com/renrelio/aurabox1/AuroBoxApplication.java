/*
 * Application subclass that stores itself in a static field from its constructor, so getInstance
 * works across the app. onCreate starts crash reporting, records the package name, creates a
 * transfer map and a cache map, and prepares directories through FileUtils. The transfer map
 * passes objects between components by string key, logging every change; the cache map is handed
 * out directly. Other helpers count media-store audio before and after a storage scan, stop music
 * and the SPP service on quit, take audio focus before playback, and read the version name. The
 * static isAppRunning flag is read by AuraBoxReceiver to decide whether to auto-connect SPP.
 */
package com.renrelio.aurabox1;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.renrelio.aurabox1.bluetooth.AudioListener;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.musicplayer.MusicIntentReceiver;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.FileUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.testin.agent.crash.AgentInitializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuroBoxApplication extends Application {

    public static final String TAG = "octopus."+AuroBoxApplication.class.getSimpleName();

    /**
     * Cleared by quitApplication; while false, AuraBoxReceiver skips automatic SPP connects.
     */
    public static boolean isAppRunning;

    private static AuroBoxApplication INSTANCE;

    private Map<String,Object> transferMap;
    private Map<String,Object> cacheMap;
    public static String PACKAGE;

    /**
     * INSTANCE is set when the system constructs the Application, before onCreate, but the two
     * maps stay null until onCreate runs.
     */
    public AuroBoxApplication(){
        INSTANCE = this;
    }

    //单例
    public static AuroBoxApplication getInstance(){
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // The Testin agent starts only when Constant.isUploadTestinData is true; crash reporting
        // above always starts.
        if (Constant.isUploadTestinData) {
            new AgentInitializer().start(getApplicationContext());
        }

        // Package name kept in a static field so code without a Context can read it.
        PACKAGE = getPackageName();

        transferMap = new HashMap<>();
        cacheMap = new HashMap<>();

        FileUtils.prepareDirs();

    }

    //====================  对象转移  ================================
    public Map<String,Object> getTransferMap(){
        return transferMap;
    }
    /**
     * Putting an existing key replaces its value; every put and remove logs the whole map through
     * printTransferMap.
     */
    public void putTransferMapElement(String key,Object obj){
        transferMap.put(key,obj);
        DLog.i(TAG,"添加"+key);
        printTransferMap();
    }
    /**
     * Reading does not remove the entry, so callers must call removeTransferMapElement; an absent
     * key returns null.
     */
    public Object getTransferMapElement(String key){
        DLog.i(TAG,"取出"+key);
        return transferMap.get(key);
    }
    public void removeTransferMapElement(String key){
        DLog.i(TAG,"移除"+key);
        transferMap.remove(key);
        printTransferMap();
    }

    //===================== 缓存数据 ========================================
    public Map<String,Object> getCacheMap(){
        return cacheMap;
    }

    public void restartApplication(){
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP closes activities stacked above the launch activity if it is already in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void printTransferMap(){
        DLog.i(TAG,"打印 transferMap : "+transferMap.size()+" , 开始");
        Set<Map.Entry<String,Object>> set = transferMap.entrySet();
        for(Map.Entry<String,Object> entry : set){
            DLog.i(TAG,entry.getKey()+" -> "+entry.getValue());
        }
        DLog.i(TAG,"打印 transferMap : "+" , 结束");
    }

    public void scanMusicList(){

        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
        // This count only feeds the before/after log comparison, so the cursor is closed at once.
        int count1 = cursor.getCount();
        cursor.close();

        DLog.i(TAG,"更新音乐列表前 : count1:"+count1);


        // The whole external storage root is handed to the scanner; the callback re-queries the
        // audio count so the log shows whether the scan changed it.
        MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        DLog.i(TAG,"更新");
                        String[] projection = new String[] {
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DISPLAY_NAME
                        };
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                null,
                                null,
                                null);
                        int count2 = cursor.getCount();
                        cursor.close();

                        DLog.i(TAG,"更新音乐列表后 : count2:"+count2);
                    }
                });

    }

    /**
     * 退出应用
     */
    public void quitApplication(){
        DLog.i("lin","quitApplication");

        //先停止音乐
        Intent intent = new Intent("aurabox.new.musicplayer.action.STOP");
        intent.setPackage(getApplicationContext().getPackageName());
        // The stop command goes to the music service in this package first; SPP is then stopped
        // and the flag cleared last, so AuraBoxReceiver starts no new SPP connection after quit.
        startService(intent);

        //停止SPP服务
        SPPService.getInstance().stop();

        isAppRunning = false;
    }

    /**
     * 准备播放音乐
     */
    public void prepareMusic(){

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Routes media-button events to MusicIntentReceiver.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MusicIntentReceiver.class.getName()));

        Intent intent = new Intent();
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        // Sends the pause command intent used by the platform music app, asking it to stop before
        // this app plays.
        sendBroadcast(intent);

        DLog.i(TAG,"isMusicActive : "+mAudioManager.isMusicActive());

        //尝试停止其他应用声音
        mAudioManager.requestAudioFocus(AudioListener.getInstance(),
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 获取应用版本名称
     * @return
     */
    public String getVersion(){
        // Returns the versionName from PackageInfo, or null if the lookup throws.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            return packageInfo.versionName;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
