/*
 * Handles the upload-target reply for the diagnostics JSON, the step that follows the log target.
 * On a complete reply it stores the diagnostic file name, URL and attachment id, then uploads the
 * reporter's recording file and hands the result to RecordUploadCallback. A gap in the reply, a
 * missing recording or a transport error ends the report through handleFailure.
 */
package capture.upload;

import ai.alredor.capture.sdk.model.Auth;

import androidx.annotation.NonNull;

import api.UploadApi;

import java.util.Objects;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiagnosticAuthCallback implements Callback<Auth> {

    public final IssueReporter reporter;

    public DiagnosticAuthCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {

        // All three fields must be present; a successful response with no body throws from
        // requireNonNull instead of reaching handleFailure.
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null && response.body().uploadURL != null && response.body().attachmentId != null) {

            //Saves data to Shared Prefs
            reporter.prefs.editor.putString("diagnosticFilename", response.body().fileName);
            // Each value is committed at once, so any later step that reads prefs already sees it.
            reporter.prefs.editor.commit();
            reporter.prefs.editor.putString("diagnosticUploadURL", response.body().uploadURL);
            reporter.prefs.editor.commit();
            reporter.prefs.editor.putString("diagnosticAttachmentId", response.body().attachmentId);
            reporter.prefs.editor.commit();

            if (reporter.recordFile.exists()) {
                UploadApi uploadApi =
                        ApiClient.createUploadClient(reporter.context).create(UploadApi.class);

                RequestBody recordRequest = reporter.createRequestBody(reporter.issueContent.getIssueType(), reporter.recordFile);

                uploadApi.uploadFile(reporter.prefs.preferences.getString("uploadURL", ""), recordRequest).enqueue(new RecordUploadCallback(reporter));
            } else {
                reporter.handleFailure("Something went wrong");
            }

        } else {
            reporter.handleFailure(response.message());
        }
    }


    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        reporter.handleFailure(t.getMessage());
    }

}
