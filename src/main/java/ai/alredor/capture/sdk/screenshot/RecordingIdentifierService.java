/*
 * Shows a floating overlay with start and stop buttons and an elapsed-time counter while a screen
 * recording runs. onStartCommand inflates the layout once, adds it to the window manager and
 * starts a once-a-second tick on the main-thread handler that redraws the minutes and seconds
 * since that start. The buttons post RecordingEvent objects on the default EventBus, and this
 * service, registered in onCreate, also receives them: a true flag opens the issue screen, a false
 * one shows the widget screen. onDestroy cancels the tick, unregisters and removes the overlay.
 */
package ai.alredor.capture.sdk.screenshot;

import static java.lang.Math.abs;

import ai.alredor.capture.sdk.R;
import ai.alredor.capture.sdk.ui.IssueActivity;
import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import app.crashreport.AppContextHolder;
import events.RecordingEvent;
import app.identifiers.ErrorLogger;
import app.identifiers.StringUtils;
import ui.FloatingBinding;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.Nullable;

public class RecordingIdentifierService extends Service {

    /**
     * Bound to the main looper so the timer's runnables update the overlay views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single runnable that updateTimer reposts; kept so removeCallbacks can cancel exactly
     * this one.
     */
    public Runnable timerTask;
    public LinearLayout rootLayout;
    public FloatingBinding binding;
    public RecordingEvent recordingState;
    public WindowManager windowManager;
    public static int runningCount;
    public WindowManager.LayoutParams layoutParams;

    /**
     * Fires on the first layout pass and only unregisters itself, so it runs once.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The binding check makes repeated start commands reuse the overlay instead of adding a
        // second window and a second timer.
        if (binding==null) {
            binding = DataBindingUtil.inflate(
                    LayoutInflater.from(this),
                    R.layout.floating_layout,
                    null, false);

            recordingState = new RecordingEvent();

            // setup layout params
            int typeToUse = WindowManager.LayoutParams.TYPE_PHONE;
            // From Android O apps must use TYPE_APPLICATION_OVERLAY for overlay windows instead of
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                typeToUse = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // Not focusable, so key input keeps going to the app under the overlay; translucent so
            // the window can show through.
            layoutParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    typeToUse,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // With BOTTOM|END gravity, x and y of 0 pin the overlay to the bottom trailing corner.
            layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
            layoutParams.x = 0;
            layoutParams.y = 0;

            rootLayout = binding.container;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(binding.getRoot(), layoutParams);

            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            bindClicks();
            startTimer();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ASYNC delivers each event on an EventBus background thread rather than the poster's thread;
     * both button handlers in this service post events that arrive here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScreenRecordEnd(RecordingEvent event) {
        if (event.recording) {
            IssueActivity.start(null, "record_issue");
        }
        else {
            AlredorWidgetScreen.show();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any start command, is what lets onScreenRecordEnd receive the
        // events the buttons post.
        EventBus.getDefault().register(this);
        setTheme(R.style.Theme_Transparent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending tick is cancelled first, so no timer runnable touches the binding after its
        // view leaves the window.
        handler.removeCallbacks(timerTask);
        EventBus.getDefault().unregister(this);
        windowManager.removeView(binding.getRoot());
    }

    public final void bindClicks() {
        binding.startButton.setOnClickListener(this::onStartClick);
        binding.stopButton.setOnClickListener(this::onStopClick);
    }

    private void onStopClick(View view) {
        // Stops the capture service and then this overlay service, then posts the false event so
        // the receiver shows the widget screen.
        getApplicationContext()
                .stopService(ScreenCaptureService.createStopIntent());
        getApplicationContext()
                .stopService(new Intent(AppContextHolder.instance.application,
                        RecordingIdentifierService.class));
        // A new event each time, so a pending delivery keeps the state it was posted with.
        recordingState = new RecordingEvent();
        recordingState.recording = false;
        EventBus.getDefault().post(recordingState);
    }

    private void onStartClick(View view) {
        // A true flag makes onScreenRecordEnd open the issue screen with "record_issue".
        recordingState = new RecordingEvent();
        recordingState.recording = true;
        EventBus.getDefault().post(recordingState);
    }

    public final void startTimer() {
        Date currentTime = new Date();
        // The start time is captured once in the lambda, so every tick measures from this call.
        timerTask = () -> updateTimer(currentTime);
        handler.postDelayed(timerTask, 1000);
    }

    private void updateTimer(Date currentTime) {
        try {
            // Rescheduling before the arithmetic keeps the tick alive even if a later step throws
            // into the catch below.
            handler.postDelayed(timerTask, 1000);
            Date newTime = new Date();
            // If the clock reads the same or an earlier time than the start, the tick just posted
            // is removed and the counter stops updating.
            if (newTime.after(currentTime)) {
                // diff is negative because newTime is later, and abs makes the parts positive.
                // Started 75 s ago: diff is -75000, seconds abs(-75 % 60) = 15, minutes abs(-1 %
                // 60) = 1, shown as "01:15". Minutes wrap at 60, since hours are dropped.
                long diff = currentTime.getTime() - newTime.getTime();
                long seconds = abs((diff / 1000) % 60);
                long minutes = abs((diff / (1000 * 60)) % 60);
                showElapsed(minutes, seconds);
            } else {
                handler.removeCallbacks(timerTask);
            }
        } catch (Exception e) {
            ErrorLogger.log("Something went wrong");
            Log.e("RecordingIdentifier", StringUtils.isEmpty(e.getMessage()) ?
                    "Exception message is empty" : e.getMessage(), e);
        }
    }

    /**
     * Each part gets a leading zero only when it is 9 or less; larger values are printed with all
     * their digits.
     */
    public final void showElapsed(long min, long seconds) {
        StringBuilder elapsed = new StringBuilder();

        // Examples: 1 min 5 s shows "01:05"; 1 min 15 s shows "01:15"; 12 min 5 s shows "12:05".
        if (min <= 9) {
            elapsed.append("0");
        }
        elapsed.append(min).append(seconds <= 9 ? ":0" : ":").append(seconds);
        binding.timerText.setText(elapsed);
    }
}
