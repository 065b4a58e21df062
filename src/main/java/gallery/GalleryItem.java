/*
 * Holds one image's path together with the saved file path and the OCR text lines and boxes that
 * are filled in after recognition.
 */
package gallery;

import java.util.ArrayList;

/**
 * @usage 갤러리 이미지 한 장과 저장, OCR 결과
 */
public class GalleryItem {

    private final String imagePath;  // 원본 이미지 경로
    private String fileName;         // 저장한 파일 경로
    private ArrayList textList;      // OCR 텍스트 라인
    /**
     * Index-aligned with textList when every line was located again; otherwise it is shorter.
     */
    private ArrayList positions;     // 텍스트 라인 위치 (Rect)

    public GalleryItem(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ArrayList getTextList() {
        return textList;
    }

    public void setTextList(ArrayList textList) {
        this.textList = textList;
    }

    public ArrayList getPositions() {
        return positions;
    }

    public void setPositions(ArrayList positions) {
        this.positions = positions;
    }
}
