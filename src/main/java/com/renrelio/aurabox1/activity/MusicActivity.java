/*
 * Runs a music player screen that drives a bound MusicService and the system music volume.
 * onCreate binds the service and registers a receiver for the player's state-change and
 * play-mode-change broadcasts. The receiver and the service connection only post messages or call
 * loadRefresh, and the broadcast-driven screen updates run in handleMessage on the main-thread
 * handler. Playback commands go to the service as action intents through startService, while
 * seeking calls the bound service directly. Progress is redrawn on a self-rescheduling timer that
 * keeps running only while the service reports Playing. At creation it also queries connected A2DP
 * devices so that a matching speaker can be registered.
 */
package com.renrelio.aurabox1.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.musicplayer.MusicService;
import com.renrelio.aurabox1.util.DLog;

import java.util.List;

public class MusicActivity extends BaseActivity implements
        View.OnClickListener,  SeekBar.OnSeekBarChangeListener,
        Handler.Callback {
    private static final String TAG = "MusicsActivity";
    TextView tvSinger, tvSong;
    ImageView pause, play, backPlay, nextPlay, playModel, playList, imagelist,
            soundAdd, soundSubtract;
    SeekBar soundSeekBar, progressSeekBar;
    Menu menu;
    /**
     * Message codes handled by handleMessage: state and mode changes arrive from the broadcast
     * receiver, and progress ticks come from updateElapsedTime rescheduling itself.
     */
    private final static int MSG_UPDATE_PROGRESS = 10;
    private final static int MSG_STATE_CHANGE = 11;
    private final static int MSG_PLAYMODE_CHANGE = 12;

    /**
     * Indexed by the ordinal of the service's play mode in refreshPlayMode, so this order must
     * match that enum's constant order; index 0 is also the icon shown when no service is bound.
     */
    public static final int[] SHUFFLE_ICONS = { R.drawable.b_repeat_az3x,
            R.drawable.b_shuffle3x, R.drawable.b_repeat_all3x,
            R.drawable.b_repeat_one3x };

    public AudioManager audiomanage;
    /**
     * Cached music-stream volume; the volume controls re-read it from AudioManager after each
     * change because the system may clamp the requested value.
     */
    private int maxVolume, currentVolume;

    /**
     * Track length in the same units as MusicService.getPosition, used to scale the position onto
     * the 0..1000 progress bar; 0 means unknown and pins the bar at 0.
     */
    private long mDuration;
    /**
     * True while the user drags the progress bar, so timed updates don't move the thumb under the
     * finger.
     */
    private boolean mSeekBarTracking;
    private boolean mPaused;
    private MusicService musicService = null;
    /**
     * Built on the main thread with this activity as callback, so broadcasts and timer ticks all
     * funnel into handleMessage on the UI thread.
     */
    final Handler mUiHandler = new Handler(this);
    private BroadcastReceiver mReceiver = null;

    public int studyStatus;
    public int studyStartProgress, studyStopProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        isLastActivity = true;
        initView();
        setListen();

        // Bound through the application context, so onDestroy must unbind through the same
        // context. Binding is asynchronous, and musicService stays null until onServiceConnected
        // runs.
        getApplicationContext().bindService(new Intent(this, MusicService.class),
                mMusicServiceConnection, Context.BIND_AUTO_CREATE);

        // register receivers
        mReceiver = new BroadcastReceiver() {
            // Runs on the main thread and only posts a message, so views are updated in
            // handleMessage rather than here.
            public void onReceive(Context ctx, Intent intent) {
                Log.d(TAG, "onReceive " + intent.getAction());
                String action = intent.getAction();
                if ("musicplayer.statechange"
                        .equals(action)) {
                    mUiHandler.sendEmptyMessage(MSG_STATE_CHANGE);
                } else if ("musicplayer.playmodechange"
                        .equals(action)) {
                    mUiHandler.sendEmptyMessage(MSG_PLAYMODE_CHANGE);
                }
            }

        };
        // Only these two actions are delivered to the receiver; any other action would fall
        // through both checks in onReceive.
        IntentFilter f = new IntentFilter(
                "musicplayer.statechange");
        f.addAction("musicplayer.playmodechange");

        registerReceiver(mReceiver, f);

        // Requests the A2DP profile proxy; the device list arrives later in proxyListener.
        getA2dpConnectDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration and binding made in onCreate; dropping pending progress ticks
        // stops updateElapsedTime from running after teardown.
        unregisterReceiver(mReceiver);
        getApplicationContext().unbindService(mMusicServiceConnection);
        mUiHandler.removeMessages(MSG_UPDATE_PROGRESS);
        menu.close();
        finish();
    }

    // 点击事件监听
    private void setListen() {
        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        backPlay.setOnClickListener(this);
        nextPlay.setOnClickListener(this);
        playModel.setOnClickListener(this);
        playList.setOnClickListener(this);
        imagelist.setOnClickListener(this);
        soundAdd.setOnClickListener(this);
        soundSubtract.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // Writes any progress change straight to the music stream, including changes set from
        // code, then snaps the bar to the volume the system actually applied.
        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundSeekBar.setProgress(currentVolume);
            }
        });
    }

    // 初始化
    private void initView() {
        audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        tvSinger = (TextView) findViewById(R.id.tvSinger);
        tvSong = (TextView) findViewById(R.id.tvNormal);
        pause = (ImageView) findViewById(R.id.pause);
        play = (ImageView) findViewById(R.id.play);
        backPlay = (ImageView) findViewById(R.id.backPlay);
        nextPlay = (ImageView) findViewById(R.id.nextPlay);
        playModel = (ImageView) findViewById(R.id.playModel);
        playList = (ImageView) findViewById(R.id.playList);
        soundAdd = (ImageView) findViewById(R.id.soundAdd);
        soundSubtract = (ImageView) findViewById(R.id.soundSubtract);
        soundSeekBar = (SeekBar) findViewById(R.id.sound_seekBar);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekBar);
        // The progress bar works in thousandths of the track: 500 means halfway, as computed in
        // updateElapsedTime.
        progressSeekBar.setMax(1000);
        imagelist = (ImageView) findViewById(R.id.image_list);
        menu = new Menu(this);
        // The volume bar's range matches the stream's own steps, so a bar position is directly a
        // volume index.
        maxVolume = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundSeekBar.setMax(maxVolume);//设置音乐seekbar
        currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundSeekBar.setProgress(currentVolume);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While this flag is set, updateElapsedTime skips moving the bar until the finger lifts.
        mSeekBarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeekBarTracking = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "handlerMessage:" + msg.what);
        // MSG_STATE_CHANGE also runs updateElapsedTime, which restarts the progress timer when
        // playback has just begun.
        switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                updateElapsedTime();
                break;
            case MSG_STATE_CHANGE:
                refreshStateChange();
                updateElapsedTime();
                break;
            case MSG_PLAYMODE_CHANGE:
                refreshPlayMode();
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which the base Handler
        // leaves empty.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the bar's 0..1000 value is passed to setPosition unchanged.
        if (fromUser && musicService != null) {
            musicService.setPosition(progress);
        }
    }

    @Override
    public void onClick(View v) {
        // Playback buttons send action intents limited to this app's package through startService,
        // so they don't depend on the binding having completed.
        switch (v.getId()) {
            case R.id.play:
                Intent playIntent = new Intent("aurabox.new.musicplayer.action.PLAY");
                playIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startService(playIntent);
                break;
            case R.id.pause:
                Intent pauseIntent = new Intent("aurabox.new.musicplayer.action.PAUSE");
                pauseIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startService(pauseIntent);
                break;
            case R.id.backPlay:
                Intent rewindIntent = new Intent("aurabox.new.musicplayer.action.REWIND");
                rewindIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startService(rewindIntent);
                break;
            case R.id.nextPlay:
                Intent skipIntent = new Intent("aurabox.new.musicplayer.action.SKIP");
                skipIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startService(skipIntent);
                break;
            case R.id.playList:
                Intent listIntent = new Intent(MusicActivity.this, MusicListActivity.class);
                listIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startActivity(listIntent);
                break;
            case R.id.playModel:
                Intent shuffleIntent = new Intent("aurabox.new.musicplayer.action.SHUFFLE");
                shuffleIntent.setPackage(AuroBoxApplication.getInstance().getPackageName());
                startService(shuffleIntent);
                break;
            case R.id.image_list: // 展开Menu
                menu.showMenu();
                break;
            case R.id.soundAdd:
                // Raises the stream by one step, then sets it to the cached volume plus one, and
                // reads the result back as the new cached value and bar position.
                audiomanage.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, 0);
                currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundSeekBar.setProgress(currentVolume);
                break;
            case R.id.soundSubtract:
                // Mirrors soundAdd: lowers the stream by one step, sets the cached volume minus
                // one, then re-reads the result.
                audiomanage.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, 0);
                currentVolume = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundSeekBar.setProgress(currentVolume);
                break;
        }
    }

    private void setDuration(long duration) {
        Log.d(TAG, "duration:" + duration);
        mDuration = duration;
    }

    /**
     * Zeroes the study range and status together; does nothing when the status is already 0.
     */
    public void resetStudy() {
        if (studyStatus != 0) {
            studyStartProgress = 0;
            studyStopProgress = 0;
            studyStatus = 0;
        }
    }

    /**
     * Returns early when unbound or paused, so the bar keeps its last position and no further tick
     * is scheduled.
     */
    private void updateElapsedTime() {
        if (musicService == null) {
            return;
        }

        if (MusicService.State.Paused == musicService.mState) {
            return;
        }

        final long now = musicService.getPosition();

        // Update the progress bar
        if (!mSeekBarTracking) {
            // update seekbar
            long duration = mDuration;
            // Example: now 30000 and duration 120000 give 30000*1000/120000 = 250, a quarter of
            // the bar; multiplying in long before dividing keeps the fraction from truncating to
            // 0.
            progressSeekBar.setProgress(duration == 0 ? 0 : (int) (now * 1000 / duration));
        }

        // Set an timer to update progress again
        if (!mPaused && musicService.mState == MusicService.State.Playing) {
            // Aims just past the next whole second of position: at now 30400, 1050 - 400 = 650 ms
            // later, landing near 31050. Clearing pending ticks first keeps one timer alive even
            // when state-change messages also call this.
            final long nextUpdate = 1050 - now % 1000;
            mUiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, nextUpdate);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and refreshes song and singer text only while
     * playing. Duration is kept for Playing or Paused and set to 0 in any other state, which pins
     * the progress bar at 0.
     */
    private void refreshStateChange() {
        Log.d(TAG, "refreshStateChange");
        if (musicService != null) {
            if (musicService.getState() == MusicService.State.Playing) {
                play.setVisibility(View.GONE);
                pause.setVisibility(View.VISIBLE);
                // update meta data
                tvSong.setText(musicService.songname);
                tvSinger.setText(musicService.singer);
            } else {
                pause.setVisibility(View.GONE);
                play.setVisibility(View.VISIBLE);
            }
            setDuration((musicService.getState() == MusicService.State.Playing
                    || musicService.getState() == MusicService.State.Paused) ?
                    musicService.getDuration() : 0);
        } else {
            tvSong.setText(null);
            tvSinger.setText(null);
            play.setVisibility(View.VISIBLE);
            pause.setVisibility(View.GONE);
        }
    }

    private void refreshPlayMode() {
        Log.d(TAG, "refreshPlayMode");
        if (musicService != null) {
            playModel.setBackgroundResource(SHUFFLE_ICONS[musicService.mPlayMode
                    .ordinal()]);
        } else {
            playModel.setBackgroundResource(SHUFFLE_ICONS[0]);
        }
    }

    /**
     * Order matters: refreshStateChange sets mDuration before updateElapsedTime scales the bar
     * with it.
     */
    public void loadRefresh() {
        refreshPlayMode();
        refreshStateChange();
        updateElapsedTime();
    }

    @Override
    protected void onResume() {
        // Resyncs the bar with volume changed while the screen was hidden; a changed value fires
        // the volume bar listener, which writes it back to the stream.
        soundSeekBar.setProgress(audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC));
        AuroBoxApplication.getInstance().prepareMusic();
        super.onResume();
    }

    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for an in-process binder; loadRefresh then draws the current
            // state, since broadcasts sent before binding left no trace on screen.
            musicService = ((MusicService.LocalBinder) service).getService();
            loadRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, the null checks in each update path keep the service from being
            // used.
            musicService = null;
        }
    };

    //音量键控制
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DLog.i(TAG, "按下键 : keyCode : " + keyCode);
        // Volume keys are consumed and routed through the volume bar: moving it by one fires its
        // listener, which sets the stream and re-reads it. At volume 0, pressing down sets
        // progress -1, which SeekBar clamps to 0.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                //音量减少
                int progress = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundSeekBar.setProgress(progress-1);

                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP: {
                int progress = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);
                soundSeekBar.setProgress(progress+1);

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the connected A2DP devices, releases the proxy at once, and registers the first device
     * whose name contains AuraBox with DeviceManager. A null proxy or no matching name shows the
     * reminder toast instead.
     */
    private BluetoothProfile.ServiceListener proxyListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (proxy != null) {
                List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                // The proxy is closed right after reading, since only this one snapshot of devices
                // is needed.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                if (mDevices != null) {
                    for (int i = 0; i < mDevices.size(); i++) {
                        BluetoothDevice device = mDevices.get(i);
                        String deviceName = device.getName();
                        if (deviceName != null && deviceName.contains("AuraBox")) {
                            DeviceManager.addDiscoveryDevice(device);
                            return;
                        }
                    }

                }
            }
            // 无设备提示
            Toast.makeText(MusicActivity.this, getResources().getString(
                    R.string.reminder_content), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * The proxy is requested against the application context; the answer comes back asynchronously
     * through proxyListener.
     */
    public void getA2dpConnectDevice() {
        // Get the default adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.getProfileProxy(AuroBoxApplication.getInstance(), proxyListener, BluetoothProfile.A2DP);
    }
}
