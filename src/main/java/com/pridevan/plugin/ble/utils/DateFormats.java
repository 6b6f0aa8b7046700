/*
 * Holds a shared time-of-day pattern with milliseconds, for example 09:05:07.042.
 */
package com.pridevan.plugin.ble.utils;

import java.text.SimpleDateFormat;

public abstract class DateFormats {
    /**
     * Time of day of an action log row; the log file itself is per day.
     */
    public static final SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
}
