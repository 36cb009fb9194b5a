/*
 * Writes throwaway APK zips with chosen entry names, points the app's sourceDir at them, then asks
 * ChannelHelper.getChannel for the channel. Before each read, the default shared preferences and
 * the static cachedChannel are cleared, so each call acts like a new install in a new process. The
 * second test shows that a channel saved with the app version answers later reads only while that
 * version still matches.
 */
package com.callenia.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The channel a freshly started process reads from an APK holding these entries. */
    private String channelOf(String... entries) throws Exception {
        File apk = File.createTempFile("app", ".apk", context.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entries stay empty; only their names matter to the channel lookup.
            for (String entry : entries) zip.putNextEntry(new ZipEntry(entry));
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
        // "<package>_preferences" is the default shared-preferences file, where the channel and
        // its version are saved. It and cachedChannel (next line) must both be cleared, or
        // getChannel would answer from an earlier call instead of reading the zip.
        context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().clear().commit();
        ReflectionHelpers.setStaticField(ChannelHelper.class, "cachedChannel", null);
        return ChannelHelper.getChannel(context);
    }

    @Test
    public void channelIsTheEntryNameAfterTheFirstUnderscore() throws Exception {
        // Only the first META-INF/cztchannel entry counts, and the name is cut at its first
        // underscore, so "cztchannel_abc_1" gives "abc_1" and the later "_zz" entry is ignored.
        assertEquals("abc_1", channelOf("META-INF/MANIFEST.MF", "META-INF/cztchannel_abc_1", "META-INF/cztchannel_zz"));
        // A name with no underscore gives "", as does a matching name outside META-INF.
        assertEquals("", channelOf("META-INF/cztchannel"));
        assertEquals("", channelOf("assets/cztchannel_abc"));
    }

    @Test
    public void savedChannelIsKeptForTheSameVersionOnly() throws Exception {
        // Reading "old" from the APK also saves it with the current app version.
        channelOf("META-INF/cztchannel_old");
        // a restart with no entry in the APK: the saved channel answers while the version matches
        ReflectionHelpers.setStaticField(ChannelHelper.class, "cachedChannel", null);
        // With the APK path pointing nowhere, any answer can come only from the saved preferences.
        context.getApplicationInfo().sourceDir = "/missing.apk";
        assertEquals("old", ChannelHelper.getChannel(context));
        // A stored version of 99 no longer matches the running app, so the saved channel is
        // dropped, and with nothing to read the result is "".
        context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().putInt("cztchannel_version", 99).commit();
        ReflectionHelpers.setStaticField(ChannelHelper.class, "cachedChannel", null);
        assertEquals("", ChannelHelper.getChannel(context));
    }
}
