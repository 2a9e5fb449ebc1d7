/*
 * Drives the animation editor end to end against a simulated AuraBox that TestApp connects first.
 * Each frame slot is filled by opening it, which starts an AnimationDesignActivity for a result,
 * painting one cell, and closing with done or cancel; finishSlot hands that result back to the
 * AnimationActivity. The filled slots are then previewed and played to the box at two speeds. The
 * animation is saved under a name and reopened from the gallery. Each play is checked by counting
 * the colour-frame commands the box has received, so the expected running total rises by two per
 * play: 2, 4, then 6.
 */
package com.renrelio.aurabox1.activity;

import static com.renrelio.aurabox1.activity.DesignActivityTest.cellColour;
import static com.renrelio.aurabox1.activity.DesignActivityTest.click;
import static com.renrelio.aurabox1.activity.DesignActivityTest.touchCell;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.sqlite.AnimationDao;
import com.renrelio.aurabox1.sqlite.AnimationData;
import com.renrelio.aurabox1.sqlite.DesiginData;
import com.renrelio.aurabox1.sqlite.DesignDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import stubs.AuraBoxDevice;

@RunWith(RobolectricTestRunner.class)
public class AnimationActivityTest {

    /** Taps a frame slot; returns the frame editor it opens. */
    private static AnimationDesignActivity openSlot(AnimationActivity anim, int slotId) {
        // Tapping the slot starts the editor for a result. The recorded intent is reused so that
        // the editor gets whatever the slot put into it, such as a filled slot's colours.
        click(anim, slotId);
        ShadowActivity.IntentForResult started = shadowOf(anim).getNextStartedActivityForResult();
        AnimationDesignActivity designer =
                Robolectric.buildActivity(AnimationDesignActivity.class, started.intent).setup().get();
        TestApp.waitFor(() -> true);
        return designer;
    }

    /** Ends the frame editor with a button and hands its result back to the slot. */
    private static void finishSlot(AnimationActivity anim, AnimationDesignActivity designer, int buttonId) {
        click(designer, buttonId);
        assertTrue(designer.isFinishing());
        // The designer's own starting intent goes back as the request, together with the code and
        // data that the done or cancel button set, so the shadow can match the result to the
        // request.
        shadowOf(anim).receiveResult(designer.getIntent(), shadowOf(designer).getResultCode(),
                shadowOf(designer).getResultIntent());
    }

    private static int frameCount(AnimationActivity anim) {
        // Clicking reset is what builds the preview here, so the frame count only reflects the
        // current slots after this click.
        click(anim, R.id.reset); // preview
        AnimationDrawable preview = (AnimationDrawable) anim.findViewById(R.id.ivAnimation).getBackground();
        return preview.getNumberOfFrames();
    }

    private static int sends(AuraBoxDevice box) {
        // Counts every colour-frame command in the box's whole log, not just the new ones, so
        // callers wait for a running total.
        return Collections.frequency(box.getCommands(), SppProc.CMD_TYPE.SPP_SET_MUL_BOX_COLOR.value());
    }

    @Test
    public void designFramesPreviewSendAndSave() throws Exception {
        TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        AnimationActivity anim = Robolectric.buildActivity(AnimationActivity.class).setup().get();
        TestApp.waitFor(() -> true);

        AnimationDesignActivity designer = openSlot(anim, R.id.imageView1);
        click(designer, R.id.color4);
        touchCell(designer, 0, MotionEvent.ACTION_DOWN);
        finishSlot(anim, designer, R.id.done);
        designer = openSlot(anim, R.id.ImageView5);
        click(designer, R.id.color5);
        touchCell(designer, 99, MotionEvent.ACTION_DOWN);
        finishSlot(anim, designer, R.id.done);
        // Expected frames: 100 cells are packed two to a byte, the even cell in the low nibble and
        // the odd cell in the high one. Cell 0 in colour 4 gives byte 0 = 0x04, and cell 99 in
        // colour 5 gives byte 49 = 0x50.
        byte[] first = new byte[50];
        first[0] = 0x04;
        byte[] second = new byte[50];
        second[49] = 0x50;

        // the filled slots close up into two frames, at the fast speed (500 ms)
        assertEquals(2, frameCount(anim));
        AnimationDrawable preview = (AnimationDrawable) anim.findViewById(R.id.ivAnimation).getBackground();
        // Frame index 1, the second frame, also lasts 500 ms.
        assertEquals(500, preview.getDuration(1));
        click(anim, R.id.play);
        TestApp.waitFor(() -> sends(box) == 2);
        assertArrayEquals(first, box.getFrames().get(0));
        assertArrayEquals(second, box.getFrames().get(1));
        // The box is told the interval in steps of 100 ms: 500 ms becomes 5 here, and 3000 ms
        // becomes 30 below.
        assertEquals(5, box.getAnimationInterval());

        // a drag left in the middle of the speed bar snaps to normal: 3000 ms
        SeekBar speed = anim.findViewById(R.id.seekBar1);
        // setProgress does not fire onStopTrackingTouch, so the test calls it directly to make the
        // bar snap. Progress 40 snaps to 50.
        speed.setProgress(40);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(50, speed.getProgress());
        click(anim, R.id.play);
        TestApp.waitFor(() -> sends(box) == 4);
        assertEquals(30, box.getAnimationInterval());

        // a filled slot opens with its colours; cancel leaves it as it was
        designer = openSlot(anim, R.id.imageView1);
        // Cell 0 comes back in colour 4, which shows that the slot's stored frame was passed to
        // the editor.
        assertEquals(designer.getColor(R.color.box_color4), cellColour(designer, 0));
        touchCell(designer, 1, MotionEvent.ACTION_DOWN);
        // Cancel discards the change to cell 1, and the saved frame checked below still equals
        // first.
        finishSlot(anim, designer, R.id.cancel);
        assertEquals(2, frameCount(anim));

        click(anim, R.id.save);
        PopupWindow pop = shadowOf(anim.getApplication()).getLatestPopupWindow();
        ((EditText) pop.getContentView().findViewById(R.id.pop_save_et)).setText("Walk");
        assertTrue(pop.getContentView().findViewById(R.id.pop_done).performClick());
        assertFalse(pop.isShowing());
        // The first row of the query is read into an AnimationData.
        AnimationData saved = new AnimationData(AnimationDao.queryMyAnim(), 0);
        assertEquals("Walk", saved.getName());
        // The map is keyed by slot number, 1 and 5 here for imageView1 and ImageView5. Each value
        // is the timestamp of that frame's design record.
        DesiginData frame = DesignDao.queryBeanByTimeStamp(saved.getMap().get(1));
        assertEquals(DesiginData.GARRELY_TYPE.ANIMATION, frame.getGarrely_type());
        assertArrayEquals(first, frame.getData());
        assertArrayEquals(second, DesignDao.queryBeanByTimeStamp(saved.getMap().get(5)).getData());

        // the gallery's Local tab lists it, and a tap opens it with its frames
        click(anim, R.id.gallery);
        // The gallery button finishes this screen and starts GalleryActivity, which is built below
        // from the recorded intent.
        assertTrue(anim.isFinishing());
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(anim).getNextStartedActivity()).setup().get();
        assertEquals(asList("Walk"), GalleryActivityTest.tab(g, R.id.local));
        AnimationActivity reopened = GalleryActivityTest.tap(g, 0, AnimationActivity.class);
        assertEquals(2, frameCount(reopened));
        click(reopened, R.id.play);
        // The reopened animation sends the same two frames, which brings the total to six.
        TestApp.waitFor(() -> sends(box) == 6);
        assertArrayEquals(first, box.getFrames().get(0));
        assertArrayEquals(second, box.getFrames().get(1));
        box.close();
    }
}
