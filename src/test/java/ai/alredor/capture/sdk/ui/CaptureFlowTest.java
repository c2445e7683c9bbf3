/*
 * Joins the widget screen, the capture services, the overlay and the issue form in whole user
 * flows. setUp opens the widget and answers its first started activity with a granted consent,
 * after which the widget has started ScreenshotService. Tests then take intents from the shadow
 * application's started and stopped queues, which return entries in the order they were added, so
 * each test drains them in the order the code starts things. record() and assertReported are
 * shared by the two recording flows, and both flows end with the recording's bytes received by a
 * local BackendServer.
 */
package ai.alredor.capture.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.screenshot.RecordingIdentifierService;
import ai.alredor.capture.sdk.screenshot.RecordingIdentifierServiceTest;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureService;
import ai.alredor.capture.sdk.screenshot.ScreenCaptureServiceTest;
import ai.alredor.capture.sdk.screenshot.ScreenshotService;
import ai.alredor.capture.sdk.screenshot.ScreenshotServiceTest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.crashreport.AppContextHolder;
import backend.BackendServer;
import capture.upload.ApiClient;
import capture.upload.IssueReporterTest;
import device.Encoder;
import device.MediaStoreFiles;
import device.ScreenCaptureConsent;
import device.ScreenFrames;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The widget's consent, screenshot and recording, joined to the services they start; a recording is
 * made by the device's stand-ins (MediaStore and encoder) and reported to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Encoder.class)
public class CaptureFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ShadowApplication shadowApp;
    private AlredorWidgetScreen widget;

    @Before
    public void openWidgetWithConsent() {
        Application application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        // MediaStoreFiles is registered under the media authority so the recorder's MediaStore
        // inserts go to it.
        Robolectric.setupContentProvider(MediaStoreFiles.class, "media");
        application.getSharedPreferences("alredorSDK", 0).edit().putString("widgetId", "w1").commit();
        AlredorWidgetScreen.isActive = false;
        shadowApp = shadowOf(application);
        widget = Robolectric.buildActivity(AlredorWidgetScreen.class).setup().get();
        // The widget's first started activity is its consent request; answering it with RESULT_OK
        // and a granted consent makes the widget start the screenshot service.
        shadowOf(widget).receiveResult(shadowApp.getNextStartedActivity(),
                Activity.RESULT_OK, ScreenCaptureConsent.grant());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ScreenFrames.ImageQueue.class)
    public void screenshotOpensTheIssueFormWithIt() throws Exception {
        ScreenshotService service = ScreenshotServiceTest.created(ScreenshotService.class,
                shadowApp.getNextStartedService(), s -> s.handler).startCommand(0, 1).get();
        // Six frames of the widget's own window go past the fifth, which ScreenshotServiceTest
        // shows is the first frame broadcast, so a shot exists by the end.
        for (int frame = 1; frame <= 6; frame++) {
            ScreenFrames.draw(service.virtualDisplay.getSurface(), widget.getWindow().getDecorView());
            shadowOf(service.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent form = shadowApp.getNextStartedActivity();
        assertEquals("capture_issue", form.getStringExtra("type"));
        assertTrue(new File(form.getStringExtra("path")).isFile());
        // The next started service is a STOP command, and the widget finishes.
        assertEquals("STOP", shadowApp.getNextStartedService().getStringExtra("ACTION"));
        assertTrue(widget.isFinishing());
    }

    /** Starts a recording from the widget's recording option. */
    private ServiceController<ScreenCaptureService> record() throws Exception {
        ScreenCaptureServiceTest.camera();
        // Discards the screenshot service start left by setUp, so the next entries are the
        // recording's.
        shadowApp.getNextStartedService();
        widget.binding.recordingOption.performClick();
        // The option starts two services in order: first the capture service, whose intent is
        // kept, then RecordingIdentifierService.
        Intent record = shadowApp.getNextStartedService();
        assertEquals(RecordingIdentifierService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        ServiceController<ScreenCaptureService> recording = ScreenshotServiceTest.created(
                ScreenCaptureService.class, record, s -> s.workerHandler).startCommand(0, 1);
        // Runs main-looper work so the widget already holds the output path when callers check it.
        shadowOf(Looper.getMainLooper()).idle();
        return recording;
    }

    /** Submits the form that a report opened: the issue's attachment at the backend holds the recording. */
    private void assertReported(IssueActivity form, String path) throws Exception {
        // Read before submitting, so the bytes the backend stored can be compared with the file
        // exactly.
        byte[] recording = Files.readAllBytes(new File(path).toPath());
        assertTrue(recording.length > 0);
        BackendServer backend = new BackendServer(0, folder.newFolder());
        // baseUrl is static, so it is pointed at this backend just before the submit.
        ApiClient.baseUrl = backend.url();
        form.binding.descriptionInput.setText("Recorded");
        form.binding.submitButton.performClick();
        // The file is decoded as UTF-8 and compared with the text IssueReporterTest.upload returns
        // for the issue the backend received.
        assertEquals(new String(recording, StandardCharsets.UTF_8),
                IssueReporterTest.upload(backend, IssueReporterTest.awaitIssue(backend), 0));
        backend.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void recordingRunsUntilTheOverlayStopsItAndTheWidgetReportsIt() throws Exception {
        ServiceController<ScreenCaptureService> recording = record();
        String path = recording.get().outputPath;
        // While the recording runs, the widget already knows its path and has finished.
        assertEquals(path, widget.controller.filePath);
        assertTrue(widget.isFinishing());

        ServiceController<RecordingIdentifierService> overlay =
                Robolectric.buildService(RecordingIdentifierService.class).create().startCommand(0, 1);
        overlay.get().binding.stopButton.performClick();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        // Cleared so the next check proves that destroying the capture service hands the path back
        // again.
        widget.controller.filePath = null;
        recording.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, widget.controller.filePath);
        // Built from the activity the overlay's stop started, which RecordingIdentifierServiceTest
        // shows is the widget screen.
        AlredorWidgetScreen reopened = Robolectric.buildActivity(AlredorWidgetScreen.class,
                RecordingIdentifierServiceTest.nextStarted(shadowApp)).setup().get();
        overlay.destroy();

        reopened.binding.openFileButton.performClick();
        assertEquals(new File(path), new File(shadowApp.getNextStartedActivity().getData().getPath()));
        reopened.binding.recordButton.performClick();
        assertReported(Robolectric.buildActivity(IssueActivity.class, shadowApp.getNextStartedActivity())
                .setup().get(), path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void overlayReportEndsTheRecordingAndSendsIt() throws Exception {
        ServiceController<ScreenCaptureService> recording = record();
        // Every receiver registered up to this point must have been registered as
        // RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers()) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
        }
        ServiceController<RecordingIdentifierService> overlay =
                Robolectric.buildService(RecordingIdentifierService.class).create().startCommand(0, 1);
        overlay.get().binding.startButton.performClick();
        // The form opens while the recording still runs; its session is checked for the path after
        // the capture service is destroyed.
        IssueActivity form = Robolectric.buildActivity(IssueActivity.class,
                RecordingIdentifierServiceTest.nextStarted(shadowApp)).setup().get();
        // Destroying the overlay stops the capture service, as the next assertion reads from the
        // stopped queue.
        overlay.destroy();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        recording.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy the file descriptor is closed, and the form's session holds the path of
        // the finished recording.
        assertFalse(recording.get().fileManager.fileDescriptor.valid());
        assertEquals(recording.get().outputPath, form.session.recordingPath);
        assertReported(form, form.session.recordingPath);
    }
}
