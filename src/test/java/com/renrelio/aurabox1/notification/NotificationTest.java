/*
 * Drives NotificationActivity's per-app switches, then posts notifications to
 * AuraNotificationListenerService and checks what the connected box receives. Turning a row on
 * saves a boolean per package name in the AuraBox shared preferences, with one row covering more
 * than one package for Facebook and Line. A posted notification reaches the box when its package's
 * switch is on, and not for calls, apps without a switch or switches turned off. The screen opens
 * the system notification-listener settings while the app is not an enabled listener, and stays
 * put once it is.
 */
package com.renrelio.aurabox1.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.AuraBoxDevice;

/** Per-app switches on the notification screen decide which notifications reach the box. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static CompoundButton rowSwitch(NotificationActivity screen, int row) {
        ListView lv = screen.findViewById(R.id.musiclist);
        // A ListView holds views only for visible rows, indexed from the first visible one, so the
        // row number is shifted by getFirstVisiblePosition.
        return lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(R.id.switch_button);
    }

    /** What the system does when an app posts a notification: hands it to the enabled listener. */
    private static void post(AuraNotificationListenerService listener, String pkg) {
        Notification n = new Notification.Builder(listener, "chat").setContentTitle("Ann").setContentText("Hi")
                .build();
        // Wraps the notification with pkg as both package and op package, id 1, no tag, uid 10123,
        // and the current user and time.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private static NotificationActivity open() {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Idling the main looper lets the list fill in before any row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void switchedOnAppReachesTheBoxSwitchedOffNot() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        NotificationActivity screen = open();
        // not yet allowed to read notifications: the screen opens the system page for it
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(screen).getNextStartedActivity().getAction());

        rowSwitch(screen, 0).performClick(); // Facebook (and Messenger)
        rowSwitch(screen, 4).performClick(); // WhatsApp
        // Each switch is saved under its package name, and Facebook's row sets both of its
        // packages.
        SharedPreferences saved = app.getSharedPreferences("AuraBox", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("com.facebook.katana", false));
        assertTrue(saved.getBoolean("com.facebook.orca", false));
        assertTrue(saved.getBoolean("com.whatsapp", false));
        assertFalse(saved.getBoolean("com.twitter.android", false));

        AuraNotificationListenerService listener =
                Robolectric.buildService(AuraNotificationListenerService.class).create().get();
        post(listener, "com.twitter.android"); // switched off
        post(listener, "com.facebook.orca");
        post(listener, "com.whatsapp");
        // The box receives the notifications asynchronously, so the test waits for two entries;
        // the Twitter post adds none.
        TestApp.waitFor(() -> box.getNotifications().size() >= 2);
        // The box records one value per notification sent, in posting order: those for Messenger
        // and then WhatsApp.
        assertEquals(Arrays.asList(0, 4), box.getNotifications());
    }

    @Test
    public void callsUnknownAppsAndSwitchesTurnedOffAreNotSent() throws Exception {
        Application app = TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        // Listing the listener in enabled_notification_listeners is how the system records the
        // permission; with it set, the screen opens no settings page.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, AuraNotificationListenerService.class).flattenToString());
        NotificationActivity screen = open();
        assertNull(shadowOf(screen).getNextStartedActivity()); // allowed: stays here

        for (int row : new int[] {0, 2, 3, 6})  // Facebook, incoming and missed call, Line
            rowSwitch(screen, row).performClick();
        rowSwitch(screen, 0).performClick();    // Facebook off again
        // Finishing and reopening shows that the switches are read back from what was saved, not
        // carried over in the old screen.
        screen.finish();
        NotificationActivity reopened = open();
        // Row 0 was turned on and then off again, so it reads off, while rows 2 and 6 stay on.
        assertFalse(rowSwitch(reopened, 0).isChecked());
        assertTrue(rowSwitch(reopened, 2).isChecked());
        assertTrue(rowSwitch(reopened, 6).isChecked());

        AuraNotificationListenerService listener =
                Robolectric.buildService(AuraNotificationListenerService.class).create().get();
        post(listener, "com.android.phone");       // calls are never shown
        post(listener, "com.example.chat");        // no switch for it
        post(listener, "com.facebook.katana");     // switched off
        post(listener, "jp.samurai_interational.LineNow");
        post(listener, "jp.naver.line.android");   // the Line switch covers both apps
        // Of the five posts, only the two Line apps reach the box, and each is recorded as 7.
        TestApp.waitFor(() -> box.getNotifications().size() >= 2);
        assertEquals(Arrays.asList(7, 7), box.getNotifications());
    }
}
