/*
 * Runs Tesseract on a bitmap and collects each non-empty text line with its bounding rectangle.
 * Both public methods go through recognize, which creates and initialises a fresh TessBaseAPI and
 * always tears it down. extractText keeps only the lines, while detectPositions runs recognition
 * again and matches the given lines to boxes. Before initialising, the English trained data is
 * copied from assets into the app's files directory if it is not already there.
 */
package ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.ResultIterator;
import org.bytedeco.tesseract.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.bytedeco.tesseract.global.tesseract.RIL_TEXTLINE;

/**
 * @usage 영수증 이미지의 텍스트 라인과 위치 인식 (Tesseract)
 */
public class OcrEngine {

    private static final String LANGUAGE = "eng";

    private final Context context;

    public OcrEngine(Context context) {
        this.context = context;
    }

    /* 읽은 순서대로 텍스트 라인, 빈 라인 제외 */
    public ArrayList extractText(Bitmap bitmap) {
        ArrayList textList = new ArrayList();
        recognize(bitmap, textList, new ArrayList());
        return textList;
    }

    /* textList의 라인마다 이미지 안의 위치, 같은 순서 */
    public ArrayList detectPositions(Bitmap bitmap, ArrayList textList) {
        ArrayList lines = new ArrayList();
        ArrayList boxes = new ArrayList();
        recognize(bitmap, lines, boxes);

        ArrayList positions = new ArrayList();
        for (Object text : textList) {
            // indexOf matches by equals, so a line must come out of this second pass exactly as it
            // appears in textList; unmatched lines are skipped. For example, textList [TOTAL, TAX,
            // TOTAL] against the same lines gives boxes 0, 1, 2, because the first TOTAL slot is
            // set to null before the second lookup.
            int index = lines.indexOf(text);
            if (index < 0)
                continue;
            positions.add(boxes.get(index));
            lines.set(index, null); // 같은 텍스트가 다시 나오면 다음 라인
        }
        return positions;
    }

    private void recognize(Bitmap bitmap, ArrayList lines, ArrayList boxes) {
        TessBaseAPI api = new TessBaseAPI();
        try {
            // A non-zero return from Init means the data could not be loaded; the finally block
            // still ends and closes the API.
            if (api.Init(prepareTessData(), LANGUAGE) != 0)
                throw new IllegalStateException("Tesseract init failed");

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Android pixels are packed ARGB ints. The loop below drops the alpha and writes three
            // bytes per pixel, so 0xFF336699 becomes 0x33, 0x66, 0x99.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[i * 3] = (byte) (pixels[i] >> 16);
                rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
                rgb[i * 3 + 2] = (byte) pixels[i];
            }
            // Three bytes per pixel and width * 3 bytes per row, so a 640-pixel-wide image has
            // 1920 bytes per row.
            api.SetImage(rgb, width, height, 3, width * 3);
            api.Recognize(null);

            ResultIterator iterator = api.GetIterator();
            if (iterator == null)
                return;
            int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
            do {
                BytePointer text = iterator.GetUTF8Text(RIL_TEXTLINE);
                // continue inside a do-while jumps to the Next condition, so skipped lines still
                // advance the iterator.
                if (text == null)
                    continue;
                String line = text.getString(StandardCharsets.UTF_8).trim();
                text.deallocate();
                if (line.isEmpty())
                    continue;
                // The box is read only for kept lines, which keeps lines and boxes the same length
                // and in the same index order.
                iterator.BoundingBox(RIL_TEXTLINE, left, top, right, bottom);
                lines.add(line);
                boxes.add(new Rect(left[0], top[0], right[0], bottom[0]));
            } while (iterator.Next(RIL_TEXTLINE));
            iterator.deallocate();
        } finally {
            api.End();
            api.close();
        }
    }

    /* assets/tessdata 를 files/tessdata 로 처음 한 번 복사 */
    private String prepareTessData() {
        File dataFile = new File(context.getFilesDir(), "tessdata/" + LANGUAGE + ".traineddata");
        // Copied only when the file is missing; after a failed copy the partial file is deleted,
        // so the next call tries again.
        if (!dataFile.exists()) {
            dataFile.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open("tessdata/" + LANGUAGE + ".traineddata");
                 OutputStream out = new FileOutputStream(dataFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                dataFile.delete();
                throw new IllegalStateException("tessdata copy failed", e);
            }
        }
        // Returns the tessdata folder, which Init receives as its data path.
        return dataFile.getParent();
    }
}
