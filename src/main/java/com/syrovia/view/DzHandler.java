package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main thread, shared by the printer library.
 */
public abstract class DzHandler {
    private static Handler mainHandler;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
