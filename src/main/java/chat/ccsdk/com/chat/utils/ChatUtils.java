/*
 * Collects static Android helpers for a chat screen: pixel and screen measurements, keyboard and
 * navigation-bar checks, clipboard copying, and small JSON payload builders. Its date helpers turn
 * epoch times into chat-style labels. The label path runs through formatShortTimestamp and
 * formatTimestamp, which check whether a time is today or yesterday and then pick one of the
 * cached formatters. Most formatters take seconds and multiply by 1000, but formatDateTime,
 * formatSlashDateOrZero, isYesterday and isSameWeek take milliseconds. The formatters are kept in
 * static fields and created on first use, while getDayFormat keeps a separate instance for each
 * thread.
 */
package chat.ccsdk.com.chat.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.SupportActivity;
import chat.ccsdk.com.chat.manager.ChatSdkManager;
import chat.ccsdk.com.chat.manager.Device;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtils {

  /**
   * Set by initEmoji so the emoji provider is installed once per process.
   */
  private static boolean emojiInitialized;

  /**
   * Gives each thread its own "yyyy-MM-dd" formatter, which getDayFormat creates on that thread's
   * first call.
   */
  private static ThreadLocal<SimpleDateFormat> dayFormatHolder = new ThreadLocal<>();

  /**
   * These formatters are created on first use by their format methods and then reused by every
   * later caller.
   */
  private static SimpleDateFormat dateTimeFormat;
  private static SimpleDateFormat hourMinuteFormat;
  private static SimpleDateFormat fullDateFormat;
  private static SimpleDateFormat slashDateFormat;
  private static SimpleDateFormat yesterdayTimeFormat;

  /**
   * 把dip转化为px
   *
   * @param context 上下文
   * @param dip dip大小
   */
  public static float dipToPx(Context context, float dip) {
    // Density is the display's pixels-per-dip factor, so 16 dip at density 3.0 gives 48.0 px.
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    return displayMetrics.density * dip;
  }
  /** 获取屏幕高度 */
  public static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /** 返回SD卡的根目录 */
  public static String getSdcardPath() {
    String sdDir = null;
    // Returns null unless external storage is in the mounted state.
    boolean sdCardExist =
        Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    if (sdCardExist) {
      sdDir = Environment.getExternalStorageDirectory().toString();
    }
    return sdDir;
  }

  /** 小数位数 */
  public static String formatNumber(double d) {
    // Uses up to 6, 4 or 2 fraction digits depending on the size of the value, and always at least
    // 2. For example, 0.1234567 gives "0.123457", 12.345678 gives "12.3457" and 5 gives "5.00".
    NumberFormat format = NumberFormat.getNumberInstance(Locale.CHINA);
    double abs = d;
    if (d < 0) {
      abs = -d;
    }
    if (abs < 1) {
      format.setMaximumFractionDigits(6);
    } else if (abs < 100) {
      format.setMaximumFractionDigits(4);
    } else {
      format.setMaximumFractionDigits(2);
    }

    format.setMinimumFractionDigits(2);
    return format.format(d);
  }

  public static String formatHourMinute(long time) {
    if (hourMinuteFormat == null) {
      synchronized (FormatUtils.class) {
        hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
      }
    }
    // The time is in seconds since the epoch, and multiplying by 1000 gives the milliseconds Date
    // expects.
    return hourMinuteFormat.format(new Date(time * 1000));
  }

  public static String safeSubstring(String source, int beginIndex, int endIndex) {

    String restr = "";
    if (TextUtils.isEmpty(source)) {
      return restr;
    }
    // Yields a substring only when the source is longer than endIndex. For example, ("abcdef", 0,
    // 3) gives "abc", but ("abc", 0, 3) gives "".
    if (source.length() > endIndex) restr = source.substring(beginIndex, endIndex);

    return restr;
  }
  public static String buildTextValueJson(String title, String value) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("text", title);
    result.put("value", value);

    return result.toString();
  }
  public static void copyToClipboard(Context context, String message) {
    ClipboardManager clipboardManager =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = ClipData.newPlainText("clipboard", message);
    // The copy is skipped without error when the clipboard service is unavailable.
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(clipData);
    }
  }
  public static void finishActivity(FragmentActivity activity) {
    // From Lollipop on, finishAfterTransition lets any exit transition play before the activity
    // closes. Older versions just finish.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.finishAfterTransition();
    } else {
      activity.finish();
    }
  }
  public static void setTopMargin(View view, int marginPx) {
    // The cast throws ClassCastException unless the view's parent supplies margin layout params.
    // Calling setLayoutParams again makes the view lay out with the new margin.
    ViewGroup.MarginLayoutParams marginParams =
        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    marginParams.topMargin = marginPx;
    view.setLayoutParams(marginParams);
  }

  /** Sets the margins of this view. This applies only if its layout params are margin layout params */
  public static void setMargins(View view, int left, int top, int right, int bottom) {
    if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.setMargins(left, top, right, bottom);
      view.requestLayout();
    }
  }

  public void showKeyboard(View view, Context context) {
    // The keyboard is requested only when the view actually takes focus.
    if (view.requestFocus()) {
      InputMethodManager imm =
          (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public static void hideKeyboard(EditText view, Context context) {
    InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the view's window token, so the view must be attached to a window for the hide to work.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static boolean hasNewTaskFlag(SupportActivity activity) {
    Intent intent = activity.getIntent();
    // Tests the NEW_TASK bit against the flags the activity was started with, and returns false if
    // there is no intent.
    return intent != null
        && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK;
  }

  public static boolean isTopActivity(Class className, Context context){
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    try {
      // Asks only for the most recent task, whose top activity is compared by fully qualified
      // class name. Any exception, including a null name, gives false.
      List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
      if(null != runningTaskInfo && runningTaskInfo.size() > 0){
        ComponentName cn = runningTaskInfo.get(0).topActivity;
        return cn.getClassName().equals(className.getName());
      }
    } catch (Exception e) {}
    return false;
  }

  /** 获取屏幕宽高 */
  public static Integer[] getScreenSize(Activity activity) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels; // 得到宽度
    int height = dm.heightPixels; // 得到高度
    float density = dm.density; // 屏幕密度
    int densityDPI = dm.densityDpi; // 屏幕密度dpi

    // Returned as {width, height} in pixels.
    Integer types[] = {width, height};
    return types;
  }

  public static String[] splitOnQuestionMark(String url) {
    // The "?" is escaped because split takes a regex. "page?id=1" gives ["page", "id=1"], and a
    // URL without "?" gives a one-element array.
    return url.split("\\?");
  }

  /** get the navigation bar height */
  public static int getNavigationBarHeight(Activity activity) {
    // Returns 0 if the bar is not visible or the platform dimension resource cannot be found.
    if (hasNavigationBar(activity)) {
      Resources resources = activity.getResources();
      int resourceId =
          resources.getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceId > 0) {
        return resources.getDimensionPixelSize(resourceId);
      }
    }
    return 0;
  }
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getOrientationExtra(SupportActivity activity) {
    Intent intent = activity.getIntent();
    // Defaults to 0 when there is no intent or no "orientation" extra.
    return intent != null ? intent.getIntExtra("orientation", 0) : 0;
  }
  public static String getCurrentDateTime() {
    // Builds a new formatter in the default locale on each call, using the device's current time.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format
        (new Date(System.currentTimeMillis()));
  }

  public static String formatFullDate(long time) {
    if (fullDateFormat == null) {
      synchronized (FormatUtils.class) {
        // Time is in seconds and gives labels such as "2024年3月5日 14:07".
        fullDateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA);
      }
    }
    return fullDateFormat.format(new Date(time * 1000));
  }

  public static String getWeekdayName(String time) {

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    // Parsing with a ParsePosition returns null instead of throwing when the text does not match
    // "yyyy-MM-dd". The weekday is then printed as a full name in the default locale.
    Date date = format.parse(time, new ParsePosition(0));
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
    return dayFormat.format(calendar.getTime());
  }

  public static void copyWithToast(Context context, String message) {

    ClipboardManager clipboardManager =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = ClipData.newPlainText("Label", message);
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(clipData);
    }
    // The toast is shown whether or not a clipboard service was found.
    ToastUtil.showToast(R.string.copy_success);
  }
  public static String formatSlashDate(long time) {
    if (slashDateFormat == null) {
      synchronized (FormatUtils.class) {
        // Takes seconds and prints the month and day without leading zeros, for example
        // "2024/3/5".
        slashDateFormat = new SimpleDateFormat("yyyy/M/d", Locale.CHINA);
      }
    }
    return slashDateFormat.format(new Date(time * 1000));
  }

  public static String buildImInitJson(String orderId) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("type", "imInit");
    result.put("orderID", orderId);

    return result.toString();
  }

  /**
   * 日期格式缓存获取
   */
  public static SimpleDateFormat getDayFormat() {
    // Runs once per thread, so later calls on the same thread reuse one formatter.
    if (dayFormatHolder.get() == null) {
      dayFormatHolder.set(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA));
    }
    return dayFormatHolder.get();
  }

  /**
   * 是否有虚拟NavigationBar
   */
  public static boolean hasNavigationBar(Activity context) {
    boolean hasNavigationBar = false;
    // Looks up the system navigation bar background view in this activity's window. It counts as
    // present only when that view exists and is VISIBLE.
    View serviceBar = context.findViewById(android.R.id.navigationBarBackground);
    if (serviceBar != null) {
      int vis = serviceBar.getVisibility();
      if (vis != View.GONE && vis != View.INVISIBLE) {
        hasNavigationBar = true;
      }
    }
    return hasNavigationBar;
  }

  /** 返回本月第一天 */
  public static long getMonthStartMillis() {
    //取得系统当前时间
    Calendar cal = Calendar.getInstance();
    Date date = cal.getTime();
    //取得系统的所有时间(年月日)
    GregorianCalendar gc = (GregorianCalendar) Calendar.getInstance();
    gc.setTime(date);

    // Moves to day 1 and clears every time field, which gives local midnight at the start of the
    // current month in milliseconds.
    gc.set(Calendar.DATE, 1);
    gc.set(Calendar.HOUR_OF_DAY, 0);
    gc.set(Calendar.MINUTE, 0);
    gc.set(Calendar.SECOND, 0);
    gc.set(Calendar.MILLISECOND, 0);

    return gc.getTime().getTime();
  }

  /**
   * 格式化为昨天的时间
   */
  public static String formatYesterdayTime(long time) {
    if (yesterdayTimeFormat == null) {
      synchronized (FormatUtils.class) {
        // Takes seconds and prefixes the hour and minute with the literal "昨天".
        yesterdayTimeFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
      }
    }
    return yesterdayTimeFormat.format(new Date(time * 1000));
  }
  /**
   * The keyboard counts as open when the visible frame's bottom is above two thirds of the decor
   * view's height. For example, with a height of 1920 and a visible bottom of 1000, 1280 > 1000
   * gives true.
   */
  public static boolean isKeyboardShowing(Activity context) {
    //获取当屏幕内容的高度
    int ScreenHeight = context.getWindow().getDecorView().getHeight();
    //获取View可见区域的bottom
    Rect rect = new Rect();
    //DecorView即为activity的顶级view
    context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    //考虑到虚拟导航栏的情况（虚拟导航栏情况下：screenHeight = rect.bottom +虚拟导航栏高度）
    //选取screenHeight*2/3进行判断
    return ScreenHeight * 2 / 3 > rect.bottom;
  }
  /** 是否是同一周  */
  public static boolean isSameWeek(long time) {
    Calendar cal = Calendar.getInstance();
    int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
    long now = cal.getTimeInMillis();

    // The argument is in milliseconds, and the same Calendar is reused after the current week and
    // time have been read.
    cal.setTime(new Date(time));
    int paramWeek = cal.get(Calendar.WEEK_OF_YEAR);

    // Weeks with the same number lie a year apart, so a time under eight days away is this week.
    if (currentWeek == paramWeek && Math.abs(time - now) < 8 * 24 * 3600 * 1000L){
      return true;
    }
    return false;
  }

  /**
   * 判断是否为昨天
   */
  public static boolean isYesterday(long time) throws ParseException {
    String timeFormat = "yyyy-MM-dd HH:mm";
    // The time is printed with hours, then re-parsed below with the day-only format. That parse
    // stops after the date part, so the result is midnight of that day.
    String startTime = new SimpleDateFormat(
        timeFormat,
        Locale.CHINA).format(new Date(time));

    Calendar pre = Calendar.getInstance();
    pre.setTime(new Date(System.currentTimeMillis()));
    // The day before today, so December 31st is found on January 1st.
    pre.add(Calendar.DATE, -1);

    Calendar cal = Calendar.getInstance();
    cal.setTime(getDayFormat().parse(startTime));

    // Equal years and a day-of-year difference of 0 mean the time falls on the same calendar day
    // as yesterday.
    if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR))) {
      int diffDay = cal.get(Calendar.DAY_OF_YEAR)
          - pre.get(Calendar.DAY_OF_YEAR);
      if (diffDay == 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  public static String formatSlashDateOrZero(long time) {
    // Any time below 1 ms is shown as "00:00" instead of a date.
    if (time < 1){
      return "00:00";
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d");
    return format.format(new Date(time));
  }

  public static String buildUserInfoJson() throws JSONException {
    JSONObject result = new JSONObject();
    result.put("type", "user");
    // The "phone" field carries the config's productId and "from" carries its appId.
    result.put("user_id", ChatSdkManager.userId);
    result.put("phone", ChatSdkManager.getInstance().getConfig().productId);
    result.put("from", ChatSdkManager.getInstance().getConfig().appId);
    String fromType = "";
    // Maps the config's platform code 0 to 8 to a fromType label. Any other code leaves fromType
    // empty, so neither "fromType" nor "order" is added.
    if (ChatSdkManager.getInstance().getConfig().platform == 2) {
      fromType = "Buy";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 1) {
      fromType = "Deposit";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 3) {
      fromType = "Detail_Buy";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 4) {
      fromType = "Detail_Sell";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 5) {
      fromType = "Detail_Deposit";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 6) {
      fromType = "Detail_Withdraw";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 7) {
      fromType = "Servant";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 8) {
      fromType = "Message_Box";
    } else if (ChatSdkManager.getInstance().getConfig().platform == 0) {
      fromType = "Default";
    }


    if (!TextUtils.isEmpty(fromType)) {
      result.put("fromType", fromType);
      // The "order" field, taken from appKey, is added only for platform codes 0, 1, 3, 4, 5 and
      // 6, and only when appKey is not null.
      if ((ChatSdkManager.getInstance().getConfig().platform == 1
          || ChatSdkManager.getInstance().getConfig().platform == 3
          || ChatSdkManager.getInstance().getConfig().platform == 4
          || ChatSdkManager.getInstance().getConfig().platform == 5
          || ChatSdkManager.getInstance().getConfig().platform == 6
          || ChatSdkManager.getInstance().getConfig().platform == 0)
          && ChatSdkManager.getInstance().getConfig().appKey != null){
        //add order

        result.put("order", ChatSdkManager.getInstance().getConfig().appKey);
      }
    }
    result.put("mobile", Device.SDK_TYPE);
    // The version is sent as the config version followed by the SDK version in parentheses.
    result.put("version", ChatSdkManager.getInstance().getConfig().version +
        "(" + Device.SDK_VERSION + ")");

    return result.toString();
  }

  public static String formatShortTimestamp(long time) {
    String result;
    // Takes seconds. Today gives "HH:mm", yesterday gives just "昨天", and any other day gives
    // "yyyy/M/d".
    if (DateUtils.isToday(time * 1000)) {
      result = formatHourMinute(time);
    } else {
      try {
        if (isYesterday(time*1000)){
          result = "昨天";
        }else {
          result = formatSlashDate(time);
        }
      } catch (ParseException e) {
        e.printStackTrace();
        // A failed parse in isYesterday falls back to the full date label.
        result = formatFullDate(time);
      }
    }

    return result;
  }

  public static String formatTimestamp(long time) {
    String result;
    // Same test as formatShortTimestamp, but yesterday keeps its time ("昨天 HH:mm") and older days
    // get the full date with time.
    if (DateUtils.isToday(time * 1000)) {
      result = formatHourMinute(time);
    } else {
      try {
        if (isYesterday(time*1000)){
          result = formatYesterdayTime(time);
        }else {
          result = formatFullDate(time);
        }
      } catch (ParseException e) {
        e.printStackTrace();
        result = formatFullDate(time);
      }
    }

    return result;
  }

  public static String formatDateTime(long time) {
    if (dateTimeFormat == null) {
      synchronized (FormatUtils.class) {
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
      }
    }
    // Unlike the other cached formatters, this one takes milliseconds directly.
    return dateTimeFormat.format(new Date(time));
  }

  public static void initEmoji() {
    // Later calls do nothing once the iOS emoji provider has been installed.
    if (!emojiInitialized){
      com.vanniktech.emoji.EmojiManager.install(new com.vanniktech.emoji.ios.IosEmojiProvider());

      emojiInitialized = true;
    }
  }
}
