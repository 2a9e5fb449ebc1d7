/*
 * Receives system broadcasts for audio becoming noisy and for media buttons, and turns each one
 * into a start-service intent that carries a single playback action string. Noisy audio always
 * maps to pause. For a media button, the KeyEvent is read from the extras, only its key-down half
 * is acted on, and its key code picks stop, toggle, play, pause, skip or rewind. This class only
 * forwards these actions; the service that receives them must handle each string.
 */
package com.renrelio.aurabox1.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.util.DLog;

/**
 * 接收音频中断和媒体按键广播，转发给播放服务
 *
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "octopus.MusicIntentReceiver";
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            /* 音频插线中断时，暂停播放 */
            Intent i = new Intent("aurabox.new.musicplayer.action.PAUSE");
            // Limiting the intent to this app's package makes it explicit. Android rejects
            // implicit intents passed to startService on newer releases by throwing.
            i.setPackage(AuroBoxApplication.getInstance().getPackageName());
            ctx.startService(i);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            /* 媒体按键 */
            DLog.i(TAG, "监听到 按键按下");
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A single press delivers both a down and an up event. Acting only on down keeps, for
            // example, a toggle from firing twice and cancelling itself.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Intent i = new Intent("aurabox.new.musicplayer.action.STOP");
                    i.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(i);
                    break;

                // The headset's single button shares the play/pause toggle. Any key code without a
                // case falls through the switch and starts nothing.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Intent toggle = new Intent("aurabox.new.musicplayer.action.TOGGLE_PLAYBACK");
                    toggle.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(toggle);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Intent play = new Intent("aurabox.new.musicplayer.action.PLAY");
                    play.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(play);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Intent pause = new Intent("aurabox.new.musicplayer.action.PAUSE");
                    pause.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(pause);
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Intent next = new Intent("aurabox.new.musicplayer.action.SKIP");
                    next.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(next);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Intent previous = new Intent("aurabox.new.musicplayer.action.REWIND");
                    previous.setPackage(AuroBoxApplication.getInstance().getPackageName());
                    ctx.startService(previous);
                    break;
            }
        }
    }
}
