/*
 * Bridges the native game engine and the Android side through integer commands that native code
 * sends to callJava and callJavaToGetString. Both methods encode a command as cmd * 3 + 123 before
 * matching it, and getNativeString and MessageHandler reverse that encoding before calling native
 * code. The static activity, set by setActivity, is the shared context for most handlers. Payment
 * handlers are registered in a static set: lifecycle notifications go to all of them, and an order
 * goes to the first handler whose supportsPayType accepts it. Work that must run on the activity's
 * handler goes through sendMessage.
 */
package com.callenia.jni;

import android.content.pm.PackageInfo;

import com.cameraphotodemo.localnotificationfunction.NotificationHelper;
import com.callenia.config.CommandCodes;
import com.callenia.config.AppConstants;
import com.callenia.config.ExtraCodes;
import com.callenia.download.DownloadManager;
import com.callenia.main.BaseGameActivity;
import com.callenia.pay.BasePayment;
import com.callenia.util.FindEmulator;
import com.callenia.util.AppUtil;
import com.callenia.util.GameLog;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JniUtil implements CommandCodes, AppConstants, ExtraCodes {
    /**
     * Pay-type codes used by isAppInstalled; 22 and 30 each select one fixed package name to
     * search for.
     */
    public static final int ALIPAY_TYPE = 22;
    public static final int WECHAT_TYPE = 30;
    /**
     * Payment handlers added through addListener; as a HashSet it keeps equal handlers once, and
     * every notify and dispatch loop follows its iteration order, which is not defined.
     */
    private static final Set<BasePayment> listeners = new HashSet<BasePayment>();
    /**
     * Set only by command case 151026; keeps its old value when params is not an integer, because
     * the parse throws before the assignment.
     */
    public static int displayMode = 0x0;
    /**
     * Set from the live BaseGameActivity's onCreate; many methods here dereference it, so they
     * need setActivity to have run first.
     */
    private static BaseGameActivity activity;
    public static String lastInfo = "unknown";
    public static String lastCode = "0";

    public JniUtil() {
        return;
    }

    public static synchronized BaseGameActivity getActivity() {
        return JniUtil.activity;
    }

    /**
     * Walks the whole installed-package list and returns true at the first exact name match; any
     * type other than 22 or 30 leaves packageName empty.
     */
    public static Boolean isAppInstalled(int type) {
        List<PackageInfo> packages = JniUtil.activity.getPackageManager().getInstalledPackages(0);
        String packageName = "";
        if(type == ALIPAY_TYPE) {
            packageName = "com.eg.android.AlipayGphone";
        } else if(type == WECHAT_TYPE) {
            packageName = "com.tencent.mm";
        }

        int index;
        for(index = 0; index < packages.size(); ++index) {
            if(!packageName.equals(packages.get(index).packageName)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Takes an already decoded command number; MessageHandler's MSG_CALL_NATIVE case calls it on
     * the GL thread.
     */
    public static native void callCCMD(int cmd, String params);

    /**
     * Called by getNativeString with a decoded command; that method only logs the returned string.
     */
    public static native String callCToGetStr(int cmd, String params);

    /**
     * Native entry point for commands that return nothing. Example: cmd 500 gives 500 * 3 + 123 =
     * 1623, which opens a web view with params. An unknown command matches no case and has no
     * effect. Any exception in a case, such as too few split fields or a non-numeric params, is
     * printed and swallowed, so native code gets no error back.
     */
    public static void callJava(int cmd, String params) {
        GameLog.log("cmd : " + cmd + ", params : " + params);
        try {
            // cases are matched on the encoded command value cmd * 3 + 123
            switch(cmd * 3 + 123) {
                case 1623:
                getActivity().getCommandBridge().openWebView(params);
                break;
                case 1626:
                getActivity().getCommandBridge().removeWebView();
                break;
                case 1629:
                getActivity().getCommandBridge().openWebViewScaled(params);
                break;
                case 1632:
                getActivity().getCommandBridge().goBack();
                break;
                case 1635:
                getActivity().getCommandBridge().reportCanGoBack();
                break;
                case 1641:
                getActivity().getCommandBridge().setWebViewPosition(params);
                break;
                case 1644:
                getActivity().getCommandBridge().setWebViewVisible(params);
                break;
                case 1647:
                getActivity().getCommandBridge().setWebViewSize(params);
                break;
                case 1650:
                getActivity().getCommandBridge().openExternalUrl(params);
                break;
                case 1683:
                AppUtil.copyToClipboard(params);
                break;
                case 1713:
                AppUtil.dialPhone(params);
                break;
                case 1773:
                activity.onExit();
                break;
                case 1893:
                AppUtil.launchQq(JniUtil.activity);
                break;
                case 1896:
                AppUtil.launchWeChat(JniUtil.activity);
                break;
                case 1923:
                // params is encoded to UTF-8 bytes and decoded back before it goes to the Bugly
                // log under a fixed tag.
                byte[] bs = params.getBytes("UTF-8");
                BuglyLog.d("_N1_BUGLY_ANDROID_", new String(bs, "UTF-8"));
                break;
                case 1929:
                CrashReport.setUserId(params);
                break;
                case 1932:
                // Expects "message|stack"; without a '|' errs[1] throws, the outer catch prints
                // it, and nothing is reported.
                String [] errs = params.split("\\|");

                reportNativeException(errs[0], errs[1]);
                break;
                case 1935:
                AppUtil.openUrl(getActivity(), params);
                break;
                case 1938:
                activity.showCodeScanner();
                break;
                case 1941:
                int nid=0;
                int delay=0;
                String title="";
                String content="";

                // Expects "nid|delay|title|content", for example "7|60|Hi|Body", which gives nid 7
                // and delay 60; with three or fewer fields all four keep their defaults of 0 and
                // empty strings, and a notification is still published.
                String[] fields = params.split("\\|");
                GameLog.log("params:"+params);
                if (fields.length>3){
                    try{
                        nid = Integer.parseInt(fields[0]);
                        delay =Integer.parseInt(fields[1]);
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }

                    title = fields[2];
                    content = fields[3];
                }
                GameLog.log("sendLocalNotification nid : " + nid+",delay:"+delay+ ", title :" + title + ", content : " + content);
                NotificationHelper.publishNotification(activity, nid, delay, title, content, com.zhifou.zzzfff.R.drawable.icon, activity.getClass());
                break;
                case 1944:
                int cancelNid=0;
                try{
                    // A non-numeric params cancels notification id 0.
                    cancelNid = Integer.parseInt(params);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                GameLog.log("cancelNotificationById nid : " + cancelNid);
                NotificationHelper.cancelNotificationAndTimer(activity,cancelNid);
                break;
                case 16737:
                AppUtil.requestSmsPay(JniUtil.activity,params);
                break;
                case 76788:
                // Payment and APK update are handed to the activity's handler and run on its
                // thread, not here.
                sendMessage(MSG_PAY_ORDER, params);
                break;
                case 90204:
                sendMessage(MSG_UPDATE_APK, params);
                break;
                case 90222:
                // Ends the process at once, without finish() or lifecycle callbacks.
                System.exit(0);
                break;
                case 111129:

                // Expects "url" or "url,savePath"; savePath stays empty when there is no comma,
                // and any further fields are ignored.
                String [] splitedParam = params.split(",");
                String url = splitedParam[0];
                String savePath = "";
                if (params.split(",").length >=2) savePath = params.split(",")[1];
                DownloadManager.getInstance().download(url,savePath);

                break;
                case 151023:
                activity.onGameStart();
                break;
                case 151026:
                displayMode = Integer.parseInt(params);
                break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Native entry point for queries that return a string, with the same cmd * 3 + 123 encoding as
     * callJava. Boolean answers come back as "1" or "0", and an unknown command returns "". Unlike
     * callJava there is no catch here, so any exception propagates to the native caller.
     */
    public static String callJavaToGetString(int subCmd, String params) {
        String result = "";
        // cases are matched on the encoded command value subCmd * 3 + 123
        switch(subCmd * 3 + 123) {
            case 1635: {
                // Returns "1" whatever reportCanGoBack finds.
                getActivity().getCommandBridge().reportCanGoBack();
                result = "1";
                break;
            }
            case 1653: {
                result = AppUtil.getDeviceInfo(JniUtil.activity);
                break;
            }
            case 16113: {
                result = JniUtil.isRunningOnEmulator() ? "1" : "0";
                break;
            }
            case 16695: {
                result = AppUtil.isWifiConnected(getActivity()) ? "1" : "0";
                break;
            }
            case 16704: {
                result = AppUtil.getUuid().toString();
                break;
            }
            case 16707: {
                result = AppUtil.getOsVersion();
                break;
            }
            case 16710: {
                result = AppUtil.getDeviceModel();
                break;
            }
            case 16713: {
                result = AppUtil.getSignatureHash();
                break;
            }
            case 16716: {
                result = AppUtil.getChannel();
                break;
            }
            case 16719: {
                result = AppUtil.getClipboardText();
                break;
            }
            case 16722: {
                result = JniUtil.getListenerId();
                break;
            }
            case 16725: {
                result = AppUtil.getVersionName(JniUtil.activity);
                break;
            }
            case 16728: {
                result = AppUtil.isAlipayAvailable(getActivity()) ? "1" : "0";
                break;
            }
            case 16731: {
                result = AppUtil.isWeixinBusinessAvailable(getActivity()) ? "1" : "0";
                break;
            }
            case 16734: {
                result = AppUtil.canHandleUri(JniUtil.activity, params) ? "1" : "0";
                break;
            }
            case 16923: {
                result = AppUtil.getBaSign(JniUtil.activity);
                break;
            }
            case 16926: {
                result = String.valueOf(AppUtil.getBatteryLevel(JniUtil.activity));
                break;
            }
            case 16929: {
                result = AppUtil.getBaChannel(JniUtil.activity);
                break;
            }
            case 16932: {
                // Expects two comma-separated fields, passed in order to copyAssetToFile; without
                // a comma paramsArray[1] throws, and nothing here catches it.
                String[] paramsArray = params.split(",");
                boolean copied = AppUtil.copyAssetToFile(JniUtil.activity, paramsArray[0], paramsArray[1]);

                result = !copied ? "0" : "1";

                break;
            }
            case 16935: {
                result = AppUtil.isCharging(JniUtil.activity) ? "1" : "0";
                break;
            }
            case 16938: {
                result = AppUtil.getScreenOrientation(JniUtil.activity);
                break;
            }
            default:

                break;
        }
        return result;
    }

    /**
     * Returns the current network type as a string when it is positive and some registered
     * handler's channel code equals it; otherwise returns "0". Example: network type 2 with a
     * handler whose channel code is 2 gives "2"; with no such handler, "0".
     */
    public static String getListenerId() {
        int networkType = AppUtil.getNetworkType(getActivity());
        String result = "0";
        if (networkType > 0) {
            Iterator<BasePayment> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                BasePayment payment = iterator.next();
                if (payment.getChannelCode() != networkType) continue;

                result = String.valueOf(networkType);
                break;
            }
        }

        return result;
    }

    public static String getNativeString(int cmd, String params) {
        // Reverses the callJava encoding before the native call: 90147 becomes (90147 - 123) / 3 =
        // 30008. Integer division truncates, so values not of the form 3k + 123 map to a nearby
        // command.
        String cstr = JniUtil.callCToGetStr((cmd - 123) / 3, params);

        GameLog.log("cstr : " + cstr);

        return cstr;
    }

    public static boolean isRunningOnEmulator() {
        // The checks run left to right and stop at the first that reports an emulator; the first
        // four need activity to be set, because they take its application context.
        return FindEmulator.hasEmulatorDeviceId(JniUtil.activity.getApplicationContext()) || FindEmulator.hasEmulatorPhoneNumber(JniUtil.activity.getApplicationContext()) || (FindEmulator.hasEmulatorOperator(JniUtil.activity.getApplicationContext())) || (FindEmulator.hasEmulatorImsi(JniUtil.activity.getApplicationContext())) || (FindEmulator.hasEmulatorFiles()) || (FindEmulator.hasEmulatorPipes()) || (FindEmulator.hasEmulatorBuild()) || (FindEmulator.hasEmulatorDrivers()) || (FindEmulator.hasGenymotionFiles()) ? true : false;
    }

    public static void addListener(BasePayment payment) {
        // Adding a handler equal to one already in the set leaves the set unchanged.
        JniUtil.listeners.add(payment);
    }

    public static void setActivity(BaseGameActivity gameActivity) {
        JniUtil.activity = gameActivity;
    }

    public static void sendShowMessage(String params) {
        sendMessage(MSG_SHOW_MESSAGE, params);
    }



    /**
     * Builds a Throwable with error as its message and a stack trace parsed from stackArray, then
     * posts it to Bugly as a caught exception. Each newline-separated line should be a JSON object
     * with keys file, className, line and functionName. Lines that fail to parse are dropped, and
     * the array is cut to the j frames that did parse: three lines with one bad line give two
     * frames. An empty stackArray splits into one empty line and yields no frames.
     */
    public static void reportNativeException(String error, String stackArray) {
        Throwable throwable = new Throwable(error);
        String [] lines = stackArray.split("\n");
        StackTraceElement[] elements = new StackTraceElement[lines.length];
        int j = 0;
        for(String line : lines) {
            try {
                JSONObject jsonObject = new JSONObject(line);
                String file = jsonObject.getString("file");
                String clazz = jsonObject.getString("className");
                int lineNumber = jsonObject.getInt("line");
                String functionName = jsonObject.getString("functionName");

                StackTraceElement element = new StackTraceElement(clazz, functionName, file, lineNumber);
                elements[j++] = element;
            } catch (JSONException e) {
                // lines that are not valid frames are skipped
            }
        }
        throwable.setStackTrace(Arrays.copyOf(elements, j));
        CrashReport.postCatchedException(throwable);

        return;
    }

    /**
     * cmd is expected to be encoded; MSG_CALL_NATIVE decodes it before calling into native code
     * on the GL thread.
     */
    public static void sendCallbackMessage(int cmd, String params) {
        getActivity().handler.obtainMessage(MSG_CALL_NATIVE, new Object[]{Integer.valueOf(cmd), params}).sendToTarget();
    }

    public static void sendDelayedMessage(String params) {
        sendMessage(MSG_DELAYED_MESSAGE, params);
    }

    /**
     * Each notifier calls every registered handler: destroy maps to onPrepare, pause to onCancel
     * and resume to onFinish.
     */
    public static void notifyDestroy() {
        Iterator<BasePayment> iterator = JniUtil.listeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().onPrepare();
        }

        return;
    }

    public static void notifyPause() {
        Iterator<BasePayment> iterator = JniUtil.listeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().onCancel();
        }

        return;
    }

    public static void notifyResume() {
        Iterator<BasePayment> iterator = JniUtil.listeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().onFinish();
        }

        return;
    }

    /**
     * Needs a live activity; params travels unchanged as the message obj to MessageHandler.
     */
    public static void sendMessage(int what, String params) {
        getActivity().handler.obtainMessage(what, params).sendToTarget();
    }

    /**
     * Starts payment on the first handler, in set iteration order, whose supportsPayType accepts
     * payType. When several accept, which one runs is not defined; when none accepts, the order is
     * dropped without notice.
     */
    public static void dispatchToListener(int payType, String orderInfo) {
        Iterator<BasePayment> iterator = JniUtil.listeners.iterator();

        BasePayment payment = null;
        while(iterator.hasNext()) {
            BasePayment tempPayment = iterator.next();
            if(!tempPayment.supportsPayType(payType)) {
                continue;
            }

            payment = tempPayment;
            break;

        }

        if(payment != null) {
            payment.startPay(orderInfo);
        }

        return;
    }
}
