/*
 * Singleton focus listener that asks the app's music player service to pause on every audio focus
 * change.
 */
package com.renrelio.aurabox1.bluetooth;

import android.content.Intent;
import android.media.AudioManager;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.DLog;

/**
 * 播放音乐时焦点改变监听，焦点改变时通知音乐播放服务暂停
 */
public class AudioListener implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "octopus.AudioListener";

    private static AudioListener INSTANCE;

    private AudioListener(){}

    public static AudioListener getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AudioListener();
        }

        return INSTANCE;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        DLog.i(TAG, "焦点改变 focusChange : " + focusChange);

        // The pause intent is sent for any focusChange value, gain as well as loss, and setPackage
        // keeps the service start inside this app.
        Intent intent = new Intent("aurabox.new.musicplayer.action.PAUSE");
        intent.setPackage(AuroBoxApplication.getInstance().getPackageName());
        AuroBoxApplication.getInstance().startService(intent);


    }
}
