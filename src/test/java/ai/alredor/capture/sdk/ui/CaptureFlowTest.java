package ai.alredor.capture.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureServiceTest;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;
import ai.alredor.capture.sdk.screenshot.ScreenshotServiceTest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.crashreport.AppContextHolder;
import device.ScreenCaptureConsent;
import device.ScreenFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

/** The widget's consent, screenshot and recording, joined to the services they start. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    private ShadowApplication shadowApp;
    private AlredorWidgetScreen widget;

    @Before
    public void openWidgetWithConsent() {
        Application application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        AlredorWidgetScreen.isActive = false;
        shadowApp = shadowOf(application);
        widget = Robolectric.buildActivity(AlredorWidgetScreen.class).setup().get();
        shadowOf(widget).receiveResult(shadowOf(widget).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, ScreenCaptureConsent.grant());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ScreenFrames.ImageQueue.class)
    public void screenshotOpensTheIssueFormWithIt() throws Exception {
        ScreenshotService service = ScreenshotServiceTest.created(ScreenshotService.class,
                shadowApp.getNextStartedService(), s -> s.handler).startCommand(0, 1).get();
        for (int frame = 1; frame <= 6; frame++) {
            ScreenFrames.draw(service.virtualDisplay.getSurface(), widget.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent form = shadowApp.getNextStartedActivity();
        assertEquals("capture_issue", form.getStringExtra("type"));
        assertTrue(new File(form.getStringExtra("path")).isFile());
        assertEquals("STOP", shadowApp.getNextStartedService().getStringExtra("ACTION"));
        assertTrue(widget.isFinishing());
        IssueActivity issue = Robolectric.buildActivity(IssueActivity.class, form).setup().get();
        assertNotNull(issue.binding.previewImage.getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void recordingRunsUntilTheOverlayStopsIt() throws Exception {
        ScreenCaptureServiceTest.camera();
        shadowApp.getNextStartedService();
        widget.binding.recordingOption.performClick();
        Intent record = shadowApp.getNextStartedService();
        assertEquals(RecordingIdentifierService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        ServiceController<ScreenCaptureService> recording = ScreenshotServiceTest.created(
                ScreenCaptureService.class, record, s -> s.workerHandler).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String path = recording.get().outputPath;
        assertEquals(path, widget.controller.issueText);
        assertTrue(widget.isFinishing());

        ServiceController<RecordingIdentifierService> overlay =
                Robolectric.buildService(RecordingIdentifierService.class).create().startCommand(0, 1);
        overlay.get().binding.stopButton.performClick();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        widget.controller.issueText = null;
        recording.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, widget.controller.issueText);
        overlay.destroy();
    }
}
