package app.identifiers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's "alredorSDK" preferences, where CrashHandler keeps the widget id and the crash and
 * ScreenCaptureService the recording path.
 */
public class SharedPrefs {
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    public SharedPrefs(Context context) {
        preferences = context.getSharedPreferences("alredorSDK", Activity.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getWidgetId() {
        return preferences.getString("widgetId", "");
    }

    /**
     * Stores the recording path; null forgets it.
     */
    public void setFilePath(String filePath) {
        editor.putString("filePath", filePath);
        editor.commit();
    }
}
