/*
 * Prepares the output file for a screen recording. The constructor names the file from a fresh
 * attachment id. Above API level Q it inserts a video row into MediaStore and opens a writable
 * descriptor for it; on older levels it creates a directory under the app's external files area.
 * In both cases setFilePath then builds the .mp4 path and settles fileName.
 */
package app.recording;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.crashreport.AppContextHolder;
import app.identifiers.KeyIdGenerator;
import app.identifiers.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Objects;
import java.util.UUID;

public class RecordingFileManager {
    public String fileName;
    @NonNull
    public static String directoryNameFor(String type) {
        switch (type) {
            case "attachment": return KeyIdGenerator.generateId("attachment") + "_quillmark_attachments";
            case "log": return KeyIdGenerator.generateId("log") + "_quillmark_logs";
            case "diagnostic": return KeyIdGenerator.generateId("diagnostic") + "_quillmark_diagnostics";
            default: return UUID.randomUUID().toString();
        }
    }
    public final Context appContext;
    public ContentValues values;
    public Uri mediaUri;
    public String filePath;
    public ContentResolver resolver;
    public FileDescriptor fileDescriptor = null;
    /** Holds fileDescriptor open; the recording closes it when it ends. */
    public ParcelFileDescriptor parcelFileDescriptor;

    public RecordingFileManager() {
        appContext = AppContextHolder.getInstance().getApplication().getApplicationContext();
        fileName = directoryNameFor("attachment");

        // The comparison is strict, so API level 29 (Q) itself takes the directory branch even
        // though saveToMediaStore only requires Q.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            saveToMediaStore();
        } else {
            setFilePath(createStorageDirectory(appContext, "/Quillmark/record"));
        }
    }


    /**
     * This method creates the file directory
     * @param context App context
     * @param folderName folder path appended to the external files directory
     * @return path of the file directory
     */
    public static String createStorageDirectory(@NonNull Context context, String folderName) {
        // Returns null when the external files directory is unavailable. When mkdirs fails, the
        // path is still returned and the failure is only logged.
        String path = null;
        File base = context.getExternalFilesDir (null);
        if(base != null) {
            path = base.getAbsolutePath() + folderName;
            File dir = new File(path);
            if(!dir.exists()) {
                boolean success = dir.mkdirs();
                if(!success) {
                    Log.e("FileLocationManager", "failed to create file storage directory.");
                }
            }
        } else {
            Log.e("FileLocationManager", "failed to create file storage directory, getExternalFilesDir is null.");
        }
        return path;
    }

    /**
     * This method saves the media file using MediaStore APIs
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void saveToMediaStore() {
        resolver = appContext.getContentResolver();
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Quillmark");
        // fileName has no extension yet at this point; setFilePath below adds it after the row is
        // inserted.
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            mediaUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            setFilePath(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)));

        // open the output file if uri is not null
        if (mediaUri != null) {
            // If the insert returned null or opening fails, fileDescriptor stays null. When the
            // exception carries no message, the failure is logged with a fallback text.
            try {
                // open the output file and get its file descriptor
                parcelFileDescriptor = Objects.requireNonNull(appContext.getContentResolver().openFileDescriptor(mediaUri, "rw"));
                fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            } catch (Exception ex) {
                String errorMessage = "Exception message is empty";
                if (!StringUtils.isEmpty(ex.getMessage())) {
                    errorMessage = ex.getMessage();
                }
                Log.e("FileLocationManager", errorMessage, ex);
            }
        }
    }

    /**
     * This method sets the file location based on the Android version
     * @param filePath file storage path
     */
    public final void setFilePath(String filePath) {
        String path;
        // Each call on this branch appends .mp4 to fileName again, and the constructor calls it
        // exactly once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            fileName = fileName + ".mp4";
            path = filePath + File.separator + "/Quillmark" +
                    File.separator + fileName;
        } else {
            // For example, directory "/d/Quillmark/record" and fileName "u_quillmark_attachments"
            // give path "/d/Quillmark/record/u_quillmark_attachments.mp4", and fileName becomes
            // "u_quillmark_attachments.mp4".
            path = filePath + File.separator + fileName + ".mp4";
            fileName = path.substring(path.lastIndexOf(File.separator) + 1);
        }
        this.filePath = path;
    }

}
