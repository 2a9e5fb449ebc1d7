package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.widget.UISwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AuraBoxDevice;

/** The alarm and sleep timer screen and its scene chooser. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private AuraBoxDevice box;
    private AlarmActivity screen;

    @After
    public void tearDown() {
        // Runs after every test, even a failed one; box is null if the test stopped before
        // connecting.
        SPPService.getInstance().stop();
        if (box != null)
            box.close();
    }

    /**
     * Lets tests write 0xff, which becomes (byte) -1, so bytes(6, 45, 0, 0xff) gives {6, 45, 0,
     * -1}, matching what the box holds.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /**
     * Tallies the box's received commands whose type code equals this type's value; after a time
     * change and one scene choice, SPP_SET_ALARM_TIME_SCENE counts 2.
     */
    private int count(SppProc.CMD_TYPE type) {
        int n = 0;
        for (int t : box.getCommands())
            if (t == type.value())
                n++;
        return n;
    }

    /** The box's alarm (scene 2) and sleep timer (scene 1), as the screen shows them. */
    private void openWithBox(int hour, int minute, boolean on, int sleepMinutes, boolean sleepOn) throws Exception {
        // Clears singletons, then connects the box before the screen opens, so the screen's reads
        // go to a live link.
        TestApp.start();
        box = TestApp.connectBox();
        box.setAlarm(hour, minute, 2, on);
        box.setSleep(sleepMinutes, 1, sleepOn);
        // The box's values reach the screen asynchronously, so the hour and sleep minutes are
        // waited for; the minute and switches are checked only after both waits.
        screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView tvHour = screen.findViewById(R.id.tvHour);
        TextView tvMin = screen.findViewById(R.id.tvMin);
        TextView sleep = screen.findViewById(R.id.textViewSleep);
        TestApp.waitFor(() -> ("" + hour).contentEquals(tvHour.getText()));
        TestApp.waitFor(() -> ("" + sleepMinutes).contentEquals(sleep.getText()));
        assertEquals("" + minute, tvMin.getText().toString());
        assertEquals(on, ((UISwitchButton) screen.findViewById(R.id.checkTiming)).isChecked());
        assertEquals(sleepOn, ((UISwitchButton) screen.findViewById(R.id.checkSleep)).isChecked());
    }

    /** Taps a scene label, then the scene in SceneActivity's list (or back), and hands the result back. */
    private void chooseScene(int label, int scene) {
        // The label opens SceneActivity for a result; a scene below 0 means backing out instead of
        // picking.
        screen.findViewById(label).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(SceneActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<SceneActivity> chooser =
                Robolectric.buildActivity(SceneActivity.class, started.intent).setup();
        if (scene < 0) {
            chooser.get().onBackPressed();
        } else {
            ListView list = chooser.get().findViewById(R.id.listScene);
            // Clicks the row at that position, as a tap would, with the adapter's id for it.
            list.performItemClick(list.getChildAt(scene), scene, list.getItemIdAtPosition(scene));
        }
        assertTrue(chooser.get().isFinishing());
        ShadowActivity result = shadowOf(chooser.get());
        // The two activities are built apart, so the chooser's result code and intent are handed
        // to the screen by hand.
        shadow.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    }

    private void setTime(int hour, int minute) {
        screen.findViewById(R.id.tvHour).performClick();
        // The hour label opens a TimePickerDialog; the positive button confirms the new time.
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void pickSleepMinutes(int item) {
        screen.findViewById(R.id.textViewSleep).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the list item at that index; in these tests item 3 gives 60 minutes, and item 5
        // leaves the value unchanged.
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void showsTheBoxAlarmAndSendsNewAlarmAndSleepSettings() throws Exception {
        openWithBox(7, 30, true, 20, false);

        setTime(6, 45);
        // The command travels asynchronously, so the test waits for the box's minute byte to
        // change.
        TestApp.waitFor(() -> box.getAlarm()[1] == 45);
        assertEquals("6", ((TextView) screen.findViewById(R.id.tvHour)).getText().toString());
        chooseScene(R.id.tvSceneTwo, 0);
        TestApp.waitFor(() -> box.getAlarm()[2] == 0);
        // Scene 0 replaced the box's 2 while the on flag stayed 0xff.
        assertArrayEquals(bytes(6, 45, 0, 0xff), box.getAlarm());
        // What the box holds is shown, not sent back: only the two changes were sent.
        assertEquals(0, count(SppProc.CMD_TYPE.SPP_SET_SLEEP_TIME));
        // Two alarm commands: one for the new time, one for the new scene.
        assertEquals(2, count(SppProc.CMD_TYPE.SPP_SET_ALARM_TIME_SCENE));

        pickSleepMinutes(3);
        TestApp.waitFor(() -> box.getSleep()[0] == 60);
        assertEquals("60", ((TextView) screen.findViewById(R.id.textViewSleep)).getText().toString());
        screen.findViewById(R.id.checkSleep).performClick();
        // The sleep switch was off, so one click turns the box's flag to 0xff.
        TestApp.waitFor(() -> box.getSleep()[2] == (byte) 0xff);
        chooseScene(R.id.tvSceneOne, 2);
        TestApp.waitFor(() -> box.getSleep()[1] == 2);
        // Minutes 60 from item 3, scene 2 from the chooser, on.
        assertArrayEquals(bytes(60, 2, 0xff), box.getSleep());
    }

    @Test
    public void switchesKeepTheBoxValuesAndCancelsSendNothing() throws Exception {
        openWithBox(8, 5, false, 30, true);

        // Backing out of the chooser and the sleep list's Cancel send nothing.
        chooseScene(R.id.tvSceneTwo, -1);
        chooseScene(R.id.tvSceneOne, -1);
        pickSleepMinutes(5);
        assertEquals("30", ((TextView) screen.findViewById(R.id.textViewSleep)).getText().toString());

        // The first switch change after the box's data is the user's, and is sent with the box's time and scene.
        screen.findViewById(R.id.checkTiming).performClick();
        // The alarm switch was off, so the click turns the flag on, and the box's 8:05 and scene 2
        // go with it.
        TestApp.waitFor(() -> box.getAlarm()[3] == (byte) 0xff);
        assertArrayEquals(bytes(8, 5, 2, 0xff), box.getAlarm());
        // Exactly one alarm command, and no sleep commands from the cancelled dialogs.
        assertEquals(1, count(SppProc.CMD_TYPE.SPP_SET_ALARM_TIME_SCENE));
        assertEquals(0, count(SppProc.CMD_TYPE.SPP_SET_SLEEP_TIME) + count(SppProc.CMD_TYPE.SPP_SET_SLEEP_SCENE));
        // likewise the sleep timer's switch: off, with the box's minutes and scene
        screen.findViewById(R.id.checkSleep).performClick();
        // The sleep switch was on, so the click sends off, keeping 30 minutes and scene 1.
        TestApp.waitFor(() -> box.getSleep()[2] == 0);
        assertArrayEquals(bytes(30, 1, 0), box.getSleep());
    }
}
