/*
 * Interface the calling app passes so it can receive the OCR result JSON.
 */
package callback;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * @usage 호출한 앱이 OCR_INTERFACE로 넘기는 결과 콜백
 */
public interface OcrCallback extends Serializable {
    void onResult(JSONObject data);
}
