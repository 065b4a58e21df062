/*
 * Checks Main_activity's gallery screen against 35 images served newest first by
 * MediaStoreStandIn. It covers paging in 30 at a time, leaving out the gif, and what OK does with
 * two selected images. launchAndSelectTwo, which ResultStepTest also uses, launches through
 * TestHost and clicks the first two grid cells. OK then copies the selection into the files dir's
 * OCR folder, reads text from each image and hands a JSON with a files array to TestHost.Recorder
 * before the activity finishes.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gallery.GalleryAdapter;
import gallery.GalleryItem;
import host.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * A fresh folder is made for each test, so images never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /* 영수증 34장과 gif 1장, 파일 이름이 영수증 텍스트 */
    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 35; i++) {
            // Each image prints its own name as text, so what is read can be matched to the file;
            // index 7 becomes the only gif, which the gallery must skip.
            File image = TestHost.writeJpeg(folder.newFile(i == 7 ? "SHOP 7.gif" : "SHOP " + i + ".jpg"), "SHOP " + i);
            // Times rise one second per index, so newest-first order puts SHOP 34 at position 0
            // and SHOP 33 at position 1.
            image.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        MediaStoreStandIn.register(folder.getRoot());
    }

    static RecyclerView grid(Main_activity activity) {
        return activity.findViewById(R.id.recyclerview_gallery);
    }

    static Main_activity launchAndSelectTwo(String isOCR, boolean withCallback) {
        Main_activity activity = TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", isOCR), withCallback).get();
        RecyclerView rv = grid(activity);
        // Both cells must already be bound; clicking them selects them in this order, which
        // getSelectedItems keeps.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        return activity;
    }

    @Test
    public void showsThirtyAndMoreOnScrollWithoutTheGif() {
        RecyclerView rv = grid(TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", "false"), true).get());
        // Only the first page of 30 is bound at launch.
        assertEquals(30, rv.getAdapter().getItemCount());

        // Scrolling far past the end loads the rest, and idle lets that finish: 35 files minus the
        // gif leaves 34.
        rv.scrollBy(0, 100_000);
        TestHost.idle();
        assertEquals(34, rv.getAdapter().getItemCount());
    }

    @Test
    public void okSavesReadsAndHandsOverTheSelection() throws Exception {
        Main_activity activity = launchAndSelectTwo("false", true);
        ArrayList<GalleryItem> selected = ((GalleryAdapter) grid(activity).getAdapter()).getSelectedItems();
        assertTrue(selected.get(0).getImagePath().endsWith("SHOP 34.jpg"));

        activity.findViewById(R.id.btn_ok).performClick();
        TestHost.idle();

        assertEquals(2, new File(activity.getFilesDir(), "OCR").list().length);
        JSONArray files = TestHost.results.get(0).getJSONArray("files");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            GalleryItem item = selected.get(i);
            assertEquals(item.getFileName(), files.getJSONObject(i).getString("receiptFileName"));
            // getFileName must be a full path, since a File built from it is expected to exist.
            assertTrue(new File(item.getFileName()).exists());
            // Item 0 reads SHOP 34 and item 1 reads SHOP 33, and every text line has a matching
            // position.
            assertEquals(i == 0 ? "SHOP 34" : "SHOP 33", item.getTextList().get(0));
            assertEquals(item.getTextList().size(), item.getPositions().size());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okWithNothingSelectedDoesNothing() {
        Main_activity activity = TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", "false"), true).get();
        activity.findViewById(R.id.btn_ok).performClick();
        TestHost.idle();
        assertFalse(activity.isFinishing());
        // With nothing selected, OK must not even create the OCR folder.
        assertFalse(new File(activity.getFilesDir(), "OCR").exists());
    }

    @Test
    public void withoutCallbackOkSavesAndFinishes() {
        // With no OCR_INTERFACE extra, the files are still saved and the activity still finishes,
        // with nothing to hand them to.
        Main_activity activity = launchAndSelectTwo("false", false);
        activity.findViewById(R.id.btn_ok).performClick();
        TestHost.idle();
        assertEquals(2, new File(activity.getFilesDir(), "OCR").list().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonFinishes() {
        Main_activity activity = TestHost.launch("GALLERY_MODE", TestHost.params("LANG_US", "false"), true).get();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
