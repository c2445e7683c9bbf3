/*
 * Carries video-capture state around the app by broadcast. notifyVideoShot sends a path and a
 * running flag under the action the screenshot broadcasts also use. onReceive hands these to the
 * single registered listener.
 */
package ai.alredor.capture.sdk.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.crashreport.AppContextHolder;

public class VideoReceiver extends BroadcastReceiver {

    public static VideoReceiver instance;
    public VideoListener videoListener;

    /**
     * Lazily creates one shared instance, so the listener set on it is the one that onReceive
     * uses.
     */
    public static VideoReceiver getInstance() {
        if (instance == null) {
            instance = new VideoReceiver();
        }
        return  instance;
    }

    public void notifyVideoShot(String videoShot, boolean isVideoShotRunning) {
        Intent intent = new Intent();
        intent.setAction("ACTION_RECEIVER");
        // setPackage keeps the broadcast within this app's package.
        intent.setPackage(AppContextHolder.instance.context.getPackageName());
        intent.putExtra("shotVideo",videoShot);
        intent.putExtra("shotRunning",isVideoShotRunning);
        AppContextHolder.instance.context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A screenshot broadcast carries no video extras and is not for the video listener.
        if (!intent.hasExtra("shotRunning")) {
            return;
        }
        String videoShot = intent.getStringExtra("shotVideo");
        // If the flag is present but not a boolean, getBooleanExtra falls back to false.
        boolean isVideoRunning = intent.getBooleanExtra("shotRunning",false);

        try {
            if (videoListener != null) {
                videoListener.onVideoShot(videoShot, isVideoRunning);
            }
        } catch (Exception e) {
            // Exceptions from the listener are printed and swallowed, so the broadcast still
            // completes.
            e.printStackTrace();
        }
    }

    public interface VideoListener {
        void onVideoShot(String videoShot,boolean isVideoRunning);
    }
}
