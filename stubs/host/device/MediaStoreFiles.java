/*
 * Stand-in for the device's MediaStore, which Robolectric lacks: there nothing answers it, an insert
 * makes no file and openFileDescriptor gives none. Set up for its authority with
 * Robolectric.setupContentProvider(MediaStoreFiles.class, "media"), it makes each inserted row's file
 * where the MediaStore keeps it, under the public storage at RELATIVE_PATH/DISPLAY_NAME plus the MIME
 * type's extension (its subtype: ".mp4" for the SDK's video/mp4). openFile opens that file in the
 * mode asked, and update (IS_PENDING) is taken.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreFiles extends ContentProvider {
    /** Each row's file; a row's id is its place here plus one. */
    private final List<File> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        File dir = new File(Environment.getExternalStoragePublicDirectory(""),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                + "." + mimeType.substring(mimeType.indexOf('/') + 1));
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.add(file);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return fileOf(uri) != null ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File fileOf(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }
}
