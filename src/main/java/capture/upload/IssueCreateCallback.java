/*
 * On a successful reply, reports progress, fills the shared IssueModelHolder singleton from the
 * reporter's content, then submits it with createIssue and passes the result to
 * IssueSubmitCallback. An unsuccessful reply or a transport error goes to handleFailure.
 */
package capture.upload;

import ai.alredor.capture.sdk.model.IssueModelHolder;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IssueCreateCallback implements Callback<ResponseBody> {


    public final IssueReporter reporter;

    public IssueCreateCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

        if (response.isSuccessful()) {

            reporter.progressListener.onProgress();
            IssueModelHolder.getInstance().project = "READ";
            IssueModelHolder.getInstance().summary = reporter.issueContent.getSummary();
            IssueModelHolder.getInstance().description = reporter.issueContent.getDescription();
            // The holder is a singleton shared across reports, so each field sent is overwritten
            // here rather than left over from an earlier report.
            IssueModelHolder.getInstance().logs = new ArrayList<>();

            ArrayList<String> attachments = new ArrayList<>();
            // Attachment ids are read from prefs in a fixed order; an id that was never stored
            // goes in as an empty string.
            attachments.add(reporter.prefs.preferences.getString("attachmentId", ""));
            attachments.add(reporter.prefs.preferences.getString("logAttachmentId", ""));
            attachments.add(reporter.prefs.preferences.getString("diagnosticAttachmentId", ""));
            IssueModelHolder.getInstance().newAttachments = attachments;

            reporter.api.createIssue(reporter.prefs.getWidgetId(), IssueModelHolder.getInstance()).enqueue(new IssueSubmitCallback(reporter));

        } else {
            reporter.handleFailure(response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        reporter.handleFailure(t.getMessage());
    }

}
