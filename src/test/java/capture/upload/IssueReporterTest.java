/*
 * End-to-end tests of the issue upload chain against a local BackendServer. report() starts an
 * IssueReporter and sends its metadata; UploadCallback then drives the uploads and the creation of
 * the issue, ending in the reporter's callback. The backend's recorded issues and files show what
 * arrived, and errors passed to onError are collected in a queue that the test thread can wait on.
 * awaitIssue and upload are static so that CrashHandlerTest can read its crash report the same
 * way.
 */
package capture.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.IssueContent;

import android.app.Application;

import app.crashreport.AppContextHolder;
import app.identifiers.ErrorLogger;
import app.identifiers.MetaBuilder;
import backend.BackendServer;
import identifiers.SessionInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class IssueReporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * onError may run off the test thread; a blocking queue lets the test wait for it with a
     * timeout through poll().
     */
    private final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<>();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppContextHolder.init(application);
        // Stored under the key that CrashHandler.init uses for the widget id.
        application.getSharedPreferences("alredorSDK", 0).edit().putString("widgetId", "w1").commit();
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        backend = new BackendServer(0, folder.newFolder("backend"));
        ApiClient.baseUrl = backend.url();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts an upload as CrashHandler and IssueActivity do. */
    private void report(String path, MetaBuilder meta) {
        IssueReporter reporter = new IssueReporter();
        reporter.start(new IssueContent(path, "Summary", "Description", "capture_issue"), meta);
        // The callback is set after start() and before the first request is queued, so it is in
        // place before any answer comes back.
        reporter.callback = new IssueReporter.IssueCallback() {
            @Override
            public void onSuccess(Response<Auth> response) {
            }

            @Override
            public void onError(String s) {
                errors.add(s);
            }
        };
        // enqueue returns at once and the rest of the chain runs in callbacks, which is why the
        // tests wait through awaitIssue or errors.poll.
        reporter.api.uploadIssue(reporter.metadata).enqueue(new UploadCallback(reporter));
    }

    /** Waits for the first issue the backend records. */
    public static JsonObject awaitIssue(BackendServer backend) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds; if no issue came, get(0) throws and
        // the test fails.
        for (int i = 0; i < 200 && backend.issues().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return backend.issues().get(0);
    }

    /**
     * Follows the index-th id in newAttachments to the file that BackendServer recorded for it in
     * attachmentFiles, a path relative to dataDir, and returns that file's text as UTF-8.
     */
    public static String upload(BackendServer backend, JsonObject issue, int index) throws Exception {
        String id = issue.getAsJsonArray("newAttachments").get(index).getAsString();
        String name = issue.getAsJsonObject("attachmentFiles").get(id).getAsString();
        return new String(Files.readAllBytes(new File(backend.dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsAttachmentLogAndDiagnosticsThenCreatesIssue() throws Exception {
        File image = folder.newFile("shot.png");
        Files.write(image.toPath(), "image bytes".getBytes(StandardCharsets.UTF_8));
        ErrorLogger.log("an earlier SDK error");
        MetaBuilder meta = new MetaBuilder();
        meta.build();

        report(image.getPath(), meta);
        JsonObject issue = awaitIssue(backend);

        assertEquals("Summary", issue.get("summary").getAsString());
        assertEquals("Description", issue.get("description").getAsString());
        JsonArray ids = issue.getAsJsonArray("newAttachments");
        // Three attachments, in order: the file given, a log holding the ErrorLogger entry, then
        // the diagnostics JSON.
        assertEquals(3, ids.size());
        assertEquals("image bytes", upload(backend, issue, 0));
        assertTrue(upload(backend, issue, 1).contains("an earlier SDK error"));
        JsonObject diagnostics = JsonParser.parseString(upload(backend, issue, 2)).getAsJsonObject();
        assertEquals("Android", diagnostics.get("os").getAsString());
        assertEquals(SessionInfo.uuid, diagnostics.getAsJsonObject("details").get("sessionId").getAsString());
        assertTrue(meta.creatingIssue);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failuresAtAnyStepEndInOnErrorWithoutAnIssue() throws Exception {
        // The attachment file is gone by the time it is to be uploaded.
        MetaBuilder meta = new MetaBuilder();
        meta.build();
        report(new File(folder.getRoot(), "missing.png").getPath(), meta);
        assertEquals("Something went wrong", errors.poll(10, TimeUnit.SECONDS));

        // An answer without an uploadURL, then an HTTP error.
        try (MockWebServer server = new MockWebServer()) {
            // A metadata answer without an uploadURL; onError then gets "OK", the reason phrase of
            // this 200 answer.
            server.enqueue(new MockResponse().setBody("{\"fileName\":\"f\",\"attachmentId\":\"a\"}"));
            // A 500 answer, whose reason phrase MockWebServer sets to "Server Error".
            server.enqueue(new MockResponse().setResponseCode(500));
            ApiClient.baseUrl = server.url("/").toString();
            report(folder.newFile("shot.png").getPath(), meta);
            assertEquals("OK", errors.poll(10, TimeUnit.SECONDS));
            report(folder.newFile("shot2.png").getPath(), meta);
            assertEquals("Server Error", errors.poll(10, TimeUnit.SECONDS));
            // One request per report: each chain stops at its first answer.
            assertEquals(2, server.getRequestCount());
        }
        // The two later reports went to the mock server, and the first never got as far as
        // creating an issue.
        assertTrue(backend.issues().isEmpty());
        // Each error was taken by a poll above, so none is left over.
        assertEquals(List.of(), List.copyOf(errors));
    }
}
