/*
 * Turns Date values or epoch milliseconds into display strings and parses such strings back into
 * Dates. Named patterns live in the TimeFormat enum, each holding one shared SimpleDateFormat.
 * Because that class keeps mutable state, every format or parse on a shared instance runs inside a
 * synchronized block on it. Custom pattern strings get a fresh formatter on each call. Failures
 * are logged and returned as null rather than thrown, and the default pattern shows date and time
 * to the second.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 时间控件 */
@SuppressWarnings("UnusedDeclaration")
@SuppressLint("SimpleDateFormat")
public class DzTime {
    public static final DzLog Log = DzLog.getLog("DzCommon");

    /** 得到当前显示时间到秒 */
    public static String getShownNowTime() {
        return getShownTime(new Date());
    }

    /** 得到当前显示时间, 可指定格式 */
    public static String getShownNowTime(TimeFormat newTimeFormat) {
        return getShownTime(new Date(), newTimeFormat);
    }

    /** 得到显示时间到秒 */
    public static String getShownTime(Date date) {
        return getShownTime(date, TimeFormat.Second);
    }

    /** 得到显示时间, 可指定格式 */
    public static String getShownTime(Date date, TimeFormat newTimeFormat) {
        if (date != null) {
            try {
                synchronized (newTimeFormat.timeFormat) {
                    return newTimeFormat.timeFormat.format(date);
                }
            } catch (Exception e) {
                Log.e("", "DzTime.getShownTime(%s, %s) failed for %s", date, newTimeFormat.toString(), e.toString());
            }
        }

        return null;
    }

    /** 得到显示时间到秒 */
    public static String getShownTime(long date) {
        return getShownTime(date, TimeFormat.Second);
    }

    /** 得到显示时间, 可指定格式 */
    public static String getShownTime(long date, TimeFormat newTimeFormat) {
        // date is milliseconds since the epoch, rendered in the formatter's default time zone.
        return getShownTime(new Date(date), newTimeFormat);
    }

    /** 得到显示时间, 可指定格式 */
    public static String getShownTime(Date date, String newTimeFormat) {
        if (date != null) {
            try {
                // An invalid pattern makes the constructor throw IllegalArgumentException, which
                // is caught and logged, and the method returns null.
                SimpleDateFormat timeFormat = new SimpleDateFormat(newTimeFormat);

                return timeFormat.format(date);
            } catch (Exception e) {
                Log.e("", "DzTime.getShownTime(%s, %s) failed for %s", date, newTimeFormat, e.toString());
            }
        }

        return null;
    }

    /** 将"yyyy-MM-dd HH:mm:ss"格式的字符串变成Date格式 */
    public static Date valueOf(String s) {
        return valueOf(s, TimeFormat.Second);
    }

    /** 将可指定格式的字符串变成Date格式 */
    public static Date valueOf(String s, TimeFormat newTimeFormat) {
        Date date = null;

        // Null or empty s returns null without logging.
        if (!TextUtils.isEmpty(s)) {
            try {
                synchronized (newTimeFormat.timeFormat) {
                    // parse reads from the start of s and may leave trailing text unread. The
                    // default lenient mode also lets out-of-range fields such as month 13 roll
                    // over.
                    date = newTimeFormat.timeFormat.parse(s);
                }
            } catch (Exception e) {
                Log.e("", "DzTime.valueOf(%s, %s) failed for %s", s, newTimeFormat.toString(), e.toString());
            }
        }

        return date;
    }

    /** 将可指定格式的字符串变成Date格式 */
    public static Date valueOf(String s, String newTimeFormat) {
        Date date = null;

        if (!TextUtils.isEmpty(s)) {
            try {
                SimpleDateFormat timeFormat = new SimpleDateFormat(newTimeFormat);
                date = timeFormat.parse(s);
            } catch (Exception e) {
                Log.e("", "DzTime.valueOf(%s, %s) failed for %s", s, newTimeFormat, e.toString());
            }
        }

        return date;
    }

    public enum TimeFormat {
        Year("yyyy") {
        },
        Month("yyyy-MM") {
        },
        Day("yyyy-MM-dd") {
        },
        Minute("yyyy-MM-dd HH:mm") {
        },
        Second("yyyy-MM-dd HH:mm:ss") {
        },
        MilliSecond("yyyy-MM-dd HH:mm:ss.SSS") {
        },;

        /**
         * Public and shared across threads; code using it directly should lock on it as this class
         * does.
         */
        public final SimpleDateFormat timeFormat;

        TimeFormat(String format) {
            this.timeFormat = new SimpleDateFormat(format);
        }

        @Override
        public String toString() {
            // Returns the pattern, e.g. "yyyy-MM-dd" for Day, which is what the log messages show.
            return timeFormat.toPattern();
        }
    }
}
