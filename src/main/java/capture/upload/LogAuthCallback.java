/*
 * Handles the upload-target reply for the log file, the first server step of a report. On a
 * complete reply it stores the log file name, URL and attachment id, builds a Diagnostics record
 * from the application, device and session, and writes it as JSON to a new file. It then requests
 * an upload target for that file and continues in DiagnosticAuthCallback. A reply lacking any
 * field, an unsuccessful status or a transport error ends the report through handleFailure.
 */
package capture.upload;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.Diagnostics;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.crashreport.AppContextHolder;
import identifiers.SessionInfo;
import app.recording.RecordingFileManager;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogAuthCallback implements Callback<Auth> {

    public final IssueReporter reporter;

    public LogAuthCallback(IssueReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onResponse(@NonNull Call<Auth> call, @NonNull Response<Auth> response) {

        // A successful response with no body throws from requireNonNull instead of reaching
        // handleFailure.
        if (response.isSuccessful() && Objects.requireNonNull(response.body()).fileName != null && response.body().uploadURL != null && response.body().attachmentId != null) {

            //Saves data to Shared Prefs
            reporter.prefs.editor.putString("logFilename", response.body().fileName);
            // Committing after each put writes every value before the next step runs; later steps
            // read logUploadURL and logAttachmentId back from prefs.
            reporter.prefs.editor.commit();
            reporter.prefs.editor.putString("logUploadURL", response.body().uploadURL);
            reporter.prefs.editor.commit();
            reporter.prefs.editor.putString("logAttachmentId", response.body().attachmentId);
            reporter.prefs.editor.commit();

            // Builds the diagnostics report, writes it to a file and requests its upload target
            Diagnostics diagnostics = new Diagnostics();
            Application application = AppContextHolder.instance.application;
            // The app name is the label the package manager resolves for this application, not its
            // package name.
            diagnostics.setAppName(application.getApplicationContext().getApplicationInfo()
                    .loadLabel(application.getPackageManager()).toString());
            diagnostics.setUserAgent(System.getProperty("http.agent"));
            diagnostics.setBrowser("NA");
            diagnostics.setOs("Android");
            diagnostics.setOsVersion(Build.VERSION.RELEASE);
            // The timestamp is text in the device's default locale and time zone: weekday, day,
            // month, year and time, followed by a zone abbreviation.
            diagnostics.setTimestamp(new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.getDefault()).format(new Date()));
            int widthPixels = application.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = application.getResources().getDisplayMetrics().heightPixels;
            diagnostics.setScreenWidth(widthPixels);
            diagnostics.setScreenHeight(heightPixels);
            // The cast drops the fraction, so a density of 2.625 is stored as 2 and 0.75 as 0.
            diagnostics.setPixelRatio((int) application.getResources().getDisplayMetrics().density);
            diagnostics.setDetails(SessionInfo.details);

            String json = new Gson().toJson(diagnostics);
            String dir = RecordingFileManager.createStorageDirectory(reporter.context.getApplicationContext(), "/Bugtrail/json/");
            // The diagnostics file goes in the same folder as the log, named by directoryNameFor
            // with the diagnostic label.
            String applicationPath = dir + File.separator + RecordingFileManager.directoryNameFor("diagnostic") + ".json";

            File jsonFile = new File(applicationPath);
            FileWriter fileWriter;
            try {
                fileWriter = new FileWriter(jsonFile.getAbsoluteFile());
                try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    bufferedWriter.write(json);
                }
            } catch (IOException e) {
                // A failed write ends the report as a failure, not an upload of a missing file.
                e.printStackTrace();
                reporter.handleFailure(e.getMessage());
                return;
            }

            reporter.diagnosticsPath = applicationPath;

            Log.d("TAGD", "preparingDiagnostics: JSON" + json);
            Log.d("TAGD", "preparingDiagnostics: " + reporter.diagnosticsPath);
            Log.d("TAGD", "preparingDiagnostics:UUID " + SessionInfo.uuid);

            // Only the file name, not the full path, is sent with the widget id to request the
            // upload target.
            File diagnosticsFile = new File(reporter.diagnosticsPath);
            reporter.api.getUploadAuth(reporter.prefs.getWidgetId(), diagnosticsFile.getName()).enqueue(new DiagnosticAuthCallback(reporter));

        } else {
            reporter.handleFailure(response.message());
        }
    }


    @Override
    public void onFailure(@NonNull Call<Auth> call, @NonNull Throwable t) {
        reporter.handleFailure(t.getMessage());
    }

}
