/*
 * Looks up a channel id for the installed app, trying three sources in order: the static
 * cachedChannel, the default shared preferences, and the names of the APK's own zip entries. A
 * preferences value counts only when the version code stored beside it matches the current one, so
 * each new app version rereads the APK. A value found in the APK is written back to preferences
 * together with the current version code, so later process starts skip the zip scan.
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

public class ChannelHelper
{
    /**
     * Holds the last lookup result for the process; an empty string here makes the next call
     * repeat the whole lookup.
     */
    private static String cachedChannel;

    /**
     * Used both as the preferences key and as the entry-name prefix after "META-INF/" in the APK.
     */
    private static final String CHANNEL_KEY = "cztchannel";

    /**
     * Preferences key for the version code that the saved channel belongs to.
     */
    private static final String CHANNEL_VERSION_KEY = "cztchannel_version";

    /**
     * 获取渠道id
     */
    public static String getChannel(Context context)
    {
        return resolveChannel(context, "");
    }

    /**
     * 获取渠道id
     */
    public static String resolveChannel(Context context, String defaultChannel)
    {
        if (!TextUtils.isEmpty(cachedChannel))
        {
            return cachedChannel;
        }

        // Overwrites the cache even with "", so a failed lookup is never remembered.
        cachedChannel = readChannelFromPrefs(context);

        if (!TextUtils.isEmpty(cachedChannel))
        {
            return cachedChannel;
        }

        cachedChannel = readChannelFromApk(context, CHANNEL_KEY);

        if (!TextUtils.isEmpty(cachedChannel))
        {
            // Only a value read from the APK is saved; a value that came from preferences is
            // already stored there.
            saveChannel(context, cachedChannel);

            return cachedChannel;
        }

        // The default is returned but not cached, so a later call still searches and may pass a
        // different default.
        return defaultChannel;
    }

    /**
     * 从配置文件中获取渠道id
     */
    private static String readChannelFromPrefs(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode = getVersionCode(context);
        // A version code of -1 means the package lookup failed; without a version the stored value
        // cannot be validated, so it is ignored.
        if (versionCode == -1)
        {
            return "";
        }

        int savedVersion = sp.getInt(CHANNEL_VERSION_KEY, -1);
        if (savedVersion == -1)
        {
            return "";
        }

        // A saved value goes stale after an app update: saved 12 and installed 13 give "", and the
        // APK is scanned again.
        if (versionCode != savedVersion)
        {
            return "";
        }

        return sp.getString(CHANNEL_KEY, "");
    }

    /**
     * 从apk中获取渠道id
     */
    private static String readChannelFromApk(Context context, String channelKey)
    {
        String channel = "";
        String sourceDir = context.getApplicationInfo().sourceDir;
        String key = "META-INF/" + channelKey;
        ZipFile zipfile = null;
        try
        {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // Prefix match, so the first entry in zip order whose name starts with the key
                // wins, e.g. "META-INF/cztchannel_abc".
                if (entryName.startsWith(key))
                {
                    channel = entryName;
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
        // Everything after the first underscore is the channel: "META-INF/cztchannel_abc" splits
        // into two parts, and skipping 19+1 characters gives "abc"; "META-INF/cztchannel_a_b"
        // gives "a_b".
        String[] split = channel.split("_");

        if (split != null && split.length >= 2)
        {
            channel = channel.substring(split[0].length() + 1);
        }
        else
        {
            // Covers no matching entry (channel still "") and a name ending in the underscore,
            // because split drops trailing empty strings.
            channel = "";
        }
        return channel;

    }

    /**
     * 获取应用版本
     */
    private static int getVersionCode(Context context)
    {
        // Stays -1 when the package manager cannot find this package; callers treat -1 as unknown.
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
     * 保存渠道id到配置文件中
     */
    private static void saveChannel(Context context, String channel)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(CHANNEL_KEY, channel);
        // Storing the version code ties the saved channel to this build; readChannelFromPrefs
        // rejects it once the version changes.
        edit.putInt(CHANNEL_VERSION_KEY, getVersionCode(context));
        edit.commit();
    }
}
