/*
 * Holds the command and created helpers that the other capture tests reuse, and runs
 * ScreenshotService end to end. Frames drawn on its virtual display through ScreenFrames are saved
 * as files, and every fifth one is broadcast to ScreenshotReceiver. A repeated start keeps the
 * live MediaProjection, a start after the projection stops makes a new one, and STOP makes the
 * service stop itself.
 */
package ai.alredor.capture.sdk.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.view.View;

import app.crashreport.AppContextHolder;
import app.identifiers.ErrorLogger;
import device.ScreenCaptureConsent;
import device.ScreenFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenFrames.ImageQueue.class)
public class ScreenshotServiceTest {

    /**
     * RESULT_CODE -1 is the value of Activity.RESULT_OK; DATA carries the consent intent and may
     * be null, as it is for STOP.
     */
    public static Intent command(Class<?> service, String action, Intent consent) {
        return new Intent(RuntimeEnvironment.getApplication(), service)
                .putExtra("ACTION", action).putExtra("RESULT_CODE", -1).putExtra("DATA", consent);
    }

    /**
     * Polls the getter every 10 ms, up to 100 times or about one second, because the service fills
     * that field after create returns; on timeout the controller is returned anyway.
     */
    public static <T extends android.app.Service> ServiceController<T> created(Class<T> service, Intent intent,
            java.util.function.Function<T, Object> handler) throws InterruptedException {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        for (int i = 0; i < 100 && handler.apply(controller.get()) == null; i++) {
            Thread.sleep(10);
        }
        return controller;
    }

    @Test
    public void savesFramesBroadcastsEveryFifthAndStops() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        List<String> shots = new ArrayList<>();
        // The listener is set before the receiver is registered, so no broadcast arrives without
        // one.
        ScreenshotReceiver.getInstance().listener = (bitmap, path) -> shots.add(path);
        application.registerReceiver(ScreenshotReceiver.getInstance(), new IntentFilter("ACTION_RECEIVER"));
        Intent consent = ScreenCaptureConsent.grant();
        Intent start = command(ScreenshotService.class, "START", consent);
        ServiceController<ScreenshotService> controller = created(ScreenshotService.class, start, s -> s.handler);
        ScreenshotService service = controller.startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        MediaProjection projection = service.mediaProjection;
        assertNotNull(projection);
        // Captures run on their own looper, so each frame below idles that looper and then the
        // main one.
        assertTrue(service.handler.getLooper() != Looper.getMainLooper());

        View screen = new View(application);
        screen.setBackgroundColor(Color.RED);
        screen.layout(0, 0, service.width, service.height);
        // Eleven frames give eleven saved files; broadcasting every fifth frame gives two shots,
        // from frames 5 and 10.
        for (int frame = 1; frame <= 11; frame++) {
            ScreenFrames.draw(service.virtualDisplay.getSurface(), screen);
            shadowOf(service.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(11, new File(service.saveDir).list().length);
        assertEquals(2, shots.size());
        // The first shot's pixel at (1,1) must be almost pure red, which allows for small losses
        // in encoding.
        int pixel = ErrorLogger.loadBitmap(shots.get(0)).getPixel(1, 1);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);

        controller.withIntent(start).startCommand(0, 2);
        assertSame(projection, service.mediaProjection);
        // Stopping the projection and idling the capture looper lets the service drop it, so the
        // fresh START below must build a new one.
        projection.stop();
        shadowOf(service.handler.getLooper()).idle();
        controller.withIntent(command(ScreenshotService.class, "START", ScreenCaptureConsent.grant())).startCommand(0, 3);
        assertTrue(service.mediaProjection != projection);

        controller.withIntent(command(ScreenshotService.class, "STOP", null)).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
