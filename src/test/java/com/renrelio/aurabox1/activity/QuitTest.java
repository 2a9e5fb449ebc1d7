/*
 * Drives the app through back presses on screens that end it and checks what quitting tears down.
 * A first press on a last screen only shows the back_quit_app toast. A second press within two
 * seconds finishes the screen, stops the SPP link, clears the current device and the running flag,
 * and starts a stop request that resolves to MusicService. A screen not marked last finishes on
 * one press, with no toast and no service start.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Back twice within two seconds on a last screen stops music and SPP; once only hints. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @Test
    public void backTwiceOnLightQuitsStoppingMusicAndSpp() throws Exception {
        Application app = TestApp.start();
        TestApp.connectBox();
        // Set by hand so the assertFalse after the second press shows that quitting clears the
        // flag.
        AuroBoxApplication.isAppRunning = true;
        Activity light = Robolectric.buildActivity(LightActivity.class).setup().get();
        // Drops the service starts made while starting and connecting, so the started-service
        // queue holds only what the back presses cause.
        shadowOf(app).clearStartedServices();

        back(light);
        assertEquals(app.getString(R.string.back_quit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(light.isFinishing());
        assertEquals(SPPService.STATE_CONNECTED, SPPService.getInstance().getState());
        assertNull(shadowOf(app).getNextStartedService());

        back(light);
        assertTrue(light.isFinishing());
        assertEquals(SPPService.STATE_NONE, SPPService.getInstance().getState());
        assertNull(DeviceManager.getInstance().getCurrentDevice());
        assertFalse(AuroBoxApplication.isAppRunning);
        // the stop request reaches the music service, as Android would deliver it
        Intent stop = shadowOf(app).getNextStartedService();
        // Resolving through the package manager checks that the manifest routes the intent to
        // MusicService, not merely that some intent was started.
        assertEquals(MusicService.class.getName(),
                app.getPackageManager().resolveService(stop, 0).serviceInfo.name);
        // The stop intent goes to a fresh service through create and startCommand; handling it
        // leaves the service in State.Stopped.
        MusicService music = Robolectric.buildService(MusicService.class, stop).create().startCommand(0, 1).get();
        assertEquals(MusicService.State.Stopped, music.getState());
    }

    @Test
    public void galleryAndLastBaseScreensQuitOnlyOnSecondBackWithinTwoSeconds() throws Exception {
        Application app = TestApp.start();
        for (Class<? extends Activity> screen : new Class[] {GalleryActivity.class, AlarmActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(app).clearStartedServices();
            back(activity);
            // the first press lies more than two seconds back: the next one only hints again
            Field exitTime = activity.getClass() == GalleryActivity.class
                    ? GalleryActivity.class.getDeclaredField("exitTime")
                    : BaseActivity.class.getDeclaredField("exitTime");
            // getDeclaredField sees only fields declared in the class it is called on, hence
            // GalleryActivity's own field for the gallery and BaseActivity's for AlarmActivity;
            // setAccessible allows writing it whatever its access.
            exitTime.setAccessible(true);
            // 2100 ms ago is just past the two-second window, so the press that follows counts as
            // a first one again: toast, no finish, no service.
            exitTime.setLong(activity, System.currentTimeMillis() - 2100);
            // Cleared so the toast checked next is the one this press shows.
            ShadowToast.reset();
            back(activity);
            assertEquals(app.getString(R.string.back_quit_app), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(app).getNextStartedService());

            back(activity);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            // Only this press, inside the window, finishes the screen and starts an intent with
            // the music stop action.
            assertEquals("aurabox.new.musicplayer.action.STOP", shadowOf(app).getNextStartedService().getAction());
        }

        // a screen not marked last goes back at once, without quitting
        ShadowToast.reset();
        Activity scene = Robolectric.buildActivity(SceneActivity.class).setup().get();
        back(scene);
        assertTrue(scene.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A full press is the key down then the key up, dispatched through the activity as hardware
     * input arrives.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
