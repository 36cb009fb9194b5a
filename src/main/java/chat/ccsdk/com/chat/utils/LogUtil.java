/*
 * Wraps Android logging with a global on/off switch and a single-character level filter, and
 * writes diagnostic dumps to text files in app-private storage. Every level method routes into
 * printLog, which picks the Log priority. writeLogFile stamps each dump with the time, app version
 * and device details. stackTraceToString turns a Throwable into the same multi-line text. The
 * static logDir starts on external storage and is replaced by the private path the first time
 * writeLogFile runs.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {
    public static final String TAG = "cc-chat";
    private static final String LOG_DIR_NAME = "chatLog";
    private static final String LOG_FILE_SUFFIX = ".txt";
    public static Boolean enabled = true;
    public static Boolean fileLogEnabled = true;
    /**
     * One of 'e', 'w', 'd', 'i' or 'v'. With 'v', every level prints at its own priority.
     */
    private static char logLevel = 'v';
    /**
     * getExpiryDate subtracts this many days from today.
     */
    private static int retainDays = 3;
    public static String pushLogFileName = "Push_Log.txt";
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static String logDir;

    static {
        // Only a default: writeLogFile overwrites logDir with the app's files directory.
        logDir = Environment.getExternalStorageDirectory().getPath() + File.separator + LOG_DIR_NAME;
    }

    public static String stackTraceToString(Throwable throwable) {
        String stackTrace;

        // A null throwable yields an empty string rather than an exception.
        if (throwable == null)
            stackTrace = "";
        else {
            StringBuilder bulder = new StringBuilder();
            bulder.append(throwable.getClass().getName()).append(": ")
                    .append(throwable.getLocalizedMessage()).append("\n");
            StackTraceElement[] stackElements = throwable.getStackTrace();
            for (StackTraceElement ste : stackElements) {
                // Each frame becomes a tab, "at: ", then class.method(File:line) on its own line,
                // for example "\tat: a.B.run(B.java:12)".
                bulder.append("\tat: ").append(ste.getClassName()).append(".")
                        .append(ste.getMethodName()).append("(")
                        .append(ste.getFileName()).append(":")
                        .append(ste.getLineNumber()).append(")\n");
            }
            stackTrace = bulder.toString();
        }
        return stackTrace;
    }

    private static Date getExpiryDate() {
        Date dateNow = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dateNow);
        // Calendar is lenient, so a day of month below 1 rolls back into the previous month. For
        // example, the 2nd of March minus 3 becomes day -1, which resolves to the 27th of February
        // in a non-leap year.
        rightNow.set(Calendar.DAY_OF_MONTH, rightNow.get(Calendar.DAY_OF_MONTH) - retainDays);
        return rightNow.getTime();
    }

    /**
     * Writes one file per second, named by it; two calls in the same second append to the same
     * file. The timestamp contains spaces and colons.
     */
    public static void writeLogFile(Context context, String response) throws PackageManager.NameNotFoundException, IOException {
        // Rewrites the shared static logDir, so later readers of that field see the private
        // directory.
        logDir = context.getFilesDir().getPath() + "/chat";
        File file = new File(logDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = format.format(date);
        File logFile = new File(logDir + File.separator + LOG_DIR_NAME + currentTime + LOG_FILE_SUFFIX);
        // The true flag opens the file in append mode, which is how two calls in the same second
        // share one file.
        PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
        Log.e("错误日志文件路径", "" + logFile.getAbsolutePath());
        //写错误日志
        printWriter.println(currentTime);
        PackageManager packageManager = context.getPackageManager();
        // If the package is not found, NameNotFoundException propagates to the caller.
        PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES);
        printWriter.println("App Version:" + packageInfo.versionName + "_" + packageInfo.versionCode);
        printWriter.println("OS version:" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);

        printWriter.println("Vendor:" + Build.MANUFACTURER);
        printWriter.println("Model:" + Build.MODEL);
        printWriter.println("CPU ABI:" + Build.CPU_ABI);
        printWriter.println("response : " + response);
        printWriter.close();
    }

    public static void warn(final String tag, final Object msg) {
        // The Object overloads call toString, so a null msg throws NullPointerException.
        printLog(tag, msg.toString(), 'w');
    }

    public static void warn(final String tag, final String msg) {
        printLog(tag, msg, 'w');
    }

    /**
     * A message prints at its own priority only when logLevel allows it. For example, 'i' passes
     * when logLevel is 'd' or 'v'. Any pair not matched, including an unknown level or one
     * filtered out by logLevel, falls through to Log.v rather than being dropped.
     */
    public static void printLog(String tag, String msg, char level) {
        // Does nothing when enabled is false.
        if (enabled) {
            if ('e' == level && ('e' == logLevel || 'v' == logLevel)) { // 输出错误信息
                Log.e(tag, msg);
            } else if ('w' == level && ('w' == logLevel || 'v' == logLevel)) {
                Log.w(tag, msg);
            } else if ('d' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.d(tag, msg);
            } else if ('i' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }
        }
    }

    public static void error(final String tag, final Object msg) {
        printLog(tag, msg.toString(), 'e');
    }

    public static void error(final String tag, final String msg) {
        printLog(tag, msg, 'e');
    }

    public static void debug(final String tag, final Object msg) {
        printLog(tag, msg.toString(), 'd');
    }

    public static void debug(final String tag, final String msg) {
        printLog(tag, msg, 'd');
    }

    public static void info(final String tag, final Object msg) {
        printLog(tag, msg.toString(), 'i');
    }

    public static void info(final String tag, final String msg) {
        printLog(tag, msg, 'i');
    }

    public static void verbose(final String tag, final Object msg) {
        printLog(tag, msg.toString(), 'v');
    }

    public static void verbose(final String tag, final String msg) {
        printLog(tag, msg, 'v');
    }

}
