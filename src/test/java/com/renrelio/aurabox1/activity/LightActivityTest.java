/*
 * Runs the light screen against a stub box and checks what each control sends: pager pages as
 * modes, countdown update answers, temperature unit, colours, and shake levels from a fake
 * accelerometer. Each test starts TestApp and connects the box, or for shake uses
 * startWithAccelerometer so the sensor manager has a sensor to listen to. tearDown stops the SPP
 * service and closes the box so no connection carries into the next test. select waits on the
 * stub's current mode. count scans its whole command log, so counts grow over a test.
 */
package com.renrelio.aurabox1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;
import com.renrelio.aurabox1.util.SharedPerferenceUtils;
import com.renrelio.aurabox1.widget.UISwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.AuraBoxDevice;

/** The light pages, the C/F page, the colour page and shake mode. */
@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

    /**
     * Set by each test when it connects; stays null if a test fails before that, which tearDown
     * allows for.
     */
    private AuraBoxDevice box;
    /**
     * Set only by startWithAccelerometer; the shake helpers need it.
     */
    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * Real-clock time of the last shake, read by shakeAfterPause and the 100 ms wait.
     */
    private long lastShake;

    @After
    public void tearDown() {
        SPPService.getInstance().stop();
        if (box != null)
            box.close();
    }

    /**
     * Counts every command of one type in the log, repeats included.
     */
    private int count(SppProc.CMD_TYPE type) {
        int n = 0;
        for (int t : box.getCommands())
            if (t == type.value())
                n++;
        return n;
    }

    /** Turns the pager to a page (what a swipe ends in) and waits until the box holds its mode. */
    private void select(LightActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // The wait relies on the page index equalling the mode the stub reports.
        TestApp.waitFor(() -> box.getMode() == page);
    }

    @Test
    public void eachPageSendsItsModeAndResumeSendsClock() throws Exception {
        TestApp.start();
        box = TestApp.connectBox();
        ActivityController<LightActivity> screen = Robolectric.buildActivity(LightActivity.class).setup();
        // The screen sends the clock mode on start without any page being chosen.
        TestApp.waitFor(() -> box.getMode() == SppProc.LIGHT_MODE.CLOCK.getCmd_data()[0]);

        // Every page once, then back to 0 and on to 5, so the mode held before resume is 5 and the
        // change back to 0 can be seen.
        for (int page : new int[]{1, 2, 3, 4, 5, 6, 7, 0, 5})
            select(screen.get(), page);

        // Resuming puts the box back to mode 0 even though page 5 is showing.
        screen.pause().resume();
        TestApp.waitFor(() -> box.getMode() == 0);
    }

    @Test
    public void countdownPageSendsNoUpdateAndUpdate() throws Exception {
        TestApp.start();
        box = TestApp.connectBox();
        LightActivity light = Robolectric.buildActivity(LightActivity.class).setup().get();
        // On page 7 the first button's click leads to an update answer of 1 and the second's to 0.
        select(light, 7);
        light.findViewById(R.id.bt_0x92).performClick();
        TestApp.waitFor(() -> box.getUpdateAnswer() == 1);
        light.findViewById(R.id.bt_0x93).performClick();
        TestApp.waitFor(() -> box.getUpdateAnswer() == 0);
    }

    @Test
    public void temperatureUnitIsSavedSentAndRestored() throws Exception {
        TestApp.start();
        box = TestApp.connectBox();
        ActivityController<LightActivity> screen = Robolectric.buildActivity(LightActivity.class).setup();
        // Nothing saved yet: the page shows and sends Celsius.
        TestApp.waitFor(() -> box.getTemperatureUnit() == 0);
        assertTrue(((RadioButton) screen.get().findViewById(R.id.tem_c)).isChecked());

        ((RadioButton) screen.get().findViewById(R.id.tem_f)).performClick();
        TestApp.waitFor(() -> box.getTemperatureUnit() == 1);
        // The saved flag is false after Fahrenheit and true after Celsius.
        assertFalse(SharedPerferenceUtils.getTempMode());
        screen.pause().stop().destroy();

        // A new screen shows the saved unit and sends it again, without saving anything else.
        int sent = count(SppProc.CMD_TYPE.SPP_SET_TEM);
        LightActivity again = Robolectric.buildActivity(LightActivity.class).setup().get();
        TestApp.waitFor(() -> count(SppProc.CMD_TYPE.SPP_SET_TEM) > sent);
        assertEquals(1, box.getTemperatureUnit());
        assertTrue(((RadioButton) again.findViewById(R.id.tem_f)).isChecked());
        // Restoring the unit leaves the saved flag as it was.
        assertFalse(SharedPerferenceUtils.getTempMode());

        ((RadioButton) again.findViewById(R.id.tem_c)).performClick();
        TestApp.waitFor(() -> box.getTemperatureUnit() == 0);
        assertTrue(SharedPerferenceUtils.getTempMode());
    }

    @Test
    public void eachColourButtonSendsItsColour() throws Exception {
        TestApp.start();
        box = TestApp.connectBox();
        LightActivity screen = Robolectric.buildActivity(LightActivity.class).setup().get();
        // Page 2 holds the colour buttons.
        select(screen, 2);
        int[] ids = {R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5, R.id.color6, R.id.color7};
        SppProc.BOX_COLOR[] colours = SppProc.BOX_COLOR.values();
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            // The i-th button maps to the i-th BOX_COLOR constant in declaration order.
            int colour = colours[i].getByte();
            TestApp.waitFor(() -> box.getColour() == colour);
        }
    }

    /** The phone jerked one way and back: two accelerometer readings 20 m/s² apart. */
    private void shake() {
        // x goes from 0 to 20 with gravity on z, a 20 m/s² jump between two readings.
        for (float x : new float[]{0f, 20f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
        }
        // Real time, not the looper's fake clock, is stored because the app's 300 ms gap is
        // measured on the real clock.
        lastShake = System.currentTimeMillis();
    }

    /** The app lets one shake through per 300 ms of the real clock. */
    private void shakeAfterPause() {
        // Polls real time until more than 300 ms have passed since the last shake.
        TestApp.waitFor(() -> System.currentTimeMillis() - lastShake > 300);
        shake();
    }

    /** A phone has an accelerometer; Robolectric's sensor manager gets one. */
    private void startWithAccelerometer() throws Exception {
        Context app = TestApp.start();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @Test
    public void shakesSendTheLevelsInTurnWhileShakeModeIsOn() throws Exception {
        startWithAccelerometer();
        box = TestApp.connectBox();
        LightActivity screen = Robolectric.buildActivity(LightActivity.class).setup().get();
        UISwitchButton shakeMode = screen.findViewById(R.id.checkShake);
        assertFalse(shakeMode.isChecked());
        // While shake mode is off this sends nothing; the final count of 4 checks it.
        shake(); // shake mode off: nothing

        shakeMode.performClick();
        assertTrue(SharedPerferenceUtils.getShakeMode());
        shakeAfterPause();
        // A second shake 100 ms on passes the shake detector but is within the app's 300 ms: dropped.
        TestApp.waitFor(() -> System.currentTimeMillis() - lastShake >= 100);
        shake();
        // The first accepted shake sends level 0.
        TestApp.waitFor(() -> box.getLevel() == 0);
        // Each further shake sends the next level, 63, then 210, then 0 again.
        for (int level : new int[]{63, 210, 0}) {
            shakeAfterPause();
            TestApp.waitFor(() -> box.getLevel() == level);
        }

        shakeMode.performClick();
        assertFalse(SharedPerferenceUtils.getShakeMode());
        shakeAfterPause();
        // Changing page sends a mode; once the box holds it, every level command sent earlier has
        // arrived.
        select(screen, 3); // frames reach the box in order: all shakes before this are in
        // Four is level 0 plus the three in the loop; the dropped shake and the one after shake
        // mode was turned off add none.
        assertEquals(4, count(SppProc.CMD_TYPE.SPP_LIGHT_ADJUST_LEVEL));
    }

    @Test
    public void savedShakeModeStartsWhenTheBoxConnects() throws Exception {
        startWithAccelerometer();
        // No box is connected yet; the switch still saves shake mode.
        LightActivity screen = Robolectric.buildActivity(LightActivity.class).setup().get();
        ((UISwitchButton) screen.findViewById(R.id.checkShake)).performClick();
        screen.finish();

        box = TestApp.connectBox();
        // connected() tells the shake receiver from its own thread; wait until it listens.
        TestApp.waitFor(() -> !shadowOf(sensors).getListeners().isEmpty());
        shake();
        TestApp.waitFor(() -> box.getLevel() == 0);
        LightActivity again = Robolectric.buildActivity(LightActivity.class).setup().get();
        // The new screen shows the saved shake mode as on.
        assertTrue(((UISwitchButton) again.findViewById(R.id.checkShake)).isChecked());
    }
}
