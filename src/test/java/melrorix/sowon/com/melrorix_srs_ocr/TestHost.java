/*
 * Builds the launches every test uses and records what Main_activity hands back. Whatever the
 * Recorder callback receives gathers in the static results list, and every launch clears that list
 * first.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import callback.OcrCallback;
import ocr.OcrEngineTest;

/* 호출하는 앱의 역할: Intent extras 로 Main_activity 시작 */
public class TestHost {

    /**
     * Shared by all tests; since launch clears it, index 0 is always the first hand-over of the
     * latest launch.
     */
    public static final ArrayList<JSONObject> results = new ArrayList<>();

    public static class Recorder implements OcrCallback {
        @Override
        public void onResult(JSONObject data) {
            results.add(data);
        }
    }

    /**
     * Wraps one envelope in a JSON array, whose data carries the language, the isOCR flag and the
     * KRW and USD codes. Arguments are spliced in unescaped, so a quote in them would break the
     * JSON.
     */
    public static String params(String language, String isOCR) {
        return "[{\"success\":\"true\",\"message\":\"\",\"purposeUse\":\"EXPENSE\",\"data\":{\"dateFormat\":\"yyyy-MM-dd\","
                + "\"language\":\"" + language + "\",\"currencyCode\":\"KRW\",\"isOCR\":\"" + isOCR + "\",\"codeList\":["
                + "{\"code\":\"KRW\",\"label\":\"[KRW] won\"},{\"code\":\"USD\",\"label\":\"[USD] dollar\"}]}}]";
    }

    public static ActivityController<Main_activity> launch(String mode, String json, boolean withCallback) {
        results.clear();
        // AsyncTask 를 호출한 스레드에서 바로 실행
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("VIEW_MODE_KEY", mode).putExtra("JSON_PARAMS", json);
        if (withCallback)
            intent.putExtra("OCR_INTERFACE", new Recorder());
        // setup drives the activity through create, start and resume to visible.
        ActivityController<Main_activity> controller = Robolectric.buildActivity(Main_activity.class, intent).setup();
        // Draining the main looper runs work the activity posted during setup, so views and
        // fragments are in place on return.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes drawReceipt's bitmap with the given text as a quality 95 JPEG and returns the same
     * File for chaining.
     */
    public static File writeJpeg(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            OcrEngineTest.drawReceipt(text).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
