/*
 * Checks Main_activity's start-up and teardown. It covers reading JSON_PARAMS into the static
 * ocrData, switching locale, mapping language names to locale codes, and emptying the OCR folder
 * on destroy. Because ocrData is static, values from one launch outlive it, and the
 * malformed-params test relies on that.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import melrorix.sowon.com.melrorix_srs_ocr.fragment.GalleryFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts DESTROYED stages seen by countDestroyed.
     */
    private int destroyed;
    // 모니터는 콜백을 약하게 잡으므로 테스트가 잡아 둠
    private final ActivityLifecycleCallback countDestroyed = (activity, stage) -> destroyed += stage == Stage.DESTROYED ? 1 : 0;

    @Test
    public void readsParamsAppliesLanguageAndShowsTheGallery() {
        // Registered before launch so that the destroy of the first instance, recreated for the
        // Korean locale, is counted.
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(countDestroyed);
        Main_activity activity = TestHost.launch("GALLERY_MODE", TestHost.params("LANG_KOREA", "true"), true).get();
        // 언어가 바뀌어 한 번 다시 생성됨
        assertEquals(1, destroyed);

        assertEquals("LANG_KOREA", Main_activity.ocrData.getLanguage());
        assertEquals("true", Main_activity.ocrData.getStepFlag());
        assertTrue(Main_activity.ocrData.getCodeMap().keySet().containsAll(Arrays.asList("KRW", "USD")));
        // The Korean OK label shows the recreated activity picked up the new locale.
        assertEquals("확인", ((TextView) activity.findViewById(R.id.btn_ok)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof GalleryFragment);
    }

    @Test
    public void malformedParamsAreLoggedAndKeepEarlierValues() {
        // This first launch only seeds ocrData with LANG_US and false.
        TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", "false"), true);
        // The JSON can't be parsed, so the error is logged under OCR LIB, ocrData keeps the
        // earlier values and the gallery still opens.
        Main_activity activity = TestHost.launch("GALLERY_MODE", "{not json", true).get();

        assertTrue(ShadowLog.getLogsForTag("OCR LIB").stream().anyMatch(log -> log.msg.equals("JSON PARSE ERROR!!")));
        assertEquals("LANG_US", Main_activity.ocrData.getLanguage());
        assertEquals("false", Main_activity.ocrData.getStepFlag());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof GalleryFragment);
    }

    @Test
    public void languageNamesMapToLocaleCodes() {
        // toLangCode needs no lifecycle, so a bare instance is enough; any unknown name falls back
        // to ko.
        Main_activity activity = new Main_activity();
        assertEquals("ko", activity.toLangCode("LANG_KOREA"));
        assertEquals("en", activity.toLangCode("LANG_US"));
        assertEquals("zh", activity.toLangCode("LANG_CHINESE"));
        assertEquals("ja", activity.toLangCode("LANG_JAPAN"));
        assertEquals("ko", activity.toLangCode("LANG_OTHER"));
    }

    @Test
    public void ocrFolderIsEmptiedOnDestroy() throws Exception {
        ActivityController<Main_activity> controller = TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", "false"), true);
        File left = new File(controller.get().getFilesDir(), "OCR/left.jpg");
        left.getParentFile().mkdirs();
        assertTrue(left.createNewFile());

        // Destroy must delete files in the OCR folder, even one the activity never wrote.
        controller.pause().stop().destroy();
        assertFalse(left.exists());
    }
}
