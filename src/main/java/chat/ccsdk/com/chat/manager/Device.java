package chat.ccsdk.com.chat.manager;

import android.content.Context;
import android.provider.Settings;

/**
 * What the SDK tells the server about the device it runs on.
 */
public class Device {
    public static final String SDK_TYPE = "android";
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Read from the secure settings on each call; init passes it to the core.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
