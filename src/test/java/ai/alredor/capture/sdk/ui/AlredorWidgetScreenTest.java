/*
 * Opens AlredorWidgetScreen with a recording path stored under filePath in the alredorSDK
 * preferences and checks what each control does with it. Launch opens the host's launcher
 * activity, open views the file, record opens the issue form with the path and finishes, and clear
 * removes the stored path so the placeholder replaces the recording panel. The second test checks
 * that WidgetClickHandler hides the recording option when SDK_INT is LOLLIPOP.
 */
package ai.alredor.capture.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import app.capture.WidgetClickHandler;
import app.crashreport.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlredorWidgetScreenTest {
    private Application application;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        shadowApp = shadowOf(application);
        // The static flag outlives a test, so it is reset before each test opens the screen.
        AlredorWidgetScreen.isActive = false;
    }

    private AlredorWidgetScreen open(String recording) {
        // commit writes synchronously, before the activity reads the path during setup; putString
        // with null removes the key and leaves no recording.
        application.getSharedPreferences("alredorSDK", 0).edit().putString("filePath", recording).commit();
        return Robolectric.buildActivity(AlredorWidgetScreen.class).setup().get();
    }

    @Test
    public void controlsActOnTheStoredRecording() {
        ComponentName launcher = new ComponentName(application, "host.MainActivity");
        // Registers a MAIN/LAUNCHER activity in the app's package so the launch button has a
        // target to resolve.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, main);
        AlredorWidgetScreen widget = open("/sdcard/rec.mp4");
        assertEquals(View.VISIBLE, widget.binding.recordingView.getVisibility());
        assertEquals(View.GONE, widget.binding.placeholderView.getVisibility());

        widget.binding.launchButton.performClick();
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());
        widget.binding.openFileButton.performClick();
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("/sdcard/rec.mp4", view.getData().getPath());

        // Reporting the recording passes its path and record_issue to the form and finishes the
        // widget.
        widget.binding.recordButton.performClick();
        Intent report = shadowApp.getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("/sdcard/rec.mp4", report.getStringExtra("path"));
        assertEquals("record_issue", report.getStringExtra("type"));
        assertTrue(widget.isFinishing());

        widget.binding.clearButton.performClick();
        // Clearing removes the key instead of storing an empty path.
        assertNull(application.getSharedPreferences("alredorSDK", 0).getString("filePath", null));
        assertEquals(View.GONE, widget.binding.recordingView.getVisibility());
        assertEquals(View.VISIBLE, widget.binding.placeholderView.getVisibility());
    }

    @Test
    public void recordingOptionIsHiddenOnApi21Only() {
        AlredorWidgetScreen widget = open(null);
        assertEquals(View.VISIBLE, widget.binding.recordingOption.getVisibility());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            // A new handler on the same binding runs its level check while SDK_INT is LOLLIPOP;
            // the level is restored before the assertion, so the hidden option comes from
            // construction alone.
            new WidgetClickHandler(widget.binding, widget.controller);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View.GONE, widget.binding.recordingOption.getVisibility());
    }
}
