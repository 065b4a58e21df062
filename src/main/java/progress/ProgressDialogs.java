/*
 * Keeps one non-cancelable progress dialog per Context. Asking with a different Context replaces
 * the shared instance, so show and close must use the same Context to reach the same dialog.
 */
package progress;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * @usage 저장 중 표시하는 모달 스피너
 */
public class ProgressDialogs {

    private static ProgressDialogs instance;

    private final Context context;
    private ProgressDialog dialog;

    private ProgressDialogs(Context context) {
        this.context = context;
    }

    public static ProgressDialogs getInstance(Context context) {
        if (instance == null || instance.context != context)
            instance = new ProgressDialogs(context);
        return instance;
    }

    public void show() {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    public void close() {
        // Closing when nothing is shown does nothing.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
