/*
 * Opens each screen in turn, finds its sliding menu by walking the view tree, and taps every menu
 * row with real down and up touches at the row's centre. SCREENS and ROWS are parallel arrays: row
 * i must start SCREENS[i], and index 7 is the notifications row, which shows no not-connected
 * toast. The music service binding is set up first because MusicActivity binds it when built. A
 * last check connects the box and expects a row to open its screen without the toast.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Every screen's image_list opens the side menu, whose nine rows open every screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Same order as ROWS; reorder both together.
     */
    private static final Class<?>[] SCREENS = {LightActivity.class, MusicActivity.class,
            AlarmActivity.class, GalleryActivity.class, DesignActivity.class, ConnectActivity.class,
            AnimationActivity.class, NotificationActivity.class, FontActivity.class};
    private static final int[] ROWS = {R.id.btn_leftmenu_lignt, R.id.btn_leftmenu_music,
            R.id.btn_leftmenu_alarm, R.id.btn_leftmenu_gallery, R.id.btn_leftmenu_design,
            R.id.btn_leftmenu_connect, R.id.btn_leftmenu_animation, R.id.btn_leftmenu_notifications,
            R.id.btn_leftmenu_font};

    @Test
    public void imageListOpensMenuWhoseRowsOpenEveryScreen() throws Exception {
        Application app = TestApp.start();
        // MusicActivity binds MusicService: Android hands it the real service's binder
        Intent bind = new Intent(app, MusicService.class);
        // Any bind to MusicService gets the binder of a service built and created here.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(MusicService.class, bind).create().get().onBind(bind));
        for (Class<?> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            View root = activity.getWindow().getDecorView();
            SlidingMenu menu = find(root, SlidingMenu.class);
            assertNotNull(screen.getSimpleName() + " has no side menu", menu);
            // The menu stays GONE until image_list is tapped.
            assertEquals(View.GONE, menu.getVisibility());

            tap(root, activity.findViewById(R.id.image_list));
            assertTrue(screen.getSimpleName() + ": menu not shown", menu.isShown());

            for (int i = 0; i < ROWS.length; i++) {
                // a real tap at the row's place: it must reach the menu, not the screen below
                tap(root, menu.findViewById(ROWS[i]));
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull(screen.getSimpleName() + ": row " + i + " opened nothing", next);
                assertEquals(SCREENS[i].getName(), next.getComponent().getClassName());
                // The opening screen is finishing after the row starts the next one.
                assertTrue(activity.isFinishing());
                // not connected: every row but the notifications one says so
                assertEquals(i == 7 ? null : activity.getString(R.string.connection_data_not),
                        ShadowToast.getTextOfLatestToast());
                // Cleared so the next row's check sees only its own toast.
                ShadowToast.reset();
            }
        }

        // connected: a row opens its screen without the hint
        TestApp.connectBox();
        Activity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ShadowToast.reset();
        tap(root, activity.findViewById(R.id.image_list));
        tap(root, activity.findViewById(R.id.btn_leftmenu_lignt));
        assertEquals(LightActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Aims at the target's centre in window coordinates and sends the touch from the root, so
     * normal hit-testing decides which view gets it.
     */
    private static void tap(View root, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        touch(root, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
    }

    private static void touch(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Up follows down by 50 ms.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        // Runs what the touch posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, root first, then children in order; returns the first match, or null if none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
