/*
 * Connects the capture widget to screenshot and screen-recording results. registerReceiver routes
 * screenshot broadcasts to onScreenshotTaken, and startCapture routes recording results to
 * onCaptureResult. Both store the resulting path in filePath, which the widget's buttons later
 * read. Both stop the screenshot service and finish the widget screen, the recording handler only
 * once a recording has started.
 */
package app.capture;

import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;
import ai.alredor.capture.sdk.screenshot.ScreenshotReceiver;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import app.crashreport.AppContextHolder;
import app.identifiers.SharedPrefs;

import java.util.Date;

public class ScreenshotController {
    public final ActivityHost activity;
    public String description = "";
    public String filePath = "";
    public SharedPrefs prefs;
    public final Application application;
    public String label;
    public Date createdAt;

    public ScreenshotController(ActivityHost activityInstance) {
        this.application = AppContextHolder.getInstance().getApplication();
        this.activity = activityInstance;
    }

    /**
     * Opens the issue form with "capture_issue", the tag IssueFormBinder.setPreview decodes as a
     * bitmap, then tears down the service, receiver and widget. The cast throws unless the host is
     * an AlredorWidgetScreen.
     */
    private void onScreenshotTaken(Bitmap image, String imagePath) {
        filePath = imagePath;
        IssueActivity.start(imagePath, "capture_issue");
        stopScreenshotService();
        AppContextHolder.instance.application.unregisterReceiver(ScreenshotReceiver.getInstance());
        AlredorWidgetScreen.isActive = false;
        ((AlredorWidgetScreen) activity).finish();
    }

    private void onCaptureResult(String videoPath, boolean isVideoRunning) {
        // The path is kept even when the recording has ended. Only a recording that started closes
        // the widget.
        filePath = videoPath;

        if (isVideoRunning) {
            stopScreenshotService();
            AlredorWidgetScreen.isActive = false;
            ((AlredorWidgetScreen) activity).finish();
        }
    }

    public void stopScreenshotService() {
        Intent intent = new Intent(application, ScreenshotService.class);
        intent.putExtra("ACTION", "STOP");
        // The stop is sent as a command through startService with an ACTION extra of "STOP", not
        // through stopService.
        application.startService(intent);
    }

    public void registerReceiver() {
        // The listener is set before the receiver is registered, so a broadcast matching
        // "ACTION_RECEIVER" already finds it.
        ScreenshotReceiver.getInstance().listener = this::onScreenshotTaken;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_RECEIVER");
        AppContextHolder.instance.registerReceiver(ScreenshotReceiver.instance, filter);
    }

    public void startCapture() {
        ScreenCaptureService.registerReceiver(this::onCaptureResult);
    }
}
