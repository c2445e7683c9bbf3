/*
 * Robolectric tests for CrashHandler, which replaces the JVM-wide default uncaught-exception
 * handler. Building one is enough for a crash to be saved under "crashException" in the
 * "alredorSDK" preferences and then passed to the handler it replaced. init() stores the widget
 * id, reports a saved crash once through ApiClient, and registers a ShakeListener when
 * DEVICE_SHAKE is asked for. The @After step puts the earlier handler back, so no test inherits
 * one installed by another.
 */
package app.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import backend.BackendServer;
import capture.upload.ApiClient;
import capture.upload.IssueReporterTest;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so this is the handler in place before that test's
     * CrashHandler replaced it.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void initStoresWidgetIdInstallsHandlerAndListensForShakes() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));
        // Robolectric's sensor manager has no accelerometer until one is added here.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        CrashHandler handler = new CrashHandler(application, "widget-1",
                List.of(AlredorInvocationEvent.DEVICE_SHAKE));
        handler.init();

        assertEquals("widget-1", application.getSharedPreferences("alredorSDK", 0)
                .getString("widgetId", null));
        // defaultHandler keeps the handler that was installed before, the one crashes are handed
        // on to.
        assertSame(before, handler.defaultHandler);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != before);
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.getListeners().get(0) instanceof ShakeListener);
    }

    @Test
    public void crashIsStoredThenHandedOnToThePreviousHandler() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // Not initialised: the constructor alone installs the crash handler and keeps the lambda
        // above as the one to hand on to.
        new CrashHandler(application, "widget-1", List.of());

        // The crash runs on its own thread, so the uncaught exception reaches the default handler
        // instead of failing the test thread.
        crash("boom");

        assertTrue(application.getSharedPreferences("alredorSDK", 0)
                .getString("crashException", "").contains("boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    @Test
    public void storedCrashIsReportedOnceOnTheNextStart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(0, folder.newFolder());
        ApiClient.baseUrl = backend.url();
        // A no-op previous handler: the handed-on crash is simply dropped.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        new CrashHandler(application, "widget-1", List.of());
        crash("boom");

        // A second CrashHandler stands for the next app start: its init() finds the saved crash
        // and files it as an issue on the backend.
        new CrashHandler(application, "widget-1", List.of()).init();
        JsonObject issue = IssueReporterTest.awaitIssue(backend);
        assertTrue(issue.get("summary").getAsString().startsWith("Application Crash - "));
        // The attachment names java.lang.Throwable, although crash() throws an
        // IllegalStateException.
        assertEquals("java.lang.Throwable: boom" + System.lineSeparator(),
                IssueReporterTest.upload(backend, issue, 0));
        // Reporting clears the saved crash back to an empty string.
        assertEquals("", application.getSharedPreferences("alredorSDK", 0)
                .getString("crashException", ""));

        // A third start, a one-second wait and still one issue show that the cleared crash is not
        // sent again.
        new CrashHandler(application, "widget-1", List.of()).init();
        Thread.sleep(1000);
        assertEquals(1, backend.issues().size());
        backend.stop();
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void withoutShakeEventNoSensorListener() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));

        // No shake event is asked for, and no accelerometer was added, so init registers no
        // listener.
        new CrashHandler(application, "widget-1", List.of()).init();

        assertTrue(sensors.getListeners().isEmpty());
    }
}
