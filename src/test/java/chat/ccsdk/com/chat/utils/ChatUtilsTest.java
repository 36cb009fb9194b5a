/*
 * Checks the chat utilities' timestamp formats, which depend on the day the value falls on, and
 * the user info JSON built from the session config held by the SDK manager singleton. The fixed
 * calendar date and the formatters both use the JVM default time zone, so the expected clock times
 * hold in any zone. The JSON test inits once and then keeps changing the same config object, and
 * each rebuilt JSON shows the new fields.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.GregorianCalendar;

import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilsTest {

    @Test
    public void timeFormatsByDay() {
        // the device clock shows the real time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // formatTimestamp and formatShortTimestamp take seconds, hence the division.
        long now = System.currentTimeMillis() / 1000;
        long yesterday = now - 24 * 3600;
        // GregorianCalendar months start at zero, so 2 is the third month; seconds are left at 0,
        // which the ":00" expected from formatDateTime below relies on.
        long old = new GregorianCalendar(2020, 2, 5, 14, 7).getTimeInMillis() / 1000;
        // A time from today shows only hour and minute; it is compared with formatHourMinute
        // because the value depends on when the test runs.
        assertEquals(ChatUtils.formatHourMinute(now), ChatUtils.formatTimestamp(now));
        // A time from the previous day gets the "昨天" prefix before its hour and minute.
        assertEquals("昨天 " + ChatUtils.formatHourMinute(yesterday), ChatUtils.formatTimestamp(yesterday));
        // Older times show year, month and day with no zero padding, and month index 2 prints as
        // 3.
        assertEquals("2020年3月5日 14:07", ChatUtils.formatTimestamp(old));
        assertEquals(ChatUtils.formatHourMinute(now), ChatUtils.formatShortTimestamp(now));
        assertEquals("昨天", ChatUtils.formatShortTimestamp(yesterday));
        // The short form drops the clock time for older dates and joins year, month and day with
        // slashes.
        assertEquals("2020/3/5", ChatUtils.formatShortTimestamp(old));
        // these take milliseconds
        assertEquals("2020/3/5", ChatUtils.formatSlashDateOrZero(old * 1000));
        // Zero is special-cased to "00:00" instead of being formatted as the epoch date.
        assertEquals("00:00", ChatUtils.formatSlashDateOrZero(0));
        // Unlike the slash form, this one zero-pads month and day and includes seconds.
        assertEquals("2020-03-05 14:07:00", ChatUtils.formatDateTime(old * 1000));
        GregorianCalendar today = new GregorianCalendar();
        // The expected value is local midnight on the first of the current month.
        assertEquals(new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), 1)
                .getTimeInMillis(), ChatUtils.getMonthStartMillis());
    }

    @Test
    public void userInfoJsonByPlatform() throws Exception {
        ChatSessionInfo config = new ChatSessionInfo();
        config.appId = "app";
        config.productId = "138";
        config.version = "2.0";
        config.appKey = "order-9";
        config.platform = 1;
        ChatSdkManager.getInstance().init(RuntimeEnvironment.getApplication(), config, "u7",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "img").getPath());
        JSONObject json = new JSONObject(ChatUtils.buildUserInfoJson());
        // Platform 1 yields "Deposit" and puts appKey under "order"; productId is what comes back
        // under "phone".
        assertEquals("Deposit", json.getString("fromType"));
        assertEquals("order-9", json.getString("order"));
        assertEquals("u7", json.getString("user_id"));
        assertEquals("138", json.getString("phone"));
        // The version field joins config.version with a second version in parentheses.
        assertEquals("2.0(1.0.0)", json.getString("version"));

        config.platform = 2;
        json = new JSONObject(ChatUtils.buildUserInfoJson());
        // Platform 2 gives "Buy" and omits "order" even though appKey is still set.
        assertEquals("Buy", json.getString("fromType"));
        assertFalse(json.has("order"));

        config.platform = 0;
        config.appKey = null;
        json = new JSONObject(ChatUtils.buildUserInfoJson());
        // Platform 0 gives "Default"; with appKey null there is no "order" either.
        assertEquals("Default", json.getString("fromType"));
        assertFalse(json.has("order"));

        config.platform = 9;
        config.appKey = "order-9";
        json = new JSONObject(ChatUtils.buildUserInfoJson());
        // An unknown platform such as 9 omits both fields, even with appKey set again.
        assertFalse(json.has("fromType"));
        assertFalse(json.has("order"));
    }
}
