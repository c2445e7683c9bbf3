/*
 * Checks the shake listener that CrashHandler.init registers for DEVICE_SHAKE: a resting reading
 * starts nothing, a strong one starts AlredorWidgetScreen, and while that screen counts as shown a
 * further strong reading starts nothing.
 */
package app.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeListenerTest {

    @Test
    public void shakeOpensTheWidgetOnceAndRestDoesNot() {
        // init() also replaces the JVM-wide crash handler, so the earlier one is saved here and
        // put back right after; this test needs only the listener.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Application application = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // isActive is static and may have been left true by another test; it must start false for
        // the first shake to open the screen.
        AlredorWidgetScreen.isActive = false;
        new CrashHandler(application, "widget-1",
                List.of(ai.alredor.capture.sdk.utils.AlredorInvocationEvent.DEVICE_SHAKE)).init();
        Thread.setDefaultUncaughtExceptionHandler(before);
        ShadowApplication shadowApp = shadowOf(application);

        // Roughly gravity on z alone, as for a phone at rest.
        read(sensors, accelerometer, 0f, 0.3f, 9.8f);
        assertNull(shadowApp.getNextStartedActivity());

        // Large values on every axis, taken as a shake.
        read(sensors, accelerometer, 25f, 18f, 20f);
        assertEquals(AlredorWidgetScreen.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());

        // Shown already: a later shake opens no second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        read(sensors, accelerometer, -25f, -18f, 20f);
        assertNull(shadowApp.getNextStartedActivity());
    }

    /**
     * Builds one reading stamped with the current nanoTime and delivers it synchronously to every
     * listener on the shadow manager, so the assertion after each read sees its effect.
     */
    private static void read(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setTimestamp(System.nanoTime()).setValues(new float[] {x, y, z}).build());
    }
}
