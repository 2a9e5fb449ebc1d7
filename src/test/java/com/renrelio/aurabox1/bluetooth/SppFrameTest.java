/*
 * Checks CmdManager's command frames byte by byte, then feeds raw bytes to
 * SppDecodeHolder.decodeData to see which frames come out as alarm broadcasts. The length and
 * checksum fields are two bytes each, low byte first. The length counts the data plus three, and
 * the checksum sums the length, the type and every data byte. The decode test sends one good alarm
 * answer, then noise, cut, short and failed frames, and expects the broadcast count to stay at
 * one.
 */
package com.renrelio.aurabox1.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renrelio.aurabox1.TestApp;
import com.renrelio.aurabox1.bluetooth.SppProc.CMD_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SPP frame rules: 1, length, type, data, checksum, 2, with 1, 2 and 3 escaped inside. */
@RunWith(RobolectricTestRunner.class)
public class SppFrameTest {

    /**
     * The broadcast action for decoded alarm answers; with .EXTRA added, the key of the extra that
     * holds their bytes.
     */
    private static final String ALARM = "com.renrelio.aurabox.activity.AlarmActivity.DATACOME";

    @Test
    public void encodeEscapesAndSums() {
        // no data: length 3 (escaped as 3,6), type 0x42, checksum 3 + 0x42 low byte first
        assertArrayEquals(new byte[]{1, 3, 6, 0, 0x42, 0x45, 0, 2}, CmdManager.getAlarmInfoCmd());

        // Data 1, 2, 3 all need escaping, each as 3 then the value plus 3, giving 3,4 3,5 3,6. The
        // length is 3 + 3 = 6 and the checksum is 6 + t + (1 + 2 + 3).
        int t = CMD_TYPE.SPP_LIGHT_ADJUST_LEVEL.value();
        assertArrayEquals(new byte[]{1, 6, 0, (byte) t, 3, 4, 3, 5, 3, 6, (byte) (6 + t + 6), 0, 2},
                CmdManager.getAdjustLevelCmd(new byte[]{1, 2, 3}));

        // a 16-bit sum: 57 + type + 54 * 0xFF
        byte[] data = new byte[54];
        // 0xFF needs no escape, so the frame is the start byte, two length bytes, the type, 54
        // data bytes, two checksum bytes and the end byte: 54 + 7 = 61 bytes.
        Arrays.fill(data, (byte) 0xFF);
        int type = CMD_TYPE.SPP_SET_BOX_COLOR.value();
        // 57 + type + 13770 is more than one byte holds, so the checksum's high byte matters here.
        int sum = 57 + type + 54 * 0xFF;
        byte[] frame = CmdManager.getSetBoxColorCmd(data);
        assertEquals(data.length + 7, frame.length);
        assertArrayEquals(new byte[]{1, 57, 0, (byte) type}, Arrays.copyOf(frame, 4));
        // Index 58 and 59 hold the checksum, low byte first, and index 60 the closing 2.
        assertArrayEquals(new byte[]{(byte) sum, (byte) (sum >> 8), 2}, Arrays.copyOfRange(frame, 58, 61));
    }

    private static List<byte[]> alarms(Application app) {
        // Scans every broadcast since the app started, so each call returns the whole count so
        // far, not just new entries.
        List<byte[]> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ALARM.equals(i.getAction())) {
                out.add(i.getByteArrayExtra(ALARM + ".EXTRA"));
            }
        }
        return out;
    }

    private static void read(byte[] bytes) {
        byte[] buffer = new byte[1024]; // as SPPService's reading thread hands them on
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        // The decoder gets a buffer larger than the bytes together with a count, so it must stop
        // at the count rather than at the array's end.
        SppDecodeHolder.decodeData(buffer, bytes.length);
    }

    @Test
    public void decodeUnescapesAndDropsShortOrBrokenFrames() throws Exception {
        Application app = TestApp.start();
        // An answer with 0x42, the type that getAlarmInfoCmd sends, and 0x55 ahead of the data;
        // the broadcast carries only the bytes after those two.
        byte[] reply = SppDecodeHolder.encodeCmd(CMD_TYPE.SPP_COMMAND_CHECK,
                new byte[]{0x42, 0x55, 1, 2, 3, (byte) 0xFF});
        read(reply);
        assertEquals(1, alarms(app).size());
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xFF}, alarms(app).get(0));

        read(new byte[]{0, 7}); // noise
        read(Arrays.copyOf(reply, reply.length - 1)); // cut before its closing 2
        byte[] cutEscape = Arrays.copyOf(reply, reply.length + 1); // ends in a lone escape: ..., 3, 2
        // The closing 2 is overwritten with an escape 3, and a 2 follows it, so the frame ends in
        // the middle of an escape.
        cutEscape[reply.length - 1] = 3;
        cutEscape[reply.length] = 2;
        read(cutEscape);
        read(new byte[]{1, 3, 6, 0, 2}); // a span too short for a frame
        read(new byte[]{1, 5, 0, 0x20, 0x42, 0x55, 7, 2}); // an alarm answer that lacks its bytes
        read(SppDecodeHolder.encodeCmd(CMD_TYPE.SPP_COMMAND_CHECK, new byte[]{0x42, 0x00, 4, 5, 6, 7})); // failed
        // Still one, so none of the six broken or failed inputs above produced a broadcast.
        assertEquals(1, alarms(app).size());
    }
}
