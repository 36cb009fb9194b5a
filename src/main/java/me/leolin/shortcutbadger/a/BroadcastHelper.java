package me.leolin.shortcutbadger.a;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * Helpers for sending explicit broadcasts to receivers that do not belong to requesting package.
 */
public class BroadcastHelper {

    /**
     * Returns the receivers registered for the intent, never null: a null result from the package
     * manager becomes an empty list, so callers can check size without a null test.
     */
    public static List<ResolveInfo> resolveBroadcast(Context context, Intent intent) {
        List<ResolveInfo> result = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return result != null ? result : Collections.<ResolveInfo>emptyList();
    }

    /**
     * Sends one copy of the intent to each resolved receiver's package. Throws ShortcutBadgeException when nothing
     * resolves, so the caller can try another intent.
     */
    public static void sendIntentExplicitly(Context context, Intent intent) throws ShortcutBadgeException {

        final List<ResolveInfo> resolveInfoList = resolveBroadcast(context, intent);

        if (resolveInfoList.size() == 0) {
            throw new ShortcutBadgeException("unable to resolve intent: " + intent.toString());
        }

        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Copies the intent so that setting the package for one receiver does not carry over
            // to the next.
            Intent finalIntent = new Intent(intent);
            // Null entries are skipped; if every entry is null, nothing is sent and no exception
            // is thrown.
            if (resolveInfo != null) {
                // Naming the package lets manifest receivers in other apps get the broadcast,
                // which Android 8 and later refuse for implicit ones.
                finalIntent.setPackage(resolveInfo.activityInfo.packageName);
                context.sendBroadcast(finalIntent);
            }
        }
    }

    /**
     * On Android O and later, first tries the same intent under the BADGE_COUNT_UPDATE action. If
     * no receiver takes it, the original intent is sent. Below O only the original is sent.
     */
    public static void sendDefaultIntentExplicitly(Context context, Intent intent) throws ShortcutBadgeException {
        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The original intent is copied here so it keeps its action for the fallback below.
            Intent broadcastIntent = new Intent(intent);
            broadcastIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
            try {
                BroadcastHelper.sendIntentExplicitly(context, broadcastIntent);
                // Success only means some receiver resolved, not that a badge was shown.
                success = true;
            } catch (ShortcutBadgeException ignored) {//try fallback next
            }
        }
        if (!success) {
            // If this also finds no receiver, its exception goes to the caller.
            BroadcastHelper.sendIntentExplicitly(context, intent);
        }
    }
}
