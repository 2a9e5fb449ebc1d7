/*
 * Tests the gallery's tabs, taps into the editors and long-press deletion on a database filled by
 * PrepareDatabase, with a stub box in the first test. The public static helpers drive the screen
 * as a user would. tab clicks a radio button and reads the grid's names. tap opens an editor from
 * a cell and builds that editor from the very intent the gallery started. longPress holds a cell
 * on the fake clock and answers the dialog. The tests depend on the built-in rows named "Flags",
 * "Hello", "Heart", "Smile" and "Star" being present.
 */
package com.renrelio.aurabox1.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.sqlite.PrepareDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AuraBoxDevice;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Builds the gallery through its full start-up before any tab is read.
     */
    public static GalleryActivity gallery() {
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestApp.waitFor(() -> true);
        return g;
    }

    /** Taps a tab; returns the names its grid shows. */
    public static List<String> tab(GalleryActivity g, int radioId) {
        // performClick returns true only if a click listener ran, so this also fails when the tab
        // has no listener.
        assertTrue(g.findViewById(radioId).performClick());
        TestApp.waitFor(() -> true);
        GridView grid = g.findViewById(R.id.locat_grid_view);
        List<String> names = new ArrayList<>();
        // Only the children laid out at this moment are read, so a grid longer than the screen
        // gives just the names in view.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.item_local_grid_tv);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** Taps a cell of the shown tab; returns the editor it opens, started with that intent. */
    public static <T extends Activity> T tap(GalleryActivity g, int position, Class<T> editor) {
        GridView grid = g.findViewById(R.id.locat_grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The started intent is only recorded by the shadow, not launched, so the test reads it
        // and launches the editor itself.
        Intent next = shadowOf(g).getNextStartedActivity();
        assertEquals(editor.getName(), next.getComponent().getClassName());
        assertTrue(g.isFinishing());
        // Building from the same intent means whatever the gallery put in it reaches the editor.
        T opened = Robolectric.buildActivity(editor, next).setup().get();
        TestApp.waitFor(() -> true);
        return opened;
    }

    /** Holds a finger on a cell of the shown tab, then answers the dialog it raises. */
    public static void longPress(GalleryActivity g, int position, boolean delete) {
        View cell = ((GridView) g.findViewById(R.id.locat_grid_view)).getChildAt(position);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        // The press lands 10 pixels inside the cell's top-left corner.
        long now = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        // Holding past the tap timeout plus the long-press timeout, with a 10 ms margin, on the
        // fake clock lets the long press fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10));
        // The up event keeps the down event's start time, so the views see a single gesture.
        g.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                at[0] + 10, at[1] + 10, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // delete chooses the positive button; false chooses the negative one, which cancels.
        dialog.getButton(delete ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits for the dialog to close before the caller reads the grid again.
        TestApp.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void builtInTabsOpenTheirEditors() throws Exception {
        TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        PrepareDatabase.prepareDataBase();

        GalleryActivity g = gallery();
        assertEquals(asList("Flags", "Hello"), tab(g, R.id.animation));

        // "Hello" shows Smile, Heart, Star: the editor sends those frames in that order
        AnimationActivity anim = tap(g, 1, AnimationActivity.class);
        assertTrue(anim.findViewById(R.id.play).performClick());
        // The stub logs every frame it receives; three means the whole animation was sent.
        TestApp.waitFor(() -> box.getFrames().size() == 3);
        assertArrayEquals(DesignDao.queryBeanByName("Smile").getData(), box.getFrames().get(0));
        assertArrayEquals(DesignDao.queryBeanByName("Heart").getData(), box.getFrames().get(1));
        assertArrayEquals(DesignDao.queryBeanByName("Star").getData(), box.getFrames().get(2));

        g = gallery();
        assertEquals(asList("Heart", "Smile", "Star"), tab(g, R.id.popular));
        // Heart is the first cell of the popular tab.
        DesignActivity design = tap(g, 0, DesignActivity.class);
        int red = design.getColor(R.color.box_color1);
        int black = design.getColor(R.color.box_color8);
        // Cell 0 black and cell 11 red are where the Heart design shows in the editor's grid.
        assertEquals(black, DesignActivityTest.cellColour(design, 0));
        assertEquals(red, DesignActivityTest.cellColour(design, 11));
        DesignActivityTest.click(design, R.id.play);
        // getGrid stays null until the first grid reaches the stub.
        TestApp.waitFor(() -> box.getGrid() != null);
        assertArrayEquals(DesignDao.queryBeanByName("Heart").getData(), box.getGrid());
        box.close();
    }

    @Test
    public void longPressAsksThenDeletes() throws Exception {
        TestApp.start();
        PrepareDatabase.prepareDataBase();
        // A copy of the built-in Heart, renamed and marked LOCAL, becomes a design of the user's
        // own.
        DesiginData mine = DesignDao.queryBeanByName("Heart");
        mine.setName("Mine");
        mine.setGarrely_type(DesiginData.GARRELY_TYPE.LOCAL);
        DesignDao.insert(mine);
        AnimationData walk = new AnimationData();
        walk.getMap().put(1, 1L);
        walk.setName("Walk");
        AnimationDao.insert(walk);

        GalleryActivity g = gallery();
        // designs first, then the user's animations
        assertEquals(asList("Mine", "Walk"), tab(g, R.id.local));
        longPress(g, 1, false);
        // Cancelling leaves both entries in place.
        assertEquals(asList("Mine", "Walk"), tab(g, R.id.local));
        longPress(g, 1, true);
        assertEquals(asList("Mine"), tab(g, R.id.local));
        // The animation is gone from the database, not only from the grid.
        assertEquals(0, AnimationDao.queryMyAnim().getCount());
        longPress(g, 0, true);
        assertEquals(asList(), tab(g, R.id.local));

        tab(g, R.id.popular);
        // Index 1 of Heart, Smile, Star deletes Smile.
        longPress(g, 1, true);
        assertEquals(asList("Heart", "Star"), tab(g, R.id.popular));
        tab(g, R.id.animation);
        // Index 0 of the animation tab is Flags.
        longPress(g, 0, true);
        assertEquals(asList("Hello"), tab(g, R.id.animation));

        // the "New" button opens an empty editor
        assertTrue(g.findViewById(R.id.add).performClick());
        // Only the intent's target is checked; no editor is built here.
        assertEquals(DesignActivity.class.getName(),
                shadowOf(g).getNextStartedActivity().getComponent().getClassName());
    }

    /** Scrolling the Local tab reuses cells; an animation still gets its own tinted cell. */
    @Test
    public void scrolledLocalTabKeepsEachCellLayout() throws Exception {
        TestApp.start();
        PrepareDatabase.prepareDataBase();
        DesiginData mine = DesignDao.queryBeanByName("Heart");
        mine.setGarrely_type(DesiginData.GARRELY_TYPE.LOCAL);
        // Nine local designs put Walk far enough down that reaching it takes a scroll, so the grid
        // has to reuse cells.
        for (int i = 0; i < 9; i++) {
            mine.setName("Mine" + i);
            DesignDao.insert(mine);
        }
        AnimationData walk = new AnimationData();
        walk.setName("Walk");
        AnimationDao.insert(walk);

        GalleryActivity g = gallery();
        tab(g, R.id.local);
        GridView grid = g.findViewById(R.id.locat_grid_view);
        // Scrolls by one full grid height.
        grid.scrollListBy(grid.getHeight());
        TestApp.waitFor(() -> true);
        View last = grid.getChildAt(grid.getChildCount() - 1);
        assertEquals("Walk", ((TextView) last.findViewById(R.id.item_local_grid_tv)).getText().toString());
        // The last cell in view must be Walk, with the animation background rather than the look
        // of a recycled design cell.
        assertEquals(g.getColor(R.color.animation_item_bg), ((ColorDrawable) last.getBackground()).getColor());
    }
}
