/*
 * Runs MusicService over a MusicHost holding three songs of 1000, 2000 and 3000 ms, and drives it
 * the ways the system would: media button broadcasts, phone-state and outgoing-call broadcasts,
 * the becoming-noisy broadcast, and started intents. The helpers broadcast and send idle the main
 * looper and have the host deliver started intents, so each step has taken effect before the next
 * assertion. A song ends by advancing the main looper clock by its length, and the play mode set
 * by the shuffle action decides what follows. The last test holds back the list reading to show a
 * play request made while retrieving.
 */
package com.renrelio.aurabox1.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.musicplayer.MusicService.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.MusicHost;

/** Media buttons, calls and noisy audio reach the player; a song's end follows the play mode. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Application app;
    /**
     * Holds the song list, starts the service and passes started intents on to it.
     */
    private MusicHost host;
    private MusicService service;

    /** Starts the service; it is still reading the song list. */
    private void load() throws Exception {
        app = TestApp.start();
        host = new MusicHost(app);
        host.addSong("Alpha", "Ann", 1000, true);
        host.addSong("Beta", "Bob", 2000, true);
        host.addSong("Gamma", "Cid", 3000, true);
        service = host.startService();
    }

    private void start() throws Exception {
        load();
        // Stopped is reached once the song list is read, so each test begins with a loaded, idle
        // player.
        TestApp.waitFor(() -> service.getState() == State.Stopped);
    }

    /** Sends the broadcast, lets the receivers run, and hands what they started to the service. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The first idle runs the receivers, deliver passes on the service starts they made, and
        // the second idle runs what the service posted.
        shadowOf(Looper.getMainLooper()).idle();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode, int action) {
        // Each press is a media button broadcast carrying the key event; only ACTION_DOWN acts, as
        // the release check below shows.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    /** What the screens do: start the service with an action of this app. */
    private void send(Intent intent) {
        // setPackage makes the intent explicit, since newer Android refuses to start a service
        // from an implicit intent.
        app.startService(intent.setPackage(app.getPackageName()));
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void assertPlaying(String song) {
        assertEquals(State.Playing, service.getState());
        assertEquals(song, service.getSongname());
    }

    private void callState(int state, String extraState) {
        // Sets both the TelephonyManager call state and the broadcast's EXTRA_STATE, so a receiver
        // reading either one sees the same state.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state, "5550100");
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra("incoming_number", "5550100"));
    }

    @Test
    public void mediaButtonsCallsAndNoisyAudioReachThePlayer() throws Exception {
        start();
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertPlaying("Alpha");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP); // a release does nothing
        assertPlaying("Alpha");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        assertPlaying("Beta");
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN);
        assertPlaying("Alpha");
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
        assertEquals(State.Paused, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        assertPlaying("Alpha");
        // play/pause and the headset button toggle
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertEquals(State.Paused, service.getState());
        press(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN);
        assertPlaying("Alpha");

        // Becoming noisy, as when a headset is unplugged, pauses; the play press resumes playback
        // for the next case.
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(State.Paused, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);

        // An outgoing call pauses; the idle state that follows ends the call before play resumes.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
        assertEquals(State.Paused, service.getState());
        callState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);

        callState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(State.Paused, service.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_DOWN);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertPlaying("Alpha"); // only the ringing pauses

        // Stop also ends the service itself, which isStoppedBySelf records.
        press(KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.ACTION_DOWN);
        assertEquals(State.Stopped, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void songEndFollowsThePlayMode() throws Exception {
        start();
        send(MusicService.ACTION_PLAY);
        assertPlaying("Alpha");

        // play all: on to the next song, and after the last one nothing more plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying("Beta");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertPlaying("Gamma");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After Gamma in play-all mode the player stops, shows music_no_play and stops the
        // service.
        assertEquals(State.Stopped, service.getState());
        assertEquals(app.getString(R.string.music_no_play), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // repeat all: after the last song the first one
        send(MusicService.ACTION_SHUFFLE);
        send(MusicService.ACTION_SHUFFLE);
        assertEquals(MusicService.PlayMode.RepeatAll, service.mPlayMode);
        // Starting at index 2, Gamma, makes its end test the wrap back to index 0.
        send(new Intent(MusicService.ACTION_PLAY_LISTINDEX).putExtra(MusicService.INTENT_EXTRA_PLAYLIST_INDEX, 2));
        assertPlaying("Gamma");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertPlaying("Alpha");

        // repeat one: the same song again
        send(MusicService.ACTION_SHUFFLE);
        // Alpha's end after 1000 ms replays Alpha instead of moving on to Beta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying("Alpha");
        assertEquals(0, service.getPosition()); // started over
    }

    @Test
    public void playWhileTheListLoadsStartsOnceReadAndExitReleasesThePlayer() throws Exception {
        PausedExecutorService reader = new PausedExecutorService(); // the list is read when told
        // Routes AsyncTask work to the paused executor, so the list reading stays pending until
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(reader);
        load();
        send(MusicService.ACTION_PLAY);
        // The play request arrives before the list is read, so the service waits in Retrieving.
        assertEquals(State.Retrieving, service.getState());
        reader.runAll();
        // runAll does the reading and the idle runs its main-thread completion, which carries out
        // the pending play.
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying("Alpha");

        // Kept before exiting so the same player can be checked after onDestroy.
        MediaPlayer player = service.mPlayer;
        send(MusicService.ACTION_EXIT);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as Android does once the service stopped itself
        // END is the MediaPlayer state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
