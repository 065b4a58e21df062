/*
 * Shows the device's images in a three-column grid, revealing them in batches of 30 as the user
 * scrolls down, then runs text recognition on the chosen images and returns the results. A
 * GalleryLoader fills galleryItems in the background, and its listener drops any path containing
 * ".gif" and hands the first batch to the adapter; the scroll listener reveals later batches. Each
 * revealed item posts a MSG_LOAD_ITEM message with its position in arg1, and GalleryHandler turns
 * it into notifyItemInserted on the main thread. Pressing OK runs SaveReceiptsTask on the
 * adapter's selected items, and saveCallback then either returns JSON to an OcrCallback from the
 * launching intent or opens ResultFragment.
 */
package melrorix.sowon.com.melrorix_srs_ocr.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.OcrCallback;
import gallery.GalleryAdapter;
import gallery.GalleryItem;
import image.ImageUtils;
import loader.GalleryLoader;
import ocr.OcrEngine;
import progress.ProgressDialogs;
import result.ResultFragment;
import melrorix.sowon.com.melrorix_srs_ocr.Main_activity;
import melrorix.sowon.com.melrorix_srs_ocr.R;
import storage.FileUtils;

public class GalleryFragment extends Fragment {
    /**
     * Invoked on the main thread from SaveReceiptsTask once every selected image has been
     * processed; each OK path stores its own implementation in saveCallback.
     */
    public interface SaveCallback {
        void onComplete();
    }

    /**
     * Holds every loaded item except gifs, while the adapter holds only a prefix of it, so
     * adapter.getItemCount() is always the index of the next item to reveal; it is null after
     * onDestroy, which the load listener checks.
     */
    private ArrayList<GalleryItem> galleryItems; // 갤러리 아이템
    private GalleryLoader galleryLoader; // 갤러리 이미지를 읽어오기 위해서 AsyncTask 상속
    private GalleryHandler handler; // 그리드뷰를 새로고침 하기 위해서 Handler 사용
    private GalleryAdapter adapter; // RecyclerView 어답터
    /**
     * The scroll fields below are refreshed only inside onScrolled on downward scrolls and are
     * read nowhere else.
     */
    private int firstVisiblePosition; // 첫번째로 보이는 아이템의 position
    private int visibleCount; // 보여지는 아이템의 수
    private int totalCount; // 전체 아이템의 갯수

    /**
     * Message code that GalleryHandler routes to handleItemMessage, with arg1 carrying the adapter
     * position of the newly added item.
     */
    private final int MSG_LOAD_ITEM = 1000; // 갤러리 이미지를 읽어오고 화면에 표시하기 위한 MESSAGE 상수

    private SaveCallback saveCallback;
    private static final String TAG = GalleryFragment.class.getName();
    /**
     * For example, with 75 usable images the grid shows 30 at first, then 30 more after one scroll
     * to the end, then the last 15.
     */
    private final int BATCH_SIZE = 30; // 한 번에 출력할 갤러리 이미지 수
    private boolean loadingMore = false; // 스크롤 시 추가 출력 중 여부
    /**
     * Makes only the first loader result reveal a batch; any later results just extend
     * galleryItems and are shown by scrolling.
     */
    private boolean initialLoadDone = false; // 그리드뷰 초기 출력 완료 유무
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset so a newly built view starts with nothing shown and the next loader result is
        // treated as the first.
        loadingMore = false;
        initialLoadDone = false;
        // ArrayList 생성
        galleryItems = new ArrayList<>();
        // handler 생성
        handler = new GalleryHandler(this);
        // RecyclerView 변수 REFERENCE
        RecyclerView rv = getView().findViewById(R.id.recyclerview_gallery);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so each
        // notifyItemInserted does not force the whole view to be measured again.
        rv.setHasFixedSize(true);
        // Three columns; the wrapper class below swallows IndexOutOfBoundsException thrown during
        // layout.
        WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(getActivity().getApplicationContext(), 3);
        rv.setLayoutManager(layoutManager);

        // 갤러리 어답터 생성을 getActivity().getApplicationContext()
        adapter = new GalleryAdapter(getActivity().getApplicationContext());
        rv.setAdapter(adapter);
        // 스크롤 이벤트 설정
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling can bring the end of the list into view, so upward or
                // horizontal moves skip the check.
                if (dy > 0) {
                    visibleCount = recyclerView.getChildCount();
                    totalCount = recyclerView.getLayoutManager().getItemCount();
                    firstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    // Triggers when the last attached child reaches the end of the adapter; for
                    // example, 30 items shown, first visible 21 and 9 children attached gives 21 +
                    // 9 = 30 >= 30, so the next batch is added.
                    if (loadingMore == false && (visibleCount + firstVisiblePosition >= totalCount)) {
                        loadingMore = true;
                        // 아직 출력하지 않은 아이템 BATCH SIZE 만큼 출력하기 위해서 메시지 전송
                        int count = 0;
                        // Starting from the adapter's count works because the adapter always holds
                        // galleryItems[0..count) in order.
                        int position = adapter.getItemCount();
                        // Stops at the end of the loaded list or after BATCH_SIZE items; with 40
                        // loaded and 30 shown, this adds positions 30 to 39.
                        while (position < galleryItems.size() && count != BATCH_SIZE) {
                            // The item enters the adapter's data now, while the insert
                            // notification is queued through the handler and runs on a later
                            // main-thread pass.
                            adapter.addItem(galleryItems.get(position));
                            Message msg = Message.obtain();
                            msg.what = MSG_LOAD_ITEM;
                            msg.arg1 = position;
                            handler.sendMessage(msg);
                            count++;
                            position++;
                        }
                        loadingMore = false;
                    }
                }
            }

        });

        // 갤러리 이미지 읽어오기 시작
        galleryLoader = new GalleryLoader();
        galleryLoader.setLoadListener(new GalleryLoader.LoadListener() {
            @Override
            public void onLoaded(ArrayList<GalleryItem> resultItems) {
                // The fragment was destroyed before loading finished, so nothing is left to fill.
                if (galleryItems == null)
                    return;

                // 갤러리 이미지를 읽어오면서 발생한 ITEM들을 ArrayList에 추가 (gif 제외)
                for (int i = 0; i < resultItems.size(); i++) {
                    // Case-sensitive substring test anywhere in the path, so a path such as
                    // "a.gif.jpg" is skipped too, while one ending in ".GIF" is kept.
                    if (!resultItems.get(i).getImagePath().contains(".gif"))
                        galleryItems.add(resultItems.get(i));
                }

                if (initialLoadDone == false) {
                    initialLoadDone = true;

                    // 처음 출력하는 아이템들을 BATCH SIZE만큼 출력
                    int count = 0;
                    // The adapter is empty at this point, so index i in galleryItems equals the
                    // adapter position sent in arg1.
                    for (int i = 0; i < galleryItems.size(); i++) {
                        if (count == BATCH_SIZE)
                            break;

                        adapter.addItem(galleryItems.get(i));
                        count++;

                        Message msg = Message.obtain();
                        msg.what = MSG_LOAD_ITEM;
                        msg.arg1 = i;
                        handler.sendMessage(msg);
                    }
                }

            }

        });
        // The activity is the loader's execute argument; results arrive through onLoaded above.
        galleryLoader.execute(getActivity());

        // Both buttons are optional in the layout, so each listener is attached only if the view
        // exists.
        ImageView imageView = getView().findViewById(R.id.btn_back);
        if (imageView != null)
            imageView.setOnClickListener(clickListener);

        TextView textView = getView().findViewById(R.id.btn_ok);
        if (textView != null)
            textView.setOnClickListener(clickListener);
    }

    /**
     * Clearing these makes a late onLoaded return early and makes handleItemMessage ignore
     * messages that are still queued.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        galleryItems = null;
        galleryLoader = null;
        handler = null;
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On API 34 and above this check runs and then the TIRAMISU block below also runs, so both
        // sets of media permissions may be requested, all with request code 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, 3);
                else
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, 3); // 선택한 사진 허용
            }
        }

        // On API 33 and above a request is made if any one of the image, audio or video
        // permissions is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)
                        && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_AUDIO)
                        && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_VIDEO)) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, 3);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, 3);
                }
            }
        } else {
            // Below API 33 the storage permissions are checked separately: write uses request code
            // 2 and read uses request code 3.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                else
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                else
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            }
        }
    }

    /**
     * Static, holding only a weak reference, so queued load messages do not keep a destroyed
     * fragment alive; a message is dropped once the fragment has been collected.
     */
    private static class GalleryHandler extends Handler {

        private final WeakReference<GalleryFragment> fragmentReference;

        public GalleryHandler(GalleryFragment fragment) {
            this.fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryFragment frag = this.fragmentReference.get();
            if (frag != null)
                frag.handleItemMessage(msg);
        }

    }

    /**
     * Inner class tied to this fragment; a caught exception only logs, and that layout pass is
     * left unfinished until RecyclerView lays out again.
     */
    public class WrapGridLayoutManager extends GridLayoutManager {

        public WrapGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        // RecyclerView 내부에서 발생하는 IndexOutOfBoundsException 무시
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }

    }

    /**
     * The execute argument is the raw list of selected GalleryItems, and each item is filled in
     * place with its saved file name, text and positions.
     */
    public class SaveReceiptsTask extends AsyncTask<ArrayList, Integer, Void> {

        // Taken on the main thread when the task is made, so the worker still has it when the
        // fragment is detached meanwhile.
        private final Context context = getContext();

        @Override
        protected Void doInBackground(ArrayList... params) {
            return processImages(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            handleResult(v);
        }

        /**
         * For each selected item, in order: load the bitmap from its gallery path, write it as a
         * .jpg under the app's files directory in OCR, record that path, extract text, then detect
         * positions from that text; detection needs textList, so the two OCR calls cannot be
         * swapped.
         */
        private Void processImages(ArrayList... params) {
            final ArrayList selectItems = params[0];
            final OcrEngine ocrEngine = new OcrEngine(context);


            String folderPath = context.getFilesDir().getPath() + "/OCR/";
            context.getApplicationContext()
                    .getResources()
                    .getDisplayMetrics();

            for (int i = 0; i < selectItems.size(); i++) {
                GalleryItem selectItem = (GalleryItem) selectItems.get(i);
                // The file name is the current time in milliseconds, and the path is built from
                // folderPath, which already ends with "/", plus File.separator.
                String fileName = folderPath + File.separator + System.currentTimeMillis() + ".jpg";
                Bitmap bitmap = ImageUtils.loadBitmap(selectItem.getImagePath());
                byte[] image = ImageUtils.toByteArray(bitmap);
                FileUtils.writeFile(fileName, image);
                selectItem.setFileName(fileName);

                // OCR
                ArrayList textList = ocrEngine.extractText(bitmap);
                selectItem.setTextList(textList);

                // Detection receives a mutable copy, so the original bitmap can be recycled on the
                // next line whatever detectPositions does with its argument.
                ArrayList positions = ocrEngine.detectPositions(bitmap.copy(bitmap.getConfig(), true), textList);
                selectItem.setPositions(positions);
                // Frees each image's pixel memory before the next iteration loads another image.
                bitmap.recycle();
            }
            return null;
        }

        /**
         * Runs on the main thread; by then saveCallback has been set by the click handler that
         * started this task.
         */
        private void handleResult(Void v) {
            super.onPostExecute(v);
            if (saveCallback != null)
                saveCallback.onComplete();
        }

    }

    /**
     * Back sends the task to the background and finishes the activity; OK starts processing the
     * current selection.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                getActivity().moveTaskToBack(false);
                getActivity().finish();
            } else if (id == R.id.btn_ok) {
                // With nothing selected, pressing OK does nothing.
                if (adapter.getSelectedItems().size() <= 0)
                    return;

                // With the step flag set to "true" the user chooses in a dialog between the next
                // step and a plain save; otherwise the selection is processed and returned
                // directly.
                if (Main_activity.ocrData.getStepFlag().equals("true")) {
                    dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setTitle(R.string.next_step);
                    dialogBuilder.setMessage(R.string.step_notice);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is read again when the button is pressed: "false" behaves
                            // like the save button, and anything else opens ResultFragment in
                            // STEP_GALLERY_MODE with the processed items.
                            if (Main_activity.ocrData.getStepFlag().equals("false")) {
                                ProgressDialogs.getInstance(getContext()).show();
                                // 데이터 저장
                                new SaveReceiptsTask().execute(adapter.getSelectedItems());
                                // Assigning after execute still works because onPostExecute is
                                // posted to the main thread and cannot run until this click
                                // handler has returned.
                                saveCallback = new SaveCallback() {
                                    @Override
                                    public void onComplete() {
                                        ProgressDialogs.getInstance(getContext()).close();
                                        sendResultAndFinish();
                                    }
                                };
                            } else {
                                ProgressDialogs.getInstance(getContext()).show();
                                // 데이터 저장
                                new SaveReceiptsTask().execute(adapter.getSelectedItems());
                                saveCallback = new SaveCallback() {
                                    @Override
                                    public void onComplete() {
                                        ProgressDialogs.getInstance(getContext()).close();
                                        FragmentTransaction fragmentTransaction =  getActivity().getSupportFragmentManager().beginTransaction();
                                        ResultFragment frag = new ResultFragment();
                                        // The same selected-item objects that SaveReceiptsTask
                                        // filled in place are passed on, so ResultFragment sees
                                        // their file names, text and positions.
                                        frag.setItems(adapter.getSelectedItems(), "STEP_GALLERY_MODE");
                                        fragmentTransaction.replace(R.id.frame_main, frag);
                                        fragmentTransaction.commit();
                                    }
                                };
                            }
                        }
                    });
                    // The save button processes the selection and returns the result to the caller
                    // without the extra step.
                    dialogBuilder.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDialogs.getInstance(getContext()).show();
                            // 데이터 저장
                            new SaveReceiptsTask().execute(adapter.getSelectedItems());
                            saveCallback = new SaveCallback() {
                                @Override
                                public void onComplete() {
                                    ProgressDialogs.getInstance(getContext()).close();
                                    sendResultAndFinish();
                                }
                            };
                        }
                    });

                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    dialog = dialogBuilder.create();
                    dialog.show();
                } else {
                    ProgressDialogs.getInstance(getContext()).show();
                    // 데이터 저장
                    new SaveReceiptsTask().execute(adapter.getSelectedItems());
                    saveCallback = new SaveCallback() {
                        @Override
                        public void onComplete() {
                            ProgressDialogs.getInstance(getContext()).close();
                            sendResultAndFinish();
                        }
                    };
                }
            }
        }
    };

    /**
     * Runs on the main thread through GalleryHandler; the adapter check skips messages that arrive
     * after onDestroy.
     */
    private void handleItemMessage(Message msg) {
        if (msg.what == MSG_LOAD_ITEM) {
            if (adapter != null)
                adapter.notifyItemInserted(msg.arg1);
        }
    }

    /**
     * Reads the serialized OcrCallback from the launching intent's "OCR_INTERFACE" extra; if it is
     * present, the selected items are turned into JSON and passed to onResult, and in both cases
     * the activity goes to the background and finishes.
     */
    private void sendResultAndFinish() {
        OcrCallback ocrCallback = (OcrCallback) getActivity().getIntent().getSerializableExtra("OCR_INTERFACE");
        if (ocrCallback != null) {
            ProgressDialogs.getInstance(getContext()).show();
            // 반환 데이터 전송
            JSONObject data = buildResultJson(adapter.getSelectedItems());
            ocrCallback.onResult(data);
            ProgressDialogs.getInstance(getContext()).close();
            getActivity().moveTaskToBack(false);
            getActivity().finish();
        } else {
            getActivity().moveTaskToBack(false);
            getActivity().finish();
        }
    }

    /**
     * Builds {"files": [{"receipt": ..., "receiptFileName": ...}, ...]} with one entry per item in
     * list order; an item that throws is logged and left out, so the array can be shorter than the
     * input.
     */
    public static JSONObject buildResultJson(ArrayList settingItems) {
        JSONObject result = new JSONObject();
        JSONArray resultFiles = new JSONArray();

        for (GalleryItem item : (ArrayList<GalleryItem>) settingItems) {
            try {
                JSONObject resultFile = new JSONObject();

                // 영수증 이미지와 파일명 추가
                resultFile.put("receipt", ImageUtils.loadBitmap(item.getImagePath()));
                resultFile.put("receiptFileName", item.getFileName());

                // 파일 정보 resultFiles 삽입
                resultFiles.put(resultFile);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // 결과 반환 포맷에 파일 정보 삽입
        try {
            // If this put fails, the error is logged and an empty object is returned.
            result.put("files", resultFiles);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

}
