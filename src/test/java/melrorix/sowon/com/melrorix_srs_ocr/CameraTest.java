/*
 * Checks the camera flow end to end: the preview starts once the surface exists, a shot leads to
 * ResultFragment, back returns to a fresh camera screen, and OK hands a result with one saved file
 * to the callback and finishes the activity.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import camera.CameraFragment;
import host.CameraStandIn;
import result.ResultFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class CameraTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The fragment currently in frame_main, the container that every screen transaction replaces.
     */
    private static Fragment shown(Main_activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }

    /* 기기가 미리보기 화면을 만들면 미리보기 시작 */
    private static void surfaceCreated(Main_activity activity) throws Exception {
        // surfaceCreated is called directly, then the private camera field is read by reflection
        // so its ShadowCamera can confirm the preview is running.
        CameraFragment fragment = (CameraFragment) shown(activity);
        fragment.surfaceCreated(((SurfaceView) activity.findViewById(R.id.camera_preview)).getHolder());
        Field camera = CameraFragment.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertTrue(((ShadowCamera) Shadow.extract((Camera) camera.get(fragment))).isPreviewing());
    }

    @Test
    public void shotIsReadShownAndHandedOver() throws Exception {
        CameraStandIn.setScene(TestHost.writeJpeg(folder.newFile("receipt.jpg"), "COFFEE SHOP"));
        Main_activity activity = TestHost.launch("CAMERA_MODE", TestHost.params("LANG_US", "true"), true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_shot).getVisibility());
        surfaceCreated(activity);

        activity.findViewById(R.id.btn_shot).performClick();
        TestHost.idle();
        assertTrue(shown(activity) instanceof ResultFragment);

        // Back builds a new CameraFragment, so its surface must be reported again before the
        // second shot.
        activity.onBackPressed();
        TestHost.idle();
        surfaceCreated(activity);
        activity.findViewById(R.id.btn_shot).performClick();
        TestHost.idle();

        LinearLayout list = activity.findViewById(R.id.result_list);
        // Child 0 is the marked image and child 1 the text; the test expects the recognised text
        // to begin with the string given to TestHost.writeJpeg.
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("COFFEE SHOP"));
        activity.findViewById(R.id.btn_ok).performClick();
        // The first result recorded through TestHost must list exactly one file, and that path
        // must exist on disk.
        JSONArray files = TestHost.results.get(0).getJSONArray("files");
        assertEquals(1, files.length());
        assertTrue(new File(files.getJSONObject(0).getString("receiptFileName")).exists());
        assertTrue(activity.isFinishing());
    }
}
