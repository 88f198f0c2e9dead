/*
 * Reads the application's Resources through DzContext and resolves string ids from them. Each
 * method returns null instead of failing while no application context is available, so callers
 * must check the result for null.
 */
package com.syrovia.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resources of the application the printer library runs in.
 */
public abstract class DzResource {
    public static Resources getAppResources() {
        Context context = DzContext.getApplicationContext();
        return context == null ? null : context.getResources();
    }

    public static String getString(int resId) {
        Resources res = getAppResources();
        return res == null ? null : res.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        Resources res = getAppResources();
        return res == null ? null : res.getString(resId, formatArgs);
    }
}
