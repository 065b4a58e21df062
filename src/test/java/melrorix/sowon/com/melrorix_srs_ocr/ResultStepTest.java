/*
 * Covers the step after OK when isOCR is true. A dialog appears whose positive button opens
 * ResultFragment with the text read, and whose negative button hands the files over at once. The
 * two images a.jpg and b.jpg make up the whole gallery, so launchAndSelectTwo selects both.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.MediaStoreStandIn;
import melrorix.sowon.com.melrorix_srs_ocr.fragment.GalleryFragment;
import result.ResultFragment;

@RunWith(RobolectricTestRunner.class)
public class ResultStepTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.writeJpeg(folder.newFile("a.jpg"), "COFFEE SHOP");
        TestHost.writeJpeg(folder.newFile("b.jpg"), "TOTAL 12,500");
        MediaStoreStandIn.register(folder.getRoot());
    }

    /* 두 장 선택, 확인, 대화상자의 버튼 */
    private Main_activity selectTwoAndChoose(int button) {
        // isOCR true is what makes OK raise the dialog instead of handing over at once.
        Main_activity activity = GalleryTest.launchAndSelectTwo("true", true);
        activity.findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idle lets the chosen path finish its fragment change or hand-over.
        TestHost.idle();
        return activity;
    }

    private static Fragment shown(Main_activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    @Test
    public void nextShowsWhatWasReadAndOkHandsItOver() throws Exception {
        Main_activity activity = selectTwoAndChoose(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof ResultFragment);
        LinearLayout list = activity.findViewById(R.id.result_list);
        // Four children for two images; children 1 and 3 are the text views checked below.
        assertEquals(4, list.getChildCount());
        String texts = ((TextView) list.getChildAt(1)).getText() + "|" + ((TextView) list.getChildAt(3)).getText();
        // The check only asks that both texts appear, not which row each is in, since both files
        // may share a modification time.
        assertTrue(texts, texts.contains("COFFEE SHOP") && texts.contains("TOTAL 12,500"));

        // OK on the result screen hands both files to the callback and closes.
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(2, TestHost.results.get(0).getJSONArray("files").length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyReturnsToTheGalleryThenCloses() {
        Main_activity activity = selectTwoAndChoose(DialogInterface.BUTTON_POSITIVE);
        // The first back pops ResultFragment; idle lets that transaction run before the check.
        activity.onBackPressed();
        TestHost.idle();
        assertTrue(shown(activity) instanceof GalleryFragment);
        assertFalse(activity.isFinishing());

        // With the gallery showing, back now closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveHandsOverWithoutTheResultStep() throws Exception {
        // The negative button skips ResultFragment: the gallery stays shown while both files are
        // saved and handed over.
        Main_activity activity = selectTwoAndChoose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof GalleryFragment);
        assertEquals(2, TestHost.results.get(0).getJSONArray("files").length());
        assertEquals(2, new File(activity.getFilesDir(), "OCR").list().length);
        assertTrue(activity.isFinishing());
    }
}
