/*
 * Launches Main_activity under Robolectric with Intent extras taken from system properties and
 * prints the visible view tree. It then replays a comma-separated list of taps, printing the tree
 * after each one, and finally saves a PNG screenshot of the last screen. AsyncTasks run inline and
 * settle drains the main looper between steps, so each printout reflects finished work. The
 * callback extra only prints the JSON it receives, which makes the OK step visible in the output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import callback.OcrCallback;
import gallery.GalleryAdapter;
import host.CameraStandIn;
import host.MediaStoreStandIn;
import melrorix.sowon.com.melrorix_srs_ocr.Main_activity;

/**
 * The calling app's part: starts Main_activity with the Intent extras, prints what the screen
 * shows and writes target/ocr-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class OcrHostExample {

    /**
     * Used as JSON_PARAMS when ocr.params names no file: one entry with isOCR set to true and two
     * currency codes in codeList.
     */
    static final String DEFAULT_PARAMS = "[{\"success\":\"true\",\"message\":\"\",\"purposeUse\":\"EXPENSE\",\"data\":{\"dateFormat\":\"yyyy-MM-dd\","
            + "\"language\":\"LANG_US\",\"currencyCode\":\"KRW\",\"isOCR\":\"true\",\"codeList\":[{\"code\":\"KRW\",\"label\":\"[KRW] 대한민국, 원\"},"
            + "{\"code\":\"USD\",\"label\":\"[USD] 미국, 달러\"}]}}]";

    static class PrintingCallback implements OcrCallback {
        @Override
        public void onResult(JSONObject data) {
            System.out.println("OCR_INTERFACE received: " + data);
        }
    }

    @Test
    public void start() throws Exception {
        // ocr.images defaults to the working directory, and ocr.picture is applied only when it is
        // given.
        MediaStoreStandIn.register(new File(System.getProperty("ocr.images", ".")));
        if (System.getProperty("ocr.picture") != null)
            CameraStandIn.setScene(new File(System.getProperty("ocr.picture")));
        String params = System.getProperty("ocr.params");
        // ocr.mode defaults to GALLERY_MODE; ocr.params, when set, is a file path whose contents
        // become JSON_PARAMS.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("VIEW_MODE_KEY", System.getProperty("ocr.mode", "GALLERY_MODE"))
                .putExtra("JSON_PARAMS", params == null ? DEFAULT_PARAMS : Files.readString(new File(params).toPath()))
                .putStringArrayListExtra("noneDotCurrencyList", new ArrayList<>(Arrays.asList("KRW", "JPY")))
                .putExtra("OCR_INTERFACE", new PrintingCallback());

        // Runnable::run executes each AsyncTask's background work on the calling thread, so settle
        // only has to drain the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main_activity activity = Robolectric.buildActivity(Main_activity.class, intent).setup().get();
        settle();
        print(activity.getWindow().getDecorView());
        // -Docr.clicks=0,1,btn_ok,Next : grid cells by position, views by id or text, "back" for the back key
        for (String click : System.getProperty("ocr.clicks", "").split(",")) {
            if (click.isEmpty())
                continue;
            System.out.println("> " + click);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog becomes the search root, since a dialog has its own window outside
            // the activity's decor view.
            View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            // Tap kinds are checked in order: the literal back, then an all-digit adapter position
            // in the gallery grid, then a match by id name or text under the current screen.
            if (click.equals("back"))
                activity.onBackPressed();
            else if (click.matches("\\d+"))
                ((RecyclerView) activity.findViewById(melrorix.sowon.com.melrorix_srs_ocr.R.id.recyclerview_gallery))
                        .findViewHolderForAdapterPosition(Integer.parseInt(click)).itemView.performClick();
            else if (find(screen, click) != null)
                find(screen, click).performClick();
            else
                System.out.println("nothing to tap: " + click);
            settle();
            dialog = ShadowDialog.getLatestDialog();
            print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
            // Checked after each tap, so the step that finishes the activity shows up in the
            // output.
            if (activity.isFinishing())
                System.out.println("activity finished");
        }

        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's current layout and drawn through a Canvas, then written as
        // PNG under target.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/ocr-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/ocr-screen.png");
    }

    /* 썸네일 로딩을 기다림 */
    private static void settle() throws InterruptedException {
        // Ten rounds of idling, each followed by a 100 ms sleep, give about one second for work
        // posted back to the main thread.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static String name(View view) {
        // Returns a leading space plus the resource entry name, or nothing for views without an
        // id, so the result can be appended straight to output.
        return view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
    }

    private static View find(View view, String key) {
        // Depth-first, parent before children; the first view whose id name or TextView text
        // equals the key wins.
        if (name(view).equals(" " + key) || (view instanceof TextView && ((TextView) view).getText().toString().equals(key)))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, because the method returns before visiting
        // the children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println(view.getClass().getSimpleName() + name(view) + ": " + ((TextView) view).getText());
        else if (view instanceof RecyclerView) {
            // A RecyclerView is summarised by its item and selection counts from GalleryAdapter,
            // and its cells are not walked.
            System.out.println("RecyclerView" + name(view) + ": " + ((RecyclerView) view).getAdapter().getItemCount() + " items, "
                    + ((GalleryAdapter) ((RecyclerView) view).getAdapter()).getSelectedItems().size() + " selected");
            return;
        } else if (!(view instanceof ViewGroup))
            System.out.println(view.getClass().getSimpleName() + name(view));
        // Other ViewGroups print nothing themselves and only recurse into their children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
