package app.identifiers;

import ai.alredor.capture.sdk.model.Auth;

import android.content.Context;

import capture.upload.IssueReporter;

import retrofit2.Response;

/**
 * The crash report's callback: once the server has taken the report, the stored crash is cleared so
 * that it is not sent again.
 */
public class ReportAction implements IssueReporter.IssueCallback {
    public final SharedPrefs prefs;

    public ReportAction(Context context) {
        prefs = new SharedPrefs(context);
    }

    @Override
    public void onSuccess(Response<Auth> response) {
        prefs.editor.remove("crashException");
        prefs.editor.commit();
    }

    @Override
    public void onError(String s) {
        ErrorLogger.log("Crash report failed: " + s);
    }
}
