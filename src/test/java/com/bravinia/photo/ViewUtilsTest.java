package com.bravinia.photo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    private static int parsed(String text) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        return ViewUtils.parseTextInt(view);
    }

    @Test
    public void parsingGivesMinusOneForAnythingButDigits() {
        assertEquals(42, ViewUtils.parseIntOrDefault("42"));
        assertEquals(-1, ViewUtils.parseIntOrDefault("-3"));
        assertEquals(-1, ViewUtils.parseIntOrDefault(null));
        assertEquals(-1, ViewUtils.parseIntOrDefault("99999999999"));
        assertEquals(7, parsed("7"));
        assertEquals(-1, parsed(""));
        assertEquals(-1, parsed("7a"));
        assertEquals(-1, ViewUtils.parseTextInt(null));
    }
}
