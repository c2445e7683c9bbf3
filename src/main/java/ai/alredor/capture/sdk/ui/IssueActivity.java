/*
 * Shows the issue form and sends the issue. start opens the form from the application and passes
 * path and type as intent extras. onCreate previews the file at that path or, for a recording with
 * no path, stops the running capture through a CaptureSession. submit checks the description,
 * switches the form to its sending state, builds the session metadata and an IssueReporter, then
 * enqueues uploadIssue. UploadCallback continues the chain from there and reports back through the
 * callback set here, which returns to the UI thread with runOnUiThread.
 */
package ai.alredor.capture.sdk.ui;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.IssueContent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import app.capture.CaptureSession;
import app.capture.IssueFormBinder;
import app.crashreport.AppContextHolder;
import app.identifiers.MetaBuilder;
import app.identifiers.StringUtils;
import capture.upload.IssueReporter;
import capture.upload.UploadCallback;
import databinding.IssueBinding;

import retrofit2.Response;

/**
 * The issue form: a preview of the screenshot or recording, a summary and a description, and the
 * submit that uploads the issue.
 */
public class IssueActivity extends Activity {
    public IssueBinding binding;
    public IssueFormBinder formBinder;
    public CaptureSession session;
    public String path;
    public String type;

    /**
     * Opens the form for the file at path; type is "capture_issue" for a screenshot and
     * "record_issue" for a recording. A recording without a path is the one still running.
     */
    public static void start(String path, String type) {
        Application application = AppContextHolder.instance.application;
        Intent intent = new Intent(application, IssueActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.issue_form, null, false);
        setContentView(binding.getRoot());
        formBinder = new IssueFormBinder(binding);

        path = getIntent().getStringExtra("path");
        type = getIntent().getStringExtra("type");
        // A path takes priority over the type, so a record_issue that arrives with a path only
        // shows its preview and stops nothing.
        if (path != null) {
            formBinder.setPreview(path, View.VISIBLE, View.VISIBLE, type);
        } else if ("record_issue".equals(type)) {
            // Ends the running recording; its path arrives in session.recordingPath.
            session = new CaptureSession(getIntent(), type, formBinder, null);
            session.stopCapture();
        }
        binding.submitButton.setOnClickListener(v -> submit());
    }

    public void submit() {
        String description = binding.descriptionInput.getText().toString();
        // null and "" both count as empty, but a description of only spaces is not empty and is
        // sent.
        if (StringUtils.isEmpty(description)) {
            formBinder.setFieldState(R.string.description_required, View.GONE,
                    formBinder.errorBackground, formBinder.normalBackground);
            return;
        }
        formBinder.setFieldState(R.string.sending_issue, View.VISIBLE,
                formBinder.normalBackground, formBinder.normalBackground);
        binding.loadingView.setVisibility(View.VISIBLE);
        binding.submitLabel.setVisibility(View.GONE);

        // The intent's path takes priority; otherwise the file is the one the session produced
        // when it stopped the recording.
        String filePath = path != null ? path : session.recordingPath;
        MetaBuilder meta = new MetaBuilder();
        // Each submit draws a new session UUID and stores the device details in SessionInfo.
        meta.build();
        IssueReporter reporter = new IssueReporter();
        reporter.start(new IssueContent(filePath, binding.secondaryInput.getText().toString(),
                description, type), meta);
        // Set after start but before the request is enqueued below, so UploadCallback finds it
        // when the first answer arrives.
        reporter.callback = new IssueReporter.IssueCallback() {
            @Override
            public void onSuccess(Response<Auth> response) {
                // UploadCallback calls this after the first step, so the form closes while the
                // logs, diagnostics and issue creation are still in progress.
                runOnUiThread(IssueActivity.this::finish);
            }

            @Override
            public void onError(String s) {
                // On an error the submit button comes back and the message is shown, and the typed
                // description stays for another try.
                runOnUiThread(() -> {
                    formBinder.resetButton();
                    binding.progressBar.setVisibility(View.GONE);
                    binding.messageText.setText(s);
                });
            }
        };
        reporter.api.uploadIssue(reporter.metadata).enqueue(new UploadCallback(reporter));
    }
}
