/*
 * Records the screen to a video file through MediaProjection and MediaRecorder as a foreground
 * service. onCreate marks the service running, creates the recording folder and starts a worker
 * thread whose looper carries the projection's callbacks. An accepted start command reads the
 * projection grant and sizes, prepares the recorder on a file from RecordingFileManager, mirrors
 * the screen into the recorder's surface through a virtual display, starts recording and tells
 * VideoReceiver's listener the path. Any other intent, or a failed display or start, stops the
 * service; onDestroy then releases everything, reports that recording ended and publishes the
 * MediaStore entry.
 */
package ai.alredor.capture.sdk.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import app.crashreport.AppContextHolder;
import app.identifiers.ErrorLogger;
import app.identifiers.NotificationBuilder;
import app.identifiers.StringUtils;
import app.recording.CaptureConfig;
import app.recording.RecordingFileManager;

import java.io.IOException;
import java.util.Objects;

public class ScreenCaptureService extends Service {
    public int orientation;
    public int resultCode;
    public int density;
    public int screenWidth;
    public int screenHeight;
    public Intent startIntent;
    public Handler workerHandler;
    public Intent projectionData;
    public VirtualDisplay virtualDisplay;
    public MediaProjection mediaProjection;
    public MediaRecorder recorder;
    /**
     * Static, so other classes can check it without a reference; true from onCreate until the end
     * of onDestroy.
     */
    public static boolean isRunning = false;
    // variables for screen recording
    public Uri fileUri;
    public String outputPath;
    public ContentResolver resolver;
    public ContentValues contentValues;
    public RecordingFileManager fileManager;

    /**
     * Carries ACTION "STOP", which fails the START check in onStartCommand, so delivering it
     * through startService makes the service stop itself; passing it to stopService stops the
     * service either way.
     */
    public static Intent createStopIntent() {
        Intent intent = new Intent(AppContextHolder.instance.application,
                ScreenCaptureService.class);
        intent.putExtra("ACTION", "STOP");
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores the listener on the VideoReceiver singleton and registers that receiver for
     * "ACTION_RECEIVER" broadcasts; unregisterReceiver undoes the registration.
     */
    public static void registerReceiver(VideoReceiver.VideoListener videoListener) {
        VideoReceiver.getInstance().videoListener = videoListener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_RECEIVER");
        AppContextHolder.instance.registerReceiver(VideoReceiver.instance, intentFilter);
    }

    public static void unregisterReceiver() {
        AppContextHolder.instance.application.unregisterReceiver(VideoReceiver.getInstance());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ScreenCaptureService.isRunning = true;

        //create folder
        RecordingFileManager.createStorageDirectory(getApplicationContext(),
                "/Alredor/record");

        // workerHandler is bound to this thread's looper, which onDestroy quits. It is assigned
        // from this thread and may still be null until that thread has run.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                workerHandler = new Handler(Looper.myLooper());
                Looper.loop();
            }
        }.start();
    }

    /**
     * Takes the resolver, content values, media Uri, path and descriptor from one new
     * RecordingFileManager, so the recorder writes to the same entry that onDestroy later
     * publishes. MediaRecorder requires this order: source, then output format, then encoder and
     * output file, then size and rates, and prepare last.
     */
    public final void setupRecorder() {
        fileManager = new RecordingFileManager();
        resolver = fileManager.resolver;
        contentValues = fileManager.values;
        fileUri = fileManager.mediaUri;
        outputPath = fileManager.filePath;

        // A second START replaces the recorder, so the previous one is released first.
        if (recorder != null) {
            recorder.release();
        }
        // From Android S MediaRecorder is built with a Context; older releases use the no-argument
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            recorder = new MediaRecorder(AppContextHolder.instance.application);
        }
        else {
            recorder = new MediaRecorder();
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // 400 marks an orientation that was not passed in
        if (orientation!=400) {
            recorder.setOrientationHint(orientation);
        }
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // A descriptor, when the file manager opened one, is used in preference to the plain path.
        if (fileManager.fileDescriptor!=null) {
            recorder.setOutputFile(fileManager.fileDescriptor);
        }
        else {
            recorder.setOutputFile(outputPath);
        }
        // Falls back from 720p to 480p to the lowest profile whenever a lookup throws; a device
        // without a 720p profile gets the 480p bit rate. Only the bit rate is taken from the
        // profile, since the size comes from the screen.
        CamcorderProfile camcorderProfile;
        try {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } catch (RuntimeException p) {
            try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } catch (RuntimeException e) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }
        int bitRate = camcorderProfile.videoBitRate;

        // The same width and height are given to the virtual display in onStartCommand, so frames
        // fill the recorder's surface without scaling.
        recorder.setVideoSize(screenWidth, screenHeight);
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(30);

        try {
            // A failed prepare is only printed; onStartCommand then fails to create the display on
            // the recorder's surface and stops the service.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts only when the intent has RESULT_CODE, DATA and ACTION and that ACTION equals
        // "START"; the "STOP" intent from createStopIntent and an intent without these extras both
        // stop the service.
        final boolean isStart = (intent.hasExtra("RESULT_CODE") &&
                intent.hasExtra("DATA") &&
                intent.hasExtra("ACTION")) &&
                Objects.equals(intent.getStringExtra("ACTION"), "START");

        if (!isStart) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Checked only after the START test, so a pause or resume request must also carry the
        // START extras; pause and resume exist from Android N and are skipped below it.
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals("pause")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.pause();
                }
                return START_NOT_STICKY;
            }
            else if (action.equals("resume")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.resume();
                }
                return START_NOT_STICKY;
            }
        }

        // Kept so onDestroy can tell whether a start was accepted before reporting that recording
        // ended.
        startIntent = intent;

        // The default 400 is the value setupRecorder treats as no orientation.
        orientation = startIntent.getIntExtra("orientation", 400);

        // The result code and data Intent from the screen-capture consent are what
        // getMediaProjection needs below.
        resultCode = startIntent.getIntExtra("RESULT_CODE", -1);
        projectionData = startIntent.getParcelableExtra("DATA");

        CaptureConfig screenConfig = new CaptureConfig();
        screenConfig.context = this;
        // Height and width come from two separate build() calls on the same config.
        screenHeight = screenConfig.build()
                .height;
        screenWidth = screenConfig.build()
                .width;
        // Density defaults to 1 when the caller passes none.
        density = startIntent.getIntExtra("density", 1);

        // The service goes to the foreground before the projection is requested, which recent
        // Android releases require for screen capture; below Android O an empty Notification is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1337, NotificationBuilder.createNotification(this));
        }
        else {
            startForeground(1337, new Notification());
        }

        // Each step catches its own failure and logs it. A null projection or recorder fails when
        // the display is created; that failure, or a failed start, stops the service, whose
        // onDestroy tells the listeners that nothing is recording.
        try {
            setupRecorder();
        } catch (Exception e) {
            Log.e("ScreenCaptureService", StringUtils.isEmpty(e.getMessage()) ?
                    "Exception message is empty" : e.getMessage(), e);
        }

        try {
            // A failure here is only logged and leaves mediaProjection null, which the display
            // step then fails on.
            mediaProjection = ((MediaProjectionManager) Objects.requireNonNull(getSystemService(MEDIA_PROJECTION_SERVICE)))
                    .getMediaProjection(resultCode, projectionData);
        } catch (Exception e) {
            Log.e("ScreenCaptureService", StringUtils.isEmpty(e.getMessage()) ?
                    "Exception message is empty" : e.getMessage(), e);
        }

        try {
            // From API 34 createVirtualDisplay refuses a projection without a callback; a projection
            // that the user stops ends the recording.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, workerHandler);
            // The display mirrors the screen at the recorder's size and the given density into the
            // recorder's input surface, so every frame reaches the encoder; its callbacks run on
            // the worker thread.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "ScreenCaptureService", screenWidth, screenHeight, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, recorder.getSurface(),
                    null, workerHandler);
        } catch (Exception e) {
            Log.e("ScreenCaptureService", StringUtils.isEmpty(e.getMessage()) ?
                    "Exception message is empty" : e.getMessage(), e);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            recorder.start();
            // Listeners get the path with a true flag only after start succeeds, and the path is
            // saved under "filePath" in the "alredorSDK" preferences; commit writes synchronously.
            VideoReceiver.getInstance().notifyVideoShot(outputPath, true);
            SharedPreferences sharedInstance = this.getApplicationContext()
                    .getSharedPreferences("alredorSDK", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedInstance.edit();
            editor.putString("filePath", outputPath);
            editor.commit();
        } catch (Exception e) {
            // Reached when start, the listener call or the preference write throws; stopping leads
            // to onDestroy, which reports false.
            ErrorLogger.log("Unsupported video encoder detected");
            Log.e("ScreenCaptureService", StringUtils.isEmpty(e.getMessage()) ?
                    "Exception message is empty" : e.getMessage(), e);
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * Tears down in order: the notification is removed, the virtual display released so nothing
     * more is drawn into the recorder's surface, the recorder reset and released, the file
     * descriptor closed, and the projection stopped on the worker thread.
     */
    public final void releaseResources() {
        stopForeground(true);

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (recorder != null) {
            // The error listener is cleared before reset so no error callback arrives for a
            // recorder being torn down.
            recorder.setOnErrorListener(null);
            recorder.reset();
            recorder.release();
        }

        // The recording's file stays open until the recorder is done with it.
        if (fileManager != null && fileManager.parcelFileDescriptor != null) {
            try {
                fileManager.parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Posting puts the stop on the same thread as the projection's callback; with no worker
        // handler the projection is not stopped here.
        if (workerHandler != null) {
            workerHandler.post(() -> {
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseResources();
        if (workerHandler != null) {
            // The projection's stop, posted above, still runs before the looper ends.
            workerHandler.getLooper().quitSafely();
        }

        // A null startIntent means no start was accepted, so listeners get no false notice for a
        // recording that never began.
        if (startIntent!=null) {
            VideoReceiver.getInstance().notifyVideoShot(outputPath, false);
        }

        // Setting IS_PENDING to 0 makes the MediaStore video visible to other apps; done only
        // above Android Q and only when the file manager supplied content values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && contentValues!=null) {
            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(fileUri, contentValues, null, null);
        }

        ScreenCaptureService.isRunning = false;
    }
}
