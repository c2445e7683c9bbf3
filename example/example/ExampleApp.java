package example;

import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;

import app.crashreport.CrashHandler;
import capture.upload.ApiClient;

import java.util.List;

/**
 * A host app: it starts the SDK in its Application's onCreate, as the README shows.
 */
public class ExampleApp extends Application {
    public static final String WIDGET_ID = "example-widget";

    @Override
    public void onCreate() {
        super.onCreate();
        // The backend the SDK talks to; the README points it at the stand-in in stubs/.
        ApiClient.baseUrl = System.getProperty("alredor.backend", ApiClient.baseUrl);
        new CrashHandler(this, WIDGET_ID, List.of(AlredorInvocationEvent.DEVICE_SHAKE)).init();
    }
}
