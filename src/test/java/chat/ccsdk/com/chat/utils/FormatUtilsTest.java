/*
 * Pins the number, currency, percent and date formats, where the count of fraction digits follows
 * the size of the value. It runs on plain JUnit because only JDK formatting is involved.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;
import java.util.TimeZone;

import org.junit.Test;

public class FormatUtilsTest {

    @Test
    public void fractionDigitsFollowTheSize() {
        // Values under 1 keep up to six fraction digits and 12.x up to four with at least two
        // ("12.50"); 1234.567 gets two digits and a grouping comma.
        assertEquals("¥0.123457", FormatUtils.formatCurrency(0.1234567));
        assertEquals("¥12.50", FormatUtils.formatCurrency(12.5));
        assertEquals("¥12.3457", FormatUtils.formatCurrency(12.345678));
        assertEquals("¥1,234.57", FormatUtils.formatCurrency(1234.567));
        assertEquals("-1,234.57", FormatUtils.formatNumber(-1234.567));
        assertEquals("0.50", FormatUtils.formatNumberPlain(0.5));
        // formatCurrencyPlain drops the decimals of a whole value, yet formatNumberPlain still
        // pads 0.5 to two digits.
        assertEquals("¥5", FormatUtils.formatCurrencyPlain(5));
        assertEquals("¥1.2346", FormatUtils.formatCurrencyPlain(1.23456));
    }

    @Test
    public void percentAndRoundingModes() {
        // Positive percentages carry an explicit plus sign, and two fraction digits always show.
        assertEquals("+12.34%", FormatUtils.getPercentFormat().format(0.1234));
        assertEquals("-5.00%", FormatUtils.getPercentFormat().format(-0.05));
        assertEquals("1.99999999", FormatUtils.formatWithRounding(1.999999999, RoundingMode.DOWN));
        // the shared format gets its own rounding back
        assertEquals("2", FormatUtils.getPreciseNumberFormat().format(1.999999999));
    }

    @Test
    public void datesFromSecondsAndMillis() {
        TimeZone zone = TimeZone.getDefault();
        // Fixing the default zone to GMT+8 makes the epoch-based expectations deterministic, and
        // finally restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            // One second after the epoch reads 08:00:01 in GMT+8; formatDate takes milliseconds,
            // so 86400000 is one day later.
            assertEquals("1970-01-01 08:00:01", FormatUtils.formatDateTimeFromSeconds(1));
            assertEquals("1970-01-02", FormatUtils.formatDate(86400000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
