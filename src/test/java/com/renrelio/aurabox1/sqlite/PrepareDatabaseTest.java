/*
 * Drives the launcher's scan button under Robolectric and checks the database it prepares. A fresh
 * install fills the gallery tabs with built-in designs and animations. A second scan at the same
 * version prepares nothing. A stored older app version makes the next scan prepare again, keeping
 * the user's local designs and adding the built-in data only once. Each test starts with
 * launcher(), which starts the app, before it touches the static DAOs, and scan() expects a
 * progress dialog that later closes.
 */
package com.renrelio.aurabox1.sqlite;

import static com.renrelio.aurabox1.activity.GalleryActivityTest.gallery;
import static com.renrelio.aurabox1.activity.GalleryActivityTest.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.activity.DeviceConnectActivity;
import com.renrelio.aurabox1.activity.GalleryActivity;
import com.renrelio.aurabox1.util.FileUtils;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrepareDatabaseTest {

    /** Taps the launcher's scan button and waits for the database preparation it may start. */
    private static void scan(DeviceConnectActivity launcher) {
        assertTrue(launcher.findViewById(R.id.bluetooth_discover).performClick());
        // This assertion requires the click to start preparation; at an unchanged version no
        // dialog appears, so the first test's second click checks that case by hand instead.
        assertTrue(launcher.getDialog().isShowing());
        // Polls until the dialog closes, which marks the end of preparation.
        TestApp.waitFor(() -> !launcher.getDialog().isShowing());
    }

    /**
     * Finds the animation by name among all rows and maps its slots 1 to 8, in slot order, to the
     * names of the designs whose time stamps they hold. Empty slots and unknown stamps are
     * skipped, so "Hello" gives Smile, Heart, Star; null means no animation has that name.
     */
    private static List<String> frames(String animation) {
        Cursor fixed = AnimationDao.queryAll();
        for (int i = 0; i < fixed.getCount(); i++) {
            AnimationData data = new AnimationData(fixed, i);
            if (data.getName().equals(animation)) {
                List<String> names = new ArrayList<>();
                for (int slot = 1; slot <= 8; slot++) {
                    DesiginData frame = DesignDao.queryBeanByTimeStamp(data.getMap().get(slot));
                    if (frame != null) {
                        names.add(frame.getName());
                    }
                }
                return names;
            }
        }
        return null;
    }

    /** Starts the app and its launcher screen as Android does. */
    private static DeviceConnectActivity launcher() throws Exception {
        Application app = TestApp.start();
        // Resolves the launch intent from the package manager, so the activity is started with the
        // same intent the system would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(DeviceConnectActivity.class, launch).setup().get();
    }

    @Test
    public void freshInstallFillsTheGalleryAndAnUpdateKeepsTheUsersDesigns() throws Exception {
        DeviceConnectActivity launcher = launcher();
        // Right after start, no database exists yet.
        assertFalse(PrepareDatabase.checkDataBase());
        scan(launcher);
        assertTrue(PrepareDatabase.checkDataBase());

        GalleryActivity g = gallery();
        assertEquals(asList(), tab(g, R.id.local));
        assertEquals(asList("Heart", "Smile", "Star"), tab(g, R.id.popular));
        assertEquals(asList("France", "Italy", "Japan"), tab(g, R.id.flags));
        assertEquals(asList("1", "2", "A"), tab(g, R.id.noAndLetter));
        assertEquals(asList("Flags", "Hello"), tab(g, R.id.animation));
        assertEquals(asList("France", "Italy", "Japan"), frames("Flags"));
        Cursor all = DesignDao.queryAll();
        // 3 popular + 3 flags + 3 numbers/letters = 9 built-in designs, and the local tab is still
        // empty.
        assertEquals(9, all.getCount());
        for (int i = 0; i < all.getCount(); i++) {
            long stamp = new DesiginData(all, i).getTime_stamp();
            // Each design's bitmap must exist as a file at the path derived from its time stamp.
            assertTrue(new File(FileUtils.getLoacalBitmapPath(stamp)).isFile());
        }

        // the user's own design and animation
        DesiginData mine = DesignDao.queryBeanByName("Star");
        mine.setName("Mine");
        // A new time stamp makes this a separate row rather than the Star row again, so the count
        // goes from 9 to 10.
        mine.setTime_stamp(System.currentTimeMillis());
        mine.setGarrely_type(DesiginData.GARRELY_TYPE.LOCAL);
        DesignDao.insert(mine);
        AnimationData walk = new AnimationData();
        // Slot 1 refers to the design by its time stamp, the same key frames() looks up.
        walk.getMap().put(1, mine.getTime_stamp());
        walk.setName("Walk");
        AnimationDao.insert(walk);

        // the same version again: nothing to prepare
        assertTrue(launcher.findViewById(R.id.bluetooth_discover).performClick());
        // With the stored version equal to the installed one, no dialog shows and the count stays
        // at 10.
        assertFalse(launcher.getDialog().isShowing());
        assertEquals(10, DesignDao.queryAll().getCount());

        // an update (another version was installed before) keeps them, and the built-in data once
        SharedPerferenceUtils.saveAppVersion("0.9");
        scan(launcher);
        // After preparing, the stored version becomes the installed versionName, so later scans
        // prepare nothing.
        assertEquals(launcher.getPackageManager().getPackageInfo(launcher.getPackageName(), 0).versionName,
                SharedPerferenceUtils.getAppVersion());
        g = gallery();
        assertEquals(asList("Mine", "Walk"), tab(g, R.id.local));
        assertEquals(asList("Heart", "Smile", "Star"), tab(g, R.id.popular));
        assertEquals(asList("Flags", "Hello"), tab(g, R.id.animation));
        assertEquals(asList("Smile", "Heart", "Star"), frames("Hello"));
        // Still 10: the update did not copy the built-in designs again.
        assertEquals(10, DesignDao.queryAll().getCount());

        // clearing all but the local designs keeps the user's own
        assertEquals(9, DesignDao.deleteAllButLocal());
        assertEquals(asList("Mine", "Walk"), tab(gallery(), R.id.local));
        assertEquals(1, DesignDao.queryAll().getCount());
    }

    @Test
    public void aGalleryOpenedBeforeTheFirstSearchGetsTheFixedAnimationsOnce() throws Exception {
        DeviceConnectActivity launcher = launcher();
        // Enter, then the gallery: it makes an empty database, and the user saves an animation
        assertEquals(asList(), tab(gallery(), R.id.animation));
        assertTrue(PrepareDatabase.checkDataBase());
        AnimationData walk = new AnimationData();
        // Stamp 1 matches no design, which the animation tab does not need.
        walk.getMap().put(1, 1L);
        walk.setName("Walk");
        AnimationDao.insert(walk);

        scan(launcher);
        GalleryActivity g = gallery();
        assertEquals(asList("Flags", "Hello"), tab(g, R.id.animation));
        assertEquals(asList("Walk"), tab(g, R.id.local));
        assertEquals(asList("France", "Italy", "Japan"), frames("Flags"));

        // an update's Search adds no copies
        SharedPerferenceUtils.saveAppVersion("0.9");
        scan(launcher);
        g = gallery();
        assertEquals(asList("Flags", "Hello"), tab(g, R.id.animation));
        assertEquals(asList("Walk"), tab(g, R.id.local));
    }
}
