/*
 * Checks how BroadcastHelper sends an intent explicitly to launcher receivers. Robolectric's
 * package manager is used to register receivers, and its application shadow is used to read back
 * the broadcasts sent.
 */
package me.leolin.shortcutbadger.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHelperTest {
    private static final String BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a receiver in package pkg that resolves intents with the given action, so the
     * helper finds it when it queries for that action.
     */
    private void receiver(String action, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = "Receiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private List<Intent> sent() {
        // Broadcasts accumulate across calls within one test, so later calls are read at higher
        // indexes.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void sendsToEachReceiverPackageOrThrows() throws Exception {
        // With no receiver registered for the action, sending must throw ShortcutBadgeException.
        try {
            BroadcastHelper.sendIntentExplicitly(app, new Intent("launcher.BADGE"));
            fail();
        } catch (ShortcutBadgeException expected) {
        }
        receiver("launcher.BADGE", "com.launcher.one");
        receiver("launcher.BADGE", "com.launcher.two");
        BroadcastHelper.sendIntentExplicitly(app, new Intent("launcher.BADGE"));
        // There is one broadcast per resolved receiver, each aimed at its package, in registration
        // order.
        assertEquals(2, sent().size());
        assertEquals("com.launcher.one", sent().get(0).getPackage());
        assertEquals("com.launcher.two", sent().get(1).getPackage());
    }

    @Test
    public void badgeActionFirstOnOreoAndLater() throws Exception {
        receiver("launcher.BADGE", "com.launcher");
        BroadcastHelper.sendDefaultIntentExplicitly(app, new Intent("launcher.BADGE"));
        // With only the launcher's own action registered, that action is the one sent.
        assertEquals("launcher.BADGE", sent().get(0).getAction());

        receiver(BADGE, "com.launcher");
        BroadcastHelper.sendDefaultIntentExplicitly(app, new Intent("launcher.BADGE"));
        // Once a receiver for the badger's update action exists, the second call sends that action
        // instead. It still sends only once per call, giving two broadcasts in all.
        assertEquals(BADGE, sent().get(1).getAction());
        assertEquals(2, sent().size());
    }
}
