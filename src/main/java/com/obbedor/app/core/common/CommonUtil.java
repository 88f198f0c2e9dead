/*
 * Static checks on user-entered text, plus current date and time as text; each check trims its
 * input and treats null as invalid, and each date call builds its own SimpleDateFormat, so no
 * formatter is shared between threads.
 */
package com.obbedor.app.core.common;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通用校验和当前时间
 */
public class CommonUtil {

	/**
	 * Optional sign, digits, then optionally a dot followed only by zeros; "-3", "3." and "3.00"
	 * pass, while ".5" and "3.05" fail.
	 */
	private static final Pattern INT_PATTERN = Pattern.compile("^[-+]?\\d+(\\.0*)?$");

	/** 中国大陆手机号：1 开头 11 位 */
	private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

	private static final Pattern EMAIL_PATTERN =
			Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/** 是否为整数（"3"、"3.0" 为整数，"3.5" 不是），用于不允许小数的单位 */
	public static boolean checkInt(String value) {
		if (value == null)
			return false;
		return INT_PATTERN.matcher(value.trim()).matches();
	}

	/** 是否为手机号 */
	public static boolean checkMobileNum(String value) {
		// The second digit must be 3 to 9 and exactly nine digits follow it, so "12345678901"
		// fails.
		return value != null && MOBILE_PATTERN.matcher(value.trim()).matches();
	}

	/** 是否为邮箱地址 */
	public static boolean checkEmail(String value) {
		return value != null && EMAIL_PATTERN.matcher(value.trim()).matches();
	}

	/** 当前日期 yyyy-MM-dd */
	public static String getNowDateStr() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getNowTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/** 集合不为 null 且有元素 */
	public static boolean isCollectionNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
