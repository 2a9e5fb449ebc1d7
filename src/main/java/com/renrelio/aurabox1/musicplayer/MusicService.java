package com.renrelio.aurabox1.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.activity.LightActivity;
import com.renrelio.aurabox1.util.DLog;

import java.io.IOException;

/*************************
 * 播放音乐的服务
 ****************************/
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, PrepareMusicRetrieverTask.MusicRetrieverPreparedListener {
    boolean playAndBackButtonChange = true;

    static final String TAG = "octopus.FuMusicPlayer";

    /**
     * 播放
     */
    public static final String ACTION_PLAY = "aurabox.new.musicplayer.action.PLAY";


    /**
     * 暂停
     */
    public static final String ACTION_PAUSE = "aurabox.new.musicplayer.action.PAUSE";
    /**
     * 停止
     */
    public static final String ACTION_STOP = "aurabox.new.musicplayer.action.STOP";
    /**
     * 跳过
     */
    public static final String ACTION_SKIP = "aurabox.new.musicplayer.action.SKIP";
    /**
     * 退出
     */
    public static final String ACTION_EXIT = "aurabox.new.musicplayer.action.EXIT";

    public static final String ACTION_TOGGLE_PLAYBACK = "aurabox.new.musicplayer.action.TOGGLE_PLAYBACK";
    public static final String ACTION_REWIND = "aurabox.new.musicplayer.action.REWIND";
    public static final String ACTION_URL = "aurabox.new.musicplayer.action.URL";
    public static final String ACTION_PLAY_LISTINDEX = "aurabox.new.musicplayer.action.LISTINDEX";
    final public static String INTENT_EXTRA_PLAYLIST_INDEX = "INTENTEXTRA_PLAYLISTINDEX";

    ///播放模式
    public static final String ACTION_SHUFFLE = "aurabox.new.musicplayer.action.SHUFFLE";
    public static final String INTENT_EXTRA_PLAYMODE = "INTENTEXTRA_PLAYMODE";

    //状态切换，广播事件
    public static final String STATE_CHANGE = "musicplayer.statechange";
    public static final String PLAYMODE_CHANGE = "musicplayer.playmodechange";

    // Indicates the state our service:
    public enum State {
        Retrieving, // the MusicRetriever is retrieving music
        Stopped, // media player is stopped and not prepared to play
        Preparing, // media player is preparing...
        Playing, // playback active (media player ready!)
        Paused
        // playback paused (media player ready!)
    }

    public State mState = State.Retrieving;

    // if in Retrieving mode, this flag indicates whether we should start playing immediately
    // when we are ready or not.
    boolean mStartPlayingAfterRetrieve = false;

    // if mStartPlayingAfterRetrieve is true, this variable indicates the URL that we should
    // start playing when we are ready
    Uri mWhatToPlayAfterRetrieve = null;


    MediaPlayer mPlayer = null;

    String mSongTitle = "";

    public MusicRetriever mRetriever;

    private BroadcastReceiver receiver;

    NotificationManager mNotificationManager;

    public MusicService() {
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player if
     * needed, or reset the existing media player if one already exists.
     */
    void createMediaPlayerIfNeeded() {
        // The player is created once and then reused. Calling reset puts an existing player back
        // in the idle state, which setDataSource needs before it can be called again.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
        } else
            mPlayer.reset();
    }

    public MusicRetriever getmRetriever() {
        return mRetriever;
    }

    public void setmRetriever(MusicRetriever mRetriever) {
        this.mRetriever = mRetriever;
    }

    @Override
    public void onCreate() {
        mHandler = new Handler();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the retriever and start an asynchronous task that will prepare it.
        mRetriever = new MusicRetriever(getContentResolver());
        (new PrepareMusicRetrieverTask(mRetriever, this)).execute();


        // This receiver only logs volume changes. It is registered here and unregistered in
        // onDestroy.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                    int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    //比如localmediaplayer流音量变化或是ringstream流音量变化
                    Log.d(TAG, "volume ");
                    if (streamType == AudioManager.STREAM_MUSIC)
                        Log.d(TAG, "volume stream music");
                    Log.d(TAG, "volume ");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(receiver, intentFilter);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
        relaxResources(true);
        DLog.i(TAG, "监听到音乐服务退出");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
                if (mState == State.Playing || mState == State.Preparing)
                    processPauseRequest();
                else
                    processPlayRequest();
            } else if (action.equals(ACTION_PLAY))
                processPlayRequest();
            else if (action.equals(ACTION_PAUSE))
                processPauseRequest();
            else if (action.equals(ACTION_SKIP))
                processSkipRequest();
            else if (action.equals(ACTION_STOP))
                processStopRequest(true);
            else if (action.equals(ACTION_REWIND))
                processRewindRequest();
            else if (action.equals(ACTION_URL)) {
                // URL requests are not handled
            } else if (action.equals(ACTION_PLAY_LISTINDEX))
                processPlayListRequest(intent.getIntExtra(INTENT_EXTRA_PLAYLIST_INDEX, -1));
            else if (action.equals(ACTION_SHUFFLE))
                actionShuffle();
            else if (action.equals(ACTION_EXIT)) {
                Log.d(TAG, "stopSelf");
                stopSelf();
            }
        }

        // After the system kills the service, it is not restarted with a null intent. A null
        // intent is ignored anyway.
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }


    void actionShuffle() {
        // Each call moves one step through the cycle PlayAll → Shuffle → RepeatAll → RepeatOne →
        // PlayAll. Any other value falls back to PlayAll.
        setPlayMode((mPlayMode == PlayMode.PlayAll) ? PlayMode.Shuffle : (mPlayMode == PlayMode.Shuffle) ? PlayMode
                .RepeatAll : (mPlayMode == PlayMode.RepeatAll) ? PlayMode.RepeatOne : (mPlayMode == PlayMode
                .RepeatOne) ? PlayMode.PlayAll : PlayMode.PlayAll);

        broadcastEvent(PLAYMODE_CHANGE);


    }

    /**
     * 列表播放
     */
    void processPlayListRequest(int index) {
        Log.d(TAG, "processPlayListRequest:" + index);
        // While retrieving, the requested index is dropped; only the start-playing flag is set.
        if (mState == State.Retrieving) {
            // we'll play the requested URL right after we finish retrieving
            mWhatToPlayAfterRetrieve = null;
            mStartPlayingAfterRetrieve = true;
            return;
        } else {

            playNextSong(null, getNextIndex(index, false, false));
        }
    }

    /**
     * Returns 0 whenever the player is not running, including while paused.
     */
    public int getDuration() {
        if (mPlayer != null && mPlayer.isPlaying())
            return mPlayer.getDuration();
        else
            return 0;
    }

    void processRewindRequest() {
        playAndBackButtonChange = false;
        if (mState == State.Playing || mState == State.Paused) {
            playNextSong(null, getNextIndex(-1, true, false));
        }
    }

    void processSkipRequest() {
        playAndBackButtonChange = false;
        if (mState == State.Playing || mState == State.Paused) {
            playNextSong(null, getNextIndex(-1, false, true));
        }
    }

    void processPauseRequest() {
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just clear the flag so that we don't start
            // playing as soon as we're ready
            mStartPlayingAfterRetrieve = false;
            return;
        }

        if (mState == State.Playing) {
            // Pause media player and cancel the 'foreground service' state.
            setState(State.Paused);
            mPlayer.pause();
            relaxResources(false); // while paused, we always retain the MediaPlayer
        }
    }

    void processPlayRequest() {

        Log.d(TAG, "processPlayRequest");
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to start playing when we're
            // ready
            mWhatToPlayAfterRetrieve = null;
            mStartPlayingAfterRetrieve = true;
            return;
        }

        if (mState == State.Stopped) {
            // If we're stopped, just go ahead to the next song and start playing
            playNextSong(null, getNextIndex(-1, false, false));
        } else if (mState == State.Paused) {
            // If we're paused, just continue playback.
            setState(State.Playing);
            configAndStartMediaPlayer();
        }
    }


    void configAndStartMediaPlayer() {
        Log.d(TAG, "configAndStartMediaPlayer");
        // The check keeps start from being called on a player that is already running.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    void playNextSong(String manualUrl, int index) {
        // Skip and rewind clear playAndBackButtonChange first, so the Stopped and Preparing states
        // are not set or broadcast. Listeners then see the state go straight from Playing or
        // Paused to Playing on the next onPrepared.
        if (playAndBackButtonChange)
            setState(State.Stopped);
        // Drops foreground state but keeps the MediaPlayer, which createMediaPlayerIfNeeded then
        // resets for the new source.
        relaxResources(false); // release everything except MediaPlayer

        try {
            MusicRetriever.Item item;
            if (manualUrl != null) {

                // set the source of the media player to the given URL
                createMediaPlayerIfNeeded();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(manualUrl);
                // An item built from a URL has no title, so mSongTitle becomes null for URL
                // playback.
                item = new MusicRetriever.Item(0, null, manualUrl, null, 0);

            } else {
                item = mRetriever.getIndexItem(index);

                // A missing item (an empty list or index -1) shows a message and shuts the service
                // down.
                if (null == item) {
                    Toast.makeText(this, R.string.music_no_play, Toast.LENGTH_LONG).show();
                    processStopRequest(true);
                    return;
                }
                songname = item.getTitle();
                singer = item.getArtist();

                // set the source of the media player a a content URI
                createMediaPlayerIfNeeded();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(getApplicationContext(), item.getURI());
            }

            mSongTitle = item.getTitle();

            if (playAndBackButtonChange)
                setState(State.Preparing);
            // Must run after setDataSource succeeds. An IOException skips this and prepareAsync,
            // and the catch below sets Stopped, so a later play request starts playback again.
            setUpAsForeground(mSongTitle + " (loading)");

            // start preparation of the player in the background (don't wait for
            // player to be prepared); onPrepared() is called when it is ready
            playAndBackButtonChange = true;
            mPlayer.prepareAsync();

        } catch (IOException ex) {
            Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            playAndBackButtonChange = true;
            setState(State.Stopped);
        }
    }

    void processStopRequest(boolean force) {
        // With force set, the service stops even from the Stopped, Preparing or Retrieving states.
        if (mState == State.Playing || mState == State.Paused || force) {
            setState(State.Stopped);

            // let go of all resources...
            relaxResources(true);

            // service is no longer necessary. Will be started again if needed.
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The media player finished playing the current song, so we go ahead and start the next.
        playNextSong(null, getNextIndex(-1, false, false));
    }


    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the user
     * as a notification. That's why we create the notification here.
     */
    void setUpAsForeground(String text) {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), LightActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notifyBuilder = new Notification.Builder(getApplicationContext());
        notifyBuilder.setContentTitle(getString(R.string.app_name));
        notifyBuilder.setContentText(text);
        notifyBuilder.setSmallIcon(R.drawable.icon_search);
        mNotification = notifyBuilder.getNotification();
        mNotificationManager.notify(R.drawable.icon_search, mNotification);
        // The notification that startForeground uses is removed again by stopForeground(true) in
        // relaxResources.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    final int NOTIFICATION_ID = 1;
    private final IBinder mBinder = new LocalBinder();
    Notification mNotification = null;

    private Handler mHandler;

    private int playIndex = -1; // -1: no song yet, so the first play starts at the first song


    public String singer = "";
    public String songname = "";

    public String getSinger() {

        return singer;
    }

    public String getSongname() {

        return songname;
    }


    /**
     * 播放模式
     */
    public enum PlayMode {
        PlayAll,
        Shuffle,
        RepeatAll,
        RepeatOne
    }

    public PlayMode mPlayMode = PlayMode.PlayAll;

    public void setPlayMode(PlayMode playMode) {
        mPlayMode = playMode;
    }

    /**
     * 毫秒级
     */
    public int getPosition() {
        // Returns 0 while paused or stopped, not the paused position.
        if (mPlayer != null && mPlayer.isPlaying()) {
            return mPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public void setPosition(int permille) {
        if (mPlayer != null && mPlayer.isPlaying()) {

            long duration = getDuration();                //总时长 毫秒

            // permille is read in thousandths of the track length, so 0 seeks to the start and 1000
            // to the end. For a 200000 ms track, 250 gives 200000 * 250 / 1000 = 50000 ms. The
            // long math keeps the product from overflowing an int.
            long newposition = (duration * permille) / (1000L);    //算出新的播放位置

            mPlayer.seekTo((int) (newposition));        //开始新位置

        }
    }

    public void seekTo(int positionMs) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            // Unlike setPosition, positionMs here is an absolute position in milliseconds.
            mPlayer.seekTo(positionMs);
        }
    }

    public class LocalBinder extends Binder {

        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * 获取下一首的索引
     *
     * @param index      要播放的索引，-1 表示按播放模式计算
     * @param goPrevious 上一首
     * @param goNext     下一首
     * @return 新的播放索引，没有可播放的歌曲时为 -1
     */
    private int getNextIndex(int index, boolean goPrevious, boolean goNext) {

        try {
            // An empty list always gives -1, whatever the mode or direction.
            int listSize = mRetriever.getList().size();
            if (listSize > 0) {
                if (index == -1) {

                    // Going back works the same in every mode: step back one, and wrap from the
                    // first song to the last.
                    if (goPrevious) {

                        if (mPlayMode == PlayMode.PlayAll) {
                            if (playIndex - 1 >= 0) {
                                playIndex -= 1;
                            } else {
                                playIndex = listSize - 1;
                            }

                        } else {

                            if (playIndex - 1 >= 0) {
                                playIndex -= 1;
                            } else {
                                playIndex = listSize - 1;
                            }
                        }

                    } else if (goNext) {
                        if (mPlayMode == PlayMode.PlayAll) {
                            if (playIndex + 1 < listSize) {
                                playIndex += 1;
                            } else {
                                playIndex = 0;
                            }


                        } else if (mPlayMode == PlayMode.Shuffle) {
                            // Shuffle picks any index in [0, listSize), so it can pick the current
                            // song again.
                            playIndex = mRetriever.mRandom.nextInt(listSize);

                        } else {
                            if (playIndex + 1 < listSize) {
                                playIndex += 1;
                            } else {
                                playIndex = 0;
                            }
                        }

                    } else {
                        if (mPlayMode == PlayMode.RepeatAll) {
                            if (playIndex + 1 < listSize) {
                                playIndex += 1;
                            } else {
                                playIndex = 0;
                            }

                        } else if (mPlayMode == PlayMode.RepeatOne) {
                            // RepeatOne keeps playIndex unchanged, so the same song is prepared
                            // again. Only -1 (nothing played yet, a finished PlayAll pass or a
                            // bad index) is turned into 0.
                            if (playIndex == -1) {
                                playIndex = 0;
                            }

                        } else if (mPlayMode == PlayMode.Shuffle) {
                            playIndex = mRetriever.mRandom.nextInt(listSize);

                        } else {
                            // play the list once, stop after the last song
                            if (playIndex + 1 < listSize) {
                                playIndex += 1;
                            } else {
                                // In PlayAll mode, finishing the last song gives -1. playNextSong
                                // then asks the retriever for index -1 and stops the service if it
                                // gets no item back.
                                playIndex = -1;
                            }
                        }
                    }
                } else {
                    // An explicit index outside the list gives -1 rather than being clamped.
                    if (index >= 0 && index < listSize) {
                        playIndex = index;
                    } else {
                        playIndex = -1;
                    }
                }
            } else
                playIndex = -1;
        } catch (Exception e) {
            e.printStackTrace();

        }

        Log.d(TAG, "playindex:" + playIndex);
        return playIndex;
    }

    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // release the media player only when asked to
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            mNotificationManager.cancel(R.drawable.icon_search);
        }
    }

    /**
     * Called when there's an error playing media. The error is not handled here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which moves on to the next song.
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    // Called when the MusicRetriever is ready
    @Override
    public void onMusicRetrieverPrepared(MusicRetriever retriever) {
        mRetriever = retriever;
        setState(State.Stopped);
        if (mStartPlayingAfterRetrieve)
            processPlayRequest();
    }


    private void broadcastEvent(String event) {
        Intent i = new Intent(event);
        this.sendBroadcast(i);
    }

    public State getState() {
        return mState;
    }

    void setState(State newState) {
        // Playing is broadcast even when the state is already Playing. This lets a skip or rewind,
        // which never leaves Playing, still announce the new song after onPrepared.
        if ((newState != this.mState) || (newState == State.Playing)) {
            this.mState = newState;
            broadcastEvent(STATE_CHANGE);
            if ((mPlayer != null)
                    && ((this.mState == State.Playing) || (this.mState == State.Paused))) {
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing!
        setState(State.Playing);
        configAndStartMediaPlayer();
    }
}
