package com.renrelio.aurabox1.util;

import com.renrelio.aurabox1.AuroBoxApplication;

public class StringUtils {

    /**
     * A string resource of the application.
     */
    public static String getString(int resId) {
        return AuroBoxApplication.getInstance().getString(resId);
    }

    /**
     * The bytes as two-digit hex values separated by spaces; "null" for no array.
     */
    public static String getHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
