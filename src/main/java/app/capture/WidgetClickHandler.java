/*
 * Wires the widget's buttons to actions on the controller's last file path: launching, opening
 * that file, clearing the stored path, or opening the issue form for a recording. The constructor
 * wires launch and open-file. Clear and record are wired only when bindClickListeners is called.
 */
package app.capture;

import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.os.Build;
import android.view.View;

import app.crashreport.AppContextHolder;
import databinding.RecordBinding;
import app.identifiers.ErrorLogger;

public class WidgetClickHandler {
    public final RecordBinding bindings;
    public final ScreenshotController controller;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // One listener serves both buttons, so the clicked view is matched by identity against
            // the bindings.
            if (view == bindings.launchButton) {
                ErrorLogger.launch(AppContextHolder.instance.application);
            } else if (view == bindings.openFileButton) {
                ErrorLogger.openFile(AppContextHolder.instance.application.getApplicationContext(),
                        controller.filePath);
            }
        }
    };

    public WidgetClickHandler(RecordBinding bindings, ScreenshotController controller) {
        this.bindings = bindings;
        this.controller = controller;

        this.bindings.launchButton.setOnClickListener(clickListener);
        this.bindings.openFileButton.setOnClickListener(clickListener);
        hideOnApi21();
    }

    private void onClearClick(View v) {
        controller.prefs.setFilePath(null);
        bindings.recordingView.setVisibility(View.GONE);
        bindings.placeholderView.setVisibility(View.VISIBLE);
    }

    private void onRecordClick(View v) {
        // "record_issue" is not "capture_issue", so IssueFormBinder.setPreview takes its video
        // thumbnail branch for this path.
        IssueActivity.start(controller.filePath, "record_issue");
        AlredorWidgetScreen.isActive = false;
        ((AlredorWidgetScreen) controller.activity).finish();
    }

    public void bindClickListeners() {
        bindings.clearButton.setOnClickListener(this::onClearClick);
        bindings.recordButton.setOnClickListener(this::onRecordClick);
    }

    public void hideOnApi21() {
        // Only API level 21 itself hides the recording option; level 22 and above keep it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            bindings.recordingOption.setVisibility(View.GONE);
        }
    }

}
