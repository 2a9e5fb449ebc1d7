package com.renrelio.aurabox1.util;

import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.bluetooth.SppProc;

public class ColorUtils {

    private static final SppProc.BOX_COLOR[] BOX_COLORS = {
            SppProc.BOX_COLOR.COLOR1, SppProc.BOX_COLOR.COLOR2, SppProc.BOX_COLOR.COLOR3, SppProc.BOX_COLOR.COLOR4,
            SppProc.BOX_COLOR.COLOR5, SppProc.BOX_COLOR.COLOR6, SppProc.BOX_COLOR.COLOR7, SppProc.BOX_COLOR.COLOR8};

    private static final int[] COLOR_IDS = {
            R.color.box_color1, R.color.box_color2, R.color.box_color3, R.color.box_color4,
            R.color.box_color5, R.color.box_color6, R.color.box_color7, R.color.box_color8};

    /**
     * The colour resource shown for a box colour byte. COLOR8 is 0, so a reset grid shows black;
     * a value that is no box colour shows black too.
     */
    public static int getColorByData(byte data) {
        for (int i = 0; i < BOX_COLORS.length; i++) {
            if (BOX_COLORS[i].getByte() == data) {
                return COLOR_IDS[i];
            }
        }
        return R.color.box_color8;
    }
}
