package com.renrelio.aurabox1.bluetooth;

/**
 * SPP protocol table: command types, light modes and the 4-bit box colours.
 */
public class SppProc {

    /**
     * Command type, byte 3 of a frame. Values fixed by the code: 0x3E and 0x42 (replies handled by
     * SppDecodeHolder), 0x90, 0x92, 0x93, 0x94, 0x96 (SppDecodeHolder, EightFragment's buttons).
     * 0x31, 0x91 and 0x95 are taken by the decoder too. Nothing fixes the others: they are plain
     * distinct values chosen here, the set commands 0x10.. in order and the check reply 0x20.
     */
    public enum CMD_TYPE {
        SPP_SET_BOX_MODE(0x10),
        SPP_SET_BOX_RGB(0x11),
        SPP_SET_BOX_COLOR(0x12),
        SPP_SET_MUL_BOX_COLOR(0x13),
        SPP_LIGHT_ADJUST_LEVEL(0x14),
        SPP_SET_TEM(0x15),
        SPP_SET_SLEEP_TIME(0x16),
        SPP_GET_SLEEP_TIME(0x3E),
        SPP_SET_SLEEP_SCENE(0x17),
        SPP_SET_ALARM_TIME_SCENE(0x18),
        SPP_GET_ALARM_TIME_SCENE(0x42),
        SPP_SET_ANDROID_ANCS(0x19),
        SPP_SET_SYSTEM_TIME(0x1A),
        SPP_GET_SYS_VIERSION(0x90),
        SPP_SYS_UPDATE_FILE_INFO(0x92),
        SPP_SYS_DEVICE_UPDATE(0x93),
        SPP_SYS_UPDATE_DATA(0x94),
        SPP_SYS_GET_UPDATE_ADDR(0x96),
        SPP_COMMAND_CHECK(0x20);

        private final int value;

        CMD_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Light mode sent with SPP_SET_BOX_MODE; the byte is the index of its page in LightActivity.
     */
    public enum LIGHT_MODE {
        CLOCK(0), TEMPRETURE(1), COLOR_LIGHT(2), SOUND_LIGHT(3), FOREST(4), MARQUEEN(5), COLOR_PIECE(6), COUNT_DOWN(7);

        private final byte[] cmd_data;

        LIGHT_MODE(int mode) {
            cmd_data = new byte[]{(byte) mode};
        }

        public byte[] getCmd_data() {
            return cmd_data;
        }
    }

    /**
     * 4-bit colour of one LED; two cells share a byte of the 50-byte grid. COLOR8 is black, 0,
     * the value of an empty grid. The others are plain values 1..7 in order.
     */
    public enum BOX_COLOR {
        COLOR1(1), COLOR2(2), COLOR3(3), COLOR4(4), COLOR5(5), COLOR6(6), COLOR7(7), COLOR8(0);

        private final byte value;

        BOX_COLOR(int value) {
            this.value = (byte) value;
        }

        public byte getByte() {
            return value;
        }
    }
}
