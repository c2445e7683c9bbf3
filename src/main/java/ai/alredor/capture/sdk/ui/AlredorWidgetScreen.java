/*
 * Shows the widget and requests screen-capture consent. show starts the activity from the
 * application and guards against a second copy with the static isActive flag, which onCreate also
 * sets and onDestroy clears. onCreate wires the layout, controller and click handler, uses the
 * stored recording path to choose between the recording view and the placeholder, and asks for
 * consent. onActivityResult keeps the granted result, registers the controller's receiver and
 * starts ScreenshotService. startRecording passes the same consent to ScreenCaptureService and
 * also starts RecordingIdentifierService.
 */
package ai.alredor.capture.sdk.ui;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import app.capture.ActivityHost;
import app.capture.ScreenshotController;
import app.capture.WidgetClickHandler;
import app.crashreport.AppContextHolder;
import app.identifiers.SharedPrefs;
import databinding.RecordBinding;

/**
 * The widget a shake opens: the stored recording or a placeholder, the host app's launch, and the
 * recording option. With the screen-capture consent it takes a screenshot for a new issue.
 */
public class AlredorWidgetScreen extends Activity implements ActivityHost {
    public static final int CAPTURE_REQUEST = 1001;
    public static boolean isActive = false;

    public RecordBinding binding;
    public ScreenshotController controller;
    public WidgetClickHandler clickHandler;
    public int resultCode;
    public Intent resultData;

    /**
     * Opens the widget unless it is already shown.
     */
    public static void show() {
        // isActive is set before the activity exists, so a second shake between startActivity and
        // onCreate also returns here; only onDestroy clears it.
        if (isActive) {
            return;
        }
        isActive = true;
        Application application = AppContextHolder.instance.application;
        Intent intent = new Intent(application, AlredorWidgetScreen.class);
        // The application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.alredor_widget, null, false);
        setContentView(binding.getRoot());

        controller = new ScreenshotController(this);
        // prefs must be set before filePath is read below, because that read goes through
        // controller.prefs.
        controller.prefs = new SharedPrefs(this);
        clickHandler = new WidgetClickHandler(binding, controller);
        clickHandler.bindClickListeners();
        binding.recordingOption.setOnClickListener(v -> startRecording());

        // The stored recording is what open and report act on.
        controller.filePath = controller.prefs.preferences.getString("filePath", null);
        boolean hasRecording = controller.filePath != null;
        binding.recordingView.setVisibility(hasRecording ? View.VISIBLE : View.GONE);
        binding.placeholderView.setVisibility(hasRecording ? View.GONE : View.VISIBLE);

        MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
        // Consent is asked on every creation, and the answer returns to onActivityResult tagged
        // with CAPTURE_REQUEST.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied or cancelled dialog gives a code other than RESULT_OK, so resultCode stays 0,
        // resultData stays null, and no receiver or service is started.
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK) {
            this.resultCode = resultCode;
            this.resultData = data;
            // Registered before ScreenshotService starts, so a frame the service broadcasts at
            // once already has a receiver.
            controller.registerReceiver();
            startService(captureIntent(ScreenshotService.class));
        }
    }

    /**
     * Reads the resultCode and resultData saved in onActivityResult; if consent was never granted,
     * the services receive 0 and null.
     */
    public void startRecording() {
        controller.startCapture();
        startService(captureIntent(ScreenCaptureService.class));
        startService(new Intent(this, RecordingIdentifierService.class));
    }

    /**
     * Each capture service gets the same consent, under the RESULT_CODE and DATA extras, with
     * ACTION set to START.
     */
    private Intent captureIntent(Class<?> service) {
        Intent intent = new Intent(this, service);
        intent.putExtra("RESULT_CODE", resultCode);
        intent.putExtra("DATA", resultData);
        intent.putExtra("ACTION", "START");
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }
}
