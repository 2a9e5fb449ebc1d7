/*
 * Drives the font screen against a stub box and checks two things: typed text is first previewed
 * on the screen's grid, and it is then sent to the box one character a second. Frames are counted
 * as SPP_SET_BOX_COLOR commands in the stub's command log. The main looper's fake clock is moved
 * forward with idleFor, so the once-a-second sending runs without real waiting. All steps share
 * one screen and one box, so each expected count includes every frame sent before it.
 */
package com.renrelio.aurabox1.activity;

import static com.renrelio.aurabox1.activity.DesignActivityTest.cellColour;
import static com.renrelio.aurabox1.activity.DesignActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.CmdManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.SppProc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import stubs.AuraBoxDevice;

@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {

    /**
     * Gives a running total over the whole log, never reset within the test, so each later check
     * expects a higher number.
     */
    private static int sends(AuraBoxDevice box) {
        return Collections.frequency(box.getCommands(), SppProc.CMD_TYPE.SPP_SET_BOX_COLOR.value());
    }

    /**
     * Moves the main looper's fake clock forward by s seconds and runs whatever falls due, so
     * posted timers fire at once.
     */
    private static void seconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void textGoesToTheBoxOneCharacterASecond() throws Exception {
        TestApp.start();
        AuraBoxDevice box = TestApp.connectBox();
        ActivityController<FontActivity> screen = Robolectric.buildActivity(FontActivity.class).setup();
        FontActivity font = screen.get();
        TestApp.waitFor(() -> true);
        EditText text = font.findViewById(R.id.editText1);
        text.setText("AB");
        click(font, R.id.color3);

        // preview of "A" on the screen's grid, nothing sent
        click(font, R.id.save);
        TestApp.waitFor(() -> true);
        // Records all 100 on-screen cell colours after save, to compare against the grid that play
        // later sends.
        int[] preview = new int[100];
        for (int i = 0; i < 100; i++) {
            preview[i] = cellColour(font, i);
        }

        click(font, R.id.play);
        TestApp.waitFor(() -> sends(box) == 1);
        byte[] grid = box.getGrid();
        boolean lit = false;
        for (int i = 0; i < 100; i++) {
            // Each grid byte packs two cells of four bits, the low nibble first: cell 5, for
            // example, is (grid[2] >> 4) & 0x0F, the high nibble of byte 2.
            int cell = (grid[i / 2] >> (i % 2 * 4)) & 0x0F;
            // black in the preview is black (COLOR8) on the box; the glyph takes the chosen colour
            assertEquals("cell " + i, preview[i] == 0xff000000 ? 0 : 3, cell);
            // Without lit, an all-black preview would pass the loop with no glyph drawn at all.
            lit |= cell == 3;
        }
        assertTrue(lit);
        // One fake second later the second character is due.
        seconds(1);
        TestApp.waitFor(() -> sends(box) == 2); // "B"
        seconds(3);                             // and no more

        // repeat: "A", "B", "A" ... until reset
        click(font, R.id.gallery);
        // The gallery button works as the repeat toggle on this screen; opaque green text is how
        // the test sees it switched on.
        assertEquals(0xff00ff00, ((TextView) font.findViewById(R.id.gallery)).getCurrentTextColor());
        click(font, R.id.play);
        seconds(1);
        seconds(1);
        // Frames 3, 4 and 5 are "A" at once, then "B" and "A" after each simulated second.
        TestApp.waitFor(() -> sends(box) == 5);
        click(font, R.id.reset);
        // Reset empties the text; the count of 6 expected further down shows that it also stopped
        // the repeat.
        assertEquals("", text.getText().toString());
        seconds(3);

        // repeat off, no text: one frame of the default character, then nothing
        click(font, R.id.gallery);
        click(font, R.id.play);
        seconds(3);
        // Reaching exactly 6 after three seconds means the empty text gave a single frame.
        TestApp.waitFor(() -> sends(box) == 6);

        // repeat on, then the screen is left: the sending ends with it
        click(font, R.id.gallery);
        click(font, R.id.play);
        TestApp.waitFor(() -> sends(box) == 7);
        // The screen goes through its whole teardown while repeat is on.
        screen.pause().stop().destroy();
        seconds(3);
        SPPService.getInstance().write(CmdManager.getAlarmInfoCmd()); // comes after any later frame
        TestApp.waitFor(() -> box.getCommands().contains(SppProc.CMD_TYPE.SPP_GET_ALARM_TIME_SCENE.value()));
        // The total still being 7 shows no frame followed the screen's teardown.
        assertEquals(7, sends(box));
        box.close();
    }
}
