/*
 * Stand-in for the device's screen-capture consent: the system's "start recording or casting" dialog
 * and the projection service behind it, which Robolectric lacks. grant() is the result the dialog
 * hands back when the user agrees: a projection token that MediaProjectionManager turns into a
 * working MediaProjection. Stopping the projection tells its callbacks, as the system does.
 */
package device;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ScreenCaptureConsent extends Binder implements IMediaProjection {
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    public boolean stopped;

    public ScreenCaptureConsent() {
        attachInterface(this, "android.media.projection.IMediaProjection");
    }

    /** The consent dialog's result data. */
    public static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new ScreenCaptureConsent());
        return new Intent().putExtras(extras);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return true;
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
