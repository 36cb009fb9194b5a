package chat.ccsdk.com.chat.utils.permission;

import java.util.List;

public interface PermissionCallback {
    /**
     * Called when every asked permission is granted, including when none were missing.
     */
    void onGranted();

    /** Refused this time; the person may be asked again. */
    void onDenied(List<String> deniedPermissions);

    /** Refused with "don't ask again": only the app settings can grant them now. */
    void onNeverAskAgain(List<String> deniedPermissions);
}
