/*
 * Turns doubles into currency, grouped-number and percent strings, and epoch-millisecond
 * timestamps into date strings. Some methods build a fresh NumberFormat on each call and pick its
 * maximum fraction digits from the size of the number. Others hand out or use formatters kept in
 * static fields, which are created on first use and reused afterwards. Each shared formatter is
 * one mutable instance, so a setting a caller changes on it applies to every later caller;
 * formatWithRounding puts back what it changes.
 */
package chat.ccsdk.com.chat.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    public static final String TAG = NumberFormat.class.getSimpleName();

    /**
     * 金额格式化
     *
     * @param num
     * @return
     */
    public static String formatCurrency(double num) {
        // Tiers: below 1 in absolute value allows up to 6 fraction digits, below 100 up to 4,
        // anything else 2, and never fewer than 2. So 0.1234567 shows 0.123457, 12.5 shows 12.50
        // and 1234.5678 shows 1,234.57, each with the Chinese currency sign.
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.CHINA);
        // The absolute value lets a negative number pick the same tier as its positive.
        double abs = num < 0 ? -num : num;
        if (abs < 1) {
            currencyInstance.setMaximumFractionDigits(6);
        } else if (abs < 100) {
            currencyInstance.setMaximumFractionDigits(4);
        } else {
            currencyInstance.setMaximumFractionDigits(2);
        }
        currencyInstance.setMinimumFractionDigits(2);
        return currencyInstance.format(num);
    }

    public static String formatWithRounding(double value, RoundingMode mode) {
        NumberFormat numberFormat = getPreciseNumberFormat();

        // The mode holds only for this call and is then put back, so later users of the shared
        // precise format keep the old mode; with RoundingMode.DOWN, 1.123456789 gives 1.12345678.
        RoundingMode backUp = numberFormat.getRoundingMode();
        numberFormat.setRoundingMode(mode);
        String formatted = numberFormat.format(value);
        numberFormat.setRoundingMode(backUp);

        return formatted;
    }

    /**
     * date 是秒作为单位的时间，转成日期
     *
     * @param date
     * @return str
     */
    public static String formatDateTimeFromSeconds(long date) {
        // Seconds are scaled to milliseconds, so 60 becomes 60000.
        return formatDateTime(date * 1000);
    }

    /**
     * Uses Chinese locale case rules; a null string throws NullPointerException.
     */
    public static String upperCase(String string) {
        return string.toUpperCase(Locale.CHINA);
    }

    /**
     * 通用数字格式化。 一般数字，最多显示6位小数。
     *
     * @return 格式化对象
     */
    public static NumberFormat getGeneralNumberFormat() {
        // Created once and then cached, with up to 6 fraction digits and no minimum, so 1234.5
        // gives 1,234.5.
        if (generalNumberFormat == null) {
            synchronized (FormatUtils.class) {
                generalNumberFormat = NumberFormat.getNumberInstance(Locale.CHINA);
                generalNumberFormat.setMaximumFractionDigits(6);
            }
        }
        return generalNumberFormat;
    }

    private static NumberFormat generalNumberFormat;

    /**
     * 带千位分隔符的数字
     *
     * @param num
     * @return
     */
    public static String formatNumber(double num) {
        // Same tiers as formatCurrency, with US grouping and no currency sign.
        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.US);

        double abs = num < 0 ? -num : num;
        if (abs < 1) {
            numberInstance.setMaximumFractionDigits(6);
        } else if (abs < 100) {
            numberInstance.setMaximumFractionDigits(4);
        } else {
            numberInstance.setMaximumFractionDigits(2);
        }
        numberInstance.setMinimumFractionDigits(2);
        return numberInstance.format(num);
    }

    /**
     * 标准日期时间格式化
     *
     * @param date
     * @return
     */
    public static String formatDateTime(long date) {
        // Formats in the default time zone that was in effect when the formatter was first
        // created.
        if (dateTimeFormat == null) {
            synchronized (FormatUtils.class) {
                dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
        }
        return dateTimeFormat.format(new Date(date));
    }

    /**
     * Null until formatDateTime first runs, then reused by every later call.
     */
    private static SimpleDateFormat dateTimeFormat;

    public static String lowerCase(String string) {
        return string.toLowerCase(Locale.CHINA);
    }

    /**
     * 精确数字格式化。 一般数字，最多显示8位小数。
     *
     * @return 大数字格式化对象
     */
    public static NumberFormat getPreciseNumberFormat() {
        // Like the general format but with up to 8 fraction digits; formatWithRounding works on
        // this shared instance.
        if (preciseNumberFormat == null) {
            synchronized (FormatUtils.class) {
                preciseNumberFormat = NumberFormat.getNumberInstance(Locale.CHINA);
                preciseNumberFormat.setMaximumFractionDigits(8);
            }
        }
        return preciseNumberFormat;
    }

    /**
     * 按中文区域格式化的数字
     *
     * @param num
     * @return
     */
    public static String formatNumberPlain(double num) {
        // Same tiers as formatCurrency, with Chinese locale grouping and no currency sign.
        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.CHINA);
        double abs = num < 0 ? -num : num;
        if (abs < 1) {
            numberInstance.setMaximumFractionDigits(6);
        } else if (abs < 100) {
            numberInstance.setMaximumFractionDigits(4);
        } else {
            numberInstance.setMaximumFractionDigits(2);
        }
        numberInstance.setMinimumFractionDigits(2);
        return numberInstance.format(num);
    }

    /**
     * 日期时间格式化(精确到分钟)
     *
     * @param date
     * @return
     */
    public static String formatDateMinute(long date) {
        // Minute precision: the seconds are dropped, not rounded.
        if (dateMinuteFormat == null) {
            synchronized (FormatUtils.class) {
                dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            }
        }
        return dateMinuteFormat.format(new Date(date));
    }

    private static SimpleDateFormat dateMinuteFormat;

    private static NumberFormat preciseNumberFormat;

    /**
     * Up to 2 fraction digits with no minimum, so 3.14159 gives 3.14 and 3.0 gives 3.
     */
    public static NumberFormat getTwoDigitNumberFormat() {
        if (twoDigitNumberFormat == null) {
            synchronized (FormatUtils.class) {
                twoDigitNumberFormat = NumberFormat.getNumberInstance(Locale.CHINA);
                twoDigitNumberFormat.setMaximumFractionDigits(2);
            }
        }
        return twoDigitNumberFormat;
    }

    private static NumberFormat twoDigitNumberFormat;

    /**
     * 最多4位小数的金额
     *
     * @param num
     * @return
     */
    public static String formatCurrencyPlain(double num) {
        // With no minimum digits, 5 shows with no decimals, while 1.23456 shows 1.2346.
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(Locale.CHINA);
        currencyInstance.setMaximumFractionDigits(4);
        currencyInstance.setMinimumFractionDigits(0);
        return currencyInstance.format(num);
    }

    /**
     * 标准日期格式化(无时分秒的)
     *
     * @param date
     * @return
     */
    public static String formatDate(long date) {
        // Year, month and day only, with no time part.
        if (dateFormat == null) {
            synchronized (FormatUtils.class) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            }
        }
        return dateFormat.format(new Date(date));
    }

    private static SimpleDateFormat dateFormat;

    /**
     * 百分比格式化
     *
     * @return
     */
    public static NumberFormat getPercentFormat() {
        // The percent format multiplies by 100 and always shows two fraction digits. The
        // DecimalFormat cast gives positives a "+" prefix, so 0.0123 gives +1.23% while -0.0123
        // gives -1.23%.
        if (percentFormat == null) {
            synchronized (FormatUtils.class) {
                percentFormat = NumberFormat.getPercentInstance(Locale.CHINA);
                percentFormat.setMaximumFractionDigits(2);
                percentFormat.setMinimumFractionDigits(2);
                ((DecimalFormat) percentFormat).setPositivePrefix("+");
            }
        }
        return percentFormat;
    }

    private static NumberFormat percentFormat;

    /**
     * 标准日期格式化(无日)
     *
     * @param date
     * @return
     */
    public static String formatMonth(long date) {
        if (monthFormat == null) {
            synchronized (FormatUtils.class) {
                monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            }
        }
        return monthFormat.format(new Date(date));
    }

    private static SimpleDateFormat monthFormat;

    /**
     * Month, day, hour and minute, with no year.
     */
    public static String formatMonthDayTime(long date) {
        if (monthDayTimeFormat == null) {
            synchronized (FormatUtils.class) {
                monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            }
        }
        return monthDayTimeFormat.format(new Date(date));
    }

    private static SimpleDateFormat monthDayTimeFormat;
}
