/*
 * Tests the single-picture editor, DesignActivity, by painting cells with touches, sending the
 * grid to a connected AuraBox stub, and saving through the save popup. Its static helpers
 * touchCell, click, cellColour and save are also used by the animation test, which paints frames
 * the same way. The grid goes out as 50 bytes for 100 cells, two cells per byte, so each test
 * traces cell numbers to byte and nibble positions. A saved design lands in DesignDao with a
 * bitmap file and is reopened through the gallery to check that its colours come back.
 */
package com.renrelio.aurabox1.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;
import com.renrelio.aurabox1.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.AuraBoxDevice;

@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {

    /** A finger put down (or moved) inside a cell of the editor's grid, in window coordinates. */
    static void touchCell(Activity activity, int cell, int action) {
        // getChildAt counts from the first visible cell, so a cell number matches the child index
        // only while the grid is scrolled to its top.
        View view = ((GridView) activity.findViewById(R.id.gridView1)).getChildAt(cell);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Adding 5 px to the cell's top-left window position lands inside the cell. The event is
        // dispatched to the activity, so it is routed like a real touch on the window.
        MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button without a handler
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    static int cellColour(Activity activity, int cell) {
        View view = ((GridView) activity.findViewById(R.id.gridView1)).getChildAt(cell);
        // The cell's background must be a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Saves through the popup the save button opens; returns the popup. */
    static PopupWindow save(Activity activity, int saveId, String name, int categoryId) {
        click(activity, saveId);
        PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((EditText) pop.getContentView().findViewById(R.id.pop_save_et)).setText(name);
        assertTrue(pop.getContentView().findViewById(categoryId).performClick());
        // The popup is returned after the category button is clicked, so the caller can check
        // whether the save closed it. It stays open when the name is empty.
        return pop;
    }

    @Test
    public void paintSendAndSaveIntoLocal() throws Exception {
        TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        DesignActivity design = Robolectric.buildActivity(DesignActivity.class).setup().get();
        TestApp.waitFor(() -> true);

        click(design, R.id.color1);
        touchCell(design, 0, MotionEvent.ACTION_DOWN);
        // ACTION_MOVE after ACTION_DOWN paints cell 11 as well, with colour 1 still selected.
        touchCell(design, 11, MotionEvent.ACTION_MOVE);
        click(design, R.id.color3);
        touchCell(design, 99, MotionEvent.ACTION_DOWN);
        assertEquals(0xffb71c25, cellColour(design, 0));
        assertEquals(0xffb71c25, cellColour(design, 11));
        assertEquals(0xff0000ff, cellColour(design, 99));

        click(design, R.id.play);
        TestApp.waitFor(() -> box.getGrid() != null);
        // Cell n is stored in byte n/2, in the low nibble when n is even and in the high nibble
        // when n is odd. For example, 11 = 2*5+1 goes to byte 5, high. Unpainted cells stay 0.
        byte[] expected = new byte[50];
        expected[0] = 0x01;  // cell 0 in the low nibble
        expected[5] = 0x10;  // cell 11 in the high nibble
        expected[49] = 0x30; // cell 99
        assertArrayEquals(expected, box.getGrid());

        PopupWindow pop = save(design, R.id.save, "Mine", R.id.pop_local);
        assertFalse(pop.isShowing());
        DesiginData saved = DesignDao.queryBeanByName("Mine");
        assertEquals(DesiginData.GARRELY_TYPE.LOCAL, saved.getGarrely_type());
        assertArrayEquals(expected, saved.getData());
        // The bitmap's path is derived from the saved record's timestamp.
        assertTrue(new File(FileUtils.getLoacalBitmapPath(saved.getTime_stamp())).isFile());

        // the gallery's Local tab lists it; a tap opens it in the editor with its colours
        click(design, R.id.gallery);
        assertTrue(design.isFinishing());
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(design).getNextStartedActivity()).setup().get();
        assertEquals(asList("Mine"), GalleryActivityTest.tab(g, R.id.local));
        DesignActivity reopened = GalleryActivityTest.tap(g, 0, DesignActivity.class);
        assertEquals(reopened.getColor(R.color.box_color1), cellColour(reopened, 11));
        assertEquals(reopened.getColor(R.color.box_color3), cellColour(reopened, 99));
        // Cell 98 was never painted, and it reopens in box_color8.
        assertEquals(reopened.getColor(R.color.box_color8), cellColour(reopened, 98));
        box.close();
    }

    @Test
    public void emptyNameCancelAndReset() throws Exception {
        TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        DesignActivity design = Robolectric.buildActivity(DesignActivity.class).setup().get();
        TestApp.waitFor(() -> true);
        // No colour button has been clicked yet, so the touch paints with the starting colour.
        touchCell(design, 5, MotionEvent.ACTION_DOWN); // the starting colour
        assertEquals(0xff87b828, cellColour(design, 5));

        // no name: a hint, nothing saved, the popup stays
        PopupWindow pop = save(design, R.id.save, "", R.id.pop_flag);
        assertTrue(pop.isShowing());
        assertEquals(design.getString(R.string.pop_save_name_empty), ShadowToast.getTextOfLatestToast());
        // queryAll returns a cursor, and a count of 0 means nothing was stored.
        assertEquals(0, DesignDao.queryAll().getCount());
        assertTrue(pop.getContentView().findViewById(R.id.pop_cancel).performClick());
        assertFalse(pop.isShowing());
        assertEquals(0, DesignDao.queryAll().getCount());

        click(design, R.id.play);
        TestApp.waitFor(() -> box.getGrid() != null);
        // Cell 5 sits in the high nibble of byte 2, and the starting colour goes out there as 2,
        // giving 0x20.
        assertEquals(0x20, box.getGrid()[2]);

        click(design, R.id.reset);
        assertEquals(0xff000000, cellColour(design, 5));
        click(design, R.id.play);
        // getGrid is already non-null from the earlier play, so the wait checks the byte that is
        // expected to change.
        TestApp.waitFor(() -> box.getGrid()[2] == 0);
        assertArrayEquals(new byte[50], box.getGrid());
        box.close();
    }
}
