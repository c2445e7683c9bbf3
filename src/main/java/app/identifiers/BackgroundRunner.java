package app.identifiers;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BackgroundRunner {

    /**
     * The whole stack trace, causes included, as printStackTrace writes it.
     */
    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Hands the SDK's log text to callback on a background thread.
     */
    public static void fetchLogs(LogsCallback callback) {
        new Thread(() -> {
            String logs;
            synchronized (ErrorLogger.sdkLog) {
                logs = ErrorLogger.sdkLog.toString();
            }
            callback.onLogs(logs);
        }).start();
    }

    public interface LogsCallback {
        void onLogs(String logs);
    }
}
