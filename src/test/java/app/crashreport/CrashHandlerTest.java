package app.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void initStoresWidgetIdInstallsHandlerAndListensForShakes() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        CrashHandler handler = new CrashHandler(application, "widget-1",
                List.of(AlredorInvocationEvent.DEVICE_SHAKE));
        handler.init();

        assertEquals("widget-1", application.getSharedPreferences("alredorSDK", 0)
                .getString("widgetId", null));
        assertSame(before, handler.defaultHandler);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != before);
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.getListeners().get(0) instanceof ShakeListener);
    }

    @Test
    public void withoutShakeEventNoSensorListener() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));

        new CrashHandler(application, "widget-1", List.of()).init();

        assertTrue(sensors.getListeners().isEmpty());
    }
}
