package app.identifiers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's own log: errors are written to logcat and kept, so that they go out with an issue.
 */
public class ErrorLogger {
    public static final StringBuilder sdkLog = new StringBuilder();

    public static void log(String message) {
        Log.e("AlredorSDK", message);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (sdkLog) {
            sdkLog.append(time).append(" E ").append(message).append('\n');
        }
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Brings up the host app's launch screen.
     */
    public static void launch(Application application) {
        Intent intent = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        if (intent == null) {
            log("No launch screen found");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    /**
     * Opens the recording at path in the device's video viewer.
     */
    public static void openFile(Context context, String path) {
        if (StringUtils.isEmpty(path)) {
            log("No recording to open");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
