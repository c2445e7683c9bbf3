/*
 * Builds Retrofit instances on OkHttp clients from createHttpClientBuilder, each with 60-second
 * connect and read timeouts and Gson conversion of bodies. The String overload adds an interceptor
 * that stamps each request with the static authToken, client identification headers and the given
 * site origin, against a fixed base URL. The Context overload takes its base URL from an upload
 * URL saved in shared preferences and adds no headers. Both overloads share static state, so
 * authToken and the stored upload URL must be set before the matching calls.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.identifiers.ErrorLogger;
import app.identifiers.SharedPrefs;
import app.identifiers.StringUtils;

public class ApiClientFactory {
    public static SharedPrefs storage;
    public static String authToken = "";

    public static Retrofit createRetrofit(final String siteOrigin) {
        OkHttpClient.Builder client = createHttpClientBuilder();
        // The lambda reads authToken on each request, not when the client is built, so a token
        // assigned later still reaches requests from an existing Retrofit instance.
        client.addInterceptor((chain) -> {
            Request original = chain.request();
            Request request = original.newBuilder()
                    .addHeader("Authorization", authToken)
                    .addHeader("alredor-client-id", "YOUR_CLIENT_ID")
                    .addHeader("alredor-client-version", "1.0.4")
                    .addHeader("site-origin", siteOrigin)
                    .addHeader("origin", "https://app.capture-service.example")
                    .build();
            return chain.proceed(request);
        });
        return new Retrofit.Builder()
                .baseUrl("https://api.capture-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build();
    }

    // The base URL is the host of the stored upload URL.
    public static Retrofit createRetrofit(Context context) {
        // The preferences wrapper is created on the first call only and reused by every later
        // call.
        if (storage == null) {
            storage = new SharedPrefs(context);
        }
        String uploadURL = storage.preferences.getString("uploadURL", "");
        // If parsing throws, this stays null and is still passed to baseUrl below.
        String baseUrlLocal = null;
        try {
            Uri uri = Uri.parse(uploadURL);
            baseUrlLocal = "https://" + uri.getAuthority();
        } catch (Exception e) {
            ErrorLogger.log("Something went wrong");
            Log.e("NetworkManagerSDK", StringUtils.isEmpty(e.getMessage()) ? "Exception message is empty" : e.getMessage(), e);
        }
        OkHttpClient.Builder client = createHttpClientBuilder();
        return new Retrofit.Builder()
                .baseUrl(baseUrlLocal)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build();
    }


    public static OkHttpClient.Builder createHttpClientBuilder() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(60L, TimeUnit.SECONDS);
        client.readTimeout(60L, TimeUnit.SECONDS);
        // Connections may use plain HTTP or TLS with the COMPATIBLE_TLS spec's protocol and cipher
        // set.
        client.connectionSpecs(Arrays.asList(ConnectionSpec.CLEARTEXT, ConnectionSpec.COMPATIBLE_TLS));
        return client;
    }
}
