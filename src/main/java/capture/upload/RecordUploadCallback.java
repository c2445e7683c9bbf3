/*
 * Once the recording upload succeeds, builds a fresh upload client and sends the log file written
 * earlier to the stored log upload URL, continuing in LogUploadCallback. A missing log file, an
 * unsuccessful status or a transport error ends the report through handleFailure.
 */
package capture.upload;

import androidx.annotation.NonNull;

import api.UploadApi;

import java.io.File;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecordUploadCallback implements Callback<ResponseBody> {

    public final IssueReporter reporter;

    public RecordUploadCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call,
                           @NonNull Response<ResponseBody> response) {

        if (response.isSuccessful()) {

            UploadApi uploadApi =
                    ApiClient.createUploadClient(reporter.context).create(UploadApi.class);

            // IssueReporter sets logPath before it requests the log target, so the path is filled
            // in by the time this runs.
            File logFile = new File(reporter.logPath);

            if (logFile.exists()) {
                RequestBody logRequest = reporter.createRequestBody("record_issue", logFile);

                uploadApi.uploadFile(reporter.prefs.preferences.getString("logUploadURL", ""), logRequest).enqueue(new LogUploadCallback(reporter));
            } else {
                reporter.handleFailure("Something went wrong");
            }
        } else {
            reporter.handleFailure(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        reporter.handleFailure(t.getMessage());
    }

}
