package app.identifiers;

import android.os.Build;
import android.util.Log;

import identifiers.SessionInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Describes the session and device for an issue, and follows the upload's progress.
 */
public class MetaBuilder {
    public boolean creatingIssue;

    public void build() {
        SessionInfo.uuid = UUID.randomUUID().toString();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("brand", Build.BRAND);
        details.put("model", Build.MODEL);
        details.put("device", Build.DEVICE);
        details.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        details.put("sessionId", SessionInfo.uuid);
        SessionInfo.details = details;
    }

    /**
     * The files are up; the issue is being created.
     */
    public void onProgress() {
        creatingIssue = true;
        Log.d("TAGD", "onProgress: files uploaded, creating the issue");
    }
}
