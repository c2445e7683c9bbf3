package app.crashreport;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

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

    /**
     * Registers receiver on the application. From API 33 it is not exported, so other apps cannot
     * send it a path; older versions have no such flag.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }
}
