package com.bravinia.photo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

  /**
   * Formats a time in millis with the given SimpleDateFormat pattern, in the default time zone.
   */
  public static String format(long millis, String pattern) {
    // A new formatter per call, because SimpleDateFormat instances must not be shared between
    // threads.
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
  }
}
