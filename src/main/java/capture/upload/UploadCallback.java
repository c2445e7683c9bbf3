package capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import androidx.annotation.NonNull;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * First step of the upload chain, the answer to uploadIssue. It records the attachment's upload
 * target and goes on to collectLogs.
 */
public class UploadCallback implements Callback<Auth> {

    public final IssueReporter reporter;

    public UploadCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {

        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null && response.body().uploadURL != null && response.body().attachmentId != null) {

            // DiagnosticAuthCallback uploads the attachment to uploadURL; IssueCreateCallback
            // reads attachmentId.
            reporter.prefs.editor.putString("filename", response.body().fileName);
            reporter.prefs.editor.putString("uploadURL", response.body().uploadURL);
            reporter.prefs.editor.putString("attachmentId", response.body().attachmentId);
            reporter.prefs.editor.commit();

            reporter.callback.onSuccess(response);
            reporter.collectLogs();
        } else {
            reporter.handleFailure(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        reporter.handleFailure(t.getMessage());
    }
}
