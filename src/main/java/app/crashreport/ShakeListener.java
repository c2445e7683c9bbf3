/*
 * Turns accelerometer readings into shake callbacks, rate-limited by the time of the last accepted
 * shake.
 */
package app.crashreport;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer and calls onShakeListener when the device is shaken: an
 * acceleration of more than SHAKE_THRESHOLD times gravity, at most once in SHAKE_INTERVAL_MS.
 */
public class ShakeListener implements SensorEventListener {
    public static final float SHAKE_THRESHOLD = 2.7f;
    public static final long SHAKE_INTERVAL_MS = 500;

    public OnShakeListener onShakeListener;
    /**
     * Elapsed-realtime milliseconds of the last accepted shake; 0 means none yet.
     */
    public long lastShake;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each axis is scaled to multiples of gravity, so a device lying still reads about (0, 0,
        // 1) and a gForce near 1.0, well below 2.7.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(x * x + y * y + z * z);
        long now = SystemClock.elapsedRealtime();
        // The interval is measured from the last accepted shake, which is recorded even when no
        // listener is set.
        if (gForce > SHAKE_THRESHOLD && (lastShake == 0 || now - lastShake > SHAKE_INTERVAL_MS)) {
            lastShake = now;
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
