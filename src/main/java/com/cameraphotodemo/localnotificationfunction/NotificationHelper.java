/*
 * Schedules local notifications by posting a runnable on a main-looper handler after a delay in
 * seconds, and keeps it per id so a later schedule or cancel for that id can remove it first. When
 * a runnable fires, it drops its map entry, builds and shows the notification, and raises the
 * launcher badge. The timers map is shared between callers and the firing runnables, so every
 * access to it is synchronized on the map.
 */
package com.cameraphotodemo.localnotificationfunction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Local notifications of the game: each is posted by a timer on the main looper after its delay
 * in seconds, and a tap opens the given activity. Each one posted raises the launcher badge by one.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "local_notification";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a notification id to its pending runnable; the entry lasts only until it fires or is
     * cancelled.
     */
    private static final Map<Integer, Runnable> timers = new HashMap<Integer, Runnable>();
    // Notifications posted since the game last cleared the launcher badge
    private static int badgeCount;

    /**
     * A new schedule for an id replaces the one pending for it.
     */
    public static void publishNotification(Context context, final int id, int delay, final String title,
                                           final String content, final int icon, final Class<?> activityClass) {
        // The application context is captured, so the delayed runnable does not hold the caller's
        // activity.
        final Context app = context.getApplicationContext();
        Runnable post = new Runnable() {
            @Override
            public void run() {
                synchronized (timers) {
                    // The entry is removed before posting, so a cancel arriving afterwards finds
                    // no timer and only cancels the shown notification.
                    timers.remove(id);
                }
                postNotification(app, id, title, content, icon, activityClass);
            }
        };
        synchronized (timers) {
            Runnable pending = timers.put(id, post);
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
        }
        // Seconds become milliseconds in long arithmetic: a delay of 90 waits 90000 ms.
        handler.postDelayed(post, delay * 1000L);
    }

    private static void postNotification(Context context, int id, String title, String content, int icon, Class<?> activityClass) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id doubles as the request code, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(content)
                .setContentIntent(pendingIntent).setAutoCancel(true).setWhen(System.currentTimeMillis());
        nm.notify(id, builder.build());
        // The count only grows until clearBadgeCount resets it; cancelling a notification leaves
        // it unchanged.
        ShortcutBadger.applyCount(context, ++badgeCount);
    }

    public static void cancelNotificationAndTimer(Context context, int id) {
        synchronized (timers) {
            Runnable pending = timers.remove(id);
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void clearBadgeCount(Context context) {
        badgeCount = 0;
        ShortcutBadger.removeCount(context);
    }
}
