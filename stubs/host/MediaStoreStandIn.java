/*
 * Serves image rows from one registered folder, newest first.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.Robolectric;

/**
 * Host stand-in for the device's media store, which can't be had here: a ContentProvider for the
 * authority "media" that answers image queries from one folder, one row per image file there with
 * its real path (DATA), newest first. Register it with {@link #register(File)}.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static File folder;

    public static void register(File imageFolder) {
        folder = imageFolder;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores selection, selection arguments and sortOrder, unlike the real media provider, which
     * honours them; columns other than DATA come back null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)"));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                if (projection[c].equals(MediaStore.Images.Media.DATA))
                    row[c] = file.getAbsolutePath();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
