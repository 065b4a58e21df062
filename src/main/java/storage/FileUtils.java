/*
 * Writes bytes to a file, creating missing parent folders first; a write error is only logged and
 * never rethrown to the caller.
 */
package storage;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @usage 파일 저장
 */
public class FileUtils {

    /* 폴더를 먼저 만들고 파일 저장 */
    public static void writeFile(String path, byte[] data) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("FileUtils", "write failed: " + path, e);
        }
    }
}
