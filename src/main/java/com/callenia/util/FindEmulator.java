/*
 * Tests for emulator traces, each check standing alone and returning true on its first match. The
 * telephony checks compare the device id, phone number, operator name and subscriber id with
 * values emulators report, and a missing permission or other exception counts as no match. The
 * file checks test whether any listed path exists, the build check reads Build fields, and the
 * driver check scans /proc/tty/drivers. Nothing is cached, so each call reads the system again.
 */
package com.callenia.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;

/**
 * Signs that the app runs on an emulator: the telephony values, files, pipes, build fields and
 * drivers the common emulators ship. A value the app may not read counts as no sign.
 */
public class FindEmulator {
    private static final String[] DEVICE_IDS = {"000000000000000", "e21833235b6eef10", "012345678912345"};
    private static final String[] IMSIS = {"310260000000000"};
    private static final String[] FILES = {"/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
            "/system/bin/qemu-props"};
    private static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe"};
    private static final String[] GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};
    private static final String[] DRIVERS = {"goldfish"};

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The match ignores case; a null value matches nothing, since equalsIgnoreCase(null) is false.
     */
    private static boolean matches(String value, String[] known) {
        for (String k : known) {
            if (k.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one path exists; an empty list gives false.
     */
    private static boolean anyExists(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEmulatorDeviceId(Context context) {
        try {
            // getDeviceId throws SecurityException without the phone-state permission, and the
            // catch turns that into false.
            return matches(telephony(context).getDeviceId(), DEVICE_IDS);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasEmulatorPhoneNumber(Context context) {
        try {
            // an emulator's number is 1555521 followed by its console port, 5554 and up
            String number = telephony(context).getLine1Number();
            return number != null && number.startsWith("155552155");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasEmulatorOperator(Context context) {
        try {
            // The comparison ignores case, so ANDROID and Android both count.
            return "android".equalsIgnoreCase(telephony(context).getNetworkOperatorName());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasEmulatorImsi(Context context) {
        try {
            return matches(telephony(context).getSubscriberId(), IMSIS);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasEmulatorFiles() {
        return anyExists(FILES);
    }

    public static boolean hasEmulatorPipes() {
        return anyExists(PIPES);
    }

    public static boolean hasGenymotionFiles() {
        return anyExists(GENY_FILES);
    }

    public static boolean hasEmulatorBuild() {
        // Any one marker is enough: fingerprints starting with generic or unknown, the goldfish
        // and ranchu hardware names, and the listed model, maker and product strings.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT);
    }

    /**
     * Looks for an emulator driver name in /proc/tty/drivers.
     */
    public static boolean hasEmulatorDrivers() {
        File drivers = new File("/proc/tty/drivers");
        // An unreadable file counts as no sign rather than as an error.
        if (!drivers.canRead()) {
            return false;
        }
        try {
            FileInputStream in = new FileInputStream(drivers);
            byte[] data = new byte[8192];
            // Only one read is made, so at most the first 8192 bytes are searched; an empty file
            // gives empty text and false.
            int length = in.read(data);
            in.close();
            String text = length > 0 ? new String(data, 0, length) : "";
            for (String driver : DRIVERS) {
                if (text.contains(driver)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
