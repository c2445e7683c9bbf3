/*
 * Passes screenshots announced by broadcast to a single listener. The capture service sends a file
 * path and a frame count under the action the video broadcasts also use. The receiver acts only
 * when the count is 5, so a video broadcast, which has no count and reads as 0, is ignored. The
 * listener gets the path with the bitmap that ErrorLogger.loadBitmap returns for it.
 */
package ai.alredor.capture.sdk.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import app.identifiers.ErrorLogger;
import app.identifiers.StringUtils;

public class ScreenshotReceiver extends BroadcastReceiver {
    public static ScreenshotReceiver instance;
    public BitmapListener listener;

    /**
     * The instance is created on the first call and returned on every later one, so a listener set
     * on it stays in place for later broadcasts.
     */
    public static ScreenshotReceiver getInstance() {
        if (instance == null) {
            instance = new ScreenshotReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String screenshotName = intent.getStringExtra("shotImage");
        int imageCount = intent.getIntExtra("imageCount", 0);
        if (imageCount == 5) {
            try {
                if (listener != null) {
                    listener.onImageReady(
                            ErrorLogger.loadBitmap(screenshotName),
                            screenshotName
                    );
                }
            } catch (Exception e) {
                // A failure in loading or in the listener is logged and swallowed, so onReceive
                // still returns normally.
                ErrorLogger.log("Something went wrong");
                Log.e(
                        "ScreenshotReceiver",
                        StringUtils.isEmpty(e.getMessage()) ?
                                "Exception message is empty" :
                                e.getMessage(),
                        e
                );
            }
        }
    }

    public interface BitmapListener {
        void onImageReady(Bitmap bitmap, String imagePath);
    }
}
