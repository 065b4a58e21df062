/*
 * Shows a live camera preview, takes a receipt photo, saves it under the app's files directory,
 * runs OCR on it in the background and then replaces itself with ResultFragment. The camera is
 * opened in onResume and released in onPause, while the surface callbacks track whether the
 * preview surface exists. startPreview runs from both paths and only starts the preview once both
 * are ready. A shot flows from pictureCallback into SaveReceiptTask, which shows the shared
 * progress dialog, writes the JPEG, fills a GalleryItem with text lines and boxes, and closes the
 * dialog before switching screens.
 */
package camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;

import gallery.GalleryItem;
import image.ImageUtils;
import melrorix.sowon.com.melrorix_srs_ocr.R;
import ocr.OcrEngine;
import progress.ProgressDialogs;
import result.ResultFragment;
import storage.FileUtils;

/**
 * @usage 카메라 미리보기와 촬영, 촬영한 영수증을 저장하고 OCR
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    /**
     * Null whenever the fragment is paused; the shot button and startPreview both check for that.
     */
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, because setPreviewDisplay needs a
     * surface that exists.
     */
    private boolean surfaceReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        holder = ((SurfaceView) view.findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(this);

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the task to the back and finishes, so this path hands over no result.
                getActivity().moveTaskToBack(false);
                getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_shot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null)
                    camera.takePicture(null, null, pictureCallback);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened again on every resume because onPause releases it. If the surface already exists,
        // the preview restarts right away; otherwise surfaceCreated starts it later.
        camera = Camera.open();
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    /**
     * Called from both onResume and surfaceCreated; whichever runs second actually starts the
     * preview, and the first returns early.
     */
    private void startPreview() {
        if (camera == null || !surfaceReady)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraFragment", "preview failed", e);
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // Opened here on the main thread and closed in onPostExecute, both through
            // getContext(), so both calls reach the same ProgressDialogs instance.
            ProgressDialogs.getInstance(getContext()).show();
            new SaveReceiptTask().execute(data);
        }
    };

    /* 촬영한 사진 저장과 OCR, 끝나면 결과 화면 */
    private class SaveReceiptTask extends AsyncTask<byte[], Void, GalleryItem> {

        /**
         * Captured when the task is built on the main thread, so doInBackground reads no fragment
         * state.
         */
        private final Context context = getContext();

        @Override
        protected GalleryItem doInBackground(byte[]... params) {
            // The name comes from the current time in milliseconds, as files/OCR/<millis>.jpg, and
            // the same path serves as both the image path and the saved file name.
            String fileName = context.getFilesDir().getPath() + "/OCR/" + System.currentTimeMillis() + ".jpg";
            FileUtils.writeFile(fileName, params[0]);
            GalleryItem item = new GalleryItem(fileName);
            item.setFileName(fileName);

            // Decoded back from the written file. OCR runs twice, once for the text and once for
            // the boxes on a mutable copy, and the original bitmap is recycled only after both
            // passes.
            Bitmap bitmap = ImageUtils.loadBitmap(fileName);
            OcrEngine ocrEngine = new OcrEngine(context);
            ArrayList textList = ocrEngine.extractText(bitmap);
            item.setTextList(textList);
            item.setPositions(ocrEngine.detectPositions(bitmap.copy(bitmap.getConfig(), true), textList));
            bitmap.recycle();
            return item;
        }

        @Override
        protected void onPostExecute(GalleryItem item) {
            ProgressDialogs.getInstance(getContext()).close();
            ArrayList items = new ArrayList();
            items.add(item);
            ResultFragment frag = new ResultFragment();
            frag.setItems(items, "STEP_CAMERA_MODE");
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_main, frag);
            fragmentTransaction.commit();
        }
    }
}
