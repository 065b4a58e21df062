/*
 * Reads every image path from MediaStore on a background thread, newest first by date added, and
 * hands the list to a listener on the main thread.
 */
package loader;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;

import gallery.GalleryItem;

/**
 * @usage 기기의 이미지 목록을 MediaStore에서 최신순으로 읽음
 */
public class GalleryLoader extends AsyncTask<Activity, Void, ArrayList<GalleryItem>> {

    public interface LoadListener {
        void onLoaded(ArrayList<GalleryItem> resultItems);
    }

    private LoadListener loadListener;

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    protected ArrayList<GalleryItem> doInBackground(Activity... activities) {
        ArrayList<GalleryItem> items = new ArrayList<>();
        // Only the DATA column is requested, so cursor.getString(0) below is the file path.
        Cursor cursor = activities[0].getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (cursor == null)
            return items;

        while (cursor.moveToNext()) {
            items.add(new GalleryItem(cursor.getString(0)));
        }
        cursor.close();
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<GalleryItem> items) {
        // If no listener is set by the time the task finishes, the result is dropped.
        if (loadListener != null)
            loadListener.onLoaded(items);
    }
}
