/*
 * request drops the permissions already granted; if none remain it calls onGranted at once,
 * otherwise it parks itself in a static WeakHashMap keyed by the activity and asks the system. The
 * activity's onRequestPermissionsResult hands the answer to the static method, which looks up and
 * removes the helper, sorts the refusals and calls one callback method. Weak keys let a destroyed
 * activity drop out of the map. One pending helper is kept per activity, so a second request
 * replaces the first.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asks for runtime permissions; the activity hands the person's answer to onRequestPermissionsResult.
 */
public class PermissionHelper {
    /**
     * One fixed code marks these requests, so results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 1;
    private static final Map<Activity, PermissionHelper> waiting = new WeakHashMap<>();

    private Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void request(String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // The callback is stored and the helper parked only when the system is actually asked.
        this.callback = callback;
        waiting.put(activity, this);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper helper = waiting.get(activity);
        // Empty arrays: the request was cancelled; its answer may still come
        if (requestCode != REQUEST_CODE || helper == null || grantResults.length == 0) return;
        waiting.remove(activity);
        List<String> denied = new ArrayList<>();
        List<String> neverAsk = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // No rationale to show after a refusal means "don't ask again" was chosen.
                (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) ? denied : neverAsk).add(permissions[i]);
            }
        }
        // A single "don't ask again" outranks plain refusals; e.g. camera refused for good and
        // storage refused once gives onNeverAskAgain with the camera alone.
        if (!neverAsk.isEmpty()) {
            helper.callback.onNeverAskAgain(neverAsk);
        } else if (!denied.isEmpty()) {
            helper.callback.onDenied(denied);
        } else {
            helper.callback.onGranted();
        }
    }
}
