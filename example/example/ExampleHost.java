package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts ExampleApp in its host, Robolectric, on a device with an accelerometer, and prints what the
 * SDK did. Run with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.Device.class)
public class ExampleHost {

    /** The device: an accelerometer is there before the app starts. */
    public static class Device extends ExampleApp {
        @Override
        public void onCreate() {
            shadowOf(getSystemService(SensorManager.class))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            super.onCreate();
        }
    }

    /** The platform's own handler, which ends the process after a crash. */
    private static final Thread.UncaughtExceptionHandler PLATFORM = (thread, e) ->
            System.out.println("[host] the platform ends the process after: " + e);

    @BeforeClass
    public static void platform() {
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("alredorSDK", 0);
        System.out.println("[host] started " + app.getClass().getName());
        System.out.println("[host] widget id stored: " + prefs.getString("widgetId", null));
        System.out.println("[host] uncaught exception handler: "
                + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        System.out.println("[host] accelerometer listeners: "
                + shadowOf(app.getSystemService(SensorManager.class)).getListeners());

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("example crash");
        });
        crashing.start();
        crashing.join();
        System.out.println("[host] crash stored: " + !prefs.getString("crashException", "").isEmpty());

        for (int start = 2; start <= 3; start++) {
            // A new process: the platform's handler is back, the preferences are kept.
            Thread.setDefaultUncaughtExceptionHandler(PLATFORM);
            System.out.println("[host] start " + start);
            app.onCreate();
            Thread.sleep(5000);
            System.out.println("[host] crash still stored: " + !prefs.getString("crashException", "").isEmpty());
        }
    }
}
