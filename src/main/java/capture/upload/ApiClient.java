/*
 * Builds the Retrofit clients for the issue-reporting flow on top of a shared OkHttp setup with
 * 60-second connect and read timeouts. createClient targets the fixed baseUrl and stamps every
 * request with the current authToken and client headers. createUploadClient instead points at the
 * host taken from the stored upload URL and adds no headers. The static prefs field is created on
 * the first upload-client call and reused after that.
 */
package capture.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.identifiers.ErrorLogger;
import app.identifiers.SharedPrefs;
import app.identifiers.StringUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static SharedPrefs prefs;
    /**
     * The interceptor reads this static field when each request is sent, not when the client is
     * built, so a later assignment reaches clients already created.
     */
    public static String authToken = "";
    public static String baseUrl = "https://api.bugtrail.example/";

    public static Retrofit createClient(String pkg) {

        OkHttpClient.Builder httpClient = createHttpClientBuilder();

        // Runs once per call and sends a copy of the request with the headers added; site-origin
        // carries the package name passed in, which IssueReporter supplies from the application.
        httpClient.addInterceptor(chain -> {
            okhttp3.Request original = chain.request();

            okhttp3.Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Authorization", authToken)
                    .addHeader("alredor-client-id", "YOUR_CLIENT_ID")
                    .addHeader("alredor-client-version", "1.0.1")
                    .addHeader("site-origin", pkg)
                    .addHeader("origin", "https://app.bugtrail.example");

            okhttp3.Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

    }

    public static Retrofit createUploadClient(Context context) {

        if (prefs == null) {
            prefs = new SharedPrefs(context);
        }

        String uploadUrl = prefs.preferences.getString("uploadURL", "");

        String baseUrl = null;

        try {
            Uri uri = Uri.parse(uploadUrl);
            baseUrl = "https://" + uri.getAuthority();

        } catch (Exception e) {
            ErrorLogger.log("Something went wrong");

            String errorMessage;

            if (StringUtils.isEmpty(e.getMessage())) {
                errorMessage = "Exception message is empty";
            } else {
                errorMessage = e.getMessage();
            }

            Log.e("NetworkManagerSDK", errorMessage, e);

        }

        OkHttpClient.Builder httpClient = createHttpClientBuilder();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

    }


    public static OkHttpClient.Builder createHttpClientBuilder() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        // Allows plain HTTP connections as well as TLS ones.
        clientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.COMPATIBLE_TLS));
        return clientBuilder;
    }

}
