/*
 * Shows each processed item as its saved image, with red rectangles around the recognised lines,
 * followed by its text lines, and offers back and OK buttons. setItems must be called before the
 * view is created, because onCreateView iterates items and mode decides where back goes. Back
 * returns to a new camera or gallery screen. OK hands JSON built by
 * GalleryFragment.buildResultJson to the OCR_INTERFACE callback from the launching Intent and then
 * finishes the activity.
 */
package result;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import callback.OcrCallback;
import camera.CameraFragment;
import gallery.GalleryItem;
import image.ImageUtils;
import melrorix.sowon.com.melrorix_srs_ocr.Main_activity;
import melrorix.sowon.com.melrorix_srs_ocr.R;
import melrorix.sowon.com.melrorix_srs_ocr.fragment.GalleryFragment;

/**
 * @usage OCR 결과 확인 화면, 확인 시 결과 전달
 */
public class ResultFragment extends Fragment implements Main_activity.BackPressListener {

    private ArrayList items; // 저장하고 OCR 한 아이템
    private String mode;     // "STEP_GALLERY_MODE" or "STEP_CAMERA_MODE"

    public void setItems(ArrayList items, String mode) {
        this.items = items;
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        LinearLayout list = view.findViewById(R.id.result_list);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        for (GalleryItem item : (ArrayList<GalleryItem>) items) {
            // 저장한 이미지에 텍스트 위치 표시
            Bitmap bitmap = ImageUtils.loadBitmap(item.getFileName()).copy(Bitmap.Config.ARGB_8888, true);
            // Decoded bitmaps are immutable, so the ARGB_8888 copy above is what lets this Canvas
            // draw on it.
            Canvas canvas = new Canvas(bitmap);
            for (Rect rect : (ArrayList<Rect>) item.getPositions()) {
                canvas.drawRect(rect, paint);
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmap);
            // Children alternate image, then text, for each item, so with one item the text view
            // is child 1.
            list.addView(imageView);

            TextView textView = new TextView(getContext());
            // Lines are joined with newlines in recognition order.
            textView.setText(TextUtils.join("\n", item.getTextList()));
            list.addView(textView);
        }

        view.findViewById(R.id.btn_back).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_ok).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onResume() {
        // The listener is set while resumed and cleared on pause, so only the visible result
        // screen handles the back key.
        super.onResume();
        ((Main_activity) getActivity()).setBackListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((Main_activity) getActivity()).setBackListener(null);
    }

    /* 이전 단계로 돌아감 */
    @Override
    public void handleBack() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Any mode other than STEP_CAMERA_MODE, including gallery mode, goes back to the gallery
        // screen.
        if (mode.equals("STEP_CAMERA_MODE"))
            fragmentTransaction.replace(R.id.frame_main, new CameraFragment());
        else
            fragmentTransaction.replace(R.id.frame_main, new GalleryFragment());
        fragmentTransaction.commit();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_back) {
                handleBack();
                return;
            }
            // 반환 데이터 전송, OCR_INTERFACE 가 없으면 종료만
            OcrCallback ocrCallback = (OcrCallback) getActivity().getIntent().getSerializableExtra("OCR_INTERFACE");
            if (ocrCallback != null)
                ocrCallback.onResult(GalleryFragment.buildResultJson(items));
            // Both OK paths end here, after any callback has returned.
            getActivity().moveTaskToBack(false);
            getActivity().finish();
        }
    };
}
