/*
 * Thin wrappers over the default SharedPreferences of APPConstants.appContext. Every call fetches
 * the preferences again, so appContext must be set before the first call.
 */
package com.obbedor.app.core.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用默认 SharedPreferences 的读写。
 */
public class PreferenceUtils {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(APPConstants.appContext);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		// apply updates memory at once and writes to disk in the background, so a following getInt
		// already sees the new value.
		prefs().edit().putInt(key, value).apply();
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}
}
