package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Job 8: the alarm and sleep timer screen and its scene chooser. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private AuraBoxDevice box;
    private AlarmActivity screen;

    @After
    public void tearDown() {
        SPPService.getInstance().stop();
        if (box != null)
            box.close();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    private int count(SppProc.CMD_TYPE type) {
        int n = 0;
        for (int t : box.getCommands())
            if (t == type.value())
                n++;
        return n;
    }

    private void openWithBoxAlarm(int hour, int minute, boolean on) throws Exception {
        TestApp.start();
        box = TestApp.connectBox();
        box.setAlarm(hour, minute, 2, on);
        screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView tvHour = screen.findViewById(R.id.tvHour);
        TextView tvMin = screen.findViewById(R.id.tvMin);
        TestApp.waitFor(() -> ("" + hour).contentEquals(tvHour.getText()));
        assertEquals("" + minute, tvMin.getText().toString());
        assertEquals(on, ((UISwitchButton) screen.findViewById(R.id.checkTiming)).isChecked());
    }

    /** Taps a scene label, then the scene in SceneActivity's list (or back), and hands the result back. */
    private void chooseScene(int label, int scene) {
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
            list.performItemClick(list.getChildAt(scene), scene, list.getItemIdAtPosition(scene));
        }
        assertTrue(chooser.get().isFinishing());
        ShadowActivity result = shadowOf(chooser.get());
        shadow.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    }

    private void setTime(int hour, int minute) {
        screen.findViewById(R.id.tvHour).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void pickSleepMinutes(int item) {
        screen.findViewById(R.id.textViewSleep).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void showsTheBoxAlarmAndSendsNewAlarmAndSleepSettings() throws Exception {
        openWithBoxAlarm(7, 30, true);

        setTime(6, 45);
        TestApp.waitFor(() -> box.getAlarm()[1] == 45);
        assertEquals("6", ((TextView) screen.findViewById(R.id.tvHour)).getText().toString());
        chooseScene(R.id.tvSceneTwo, 2);
        TestApp.waitFor(() -> box.getAlarm()[2] == 2);
        assertArrayEquals(bytes(6, 45, 2, 0xff), box.getAlarm());
        // The alarm read from the box is shown, not sent back: only the two changes were sent.
        assertEquals(2, count(SppProc.CMD_TYPE.SPP_SET_ALARM_TIME_SCENE));

        pickSleepMinutes(3);
        TestApp.waitFor(() -> box.getSleep()[0] == 60);
        assertEquals("60", ((TextView) screen.findViewById(R.id.textViewSleep)).getText().toString());
        screen.findViewById(R.id.checkSleep).performClick();
        TestApp.waitFor(() -> box.getSleep()[2] == (byte) 0xff);
        chooseScene(R.id.tvSceneOne, 1);
        TestApp.waitFor(() -> box.getSleep()[1] == 1);
        assertArrayEquals(bytes(60, 1, 0xff), box.getSleep());
    }

    @Test
    public void alarmOffFromTheBoxThenSwitchSendsAndCancelsSendNothing() throws Exception {
        openWithBoxAlarm(8, 5, false);

        // Backing out of the chooser and the sleep list's Cancel send nothing.
        chooseScene(R.id.tvSceneTwo, -1);
        chooseScene(R.id.tvSceneOne, -1);
        pickSleepMinutes(5);
        assertFalse(((UISwitchButton) screen.findViewById(R.id.checkSleep)).isChecked());

        // The first switch change after the box's data is the user's, and is sent.
        screen.findViewById(R.id.checkTiming).performClick();
        TestApp.waitFor(() -> box.getAlarm()[3] == (byte) 0xff);
        assertEquals(1, count(SppProc.CMD_TYPE.SPP_SET_ALARM_TIME_SCENE));
        assertEquals(0, count(SppProc.CMD_TYPE.SPP_SET_SLEEP_TIME) + count(SppProc.CMD_TYPE.SPP_SET_SLEEP_SCENE));
    }
}
