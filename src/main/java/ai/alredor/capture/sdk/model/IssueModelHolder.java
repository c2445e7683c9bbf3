package ai.alredor.capture.sdk.model;

import android.app.Application;

import app.crashreport.AppContextHolder;

import java.util.ArrayList;

/**
 * The issue sent to createIssue; one instance is shared by the upload chain.
 */
public class IssueModelHolder {
    private static IssueModelHolder instance;

    public String project;
    public String summary;
    public String description;
    public ArrayList<String> logs;
    public ArrayList<String> newAttachments;

    public static synchronized IssueModelHolder getInstance() {
        if (instance == null) {
            instance = new IssueModelHolder();
        }
        return instance;
    }

    /**
     * The host app's label.
     */
    public String getAppName() {
        Application application = AppContextHolder.instance.application;
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }
}
