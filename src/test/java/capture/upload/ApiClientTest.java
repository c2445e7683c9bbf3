/*
 * Tests ApiClient's static configuration: createClient builds a Retrofit client on baseUrl that
 * sends the auth token, the host package and the client version as headers, and createUploadClient
 * takes its base URL from the uploadURL saved in the "alredorSDK" preferences.
 */
package capture.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import api.UploadApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @After
    public void tearDown() {
        // authToken is static; resetting it keeps this test's token out of later tests.
        ApiClient.authToken = "";
    }

    @Test
    public void createClientSendsTheSdkHeadersToTheBaseUrl() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{}"));
            ApiClient.baseUrl = server.url("/").toString();
            ApiClient.authToken = "token-1";

            ApiClient.createClient("com.host.app").create(UploadApi.class)
                    .getUploadAuth("w1", "a.log").execute();

            RecordedRequest request = server.takeRequest();
            // getUploadAuth("w1", "a.log") puts the widget id in the path and the file name in the
            // query.
            assertEquals("/api/widgets/w1/upload-auth?fileName=a.log", request.getPath());
            assertEquals("token-1", request.getHeader("Authorization"));
            assertEquals("com.host.app", request.getHeader("site-origin"));
            assertEquals("1.0.1", request.getHeader("alredor-client-version"));
        }
    }

    @Test
    public void createUploadClientTakesTheHostOfTheStoredUploadUrl() {
        Application application = RuntimeEnvironment.getApplication();
        // prefs is made on the first call only, from that call's context.
        ApiClient.prefs = null;
        // commit() writes at once, so the value is there when createUploadClient reads it.
        application.getSharedPreferences("alredorSDK", 0).edit()
                .putString("uploadURL", "http://uploads.example:9000/bucket/file").commit();

        assertEquals("https://uploads.example:9000/",
                ApiClient.createUploadClient(application).baseUrl().toString());
    }
}
