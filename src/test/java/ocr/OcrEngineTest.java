/*
 * Draws text lines on a white bitmap and checks that OcrEngine reads them back in order, with one
 * box per line, the top box above the bottom. TestHost also uses drawReceipt to make the gallery
 * images.
 */
package ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrEngineTest {

    /* 텍스트 라인을 그린 흰 바탕 비트맵 */
    public static Bitmap drawReceipt(String... lines) {
        // 80 px of headroom plus 70 per line: two lines give a 600 by 220 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(600, 80 + 70 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(44);
        for (int i = 0; i < lines.length; i++) {
            // Baselines sit at 80, 150 and so on, 70 apart, so 44 px text lines never overlap.
            canvas.drawText(lines[i], 30, 80 + 70 * i, paint);
        }
        return bitmap;
    }

    @Test
    public void readsLinesAndTheirBoxesInReadingOrder() {
        Bitmap bitmap = drawReceipt("COFFEE SHOP", "TOTAL 12,500");
        OcrEngine engine = new OcrEngine(RuntimeEnvironment.getApplication());

        ArrayList textList = engine.extractText(bitmap);
        assertEquals(2, textList.size());
        assertEquals("COFFEE SHOP", textList.get(0));
        assertEquals("TOTAL 12,500", textList.get(1));

        // detectPositions is given a mutable copy, and it must return one box per line of
        // textList.
        ArrayList positions = engine.detectPositions(bitmap.copy(bitmap.getConfig(), true), textList);
        assertEquals(2, positions.size());
        Rect top = (Rect) positions.get(0);
        Rect bottom = (Rect) positions.get(1);
        Rect image = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertTrue(image.contains(top) && image.contains(bottom));
        // The first line's box must end at or above where the second begins, keeping reading
        // order.
        assertTrue(top.bottom <= bottom.top);
    }
}
