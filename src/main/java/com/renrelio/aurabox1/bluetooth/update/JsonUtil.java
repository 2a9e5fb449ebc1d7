/*
 * Declares an empty class with no fields or methods.
 */
package com.renrelio.aurabox1.bluetooth.update;

public class JsonUtil {
}
