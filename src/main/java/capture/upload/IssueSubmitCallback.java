/*
 * Handles the answer to createIssue. A success only logs the issue summary, while an error status
 * or a transport failure goes to reporter.handleFailure.
 */
package capture.upload;

import android.util.Log;

import androidx.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of the upload chain, the answer to createIssue.
 */
public class IssueSubmitCallback implements Callback<ResponseBody> {

    public final IssueReporter reporter;

    public IssueSubmitCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        // A non-2xx status passes response.message(), the HTTP reason phrase, which can be empty.
        if (response.isSuccessful()) {
            Log.d("TAGD", "issueCreated: " + reporter.issueContent.getSummary());
        } else {
            reporter.handleFailure(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        // For a network failure the text is the throwable's message, which may be null.
        reporter.handleFailure(t.getMessage());
    }
}
