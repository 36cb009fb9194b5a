/*
 * Helpers the native game calls for device facts, app metadata, clipboard, network, battery,
 * intents and asset copies. Methods that take no context reach the system through
 * JniUtil.getActivity(), so that call must return a live activity when they run; the rest use the
 * context or activity passed in. The device uuid is made once, stored in private shared
 * preferences and read back on every later call. Several lookups print a failure and return an
 * empty string, -1 or false instead of throwing.
 */
package com.callenia.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.callenia.jni.JniUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * Device, app and intent helpers behind the native game's commands and queries. The methods
 * without a context use the game activity that JniUtil holds.
 */
public class AppUtil {
    /**
     * The same name serves as the preferences file and as the key inside it, under which getUuid
     * stores the uuid's text form.
     */
    private static final String UUID_PREFS = "device_id";
    private static final String UUID_KEY = "device_id";
    // ANDROID_ID that many devices share, so it cannot tell them apart
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    /**
     * Every context-free method goes through here, so each one needs the JniUtil activity to be
     * non-null.
     */
    private static Context context() {
        return JniUtil.getActivity();
    }

    /**
     * Creates and saves the device uuid at start, so the first query does not have to.
     */
    public static void prefetchUuid() {
        getUuid();
    }

    /**
     * Saved on first use, so it stays the same across calls and restarts: built from ANDROID_ID,
     * or random when that is missing or shared.
     */
    public static synchronized UUID getUuid() {
        // Being synchronized keeps two first calls from each generating and saving a different
        // uuid.
        SharedPreferences prefs = context().getSharedPreferences(UUID_PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(UUID_KEY, null);
        if (saved != null) {
            // A saved value wins, so a later change of ANDROID_ID does not alter the uuid.
            return UUID.fromString(saved);
        }
        String androidId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid;
        if (androidId != null && !SHARED_ANDROID_ID.equals(androidId)) {
            // nameUUIDFromBytes hashes the id into a version 3 uuid, so the same ANDROID_ID yields
            // the same uuid even after the preferences are cleared; the random branch does not.
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
        } else {
            uuid = UUID.randomUUID();
        }
        // commit writes synchronously, so the value is stored before the uuid is returned.
        prefs.edit().putString(UUID_KEY, uuid.toString()).commit();
        return uuid;
    }

    public static String getDeviceInfo(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // If a put throws, the returned JSON holds only the keys added before it.
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("width", dm.widthPixels);
            info.put("height", dm.heightPixels);
            info.put("density", dm.densityDpi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * MD5 of the first signing certificate, "" when there is none.
     */
    public static String getSignatureHash() {
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                // Only the first certificate counts; its raw bytes go through Md5Util, giving 32
                // lowercase hex digits.
                return Md5Util.getMd5(info.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The CHANNEL meta-data of the application, "" when absent.
     */
    public static String getChannel() {
        try {
            ApplicationInfo info = context().getPackageManager().getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf also covers non-string meta-data, e.g. a CHANNEL stored as the
            // integer 1001 returns "1001".
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getBaSign(Context context) {
        return SignHelper.getSign(context);
    }

    public static String getBaChannel(Context context) {
        return ChannelHelper.getChannel(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held with a plain-text clip labelled text.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String getClipboardText() {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read; coerceToText also turns a URI or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context());
        return text == null ? "" : text.toString();
    }

    /**
     * 0 without a connection, 1 on Wi-Fi, 2 on any other network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile, ethernet and every other non-Wi-Fi type map to 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isWifiConnected(Context context) {
        return getNetworkType(context) == 1;
    }

    public static boolean isAlipayAvailable(Context context) {
        return JniUtil.isAppInstalled(JniUtil.ALIPAY_TYPE);
    }

    public static boolean isWeixinBusinessAvailable(Context context) {
        return JniUtil.isAppInstalled(JniUtil.WECHAT_TYPE);
    }

    public static boolean canHandleUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Callers can check this before openUrl, whose startActivity throws
        // ActivityNotFoundException when nothing handles the URI.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialPhone(String number) {
        // ACTION_DIAL only fills in the dialer; the player still has to place the call.
        context().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void launchQq(Activity activity) {
        launchApp(activity, "com.tencent.mobileqq");
    }

    public static void launchWeChat(Activity activity) {
        launchApp(activity, "com.tencent.mm");
    }

    // does nothing when the app is not installed
    private static void launchApp(Activity activity, String packageName) {
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * params is "number|content": opens the SMS app with the pay message for the player to send.
     */
    public static void requestSmsPay(Activity activity, String params) {
        // A limit of 2 splits at the first bar only: "12345|PAY|7" gives number 12345 and body
        // "PAY|7"; with no bar the body is empty.
        String[] parts = params.split("\\|", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + parts[0]));
        intent.putExtra("sms_body", parts.length > 1 ? parts[1] : "");
        activity.startActivity(intent);
    }

    private static Intent batteryStatus(Context context) {
        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Percent, or -1 when the system has not reported the battery.
     */
    public static int getBatteryLevel(Context context) {
        Intent status = batteryStatus(context);
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales to a percent with integer division: level 45 of scale 50 gives 90; a missing
        // level or a zero scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static boolean isCharging(Context context) {
        Intent status = batteryStatus(context);
        // A missing status becomes -1, which matches neither state, so the result is false.
        int state = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Copies an asset to the target path (relative paths under the files dir); false on failure.
     */
    public static boolean copyAssetToFile(Context context, String assetName, String targetPath) {
        // A leading slash means absolute; "data/a.bin" lands at filesDir/data/a.bin.
        File target = targetPath.startsWith("/") ? new File(targetPath) : new File(context.getFilesDir(), targetPath);
        try {
            InputStream in = context.getAssets().open(assetName);
            // mkdirs creates every missing parent folder so the output stream can be opened.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int length;
            // Any exception while opening, copying or closing makes the method return false.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In the game's own numbering: "1" landscape, "2" portrait, "0" unknown.
     */
    public static String getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "1";
        }
        return orientation == Configuration.ORIENTATION_PORTRAIT ? "2" : "0";
    }
}
