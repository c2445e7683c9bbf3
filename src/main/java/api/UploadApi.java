package api;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.IssueModelHolder;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The backend's issue API.
 */
public interface UploadApi {

    /**
     * Opens an issue upload for the widget named in the body; answers the attachment's upload
     * target.
     */
    @POST("api/issues/upload")
    Call<Auth> uploadIssue(@Body JsonObject metadata);

    @GET("api/widgets/{widgetId}/upload-auth")
    Call<Auth> getUploadAuth(@Path("widgetId") String widgetId, @Query("fileName") String fileName);

    /**
     * Uploads to the full URL an upload target gave.
     */
    @PUT
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody file);

    @POST("api/widgets/{widgetId}/issues")
    Call<ResponseBody> createIssue(@Path("widgetId") String widgetId, @Body IssueModelHolder issue);
}
