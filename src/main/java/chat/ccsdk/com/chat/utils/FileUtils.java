/*
 * Helpers for building image file paths under configured directories, writing a bitmap as a JPEG,
 * copying and deleting files, fetching a bitmap over HTTP and hiding the soft keyboard. Copying
 * runs copyFile, then copyFileVerified, then copyFileWithCondition, which checks both files,
 * settles an existing destination through a CopyCondition, creates parent directories and hands a
 * source stream to writeStreamToFile; an optional last step deletes the source. Most failures come
 * back as false, null or an empty string after the stack trace is printed, not as thrown
 * exceptions.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import chat.ccsdk.com.chat.constants.ChatConstants;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

    /**
     * Consulted only when the destination already exists: true means delete it and copy again,
     * false means keep it and report success without copying.
     */
    public interface CopyCondition {

        /**
         * 复制条件
         * @return 如果返回true，表示满足条件，可以继续复制
         */
        boolean check();
    }

    /**
     * Only builds the string, named by the current millisecond time; nothing is created on disk.
     */
    public static String createImageFilePath() {
        return ChatConstants.CAMERA_DIR + File.separator + System.currentTimeMillis() + ".jpg";
    }

    /**
     * savePath is treated as a directory, and the file inside it is named by the current
     * millisecond time. Returns the full path of the written JPEG, or null when compression
     * reports failure or any exception occurs.
     */
    public static String saveBitmap(Context context, Bitmap bm, String savePath) {
        File tempFile = new File(savePath);
        // mkdir creates only the last path level, so its parent must already exist.
        if (!tempFile.exists()) {
            tempFile.mkdir();
        }
        String fileName = null;
        FileOutputStream fos = null;
        try {
            fileName = savePath + File.separator + System.currentTimeMillis() + ".jpg";
            fos = new FileOutputStream(fileName);
            // Quality 100 is the highest JPEG quality; compress returns false when it could not
            // write the image, which turns the result into null below.
            boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            if (!success) {
                fileName = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        } finally {
            // Runs on every path, including after an exception.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileName;
    }

    /**
     * For example, "a.jpg" becomes the app's private files directory followed by "/a.jpg".
     */
    public static String resolveFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    /**
     * Returns only the last segment of the absolute path, not the path itself; a null file gives
     * "".
     */
    public static String getFileAbsolutePath(File file) {
        if(file == null) return "";
        return getFileName(file.getAbsolutePath());
    }

    /**
     * For example, "/sdcard/x/a.jpg" gives "a.jpg"; a path with no separator comes back unchanged,
     * and a blank one gives "".
     */
    public static String getFileName(String path) {
        if (isBlank(path)) {
            return "";
        }

        int index = path.lastIndexOf(File.separator);
        if (index != -1) {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * True for null, empty or whitespace-only strings; false as soon as one non-whitespace
     * character is found.
     */
    private static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }

        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The input method manager hides the keyboard by the focused view's window token, so nothing
     * happens when no view has focus.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True if dir already is a directory or mkdirs created it along with any missing parents;
     * false for null, for an existing regular file, or when creation fails.
     */
    public static boolean ensureDirExists(File dir) {
        return dir != null &&
                (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    /**
     * 检查大小
     */
    public static boolean isLargeFile(String filePath) {
        File file = new File(filePath);
        // The limit is 1024 * 100 = 102400 bytes, so a file of exactly that size is not large; a
        // missing file gives false.
        return file.exists() && file.length() > 1024 * 100;
    }

    public static String generateImagePath(String suffix) {
        StringBuilder filePath = new StringBuilder();
        // A random 0 to 999 is appended straight after the milliseconds with no separator: 1000 ms
        // and a random 0.4237 give "1000423.jpg". A non-empty suffix must carry its own dot.
        filePath.append(ChatSdkManager.getInstance().imageDir).append("/")
                .append(System.currentTimeMillis())
                .append((int) (Math.random() * 1000)).append(TextUtils.isEmpty(suffix) ? ".jpg" : suffix);
        return filePath.toString();
    }

    /**
     * Returns the text from the last dot inclusive, so "a.png" gives ".png"; an empty name or one
     * with no dot falls back to ".jpg".
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return ".jpg";
        }
        int idx = fileName.lastIndexOf(".");
        if (idx == -1) {
            return ".jpg";
        }
        return fileName.substring(idx, fileName.length());
    }

    /**
     * Copy source to dest.
     *
     * @param source the file you want to copy from
     * @param dest   destination file. If it exists, it will be overwritten!
     * @return true if the file is copied
     */
    public static boolean copyFile(File source, File dest) {
        // The always-true condition means an existing dest is deleted and overwritten; the source
        // is kept.
        return copyFileVerified(source, dest, false);
    }

    /**
     * @param condition 满足这个条件的情况下，才能够复制
     * @return 复制成功返回true；dest已存在且不满足复制条件时也返回true
     */
    private static boolean copyFileWithCondition(File source, File dest, CopyCondition condition, boolean deleteAfterCopy) {
        // equals compares the abstract paths, so copying a file onto its own path is refused.
        if (source == null || dest == null || source.equals(dest)) {
            return false;
        }
        if (!source.exists() || !source.isFile()) {
            return false;
        }
        // A null condition counts as one that allows copying.
        if (dest.exists()) {
            if (condition == null || condition.check()) {
                // 如果不能删除，直接拷贝失败
                if (!dest.delete()) {
                    return false;
                }
            } else {
                return true;
            }
        }

        // 没有父目录则需要独立创建父目录保证复制成功
        if (!ensureDirExists(dest.getParentFile())) {
            return false;
        }

        try {
            InputStream inputStream = new FileInputStream(source);
            // writeStreamToFile closes inputStream in every case, so it is not closed here.
            boolean resultCopy = writeStreamToFile(dest, inputStream);
            boolean resultDelete = true;
            // The source is removed only after a successful copy; if that removal fails the result
            // is false even though dest was already written.
            if (resultCopy && deleteAfterCopy) {
                resultDelete = deleteFile(source);
            }
            return resultCopy && resultDelete;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param deleteAfterCopy 为true时，复制成功后删除源文件
     * @return 复制成功返回true
     */
    private static boolean copyFileVerified(File source, File dest, final boolean deleteAfterCopy) {
        return copyFileWithCondition(source, dest, new CopyCondition() {

            @Override
            public boolean check() {
                // 始终可以复制
                return true;
            }
        }, deleteAfterCopy);
    }

    /**
     * @param dest        write stream to this dest file.
     * @param inputStream inputStream
     * @return true if it is writed successfully.
     */
    private static boolean writeStreamToFile(File dest, InputStream inputStream) {
        OutputStream outputStream = null;
        boolean status = false;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            // The buffer holds 8192 bytes. Each round writes only len bytes because a read may
            // fill it partly, and read returns -1 at end of stream.
            byte[] buf = new byte[8192];
            int len;
            while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
                outputStream.write(buf, 0, len);
            }
            status = true;
        } catch (IOException e) {
            e.printStackTrace();
            status = false;
        } finally {
            // Both streams are closed even after a failed copy; closing the BufferedOutputStream
            // flushes its remaining bytes to the file.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * 复制文件
     *
     * @param sourcePath
     * @param destPath
     * @return result
     */
    public static boolean copyFileByPath(String sourcePath, String destPath) {
        // A blank path becomes null, so copyFile returns false.
        return copyFile(pathToFile(sourcePath), pathToFile(destPath));
    }

    public static File pathToFile(String path) {
        return isBlank(path) ? null : new File(path);
    }

    /**
     * @param file the file to delete
     * @return true if file is deleted
     */
    public static boolean deleteFile(File file) {
        // An absent file counts as deleted; a directory is never deleted and gives false.
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        if (file.isFile() && file.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does its network I/O on the calling thread with an 8000 ms connect timeout. Returns null on
     * any exception or when the stream cannot be decoded.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setConnectTimeout(8000);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            InputStream inputStream = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
