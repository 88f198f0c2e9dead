package com.syrovia.view;

import android.content.Context;

import com.syrovia.common.DzApplication;

/**
 * The application context the printer library shows toasts and reads resources with.
 */
public abstract class DzContext {
    public static Context getApplicationContext() {
        Context context = DzApplication.getContext();
        return context == null ? null : context.getApplicationContext();
    }
}
