/*
 * Drives ScreenCaptureService with a granted capture consent and checks the MediaRecorder it sets
 * up through start, pause, resume and destroy. It also checks the listener calls, the stored file
 * path and the MediaStore row the service publishes. A second test shows that a stop intent, a
 * start without consent data, and a ScreenshotService start with no action each make the service
 * stop itself. A third checks where RecordingFileManager puts its file at two SDK levels. camera()
 * is public because CaptureFlowTest needs the same profile before recording.
 */
package ai.alredor.capture.sdk.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import app.crashreport.AppContextHolder;
import app.recording.RecordingFileManager;
import device.ScreenCaptureConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScreenCaptureServiceTest {
    private Application application;

    /** The device's back camera and its 720p profile, which the recorder takes its bitrate from. */
    public static void camera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The 8_000_000 here must match the bitrate the first test asserts on the recorder; change
        // both together.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 2, 2, 8_000_000, 30, 1280, 720, 3, 96000, 44100, 2));
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        camera();
    }

    @Test
    public void recordsToTheMediaStoreFileAndTellsItsListener() throws Exception {
        List<String> told = new ArrayList<>();
        // Each callback is stored as path and flag in one string, so both calls and their order
        // can be checked against one list.
        ScreenCaptureService.registerReceiver((path, running) -> told.add(path + " " + running));
        Intent start = ScreenshotServiceTest.command(ScreenCaptureService.class, "START", ScreenCaptureConsent.grant());
        ServiceController<ScreenCaptureService> controller =
                ScreenshotServiceTest.created(ScreenCaptureService.class, start, s -> s.workerHandler);
        ScreenCaptureService service = controller.startCommand(0, 1).get();
        // Runs the work the service posted to the main looper before the assertions read its
        // results.
        shadowOf(Looper.getMainLooper()).idle();

        String path = service.outputPath;
        assertTrue(path.endsWith("_quillmark_attachments.mp4"));
        ShadowMediaRecorder recorder = shadowOf(service.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(service.screenWidth, recorder.getVideoWidth());
        assertEquals(8_000_000, recorder.getVideoEncodingBitRate());
        assertEquals(List.of(path + " true"), told);
        // The same path is written under filePath in the alredorSDK preferences, where the widget
        // screen reads its stored recording.
        assertEquals(path, application.getSharedPreferences("alredorSDK", 0).getString("filePath", null));

        // Pause and resume reuse the start intent with only its action changed; its ACTION extra
        // still says START.
        controller.withIntent(new Intent(start).setAction("pause")).startCommand(0, 2);
        controller.withIntent(new Intent(start).setAction("resume")).startCommand(0, 3);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(List.of(path + " true", path + " false"), told);
        ShadowContentResolver resolver = shadowOf(application.getContentResolver());
        // The first update on the resolver sets IS_PENDING to 0 on the recording's row.
        assertEquals(0, resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Video.Media.IS_PENDING).intValue());
        ScreenCaptureService.unregisterReceiver();
    }

    @Test
    public void anyIntentButACompleteStartStopsTheServices() throws Exception {
        // One is the stop intent; the other says START but its DATA is an empty intent, and each
        // must make the service stop itself on the first command.
        for (Intent intent : List.of(ScreenCaptureService.createStopIntent(),
                ScreenshotServiceTest.command(ScreenCaptureService.class, "START", new Intent()))) {
            ScreenCaptureService recording = ScreenshotServiceTest.created(ScreenCaptureService.class, intent, s -> s.workerHandler)
                    .startCommand(0, 1).get();
            assertTrue(shadowOf(recording).isStoppedBySelf());
        }
        ScreenshotService screenshot = ScreenshotServiceTest.created(ScreenshotService.class,
                new Intent(application, ScreenshotService.class), s -> s.handler).startCommand(0, 1).get();
        assertTrue(shadowOf(screenshot).isStoppedBySelf());
    }

    @Test
    public void recordingFileIsAMediaStoreRowAboveApi29AndAnAppFileBelow() {
        RecordingFileManager mediaStore = new RecordingFileManager();
        // The constructor inserts its row at once; get(0) is that insert because nothing earlier
        // in this test inserts.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(),
                shadowOf(application.getContentResolver()).getInsertStatements().get(0).getUri().toString());
        assertTrue(mediaStore.filePath.contains("Movies") && mediaStore.filePath.endsWith(mediaStore.fileName));

        // With SDK_INT forced to Q, the manager builds a path under getExternalFilesDir instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            RecordingFileManager appFile = new RecordingFileManager();
            assertEquals(application.getExternalFilesDir(null) + "/Quillmark/record/" + appFile.fileName,
                    appFile.filePath);
        } finally {
            // Restored in finally so a failed assertion still puts SDK_INT back for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
