/*
 * Turns accelerometer readings into onShake callbacks. start() registers for game-rate readings
 * and clears the stored sample, each onSensorChanged compares the new vector with the last one and
 * then stores it, and stop() unregisters. The listener has to be set before start(), since a shake
 * calls it directly.
 */
package com.renrelio.aurabox1.adapter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renrelio.aurabox1.util.DLog;

/**
 * Listens to the accelerometer between start() and stop(). A reading whose acceleration differs
 * from the previous reading by more than SHAKE_THRESHOLD (m/s²) counts as a shake, at most one per
 * SHAKE_INTERVAL ms.
 */
public class ShakeListener implements SensorEventListener {
    public static final String TAG = "octopus.ShakeListener";

    private static final float SHAKE_THRESHOLD = 15f;
    private static final long SHAKE_INTERVAL = 100;

    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    // The first reading after start() has nothing to compare with.
    private boolean hasLast;
    /**
     * Starts at 0, so the first shake is never held back by SHAKE_INTERVAL.
     */
    private long lastShakeTime;

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    public void start() {
        // Cleared so that a reading stored before an earlier stop() is never compared with a new
        // one.
        hasLast = false;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        DLog.i(TAG, "开始摇一摇监听");
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        DLog.i(TAG, "停止摇一摇监听");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;
        long now = System.currentTimeMillis();
        // Example: the last reading is (0, 0, 9.8) and the new one is (12, 0, -2). The difference
        // is (12, 0, -11.8), whose length is sqrt(144 + 139.24) ≈ 16.8. That is above 15, so a
        // shake fires if 100 ms have passed since the last one.
        if (hasLast && Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD
                && now - lastShakeTime >= SHAKE_INTERVAL) {
            lastShakeTime = now;
            onShakeListener.onShake();
        }
        // Every reading is stored, even one inside the interval, so each check compares two
        // consecutive readings.
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
