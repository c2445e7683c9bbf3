/*
 * Saves an uncaught crash and reports it on a later launch. The constructor sets up the app
 * context holder, stores the widget id and installs a default handler that writes the throwable as
 * JSON to the "alredorSDK" preferences before handing it to the handler it replaced. init, called
 * afterwards, can open the widget on a shake and, on a background thread, turns a stored crash
 * into a stack-trace file and an uploaded "crash_issue" report.
 */
package app.crashreport;

import ai.alredor.capture.sdk.model.IssueContent;
import ai.alredor.capture.sdk.model.IssueModelHolder;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import app.identifiers.BackgroundRunner;
import app.identifiers.MetaBuilder;
import app.identifiers.ReportAction;
import app.recording.RecordingFileManager;
import capture.upload.IssueReporter;
import capture.upload.UploadCallback;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This initializes the crash handler object and registers it globally to be invoked in case of a crash
 */
public class CrashHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final List<AlredorInvocationEvent> events;

    public CrashHandler(@NonNull Application application, @NonNull String widgetId,
                        @NonNull List<AlredorInvocationEvent> events){
        // Must run first: saveWidgetId and init both read AppContextHolder.instance.
        AppContextHolder.init(application);
        this.events = events;
        saveWidgetId(widgetId);

        // The current handler is read before being replaced, so reportCrash can still pass each
        // crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportCrash(application,t,e));
    }

    /**
     * This method saves the crash object and passes the crash on to the default handler
     * @param application to get the context from
     * @param t the thread that caused the crash
     * @param e exception that caused the crash
     */
    private void reportCrash(Application application, Thread t, Throwable e) {
        SharedPreferences preferences = application.getSharedPreferences("alredorSDK",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // commit rather than apply, because the process is about to end and an asynchronous write
        // could be lost.
        editor.putString("crashException", new Gson().toJson(e));
        editor.commit();

        assert defaultHandler!=null;
        // Handing the crash on keeps whatever the previous handler does with uncaught exceptions.
        defaultHandler.uncaughtException(t,e);
    }

    /**
     * Registers the shake listener if shaking invokes the SDK and reports a crash saved earlier
     */
    public void init() {
        // Registered only when DEVICE_SHAKE is among the events; a shake then opens the widget
        // screen.
        if (events.contains(AlredorInvocationEvent.DEVICE_SHAKE)) {
            ShakeListener shakeListener = new ShakeListener();
            shakeListener.onShakeListener = AlredorWidgetScreen::show;
            SensorManager sensorManager =
                    (SensorManager) AppContextHolder.instance.application.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(shakeListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }

        // Runs off the calling thread, since it reads preferences, writes a file and starts an
        // upload.
        new Thread() {
            public void run() {
                SharedPreferences preferences = AppContextHolder.instance.application
                        .getSharedPreferences("alredorSDK",
                                Activity.MODE_PRIVATE);
                String storedCrash = preferences.getString("crashException", "");
                // The empty default, returned when no crash was saved, skips reporting.
                if (!TextUtils.isEmpty(storedCrash)) {

                    // Gson rebuilds the throwable from the fields reportCrash serialized, and its
                    // stack trace becomes the file's content.
                    Throwable exception = new Gson().fromJson(storedCrash, Throwable.class);

                    Application application = AppContextHolder.instance.application;

                    MetaBuilder meta = new MetaBuilder();
                    meta.build();

                    // The title joins "Application Crash - ", the app name, " - " and the current
                    // time: year, month and day separated by colons, then hours, minutes, seconds
                    // and the time zone in brackets.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss (z)", Locale.getDefault());
                    String currentDateAndTime = sdf.format(new Date());
                    String issueTitle = "Application Crash - " + IssueModelHolder.getInstance().getAppName()+" - "+currentDateAndTime;
                    String directory = RecordingFileManager.createStorageDirectory(application.getApplicationContext(),
                            "/Alredor/crash/");
                    // Stays null if writing the file fails; the report is still sent, only without
                    // a file path.
                    String fileContainingCrash = null;
                    try {
                        String crashFilePath = directory + "crashFile.txt";
                        FileWriter file = new FileWriter(crashFilePath);
                        file.append(BackgroundRunner.stackTraceOf(exception));
                        file.flush();
                        file.close();
                        fileContainingCrash = crashFilePath;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // start receives the content and metadata first; only then is the callback set
                    // and reporter.metadata uploaded, with UploadCallback holding the reporter.
                    IssueReporter reporter = new IssueReporter();
                    IssueContent crashData = new IssueContent(fileContainingCrash,
                            issueTitle, "Application Crash - " + IssueModelHolder.getInstance().getAppName(),
                            "crash_issue");
                    reporter.start(crashData, meta);
                    reporter.callback = new ReportAction(application);
                    reporter.api.uploadIssue(reporter.metadata).enqueue(new UploadCallback(reporter));
                }
            }
        }.start();
    }


    /**
     * Stored under "widgetId" in the same "alredorSDK" preferences that hold the crash; commit() is
     * synchronous.
     */
    public final void saveWidgetId(@NonNull String widgetId)
    {
        SharedPreferences sharedPreferences =
                AppContextHolder.instance.application.getApplicationContext().getSharedPreferences("alredorSDK", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("widgetId", widgetId);
        editor.commit();
    }

}
