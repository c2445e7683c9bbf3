/*
 * Runs RecordingIdentifierService under Robolectric and checks its floating overlay from outside.
 * Repeated start commands add one window view. The start button opens the issue form as a
 * record_issue. The stop button stops the capture service, then the overlay service, and reopens
 * the widget screen. Destroy removes the view. nextStarted waits for activity starts that arrive
 * late, and the second test checks the timer's minutes and seconds text.
 */
package ai.alredor.capture.sdk.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.ui.IssueActivity;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import app.crashreport.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RecordingIdentifierServiceTest {

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and returns null if nothing has started
     * by then, so a caller that reads the result fails on that null instead of hanging.
     */
    public static Intent nextStarted(ShadowApplication app) throws InterruptedException {
        Intent intent = app.getNextStartedActivity();
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = app.getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void oneOverlayWhoseButtonsReportOrEndTheRecording() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        AlredorWidgetScreen.isActive = false;
        ShadowApplication shadowApp = shadowOf(application);
        ServiceController<RecordingIdentifierService> controller =
                Robolectric.buildService(RecordingIdentifierService.class).create().startCommand(0, 1).startCommand(0, 2);
        RecordingIdentifierService overlay = controller.get();
        WindowManager windowManager = application.getSystemService(WindowManager.class);
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
        assertEquals("00:00", overlay.binding.timerText.getText().toString());

        overlay.binding.startButton.performClick();
        Intent form = nextStarted(shadowApp);
        assertEquals(IssueActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("record_issue", form.getStringExtra("type"));

        // Stopped services come back in call order, so ScreenCaptureService must be stopped before
        // this service.
        overlay.binding.stopButton.performClick();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(RecordingIdentifierService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(AlredorWidgetScreen.class.getName(), nextStarted(shadowApp).getComponent().getClassName());

        controller.destroy();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size());
    }

    @Test
    public void timerTextIsMinutesAndSeconds() {
        RecordingIdentifierService overlay = Robolectric.buildService(RecordingIdentifierService.class)
                .create().startCommand(0, 1).get();
        // Both parts are zero-padded to two digits: 1 and 5 give 01:05, and 1 and 15 give 01:15.
        overlay.showElapsed(1, 5);
        assertEquals("01:05", overlay.binding.timerText.getText().toString());
        overlay.showElapsed(1, 15);
        assertEquals("01:15", overlay.binding.timerText.getText().toString());
        overlay.onDestroy();
    }
}
