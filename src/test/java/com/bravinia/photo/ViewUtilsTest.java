package com.bravinia.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Checks that ViewUtils' number parsing returns -1 for anything but plain non-negative digits
 * within int range, and that toggleExpand animates a shown view down to height 0 and hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    /**
     * Parses the text of a real TextView through parseTextInt.
     */
    private static int parsed(String text) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        return ViewUtils.parseTextInt(view);
    }

    @Test
    public void parsingGivesMinusOneForAnythingButDigits() {
        assertEquals(42, ViewUtils.parseIntOrDefault("42"));
        // The minus sign makes the text invalid, so -1 rather than -3.
        assertEquals(-1, ViewUtils.parseIntOrDefault("-3"));
        assertEquals(-1, ViewUtils.parseIntOrDefault(null));
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647), so -1.
        assertEquals(-1, ViewUtils.parseIntOrDefault("99999999999"));
        assertEquals(7, parsed("7"));
        assertEquals(-1, parsed(""));
        assertEquals(-1, parsed("7a"));
        // A null view gives -1 as well.
        assertEquals(-1, ViewUtils.parseTextInt(null));
    }

    @Test
    public void toggleExpandCollapsesAVisibleView() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView v = new TextView(a);
        v.setText("row");
        // Full width and 100 px high, so there is a visible height to collapse.
        a.setContentView(v, new ViewGroup.LayoutParams(-1, 100));
        shadowOf(Looper.getMainLooper()).idle();
        ViewUtils.toggleExpand(v);
        // Advancing one second of looper time lets the collapse animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, v.getLayoutParams().height);
        assertEquals(View.GONE, v.getVisibility());
    }
}
