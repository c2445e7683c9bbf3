package app.recording;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The size the screen is recorded at: the screen's own, in pixels.
 */
public class CaptureConfig {
    public Context context;
    public int width;
    public int height;

    public CaptureConfig build() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        return this;
    }
}
