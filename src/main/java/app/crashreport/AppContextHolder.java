package app.crashreport;

import android.app.Application;
import android.content.Context;

/**
 * Holds the host application for the SDK's classes, which have no context of their own.
 */
public class AppContextHolder {
    public static AppContextHolder instance;
    public final Application application;
    public final Context context;

    private AppContextHolder(Application application) {
        this.application = application;
        this.context = application.getApplicationContext();
    }

    public static void init(Application application) {
        instance = new AppContextHolder(application);
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }
}
