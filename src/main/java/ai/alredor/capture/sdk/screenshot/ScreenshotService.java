/*
 * Captures the screen through a user-granted MediaProjection and saves the frames as JPEG files. A
 * START intent carrying the grant's result code and data makes the service foreground, obtains the
 * projection and sets up an ImageReader behind a virtual display. Frames arrive on a private
 * looper thread, where each is copied into a bitmap and written under saveDir, and every fifth one
 * is announced by broadcast. A rotation listener rebuilds the reader when the display turns. A
 * STOP intent stops the projection, and its callback then releases the display and reader on the
 * same thread.
 */
package ai.alredor.capture.sdk.screenshot;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import app.crashreport.AppContextHolder;
import app.identifiers.ErrorLogger;
import app.identifiers.KeyIdGenerator;
import app.identifiers.NotificationBuilder;
import app.recording.RecordingFileManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class ScreenshotService extends Service {
    public ImageReader imageReader;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    /**
     * Last seen display rotation. It starts at 0, so the first orientation event while the display
     * is rotated triggers a rebuild.
     */
    public int rotation;
    /**
     * Capture size, re-read by setupCapture. The frame listener uses it to size each bitmap.
     */
    public int width;
    public int height;
    public int densityDpi;
    public RotationListener orientationListener;
    public Display display;
    public String saveDir;
    /**
     * Set by the looper thread that onCreate starts. Frame handling, stop requests, cleanup and
     * closing old readers are all posted to that thread.
     */
    public Handler handler;
    /**
     * Frames handled since the last broadcast. The frame listener describes the cycle.
     */
    public int imageCount;
    public static int sequence;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        saveDir = RecordingFileManager.createStorageDirectory(getApplicationContext(),
                "/Alredor/screenshots/");
        imageCount = 0;
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare must come before the handler is created, and loop() blocks so the
                // thread keeps serving the handler.
                Looper.prepare();
                // Frames are compressed and written on this thread, not the UI thread.
                handler = new Handler(Looper.myLooper());
                Looper.loop();
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean started = intent.hasExtra("RESULT_CODE")
                && intent.hasExtra("DATA") &&
                intent.hasExtra("ACTION") &&
                Objects.equals(intent.getStringExtra("ACTION"),
                        "START");

        boolean stop = intent.hasExtra("ACTION") &&
                Objects.equals(intent.getStringExtra("ACTION"),
                        "STOP");
        // START needs all three extras, with ACTION equal to "START". Any other intent that is not
        // STOP just stops the service.
        if (started) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = NotificationBuilder.createNotification(this);
                // The service becomes foreground before it asks for the projection, which recent
                // Android versions require for screen capture.
                startForeground(1337, notification);
            } else {
                startForeground(1337, new Notification());
            }

            int resultCode = intent.getIntExtra("RESULT_CODE", 0);
            Intent data = intent.getParcelableExtra("DATA");

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // A START while a projection is live changes nothing beyond the foreground call. If
            // getMediaProjection returns null, the service stays foreground without capturing.
            if (mediaProjection == null) {
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    display = wm.getDefaultDisplay();
                    // From API 34 createVirtualDisplay refuses a projection without a callback.
                    mediaProjection.registerCallback(new ProjectionStopCallback(), handler);
                    setupCapture();
                    orientationListener = new RotationListener(getApplicationContext());
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    }

                }
            }
        } else if (stop) {
            // stopProjection only queues the stop. The release happens later, in the projection's
            // onStop callback.
            stopProjection();
            stopSelf();
        } else {
            stopSelf();
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * This runs again on every rotation, so width and height are re-read and swap in landscape.
     * A projection may create only one virtual display on recent Android versions, so a rotation
     * resizes the existing display onto the new reader.
     */
    public final void setupCapture() {
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // With two buffers, one frame can be held while the next is queued. acquireLatestImage
        // skips any older ones.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        // virtualDisplay is null on the first setup and after onStop, so a new projection gets a
        // fresh display.
        if (virtualDisplay == null) {
            virtualDisplay = mediaProjection.createVirtualDisplay("AlredorShot", width,
                    height, densityDpi, flags, imageReader.getSurface(),
                    null, handler);
        } else {
            virtualDisplay.resize(width, height, densityDpi);
            virtualDisplay.setSurface(imageReader.getSurface());
        }
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), handler);
    }


    public class ProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Cleanup is queued on the frame thread, behind any frame work already posted there.
            handler.post(() -> {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                if (imageReader != null) {
                    // The listener is detached before close so that no callback reaches a closed
                    // reader.
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                if (orientationListener != null) {
                    orientationListener.disable();
                }
                // imageReader is left set after close, but setupCapture replaces it on the next
                // START.
                mediaProjection.unregisterCallback(ProjectionStopCallback.this);
                // A later START obtains a new projection.
                mediaProjection = null;
            });
        }
    }

    public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Bitmap bitmap = null;
            String name = null;
            FileOutputStream fos = null;
            // acquireLatestImage drops older queued frames and returns null when none is ready.
            // try-with-resources closes the image on every path.
            try (Image image = imageReader.acquireLatestImage()) {
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded. With width 1080, pixelStride 4 and rowStride 4352,
                    // rowPadding is 4352 - 4320 = 32 bytes, so the bitmap is 1080 + 8 = 1088
                    // pixels wide to take the buffer as it is laid out.
                    int rowPadding = rowStride - pixelStride * width;
                    // create bitmap
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // write bitmap to a file
                    name = saveDir + "/" + KeyIdGenerator.generateId("attachment") + ".jpg";
                    fos = new FileOutputStream(name);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    // Starting from 0, frames 1 to 5 raise the count to 5. The sixth frame is
                    // broadcast, which resets the count to 0, and the increment then makes it 1.
                    // After that, every fifth frame is announced. A frame that throws before this
                    // point does not advance the count.
                    if (imageCount == 5) {
                        Intent intent = new Intent();
                        intent.setAction("ACTION_RECEIVER");
                        // setPackage limits the broadcast to this app's own package.
                        intent.setPackage(AppContextHolder.instance.context.getPackageName());
                        intent.putExtra("shotImage", name);
                        intent.putExtra("imageCount", imageCount);
                        AppContextHolder.instance.context.sendBroadcast(intent);
                        imageCount = 0;
                    }
                    imageCount++;
                }
            } catch (Exception exception) {
                ErrorLogger.log("Something went wrong");
                exception.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    // The bitmap is needed only to write the file, so it is recycled as soon as
                    // that is done.
                    bitmap.recycle();
                }
            }
        }
    }

    public class RotationListener extends OrientationEventListener {
        public RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Orientation events fire on small sensor changes. Only a change in display rotation
            // rebuilds the capture.
            int newRotation = display.getRotation();
            if (newRotation != rotation) {
                rotation = newRotation;
                try {
                    ImageReader previous = imageReader;
                    // The old reader is detached first so it stops delivering frames at the old
                    // size while the new one is set up.
                    if (imageReader != null)
                        imageReader.setOnImageAvailableListener(null, null);

                    // re-create the reader and resize the virtual display to the device's width / height
                    setupCapture();
                    // closed on the frame thread, after any frame it is still handling
                    if (previous != null)
                        handler.post(previous::close);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void stopProjection() {
        // If the looper thread has not yet created the handler, the stop request is dropped.
        if (handler != null) {
            handler.post(() -> {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
            });
        }
    }

}
