package com.obbedor.app.core.views;

import android.util.AttributeSet;

/**
 * Reads the custom form attributes (declare-styleable "Form", app namespace) of a layout tag by
 * attribute name. A missing attribute, or a null AttributeSet (a view built in code), gives the
 * default.
 */
public class StyleableUtil {

	/** The namespace layouts use for the app's own attributes. */
	public static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

	/**
	 * The raw value of the named attribute, or null. Attributes of the android namespace are
	 * skipped, so "app:text" is found but "android:text" is not.
	 */
	private static String getValue(AttributeSet attrs, String name) {
		if (attrs == null || name == null)
			return null;
		String value = attrs.getAttributeValue(NAMESPACE, name);
		if (value != null)
			return value;
		// Compiled layouts may carry the package namespace instead of res-auto; match by name.
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			if (!name.equals(attrs.getAttributeName(i)))
				continue;
			int resId = attrs.getAttributeNameResource(i);
			// Framework attribute ids start with 0x01.
			if (resId != 0 && (resId >>> 24) == 0x01)
				continue;
			return attrs.getAttributeValue(i);
		}
		return null;
	}

	/** The attribute as text; null when it is not set. */
	public static String getString(AttributeSet attrs, String name) {
		return getValue(attrs, name);
	}

	/** "true"/"false" (any case) or a number (non-zero is true); anything else gives the default. */
	public static boolean getBoolean(AttributeSet attrs, String name, boolean defaultValue) {
		String value = getValue(attrs, name);
		if (value == null)
			return defaultValue;
		value = value.trim();
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		try {
			return Integer.parseInt(value) != 0;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The attribute as a whole number (decimal or 0x hex); unset or not a number gives the default. */
	public static int getInt(AttributeSet attrs, String name, int defaultValue) {
		String value = getValue(attrs, name);
		if (value == null)
			return defaultValue;
		value = value.trim();
		try {
			if (value.startsWith("0x") || value.startsWith("0X"))
				return (int) Long.parseLong(value.substring(2), 16);
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
