/*
 * Checks the issue form against a backend. A form opened with a screenshot path shows its preview,
 * enters the loading state on submit, sends the summary and description, and finishes. An empty
 * description switches the label colour, input background and submit button to the error look and
 * sends nothing. A 503 reply puts the button back and shows Server Error while the form stays
 * open.
 */
package ai.alredor.capture.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alredor.capture.sdk.R;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import app.crashreport.AppContextHolder;
import backend.BackendServer;
import capture.upload.ApiClient;
import capture.upload.IssueReporterTest;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class IssueActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application application;
    private File shot;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        application.getSharedPreferences("alredorSDK", 0).edit().putString("widgetId", "w1").commit();
        shot = folder.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Any decodable image will do, so a blank 4x4 bitmap is written as PNG for the preview
            // to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Opens the form as a capture_issue; path may be null, as in the empty-description test.
     */
    private IssueActivity open(String path) {
        Intent intent = new Intent(application, IssueActivity.class)
                .putExtra("path", path).putExtra("type", "capture_issue");
        return Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
     * results posted back from other threads are applied; on timeout it returns and the caller's
     * assertion fails.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void submitUploadsTheFormAndCloses() throws Exception {
        BackendServer backend = new BackendServer(0, folder.newFolder());
        ApiClient.baseUrl = backend.url();
        IssueActivity form = open(shot.getPath());
        assertEquals(View.VISIBLE, form.binding.previewContainer.getVisibility());
        assertNotNull(form.binding.previewImage.getDrawable());

        // secondaryInput is sent as the issue's summary and descriptionInput as its description,
        // as the backend checks below show.
        form.binding.secondaryInput.setText("Save fails");
        form.binding.descriptionInput.setText("Tapping save does nothing");
        form.binding.submitButton.performClick();
        // Right after the click, before any reply, the spinner shows and the button label hides.
        assertEquals(View.VISIBLE, form.binding.loadingView.getVisibility());
        assertEquals(View.GONE, form.binding.submitLabel.getVisibility());

        JsonObject issue = IssueReporterTest.awaitIssue(backend);
        assertEquals("Save fails", issue.get("summary").getAsString());
        assertEquals("Tapping save does nothing", issue.get("description").getAsString());
        idleUntil(form::isFinishing);
        assertTrue(form.isFinishing());
        backend.stop();
    }

    @Test
    public void emptyDescriptionShowsTheErrorLookAndSendsNothing() {
        IssueActivity form = open(null);
        // Typing x first sets the valid look, so the later change can only come from emptying the
        // field.
        form.binding.descriptionInput.setText("x");
        assertEquals(application.getColor(R.color.black), form.binding.descriptionLabel.getCurrentTextColor());
        // assertSame shows the binder swaps between two kept background instances instead of
        // building new ones.
        assertSame(form.formBinder.normalBackground, form.binding.descriptionInput.getBackground());
        assertEquals(R.drawable.ripple_background_button,
                shadowOf(form.binding.submitButton.getBackground()).getCreatedFromResId());

        form.binding.descriptionInput.setText("");
        assertEquals(application.getColor(R.color.redpenred), form.binding.descriptionLabel.getCurrentTextColor());
        assertSame(form.formBinder.errorBackground, form.binding.descriptionInput.getBackground());
        assertEquals(R.drawable.border_button_field_grey,
                shadowOf(form.binding.submitButton.getBackground()).getCreatedFromResId());

        // With an empty description, submitting shows description_required and never reaches the
        // loading state.
        form.binding.submitButton.performClick();
        assertEquals(application.getString(R.string.description_required), form.binding.messageText.getText().toString());
        assertEquals(View.GONE, form.binding.loadingView.getVisibility());
    }

    @Test
    public void failedSubmitResetsTheButtonWithTheMessage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Only one response is queued, a 503, which the form must turn into the Server Error
            // message.
            server.enqueue(new MockResponse().setResponseCode(503));
            ApiClient.baseUrl = server.url("/").toString();
            IssueActivity form = open(shot.getPath());
            form.binding.descriptionInput.setText("Broken");
            form.binding.submitButton.performClick();

            // The label coming back marks the end of the failure path, so the checks below wait
            // for it.
            idleUntil(() -> form.binding.submitLabel.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, form.binding.loadingView.getVisibility());
            assertEquals("Server Error", form.binding.messageText.getText().toString());
            assertTrue(!form.isFinishing());
        }
    }
}
