package com.syrovia.common;

import android.util.Log;

/**
 * Tagged log of the printer library. A message is either plain text or a format with arguments
 * (String.format); the first argument of the format form is a prefix put before the message.
 */
public class DzLog {
    private static int defaultLevel = Log.INFO;

    private final String tag;

    protected DzLog(String tag) {
        this.tag = tag;
    }

    public static DzLog getLog(String tag) {
        return new DzLog(tag);
    }

    /**
     * Sets the level from the application's debug flag: debug builds log everything.
     */
    public static void initDefaultLogLevel() {
        defaultLevel = DzApplication.isDebuggable() ? Log.VERBOSE : Log.INFO;
    }

    public boolean vEnabled() {
        return defaultLevel <= Log.VERBOSE;
    }

    public boolean dEnabled() {
        return defaultLevel <= Log.DEBUG;
    }

    public void v(String msg) { print(Log.VERBOSE, msg); }
    public void d(String msg) { print(Log.DEBUG, msg); }
    public void i(String msg) { print(Log.INFO, msg); }
    public void w(String msg) { print(Log.WARN, msg); }
    public void e(String msg) { print(Log.ERROR, msg); }

    public void v(String prefix, String format, Object... args) { print(Log.VERBOSE, format(prefix, format, args)); }
    public void d(String prefix, String format, Object... args) { print(Log.DEBUG, format(prefix, format, args)); }
    public void i(String prefix, String format, Object... args) { print(Log.INFO, format(prefix, format, args)); }
    public void w(String prefix, String format, Object... args) { print(Log.WARN, format(prefix, format, args)); }
    public void e(String prefix, String format, Object... args) { print(Log.ERROR, format(prefix, format, args)); }

    private static String format(String prefix, String format, Object... args) {
        String msg = format;
        if (format != null && args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (Exception e) {
                msg = format;
            }
        }
        return (prefix == null || prefix.length() == 0) ? msg : prefix + ": " + msg;
    }

    private void print(int level, String msg) {
        if (level >= defaultLevel) {
            Log.println(level, tag, msg == null ? "null" : msg);
        }
    }
}
