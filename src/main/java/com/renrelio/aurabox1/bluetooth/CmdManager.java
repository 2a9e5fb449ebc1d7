/*
 * Builds the byte frames for commands sent to the box over SPP. Each method fills a payload, if it
 * has one, and hands it with a command type to SppDecodeHolder.encodeCmd, which does the framing.
 * Query commands pass null as the payload, and a few methods log the encoded bytes in hex before
 * returning them.
 */
package com.renrelio.aurabox1.bluetooth;

import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.util.StringUtils;

import java.util.Calendar;

public class CmdManager {

    public static final String TAG = "octopus.CmdManager";

    /**
     * 开关灯
     */
    public static byte[] getLightCmd(SppProc.LIGHT_MODE lightMode) {
        // The payload is whatever bytes the chosen light mode carries, sent as a box-mode command.
        byte[] data = lightMode.getCmd_data();
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_BOX_MODE, data);
    }

    /**
     * 颜色命令
     */
    public static byte[] getColorCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_BOX_RGB, data);
    }

    public static byte[] getSetBoxColorCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_BOX_COLOR, data);
    }

    public static byte[] getSetSleepTimeCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_SLEEP_TIME, data);
    }

    public static byte[] getSleepTimeCmd() {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_GET_SLEEP_TIME, null);

    }

    public static byte[] getSetSleepSceneCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_SLEEP_SCENE, data);
    }

    public static byte[] getSetAlarmTimeSceneCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_ALARM_TIME_SCENE, data);
    }

    /**
     * 设置动画
     */
    public static byte[] getAnimationCmd(byte[] frames, int count, long interval) {
        // The payload is 56 bytes: a fixed 6-byte header ending in count and interval, then
        // exactly 50 frame bytes copied from frames. frames must hold at least 50 bytes or the
        // copy throws ArrayIndexOutOfBoundsException, and bytes past 50 are ignored.
        byte[] data = new byte[56];
        data[0] = 0x00;
        data[1] = 0x0a;
        data[2] = 0x0a;
        data[3] = 0x04;
        // Only the low byte of count is kept, so 300 becomes 44.
        data[4] = (byte) ((count & 0xFF));

        // interval is sent in truncated steps of 100, so 550 becomes 5, and values from 25600 up
        // wrap past one byte (25600 gives 256, masked to 0).
        data[5] = (byte) ((interval / 100) & 0xFF);
        for (int i = 6; i < 56; i++) {
            data[i] = frames[i - 6];
        }

        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_MUL_BOX_COLOR, data);
    }

    /**
     * 调节等级
     */
    public static byte[] getAdjustLevelCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_LIGHT_ADJUST_LEVEL, data);
    }

    /**
     * 温度切换命令
     */
    public static byte[] getTemSwitcherCmd(boolean isCelsius) {
        byte[] data = new byte[1];
        // Celsius is sent as 0 and any other setting as 1.
        if (isCelsius) {
            data[0] = 0x00;
        } else {
            data[0] = 0x01;
        }
        byte[] cmd = SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_TEM, data);
        DLog.i(TAG,StringUtils.getHex(cmd));
        return cmd;
    }

    /**
     * 系统通知
     */
    public static byte[] getNotificationCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_ANDROID_ANCS, data);

    }

    public static byte[] getTimeSetCmd() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // The year is split into century and remainder, so 2137 gives yearHigh 21 and yearLow 37,
        // and the low part is placed first in the payload.
        int yearHigh = year / 100;
        int yearLow = year % 100;
        // The month is sent as Calendar returns it, counting from 0, and DAY_OF_WEEK runs from 1
        // for Sunday to 7.
        int month = calendar.get(Calendar.MONTH);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        DLog.i(TAG, "hour : " +hour + " , minute : " + minute + " , second : " + second);

        // Eight bytes: year low, year high, month, day, hour, minute, second, weekday. Every value
        // fits in one byte, so the masks change nothing.
        byte[] data = new byte[8];
        data[0] = (byte) (yearLow & 0xFF);
        data[1] = (byte) (yearHigh & 0xFF);
        data[2] = (byte) (month & 0xFF);
        data[3] = (byte) (day & 0xFF);

        data[4] = (byte) (hour & 0xFF);
        data[5] = (byte) (minute & 0xFF);
        data[6] = (byte) (second & 0xFF);

        data[7] = (byte) (week & 0xFF);
        byte[] cmd = SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SET_SYSTEM_TIME, data);
        DLog.i(TAG, "发出的数据 : " + StringUtils.getHex(cmd));
        return cmd;
    }

    public static byte[] getAlarmInfoCmd() {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_GET_ALARM_TIME_SCENE, null);
    }

    public static byte[] getDeviceVersionCmd() {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_GET_SYS_VIERSION, null);
    }

    /**
     * Same payload and command type as getIsDeviceUpdateCmd: 0 when isTempDevice is true, else 1.
     */
    public static byte[] getIsUpdateCmd(boolean isTempDevice) {
        byte data[] = new byte[1];
        if (isTempDevice) {
            data[0] = 0x00;
        } else {
            data[0] = 0x01;
        }
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SYS_UPDATE_FILE_INFO, data);
    }

    public static byte[] getUpdateInfoCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SYS_DEVICE_UPDATE, data);
    }

    public static byte[] getUpdateDataAckCmd() {
        // A fixed two-byte payload sent as an SPP check command; getUpdateApplyAckCmd uses the
        // same shape with a different first byte.
        byte[] data = new byte[2];
        data[0] = (byte) 0x95;
        data[1] = 0x55;
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_COMMAND_CHECK, data);
    }

    public static byte[] getUpdateDataFileSendCmd(byte[] data) {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SYS_UPDATE_DATA, data);
    }

    public static byte[] getUpdateApplyAckCmd() {
        byte[] data = new byte[2];
        data[0] = (byte) 0x91;
        data[1] = 0x55;
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_COMMAND_CHECK, data);
    }

    public static byte[] getIsDeviceUpdateCmd(boolean isTempDevice) {
        byte data[] = new byte[1];
        if (isTempDevice) {
            data[0] = 0x00;
        } else {
            data[0] = 0x01;
        }
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SYS_UPDATE_FILE_INFO, data);
    }

    public static byte[] getUpdateUrlCmd() {
        return SppDecodeHolder.encodeCmd(SppProc.CMD_TYPE.SPP_SYS_GET_UPDATE_ADDR, null);
    }
}
