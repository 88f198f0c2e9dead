/*
 * Formats and parses dates as text, shifts dates by calendar fields and counts day differences.
 * Parsers turn '/' into '-' and read strictly, so impossible values such as month 13 fail; they
 * return null instead of throwing. Formatters give "" for a null date. Every call builds its own
 * formatter or Calendar, in the device's default time zone.
 */
package com.obbedor.app.core.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具。日期文本格式为 yyyy-MM-dd，日期时间为 yyyy-MM-dd HH:mm:ss；无法解析的文本得到 null。
 */
public class DateUtil {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static String fmt(String pattern, Date date) {
		// Locale.US keeps the digits ASCII whatever the device language is.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** yyyy-MM-dd */
	public static String format(Date date) {
		return date == null ? "" : fmt(DATE, date);
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String formatDateTime(Date date) {
		return date == null ? "" : fmt(DATE_TIME, date);
	}

	/** yyyy-MM-dd 文本转日期；也接受带时间的文本（取日期部分）；无法解析为 null */
	public static Date parseDateStrToDate(String str) {
		if (str == null)
			return null;
		String s = str.trim();
		// Anything past the first ten characters, such as a time part, is dropped before parsing.
		if (s.length() > 10)
			s = s.substring(0, 10);
		try {
			SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.US);
			f.setLenient(false);
			return f.parse(s.replace('/', '-'));
		} catch (ParseException e) {
			return null;
		}
	}

	/** yyyy-MM-dd HH:mm:ss（或带 T、带毫秒、只到分钟）文本转日期；无法解析为 null */
	public static Date parseTimeStrToDate(String str) {
		if (str == null)
			return null;
		String s = str.trim().replace('T', ' ').replace('/', '-');
		int dot = s.indexOf('.');
		// A dot after position 10 starts a fraction of seconds, which is cut off, so text shaped
		// like "yyyy-MM-ddTHH:mm:ss.SSS" becomes "yyyy-MM-dd HH:mm:ss".
		if (dot > 10)
			s = s.substring(0, dot);
		// Longest pattern first: parse accepts trailing text, so trying "yyyy-MM-dd HH:mm" first
		// would silently drop the seconds.
		String[] patterns = {DATE_TIME, "yyyy-MM-dd HH:mm", DATE};
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
				f.setLenient(false);
				return f.parse(s);
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}

	/** 毫秒时间转 yyyy-MM-dd */
	public static String parseLongToDateStr(long time) {
		return fmt(DATE, new Date(time));
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	public static Date addDay(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/** 按日历月加减，月末日期取该月最后一天 */
	public static Date addMonth(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addSeconds(Date date, int seconds) {
		return add(date, Calendar.SECOND, seconds);
	}

	private static long dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// 加上时区偏移后整除，夏令时不影响天数
		return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
	}

	/** 两日期相差的天数（只看日期，end 在 start 之前为负数） */
	public static int daysBetween(Date start, Date end) {
		// Rounding absorbs days of 23 or 25 hours: a 23-hour gap gives 23/24 ≈ 0.96, which rounds
		// to 1.
		return (int) Math.round((dayStart(end) - dayStart(start)) / (double) DAY_MS);
	}

	/** 今天是本月几号 */
	public static int getNowDay() {
		// Day of month in the default time zone, 1 to 31.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/** 一个月前的今天，yyyy-MM-dd */
	public static String getLastMonth() {
		return fmt(DATE, addMonth(new Date(), -1));
	}

	/** 结束日期是否超过开始日期 6 个月 */
	public static boolean getDateMonthDiffMoreThanSix(Calendar start, Calendar end) {
		// The clone keeps the caller's start unchanged; after() is strict, so an end exactly six
		// months later returns false.
		Calendar limit = (Calendar) start.clone();
		limit.add(Calendar.MONTH, 6);
		return end.after(limit);
	}

	/** 年，4 位 */
	public static String getYearFromLongDate(long time) {
		return fmt("yyyy", new Date(time));
	}

	/** 月，2 位 */
	public static String getMonthFromLongDate(long time) {
		return fmt("MM", new Date(time));
	}

	/** 日，2 位 */
	public static String getDayFromLongDate(long time) {
		return fmt("dd", new Date(time));
	}
}
