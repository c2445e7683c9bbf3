package capture.upload;

import androidx.annotation.NonNull;

import api.UploadApi;

import java.io.File;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fifth step of the upload chain. Once the log is accepted, it uploads the diagnostics file written
 * by LogAuthCallback, then the issue is created in IssueCreateCallback.
 */
public class LogUploadCallback implements Callback<ResponseBody> {

    public final IssueReporter reporter;

    public LogUploadCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call,
                           @NonNull Response<ResponseBody> response) {

        if (response.isSuccessful()) {

            UploadApi uploadApi =
                    ApiClient.createUploadClient(reporter.context).create(UploadApi.class);

            File diagnosticsFile = new File(reporter.diagnosticsPath);

            if (diagnosticsFile.exists()) {
                RequestBody diagnosticsRequest = reporter.createRequestBody("diagnostic", diagnosticsFile);

                // diagnosticUploadURL is the value stored by DiagnosticAuthCallback.
                uploadApi.uploadFile(reporter.prefs.preferences.getString("diagnosticUploadURL", ""), diagnosticsRequest).enqueue(new IssueCreateCallback(reporter));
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
