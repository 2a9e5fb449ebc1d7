/*
 * Runs the music screen against MusicHost, which adds songs to the media store and starts
 * MusicService. The tests then check playback, seeking, play modes, audio focus, the song list,
 * unbinding and the volume controls. open must run first in each test: it adds songs, starts the
 * service, waits for Stopped and only then builds the screen. tap clicks a view, calls
 * host.deliver and idles the main looper before any check. Songs play in the order they were
 * added, leaving out the one flagged as not music.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.musicplayer.MusicService;
import com.renrelio.aurabox1.musicplayer.MusicService.PlayMode;
import com.renrelio.aurabox1.musicplayer.MusicService.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.MusicHost;

/** The music screen plays the phone's songs from the media store. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    private MusicHost host;
    private MusicService service;
    /**
     * Kept so a test can take the screen through pause, stop and destroy.
     */
    private ActivityController<MusicActivity> controller;
    private MusicActivity screen;

    private void open() throws Exception {
        Application app = TestApp.start();
        host = new MusicHost(app);
        host.addSong("Alpha", "Ann", 200000, true);
        // The false flag marks it as not music, so three songs are listed: Alpha, Beta, Gamma.
        host.addSong("Ringtone", "Phone", 3000, false); // not music: not listed
        host.addSong("Beta", "Bob", 180000, true);
        host.addSong("Gamma", "Cid", 240000, true);
        service = host.startService();
        // The screen is built only after the service reports Stopped.
        TestApp.waitFor(() -> service.getState() == State.Stopped);
        controller = Robolectric.buildActivity(MusicActivity.class).setup();
        screen = controller.get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShows(String song, String singer) {
        // A playing song shows the pause button and hides play.
        TestApp.waitFor(() -> service.getState() == State.Playing);
        assertEquals(song, ((TextView) screen.findViewById(R.id.tvNormal)).getText().toString());
        assertEquals(singer, ((TextView) screen.findViewById(R.id.tvSinger)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playNextPreviousPauseModeSeekAndList() throws Exception {
        open();
        tap(R.id.play);
        assertShows("Alpha", "Ann");
        tap(R.id.nextPlay);
        assertShows("Beta", "Bob");
        tap(R.id.backPlay);
        assertShows("Alpha", "Ann");
        tap(R.id.backPlay); // from the first song back to the last
        assertShows("Gamma", "Cid");

        tap(R.id.pause);
        assertEquals(State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertShows("Gamma", "Cid");

        // seek: the bar runs 0..1000 over the song; the next tick shows where it plays
        SeekBar progress = screen.findViewById(R.id.progress_seekBar);
        // Calls the listener as a drag would, with fromUser true; 500 of 1000 on Gamma's 240000 ms
        // is 120000 ms.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120000, service.getPosition());
        // 1.1 s on the fake clock lets the progress tick run at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Progress is position times 1000 over 240000, so 500 up to under 510 means the song
        // played on less than 2400 ms from the seek point.
        assertEquals(service.getPosition() * 1000 / 240000, progress.getProgress());
        assertTrue(progress.getProgress() >= 500 && progress.getProgress() < 510);

        // the play-mode button cycles the four modes, its icon following
        PlayMode[] cycle = {PlayMode.Shuffle, PlayMode.RepeatAll, PlayMode.RepeatOne, PlayMode.PlayAll};
        for (PlayMode mode : cycle) {
            tap(R.id.playModel);
            assertEquals(mode, service.mPlayMode);
            // The icon table is indexed by the mode's ordinal.
            assertEquals(MusicActivity.SHUFFLE_ICONS[mode.ordinal()],
                    shadowOf(screen.findViewById(R.id.playModel).getBackground()).getCreatedFromResId());
        }

        // losing the audio focus the screen asked for pauses the music
        AudioManager am = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Fakes the system taking focus away by calling the listener of the screen's latest focus
        // request.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.deliver();
        TestApp.waitFor(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(State.Paused, service.getState());

        // the playlist holds the store's music; a tapped song plays and the list closes
        screen.findViewById(R.id.playList).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), open.getComponent().getClassName());
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class, open).setup().get();
        ListView songs = list.findViewById(R.id.musiclist);
        TestApp.waitFor(() -> songs.getCount() == 3);
        // Beta sits at index 1 because Ringtone is not listed.
        assertEquals("Beta", songs.getItemAtPosition(1));
        // No view is passed; position and id are both 1.
        songs.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        host.deliver();
        assertShows("Beta", "Bob");
    }

    @Test
    public void leftScreensLetGoOfTheServiceAndTheBarStops() throws Exception {
        open();
        tap(R.id.play);
        assertShows("Alpha", "Ann");
        screen.findViewById(R.id.playList).performClick();
        Robolectric.buildActivity(MusicListActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().pause().stop().destroy();
        controller.pause().stop().destroy();
        // With both screens gone, no service connection is left bound.
        assertTrue(shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
        // the song plays on; the left screen's bar no longer follows it
        SeekBar bar = screen.findViewById(R.id.progress_seekBar);
        int left = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(State.Playing, service.getState());
        // The song keeps playing, but 3 s of ticks leave the left screen's bar where it was.
        assertEquals(left, bar.getProgress());
    }

    @Test
    public void volumeBarButtonsAndKeys() throws Exception {
        open();
        AudioManager am = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = screen.findViewById(R.id.sound_seekBar);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The bar spans the music stream's full volume range.
        assertEquals(max, bar.getMax());

        // A progress set from code still reaches the listener that sets the stream volume.
        bar.setProgress(5);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(R.id.soundAdd);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, bar.getProgress());
        tap(R.id.soundSubtract);
        tap(R.id.soundSubtract);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());

        // The screen consumes the volume key, returning true, and moves the volume by one step.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, bar.getProgress());
        // at the top the keys change nothing
        bar.setProgress(max);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
