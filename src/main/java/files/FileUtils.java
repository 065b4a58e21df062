/*
 * Deletes the files directly inside a folder; a missing path or a non-directory leaves everything
 * untouched.
 */
package files;

import java.io.File;

/**
 * @usage 임시 파일 삭제
 */
public class FileUtils {

    /* 폴더 안의 파일 삭제, 폴더가 없으면 아무것도 하지 않음 */
    public static void deleteFiles(String path) {
        File[] fileList = new File(path).listFiles();
        if (fileList == null)
            return;

        for (File file : fileList) {
            file.delete();
        }
    }
}
