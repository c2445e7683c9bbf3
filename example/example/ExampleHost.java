package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[host] started " + app.getClass().getName());
        System.out.println("[host] widget id stored: "
                + app.getSharedPreferences("alredorSDK", 0).getString("widgetId", null));
        System.out.println("[host] uncaught exception handler: "
                + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        System.out.println("[host] accelerometer listeners: "
                + shadowOf(app.getSystemService(SensorManager.class)).getListeners());
    }
}
