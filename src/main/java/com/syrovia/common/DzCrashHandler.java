/*
 * Puts a logging step in front of whatever default uncaught-exception handler the process already
 * had. install captures the current default handler and replaces it with the single instance. Each
 * crash is then logged and passed on to the captured handler.
 */
package com.syrovia.common;

/**
 * Logs an uncaught exception before handing it to the handler that was installed before.
 */
public class DzCrashHandler implements Thread.UncaughtExceptionHandler {
    public static final DzLog Log = DzLog.getLog("DzCrashHandler");

    private static DzCrashHandler instance;

    private final Thread.UncaughtExceptionHandler previous;

    private DzCrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void install() {
        if (instance == null) {
            // The previous handler must be read before it is replaced. The null guard above stops
            // a second install from capturing this instance as its own predecessor, which would
            // make it recurse forever.
            instance = new DzCrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("", "Uncaught exception in %s: %s", t.getName(), String.valueOf(e));
        // Previous is null when no default handler existed, and then the exception is only logged.
        if (previous != null) previous.uncaughtException(t, e);
    }
}
