/*
 * Holds the state of one issue report and starts a chain of asynchronous callbacks, each of which
 * receives this object. start must run first, since it sets the context, API client, prefs and
 * recording file that every later step reads. collectLogs then fetches logs in the background,
 * writes them to a file and asks the server for an upload target, continuing in LogAuthCallback.
 * Failure paths report through handleFailure, which forwards the message to callback.
 */
package capture.upload;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.IssueContent;

import android.app.Application;
import android.util.Log;

import app.crashreport.AppContextHolder;
import app.identifiers.BackgroundRunner;
import app.identifiers.MetaBuilder;
import app.identifiers.SharedPrefs;
import app.recording.RecordingFileManager;

import com.google.gson.JsonObject;

import api.UploadApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class IssueReporter {


    /**
     * Retrofit & SharedPrefs state
     */

    public Application context;
    public UploadApi api;
    public JsonObject metadata;
    public SharedPrefs prefs;

    public IssueCallback callback;

    /**
     * Set only after the log is written; RecordUploadCallback reads it later to find the file to
     * upload.
     */
    public String logPath;
    public String diagnosticsPath;

    public File recordFile;
    public MetaBuilder progressListener;
    public IssueContent issueContent;


    /*
     * Writes the collected log to a file and requests its upload target
     */

    private void uploadLog(String data) {

        String dir = RecordingFileManager.createStorageDirectory(context.getApplicationContext(), "/Bugtrail/json/");
        String fileName = RecordingFileManager.directoryNameFor("log");
        String applicationPath = dir + File.separator + fileName + ".log";

        File jsonFile = new File(applicationPath);
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(jsonFile.getAbsoluteFile());
            try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                bufferedWriter.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handleFailure(e.getMessage());
            return;
        }

        // The path is stored only after a successful write, so an IOException leaves logPath
        // unchanged and stops the flow before any upload target is requested.
        this.logPath = applicationPath;

        Log.d("TAGD", "preparingSystemLogs: " + logPath);

        File logFile = new File(logPath);
        api.getUploadAuth(prefs.getWidgetId(), logFile.getName()).enqueue(new LogAuthCallback(this));

    }

    /**
     * Initializes the issue creation state
     *
     * @param content          issue content data class
     * @param progressListener progress callback
     */

    public void start(IssueContent content, MetaBuilder progressListener) {
        this.issueContent = content;
        context = AppContextHolder.instance.application;
        api = ApiClient.createClient(context.getPackageName()).create(UploadApi.class);
        prefs = new SharedPrefs(context);
        metadata = new JsonObject();
        // The widget id is copied into metadata once here, while later steps read it from prefs
        // again.
        metadata.addProperty("widgetId", prefs.getWidgetId());
        recordFile = new File(content.getFilePath());
        this.progressListener = progressListener;
    }


    public final void collectLogs() {
        BackgroundRunner.fetchLogs(this::uploadLog);
    }


    public final RequestBody createRequestBody(String fileType, File file) {

        // Picks the media type from the issue type: capture_issue sends JPEG, record_issue MP4,
        // and any other value JSON text; a null fileType throws here.
        if (fileType.equals("capture_issue"))
            return RequestBody.create(file, MediaType.parse("image/jpeg"));
        else if (fileType.equals("record_issue"))
            return RequestBody.create(file, MediaType.parse("video/mp4"));
        else return  RequestBody.create(file, MediaType.parse("text/json"));
    }

    public final void handleFailure(String message) {
        try {
            Log.e("TAGD", "onFailureCall: " + message);
            // If onError itself throws, it is called once more with a generic message.
            callback.onError(message);
        } catch (Exception ex) {
            callback.onError("Something went wrong");
        }
    }


    public interface IssueCallback {
        void onSuccess(Response<Auth> response);

        void onError(String s);
    }
}
