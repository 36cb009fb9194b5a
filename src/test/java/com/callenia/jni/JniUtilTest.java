/*
 * Drives MainGameActivity through JniUtil the way native code does. Tests write each command as n
 * * 3 + 123, and cmd, query and back turn that into the n that crosses the bridge. Each test
 * launches a fresh game with the shared statics reset and sends commands or queries. It then runs
 * the main looper and checks the effects on framework shadows and the calls NativeCalls recorded.
 * Downloads are served from a local HttpServer started per test, and after each test the activity
 * is destroyed and the server stopped.
 */
package com.callenia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.callenia.main.BaseGameActivity;
import com.callenia.main.MainGameActivity;
import com.callenia.util.ChannelHelper;
import com.callenia.util.SignHelper;
import com.sun.net.httpserver.HttpServer;
import com.zhifou.zzzfff.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import billing.PaymentApp;
import libgame.NativeCalls;

/** The game's jobs, driven as the native game drives them: callJava / callJavaToGetString with n. */
@RunWith(RobolectricTestRunner.class)
public class JniUtilTest {
    /**
     * Steps the game's lifecycle; replaced when a test relaunches.
     */
    private ActivityController<MainGameActivity> controller;
    private MainGameActivity game;
    /**
     * Only set by tests that call serve(); stop() shuts it down.
     */
    private HttpServer server;
    /**
     * The body served for any path ending in /game.bin; the download and MD5 tests compare against
     * it.
     */
    private final byte[] file = "served file".getBytes();

    /**
     * Also called again inside a test to act as a process restart.
     */
    @Before
    public void launch() throws Exception {
        // a fresh process: the statics the first game instance fills start empty
        ReflectionHelpers.setStaticField(BaseGameActivity.class, "instance", null);
        // Cleared with the other statics so each launch rebuilds its command bridge.
        ReflectionHelpers.setStaticField(BaseGameActivity.class, "commandBridge", null);
        ReflectionHelpers.setStaticField(MainGameActivity.class, "weakInstance", null);
        // The channel and signature caches are cleared so values the test installs are read
        // afresh.
        ReflectionHelpers.setStaticField(ChannelHelper.class, "cachedChannel", null);
        ReflectionHelpers.setStaticField(SignHelper.class, "cachedSign", null);
        NativeCalls.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainGameActivity.class, launcher).setup();
        game = controller.get();
    }

    /**
     * Destroys the game so the next launch starts clean, and frees the server port.
     */
    @After
    public void stop() {
        controller.pause().stop().destroy();
        if (server != null) server.stop(0);
    }

    /**
     * Example: cmd(1623, ...) calls callJava((1623 - 123) / 3) = callJava(500).
     */
    private static void cmd(int code, String params) {
        JniUtil.callJava((code - 123) / 3, params);
    }

    /**
     * The same conversion for commands that return a string.
     */
    private static String query(int code, String params) {
        return JniUtil.callJavaToGetString((code - 123) / 3, params);
    }

    /** A callback as native receives it: code n * 3 + 123 arrives as n. */
    private static String back(int code, String params) {
        // Example: back(90141, "") gives "callCCMD 30006 " with a trailing space, since (90141 -
        // 123) / 3 = 30006.
        return "callCCMD " + (code - 123) / 3 + " " + params;
    }

    /** What native has received once the work due now has run and then ms have passed. */
    private static List<String> nativeAfter(long ms) {
        // Runs tasks already due first, then advances the clock by ms and runs what became due.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return NativeCalls.all();
    }

    /** Runs the main looper (and waits for background work) until native receives the call. */
    private static void awaitNative(String call) throws InterruptedException {
        // Up to 300 rounds, each sleeping 10 ms of real time for background threads and advancing
        // the looper clock by 100 ms; the final assert prints all calls on failure.
        for (int i = 0; i < 300 && !NativeCalls.all().contains(call); i++) {
            Thread.sleep(10);
            nativeAfter(100);
        }
        assertTrue(NativeCalls.all().toString(), NativeCalls.all().contains(call));
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/game.bin");
            // Only paths ending in /game.bin are found; -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length : -1);
            if (found) try (OutputStream out = exchange.getResponseBody()) { out.write(file); }
            exchange.close();
        });
        server.start();
        // Base URL ending in /files/; tests append a file name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    /** The Cocos2d-x frame: the edit text and the GL surface view. */
    private ViewGroup frame() {
        // The content frame's first child is the Cocos2d-x frame, its second the overlay layout.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private RelativeLayout rootLayout() {
        // The layout that holds web overlays; empty when none is open.
        return (RelativeLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void launcherStartsTheGameOnce() {
        // The game asks for sensor landscape on launch.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(5894, game.getWindow().getDecorView().getSystemUiVisibility());
        // JniUtil hands out this running instance.
        assertSame(game, JniUtil.getActivity());
        assertTrue(frame().getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        assertEquals(0, rootLayout().getChildCount());
        // A second instance created while the first lives finishes itself.
        assertTrue(Robolectric.buildActivity(MainGameActivity.class).create().get().isFinishing());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key does not close the game.
        assertFalse(game.isFinishing());
    }

    @Test
    public void webOverlayFollowsNativeCommands() {
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        // Overlay sizes come from a 1136 by 640 design size; scale is the larger of the width and
        // height ratios of the real screen.
        float scale = Math.max(dm.widthPixels / 1136f, dm.heightPixels / 640f);
        // Parameters are url, x, y, width, height and a flag; 568 by 320 becomes (int) (568 *
        // scale) by (int) (320 * scale).
        cmd(1623, "http://127.0.0.1/page,100,50,568,320,1");
        WebView web = (WebView) rootLayout().getChildAt(0);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(100f, web.getX(), 0);
        assertEquals((int) (568 * scale), web.getLayoutParams().width);
        assertEquals((int) (320 * scale), web.getLayoutParams().height);
        // Finishing the page load on the overlay's own client, as the WebView would.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/page");
        cmd(1635, "");
        // After command 1635 native receives the callbacks for codes 90141, 90144 and 90138 (with
        // "0").
        assertTrue(nativeAfter(0).containsAll(Arrays.asList(back(90141, ""), back(90144, ""), back(90138, "0"))));
        cmd(1644, "0");
        assertEquals(View.GONE, web.getVisibility());
        // Position 568 of 1136 design units lands the overlay at half the screen width.
        cmd(1641, "568,320,1136,640");
        assertEquals(dm.widthPixels / 2f, web.getX(), 1);
        // A width of 284 of 1136 gives a quarter of the screen width.
        cmd(1647, "284,160,1136,640");
        assertEquals(dm.widthPixels / 4, web.getLayoutParams().width, 1);
        shadowOf(web).setCanGoBack(true);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cmd(1632, "");
        // One goBack from the back key while the page can go back and one from command 1632, so
        // two.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        cmd(1626, "");
        assertEquals(0, rootLayout().getChildCount());
        // Removing the overlay empties the layout and sends code 90135 to native.
        assertTrue(nativeAfter(0).contains(back(90135, "")));
        // With eight parameters the overlay is expected at half the screen width and the full
        // screen height.
        cmd(1629, "http://127.0.0.1/s,0,0,100,100,0,200,100");
        assertEquals(dm.widthPixels / 2, rootLayout().getChildAt(0).getLayoutParams().width, 1);
        assertEquals(dm.heightPixels, rootLayout().getChildAt(0).getLayoutParams().height, 1);
        cmd(1650, "http://127.0.0.1/ext");
        // Command 1650 opens the URL in an outside activity.
        assertEquals("http://127.0.0.1/ext", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void webOverlayTakesShortParamsAndUnhandledLinks() {
        // With activity checking on, an intent nothing handles would fail to start.
        shadowOf(game.getApplication()).checkActivities(true);
        String link = "intent://x#Intent;scheme=nothing;end";
        cmd(1623, "http://127.0.0.1/page,100,50,568,320");
        WebView web = (WebView) rootLayout().getChildAt(0);
        assertEquals(100f, web.getX(), 0);
        // The unhandled link is still consumed by the overlay (true), for both the five-parameter
        // form and the URL-only one.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        cmd(1626, "");
        cmd(1629, "http://127.0.0.1/s");
        web = (WebView) rootLayout().getChildAt(0);
        assertEquals("http://127.0.0.1/s", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
    }

    @Test
    public void aRelaunchedGameSetsUpAgain() {
        controller.pause().stop().destroy();
        // Built without the launcher intent, after the old instance was destroyed.
        controller = Robolectric.buildActivity(MainGameActivity.class).setup();
        game = controller.get();
        assertSame(game, JniUtil.getActivity());
        assertTrue(frame().getChildAt(1) instanceof Cocos2dxGLSurfaceView);
    }

    @Test
    public void queriesAnswerWhatTheFrameworkReports() throws Exception {
        PackageManager pm = game.getPackageManager();
        // The state each query reports is set up first: clipboard, battery, network, installed
        // packages, signature, channel and the APK's entries.
        game.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
        // A charging battery at level 21 of scale 50.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(pm).installPackage(alipay);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.tencent.mm";
        handler.activityInfo.name = "Pay";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://pay")), handler);
        // The game's own package record, so its signature and metadata can be set.
        PackageInfo self = shadowOf(pm).getInternalMutablePackageInfo(game.getPackageName());
        Signature signature = new Signature("3082010a");
        self.signatures = new Signature[] {signature};
        self.applicationInfo.metaData = new Bundle();
        self.applicationInfo.metaData.putString("CHANNEL", "store7");
        File apk = new File(game.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/cztsign_s1"));
            zip.putNextEntry(new ZipEntry("META-INF/cztchannel_c_9"));
        }
        // Points the app at the zip so the queries read its entries.
        game.getApplicationInfo().sourceDir = apk.getPath();

        assertEquals(Build.BRAND, new JSONObject(query(1653, "")).getString("brand"));
        assertEquals("0", query(16113, ""));
        ShadowBuild.setHardware("goldfish");
        // goldfish is the emulator's hardware name; the answer changes from "0" to "1".
        assertEquals("1", query(16113, ""));
        assertEquals("1", query(16695, ""));
        String uuid = query(16704, "");
        // Asking twice gives the same id.
        assertEquals(uuid, query(16704, ""));
        assertEquals(Build.VERSION.RELEASE, query(16707, ""));
        assertEquals(Build.MODEL, query(16710, ""));
        // The MD5 of the signature bytes, as 32 lowercase hex digits; %032x keeps leading zeros.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature.toByteArray()))),
                query(16713, ""));
        // The channel comes from the CHANNEL metadata value.
        assertEquals("store7", query(16716, ""));
        assertEquals("copied", query(16719, ""));
        assertEquals("0", query(16722, ""));
        assertEquals("1.0", query(16725, ""));
        assertEquals("1", query(16728, ""));
        assertEquals("0", query(16731, ""));
        // "1" when some activity handles the URI, "0" otherwise.
        assertEquals("1", query(16734, "weixin://pay"));
        assertEquals("0", query(16734, "nothing://here"));
        // The part of the META-INF entry name after "cztsign_".
        assertEquals("s1", query(16923, ""));
        // 42 matches level 21 of scale 50 as a percentage.
        assertEquals("42", query(16926, ""));
        // The part of the entry name after "cztchannel_".
        assertEquals("c_9", query(16929, ""));
        // Copies the asset to the given path under the files directory; "1" reports success.
        assertEquals("1", query(16932, "images/android-logo-mask.png,copies/logo.png"));
        try (InputStream asset = game.getAssets().open("images/android-logo-mask.png")) {
            // The copy must be as long as the asset.
            assertEquals(asset.available(), new File(game.getFilesDir(), "copies/logo.png").length());
        }
        assertEquals("1", query(16935, ""));
        assertEquals("2", query(16938, ""));
        // a restart: a new process keeps the uuid
        launch();
        // The id survives the relaunch done by launch().
        assertEquals(uuid, query(16704, ""));
    }

    /** Catches System.exit, so the exit commands can be seen without ending the test run. */
    static class ExitTrap extends SecurityManager {
        /**
         * -1 means no exit was seen.
         */
        int status = -1;

        /**
         * Allows every other check, so only exits are intercepted.
         */
        @Override public void checkPermission(Permission perm) {}

        /**
         * Records the status and throws, so System.exit returns control to the test instead of
         * ending the JVM.
         */
        @Override public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void actionsReachTheFramework() {
        cmd(1683, "gift-123");
        assertEquals("gift-123", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // A number becomes a tel: URI for the dialer.
        cmd(1713, "10086");
        assertEquals("tel:10086", shadowOf(game).getNextStartedActivity().getDataString());
        cmd(1935, "http://127.0.0.1/news");
        assertEquals("http://127.0.0.1/news", shadowOf(game).getNextStartedActivity().getDataString());
        // "number|body" becomes an smsto: URI with the body in sms_body.
        cmd(16737, "10658|PAY 6");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("smsto:10658 PAY 6", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        cmd(1893, "");
        // Command 1893 starts nothing here.
        assertNull(shadowOf(game).getNextStartedActivity());
        // An app with a main launcher activity is registered; command 1896 then starts that
        // activity.
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(weChat, main);
        cmd(1896, "");
        assertEquals(weChat, shadowOf(game).getNextStartedActivity().getComponent());
        cmd(151026, "2");
        // Command 151026 stores its parameter in JniUtil.displayMode.
        assertEquals(2, JniUtil.displayMode);
        BaseGameActivity.setOrientation(2);
        nativeAfter(0);
        // Orientation 2 is applied after the looper runs and maps to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            // Command 90222 exits with status 0 without finishing the activity first.
            cmd(90222, "");
            assertEquals(0, trap.status);
            trap.status = -1;
            cmd(1773, "");
            // Command 1773 also exits with 0, after finishing the activity.
            assertEquals(0, trap.status);
            assertTrue(game.isFinishing());
        } finally {
            // Removes the trap even when an assertion fails.
            System.setSecurityManager(null);
        }
    }

    private static long buglyLogs() {
        // Counts log lines tagged "CrashReport" since the last clear.
        return ShadowLog.getLogs().stream().filter(item -> item.tag.equals("CrashReport")).count();
    }

    @Test
    public void crashReportsReachBugly() {
        String frame = "{\"file\":\"Game.cpp\",\"className\":\"Game\",\"line\":12,\"functionName\":\"update\"}";
        ShadowLog.clear();
        // Commands 1923 and 1929 together add one log line.
        cmd(1923, "log line");
        cmd(1929, "player-7");
        assertEquals(1, buglyLogs());
        // frames that do not parse are left out, and the report still goes to Bugly
        cmd(1932, "crash|" + frame + "\nnot a frame");
        // The report with one frame that parses and one that does not adds one line.
        assertEquals(2, buglyLogs());
        cmd(1932, "no stack");
        // Text with no '|' adds no log line.
        assertEquals(2, buglyLogs());
    }

    @Test
    public void localNotificationsPostAfterTheirDelay() {
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        // Parameters are id|delay in seconds|title|text.
        cmd(1941, "7|60|Energy|Your energy is full");
        cmd(1941, "8|60|Event|Starts soon");
        // At 59 s nothing has reached native and no notification is posted.
        assertEquals(0, nativeAfter(59000).size() + shadowOf(nm).size());
        // Cancels id 8 before it fires, so only id 7 appears after the full 60 s.
        cmd(1944, "8");
        nativeAfter(1000);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Tapping the notification opens MainGameActivity.
        assertEquals(MainGameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(8));
    }

    /** The badge count last sent to the launcher. */
    private int badge() {
        // Reads the newest broadcast; -1 when it carries no badge_count.
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void postedNotificationsRaiseTheBadgeUntilTheGameResumes() {
        // a launcher that shows badges
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "Home";
        // The launcher must be known both as home and as a receiver of the badge broadcast.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), launcher);
        cmd(1941, "7|1|Energy|Your energy is full");
        cmd(1941, "8|2|Event|Starts soon");
        nativeAfter(2000);
        // Two notifications posted within 2 s give a badge of 2.
        assertEquals(2, badge());
        controller.pause().resume();
        // Resuming the game clears the badge to 0.
        assertEquals(0, badge());
    }

    @Test
    public void configurationChangesReachTheRunningGame() {
        RelativeLayout root = rootLayout();
        Configuration dark = new Configuration(game.getResources().getConfiguration());
        // Night mode on, then a portrait turn with the width and height swapped.
        dark.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        Configuration turned = new Configuration(dark);
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        turned.screenWidthDp = dark.screenHeightDp;
        turned.screenHeightDp = dark.screenWidthDp;
        for (Configuration change : new Configuration[] {dark, turned}) {
            // onConfigurationChanged puts the landscape of orientation 1 back
            game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The game handles the change itself, so the same instance stays.
            controller.configurationChange(change);
            assertSame(game, controller.get());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        }
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(game));
        assertTrue(frame().getChildAt(1) instanceof Cocos2dxGLSurfaceView);
        // The overlay layout is not rebuilt.
        assertSame(root, rootLayout());
    }

    @Test
    public void ordersGoToThePaymentChannel() throws Exception {
        // Parameters are key=value pairs split by '|'.
        cmd(76788, "payType=22|uid=123|cn=7|moneyType=1|money=5");
        List<String> got = nativeAfter(300);
        // The first call (code 25556) carries an order number built from the fields and ending in
        // two digits or capitals; the second reports "pay,0,0".
        assertTrue(got.toString(), got.get(0).matches("callCCMD 25556 00000123007105[0-9A-Z]{2}"));
        assertEquals(back(76788, "pay,0,0"), got.get(1));
        NativeCalls.clear();
        // A shared static, reset in finally so later tests are not affected.
        PaymentApp.setPaid(true);
        try {
            cmd(76788, "payType=30|orderNum=A1|uid=1");
            // With an orderNum given, that number is passed on unchanged, and the result is
            // "pay,1,0".
            assertEquals(Arrays.asList("callCCMD 25556 A1", back(76788, "pay,1,0")), nativeAfter(300));
        } finally {
            PaymentApp.setPaid(false);
        }
        NativeCalls.clear();
        cmd(76788, "payType=5|orderNum=B2");
        // payType 5 yields no callback within one second.
        assertEquals(0, nativeAfter(1000).size());
    }

    @Test
    public void downloadsSaveUnderThePathAndCallBack() throws Exception {
        String base = serve();
        // "url,dir" saves the file under the files directory at dir; native receives code 111129
        // with the URL.
        cmd(111129, base + "game.bin,res/dl");
        awaitNative(back(111129, base + "game.bin"));
        assertTrue(Arrays.equals(file, Files.readAllBytes(new File(game.getFilesDir(), "res/dl/game.bin").toPath())));
        cmd(111129, base + "missing.bin");
        // A 404 is reported with code 171129 instead.
        awaitNative(back(171129, base + "missing.bin"));
    }

    @Test
    public void apkUpdateChecksTheMd5BeforeInstalling() throws Exception {
        String base = serve();
        String url = base + "game.bin";
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
        // Parameters are url|md5; a missing file reports download_failed through code 18123 and
        // hides the dialog.
        cmd(90204, base + "missing.apk|0000");
        awaitNative(back(18123, game.getString(R.string.download_failed)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A wrong MD5 reports download_install_failed and leaves a notification.
        cmd(90204, url + "|0000");
        awaitNative(back(18123, game.getString(R.string.download_install_failed)));
        assertTrue(shadowOf(game.getSystemService(NotificationManager.class)).size() > 0);
        cmd(90204, url + "|" + md5);
        nativeAfter(0);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // With the right MD5, the install intent points at ba_cache/game.bin on external storage
        // with the APK MIME type.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ba_cache/game.bin").getPath(), install.getData().getPath());
    }

    @Test
    public void shortOrBadParamsTakeTheCodesFallbacks() throws Exception {
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        // A non-numeric id still posts, under id 0.
        cmd(1941, "x|5|Later|Text");
        nativeAfter(0);
        assertEquals("Later", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With only two fields, notification 0 is expected to carry an empty title.
        cmd(1941, "3|4");
        nativeAfter(0);
        assertEquals("", shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        cmd(1944, "x");
        // Cancelling "x" removes notification 0, leaving none.
        assertEquals(0, shadowOf(nm).size());
        cmd(151026, "1");
        cmd(151026, "one");
        // The unparseable "one" keeps the earlier mode 1.
        assertEquals(1, JniUtil.displayMode);
        cmd(1623, "http://127.0.0.1/full");
        // A URL alone opens the overlay at full screen width.
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, rootLayout().getChildAt(0).getLayoutParams().width);
        String url = serve() + "game.bin";
        cmd(111129, url);
        awaitNative(back(111129, url));
        // Without a directory the file is saved directly in the files directory.
        assertTrue(new File(game.getFilesDir(), "game.bin").exists());
    }

    @Test
    public void messagesReachNativeAfterTheirDelays() {
        JniUtil.sendShowMessage("hello");
        JniUtil.sendDelayedMessage("later");
        // The clock is cumulative: 199 ms in, nothing has arrived.
        assertEquals(0, nativeAfter(199).size());
        // At 200 ms the shown message arrives with code 18123.
        assertEquals(Arrays.asList(back(18123, "hello")), nativeAfter(1));
        // By 500 ms the delayed message follows with code 18126.
        assertEquals(Arrays.asList(back(18123, "hello"), back(18126, "later")), nativeAfter(300));
    }
}
