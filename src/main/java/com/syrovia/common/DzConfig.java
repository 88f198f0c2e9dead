package com.syrovia.common;

import com.syrovia.view.DzResource;

/**
 * Switches of the printer library, kept as string resources ("true"/"false", "1"/"0"; any other text gives the default).
 */
public abstract class DzConfig {
    public static boolean getBool(int resId) {
        return getBool(resId, false);
    }

    public static boolean getBool(int resId, boolean defValue) {
        try {
            String value = DzResource.getString(resId);
            if (value == null || value.trim().length() == 0) return defValue;
            value = value.trim();
            if ("true".equalsIgnoreCase(value) || "1".equals(value)) return true;
            if ("false".equalsIgnoreCase(value) || "0".equals(value)) return false;
            return defValue;
        } catch (Throwable e) {
            return defValue;
        }
    }
}
