/*
 * Holds the state of one screen recording and ends it. stopCapture registers a one-shot callback
 * with ScreenCaptureService and then stops the capture and identifier services. The callback
 * stores the returned path and shows it in the issue form's preview.
 */
package app.capture;

import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.crashreport.AppContextHolder;
import app.identifiers.SharedPrefs;
import app.recording.RecordingFileManager;

public class CaptureSession {
    public final Intent intent;
    public final String recordingName;
    public final Application application;
    public boolean active = false;
    public final RecordingFileManager fileManager;
    public String recordingPath;
    public SharedPrefs prefs;
    public final IssueFormBinder formBinder;

    public CaptureSession(Intent intentResult, String name, IssueFormBinder form, RecordingFileManager manager) {
        this.application = AppContextHolder.getInstance().getApplication();
        this.intent = intentResult;
        this.recordingName = name;
        this.formBinder = form;
        this.fileManager = manager;
    }

    public final void stopCapture() {
        // The callback is registered before either stop request, and it unregisters itself after
        // its first result, so a later stop can register a fresh one.
        ScreenCaptureService.registerReceiver((path, success) ->
        {
            recordingPath= path;
            // An empty source tag is not "capture_issue", so setPreview takes its video thumbnail
            // branch for this path.
            formBinder.setPreview(path, View.VISIBLE,
                    View.VISIBLE, "");
            ScreenCaptureService.unregisterReceiver();
        });

        application.stopService(ScreenCaptureService.createStopIntent());
        application.stopService(new Intent(AppContextHolder.instance.application, RecordingIdentifierService.class));
    }

}
