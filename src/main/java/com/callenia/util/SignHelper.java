/*
 * Looks up a sign string for the installed app, trying three sources in order: the static
 * cachedSign, the default shared preferences, and the names of the APK's own zip entries. A
 * preferences value is used only when the version code saved with it equals the current one, so an
 * app update forces the APK to be read again. A value found in the APK is saved to preferences
 * with the current version code, so later process starts avoid the zip scan.
 */
package com.callenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SignHelper
{
    /**
     * Last lookup result for the process; while it is empty, every call repeats the lookup.
     */
    private static String cachedSign;

    /**
     * Serves as the preferences key and as the entry-name prefix after "META-INF/" in the APK.
     */
    private static final String SIGN_KEY = "cztsign";

    /**
     * Preferences key for the version code the saved sign belongs to.
     */
    private static final String SIGN_VERSION_KEY = "cztsign_version";

    /**
     * 获取签名
     */
    public static String getSign(Context context)
    {
        return resolveSign(context, "");
    }

    /**
     * 获取签名
     */
    public static String resolveSign(Context context, String defaultSign)
    {
        if (!TextUtils.isEmpty(cachedSign))
        {
            return cachedSign;
        }

        // Assigned even when "", so a miss is never cached.
        cachedSign = readSignFromPrefs(context);

        if (!TextUtils.isEmpty(cachedSign))
        {
            return cachedSign;
        }

        cachedSign = readSignFromApk(context, SIGN_KEY);

        if (!TextUtils.isEmpty(cachedSign))
        {
            // Only an APK hit is persisted; a preferences hit is already stored.
            saveSign(context, cachedSign);

            return cachedSign;
        }

        // Returned without caching, so the next call searches again.
        return defaultSign;
    }

    /**
     * 从配置中获取签名
     */
    private static String readSignFromPrefs(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode = getVersionCode(context);
        // -1 means the version code could not be read; the stored sign is then ignored because it
        // cannot be matched to a version.
        if (versionCode == -1)
        {
            return "";
        }

        int savedVersion = sp.getInt(SIGN_VERSION_KEY, -1);
        if (savedVersion == -1)
        {
            return "";
        }

        // After an update the saved version differs, e.g. 7 versus 8, and the APK is rescanned.
        if (versionCode != savedVersion)
        {
            return "";
        }

        return sp.getString(SIGN_KEY, "");
    }

    /**
     * 从apk中获取签名
     */
    private static String readSignFromApk(Context context, String signKey)
    {
        String sign = "";
        String sourceDir = context.getApplicationInfo().sourceDir;
        String key = "META-INF/" + signKey;
        ZipFile zipfile = null;
        try
        {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first entry in zip order whose name starts with "META-INF/cztsign" is taken,
                // e.g. "META-INF/cztsign_xyz".
                if (entryName.startsWith(key))
                {
                    sign = entryName;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (zipfile != null)
            {
                try
                {
                    zipfile.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The sign is everything after the first underscore: "META-INF/cztsign_xyz" skips 16+1
        // characters and gives "xyz", while "META-INF/cztsign_x_y" gives "x_y".
        String[] split = sign.split("_");

        if (split != null && split.length >= 2)
        {
            sign = sign.substring(split[0].length() + 1);
        }
        else
        {
            // Reached when nothing matched or the name ends in the underscore, since split drops
            // trailing empty strings.
            sign = "";
        }
        return sign;

    }

    /**
     * 获取应用版本
     */
    private static int getVersionCode(Context context)
    {
        // Remains -1 if this package cannot be found, which readSignFromPrefs treats as unknown.
        int versionCode = -1;
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);

            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 保存签名到配置
     */
    private static void saveSign(Context context, String sign)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(SIGN_KEY, sign);
        // The version code saved here is what readSignFromPrefs later compares against the
        // installed one.
        edit.putInt(SIGN_VERSION_KEY, getVersionCode(context));
        edit.commit();
    }
}
