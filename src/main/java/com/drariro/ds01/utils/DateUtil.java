package com.drariro.ds01.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Days as yyyy-MM-dd, the form of the DAY column.
 */
public class DateUtil {

    public static String getToday() {
        return getDateByTime(System.currentTimeMillis());
    }

    public static String getDateByTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
