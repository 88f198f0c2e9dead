/*
 * Converts between display text and numbers, dates and JSON for amounts, quantities and stock
 * counts. Most numeric entry points go through toDecimal, which strips thousands commas, yen signs
 * and 元 with cleanNumber and reads the rest as a BigDecimal, turning empty or unparseable input
 * into zero. The formatting helpers then round that BigDecimal HALF_UP and either keep a fixed
 * scale or strip trailing zeros with plain. Date helpers try a fixed list of patterns in order.
 * The JSON helpers convert nested Maps and Lists recursively. The only shared state is the
 * synchronized cache that strToDouble uses to return shared Double objects.
 */
package com.obbedor.app.core.common;

import com.obbedor.app.core.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 字符串、数字（金额/数量）、日期文本与 JSON 的转换工具。
 * 金额与数量文本中的千分位逗号、货币符号在解析时忽略；无法解析的数字按 0 处理。
 */
public class StringUtil {

	/**
	 * Allows an optional leading minus and an optional fraction, but not a bare dot: "-1.5"
	 * matches, while ".5" and "5." do not. The input validators match these patterns against
	 * cleanNumber output, not against the raw text.
	 */
	private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");
	private static final Pattern NUMBER_NON_NEGATIVE = Pattern.compile("^\\d+(\\.\\d+)?$");
	/**
	 * Allows at most two decimals: "1.23" matches and "1.234" does not.
	 */
	private static final Pattern NUMBER_NON_NEGATIVE_TWO = Pattern.compile("^\\d+(\\.\\d{1,2})?$");
	private static final Pattern NUMBER_TWO = Pattern.compile("^-?\\d+(\\.\\d{1,2})?$");
	private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");
	private static final Pattern BARCODE = Pattern.compile("^[0-9A-Za-z\\-]{1,50}$");
	private static final Pattern SERIAL_NO = Pattern.compile("^[0-9A-Za-z\\-_]{1,50}$");
	/**
	 * Matches either 11 digits starting with 1, or an optional area code (0 and 2 to 3 digits,
	 * with an optional hyphen), then 7 to 8 digits, then an optional extension of a hyphen and 1
	 * to 6 digits.
	 */
	private static final Pattern TELEPHONE = Pattern.compile("^(1\\d{10}|(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?)$");
	private static final Pattern LOGIN_NAME = Pattern.compile("^[A-Za-z0-9_]{4,20}$");
	private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");

	// ---------------------------------------------------------------- 空值

	/** null、空白或文本 "null" 为空 */
	public static boolean isStringEmpty(Object str) {
		// JSONObject.NULL is caught by identity before toString is called.
		if (str == null || str == JSONObject.NULL)
			return true;
		String s = str.toString().trim();
		// The text is trimmed, so "  " and " null " count as empty. The comparison is
		// case-sensitive, so "NULL" does not.
		return s.length() == 0 || "null".equals(s);
	}

	public static boolean isStringNotEmpty(Object str) {
		return !isStringEmpty(str);
	}

	/** 空值（含 "null"）转为 "" */
	public static String replaceNullStr(Object str) {
		// When the value is not empty, its toString is returned untrimmed; trimming only applies
		// to the emptiness test.
		return isStringEmpty(str) ? "" : str.toString();
	}

	/** 空值（含 "null"）转为 defaultStr */
	public static String replaceNullStr(Object str, String defaultStr) {
		return isStringEmpty(str) ? defaultStr : str.toString();
	}

	// ---------------------------------------------------------------- 数字解析

	/** 去掉千分位逗号、货币符号、空白与“元” */
	private static String cleanNumber(Object value) {
		if (isStringEmpty(value))
			return "";
		// Only commas, both yen sign forms and 元 are removed. For example "¥1,234.50元" becomes
		// "1234.50". Any other character stays and makes the later BigDecimal parse fail.
		return value.toString().replace(",", "").replace("¥", "").replace("￥", "").replace("元", "").trim();
	}

	private static BigDecimal toDecimal(Object value) {
		// A BigDecimal is returned as is, keeping its scale.
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return BigDecimal.ZERO;
			// Going through Double.toString gives the shortest decimal text, so 0.1 becomes
			// exactly 0.1 and not the long binary expansion.
			return new BigDecimal(Double.toString(d));
		}
		String s = cleanNumber(value);
		if (s.length() == 0)
			return BigDecimal.ZERO;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			// Text such as "abc" or "1.2.3" falls back to zero, so callers cannot tell bad input
			// apart from a real 0.
			return BigDecimal.ZERO;
		}
	}

	/** 最近用过的数值对象，strToDouble 对相等的数返回同一个 Double 对象 */
	private static final Map<Double, Double> CANONICAL = new java.util.LinkedHashMap<Double, Double>(256, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Double, Double> eldest) {
			return size() > 1024;
		}
	};

	/**
	 * 文本转数字，空或无法解析为 0。相等的数得到同一个 Double 对象，
	 * 所以两个结果用 == 比较时按数值比较（"3" 与 "3.0" 相等）。
	 */
	public static Double strToDouble(Object str) {
		// Boxing creates a new Double; the lookup below swaps it for the first object stored for
		// an equal value.
		Double value = toDecimal(str).doubleValue();
		// The lock is needed because, in an access-ordered LinkedHashMap, even get changes the
		// internal order.
		synchronized (CANONICAL) {
			// Keys compare with Double.equals. "3" and "3.0" both give 3.0 and therefore the same
			// object, but 0.0 and -0.0 are different keys.
			Double known = CANONICAL.get(value);
			if (known != null)
				return known;
			CANONICAL.put(value, value);
			return value;
		}
	}

	/** 同 strToDouble，返回基本类型 */
	public static double doubleStrToDouble(Object str) {
		// This skips the cache, since sharing objects does not matter for a primitive result.
		return toDecimal(str).doubleValue();
	}

	/** 文本转整数（小数部分舍去），空或无法解析为 0 */
	public static int StringToInt(Object str) {
		// intValue truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3. For numbers beyond
		// int range it keeps only the low-order 32 bits of the integer part.
		return toDecimal(str).intValue();
	}

	/** 数量转文本，整数不带小数点，如 3.0 -> "3"，2.5 -> "2.5" */
	public static String intToString(double value) {
		return doubleToString(value);
	}

	/** 整数文本（可带负号） */
	public static boolean isDigit(String str) {
		// The text is trimmed first, so " -12 " passes; "1.0" fails because no dot is allowed.
		return str != null && INTEGER.matcher(str.trim()).matches();
	}

	/** 是否为整数值 */
	public static boolean isInteger(double d) {
		// NaN fails the equality test on its own. Infinity has to be excluded explicitly, because
		// rint(Infinity) equals Infinity.
		return d == Math.rint(d) && !Double.isInfinite(d);
	}

	/** 非空且不为 0 */
	public static boolean isNotZero(Object str) {
		// "0.00" gives false, and so does "abc", because it parses to zero.
		return isStringNotEmpty(str) && toDecimal(str).signum() != 0;
	}

	// ---------------------------------------------------------------- 精确运算

	public static double add(double v1, double v2) {
		// Going through decimal text avoids binary error: add(0.1, 0.2) gives 0.3 rather than
		// 0.30000000000000004. sub and mul below work the same way.
		return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	public static double sub(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	public static double mul(double v1, double v2) {
		return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/** 除法，保留 10 位小数；除数为 0 时为 0 */
	public static double div(double v1, double v2) {
		// This test also matches -0.0, so any zero divisor returns 0 instead of throwing
		// ArithmeticException.
		if (v2 == 0)
			return 0;
		// The quotient is rounded to 10 decimals HALF_UP, so div(1, 3) gives 0.3333333333.
		return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), 10, RoundingMode.HALF_UP).doubleValue();
	}

	// ---------------------------------------------------------------- 数字格式化

	private static String plain(BigDecimal d) {
		// A zero of any scale is returned as "0". For other values, toPlainString keeps the
		// stripped result out of exponent form, so 1000 stays "1000" instead of "1E+3".
		BigDecimal s = d.stripTrailingZeros();
		if (s.signum() == 0)
			return "0";
		return s.toPlainString();
	}

	private static String fixed(Object value, int digits) {
		// A negative digits is treated as 0. The result keeps exactly that many decimals, so 2.5
		// with 2 gives "2.50".
		return toDecimal(value).setScale(Math.max(0, digits), RoundingMode.HALF_UP).toPlainString();
	}

	/** 去掉多余的 0，如 12.50 -> 12.5，3.0 -> 3 */
	public static String doubleToString(double d) {
		// Rounding to 8 decimals first removes floating noise, so 1.23456789012 gives
		// "1.23456789". The zeros are then stripped, so 3.0 gives "3".
		return plain(new BigDecimal(Double.toString(d)).setScale(8, RoundingMode.HALF_UP));
	}

	/** 最多 4 位小数，去掉多余的 0 */
	public static String doubleToString4(double d) {
		return plain(new BigDecimal(Double.toString(d)).setScale(4, RoundingMode.HALF_UP));
	}

	/** 至少 2 位、最多 4 位小数，如 1 -> 1.00，1.23456 -> 1.2346 */
	public static String doubleToString2Or3Or4(double d) {
		// The value is rounded HALF_UP to 4 decimals before formatting, because DecimalFormat
		// rounds HALF_EVEN by default. The pattern "0.00##" then prints two to four decimals.
		return new DecimalFormat("0.00##").format(new BigDecimal(Double.toString(d)).setScale(4, RoundingMode.HALF_UP));
	}

	/** 固定 digits 位小数 */
	public static String doubleToStr(double d, int digits) {
		return fixed(d, digits);
	}

	/** 数量：最多 digits 位小数（四舍五入），去掉多余的 0 */
	public static String doubleToStringForCount(double d, int digits) {
		return formatCount(d, digits);
	}

	/** 数量：最多 digits 位小数（四舍五入），去掉多余的 0；空为 "0" */
	public static String formatCount(Object count, int digits) {
		// For example, 2.345 with 2 digits rounds to 2.35 and gives "2.35", while "3.10" with 2
		// digits gives "3.1". Empty input gives "0".
		return plain(toDecimal(count).setScale(Math.max(0, digits), RoundingMode.HALF_UP));
	}

	/** 保留 digits 位小数（四舍五入），去掉多余的 0 */
	public static String roundReturnString(double d, int digits) {
		return formatCount(d, digits);
	}

	/** 数字文本去掉多余的 0，如 "3.000" -> "3"；空为 "0" */
	public static String doubleStrToStr(Object str) {
		return plain(toDecimal(str));
	}

	/** 取整数部分文本，如 "3.5" -> "3"；空为 "" */
	public static String doubleStrToIntStr(String str) {
		if (isStringEmpty(str))
			return "";
		String s = str.trim();
		int dot = s.indexOf('.');
		// This only slices the text and never rounds it. ".5" gives "0", "-3.5" gives "-3", and
		// text without a dot, even "abc", is returned trimmed and unchanged.
		return dot < 0 ? s : (dot == 0 ? "0" : s.substring(0, dot));
	}

	/** 库存数量文本：去掉多余的 0，空为 "0" */
	public static String getStockCount(String count) {
		return plain(toDecimal(count));
	}

	/** 数量显示：去掉多余的 0 */
	public static String parseCountView(Object count) {
		return plain(toDecimal(count));
	}

	/** 数量显示：去掉多余的 0 */
	public static String parseCountToStr(Object count) {
		return plain(toDecimal(count));
	}

	/**
	 * 按单位显示数量：可小数的单位（isDecimal 为 "1"/true）保留 digits 位小数，否则按整数（四舍五入）显示。
	 */
	public static String getCountByUnit(Object count, Object isDecimal, int digits) {
		// When the unit is not decimal, digits becomes 0 and the count is rounded HALF_UP, so 2.5
		// is shown as "3".
		return formatCount(count, isDecimalUnit(isDecimal) ? digits : 0);
	}

	private static boolean isDecimalUnit(Object isDecimal) {
		if (isDecimal instanceof Boolean)
			return (Boolean) isDecimal;
		if (isDecimal == null)
			return false;
		String s = isDecimal.toString().trim();
		// Only "1" or "true" (in any case) count as decimal. A Double 1.0 prints as "1.0" and
		// therefore counts as not decimal, while an Integer 1 counts as decimal.
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/**
	 * 多单位库存显示：count 为主单位数量，unitRatio 为辅单位折合主单位数，
	 * 显示为“n 辅单位 m 主单位”，如比率 12、数量 30 显示 2箱6个；比率不大于 1 时只显示主单位数量。
	 */
	public static String getMultiUnitCount(Object unitRatio, String mainUnitName, String unitName, Object count, Object isDecimal, int digits) {
		BigDecimal ratio = toDecimal(unitRatio);
		BigDecimal total = toDecimal(count);
		String main = replaceNullStr(mainUnitName);
		String unit = replaceNullStr(unitName);
		int scale = isDecimalUnit(isDecimal) ? digits : 0;
		// A ratio of one or less, including an empty ratio that parses to 0, skips the split,
		// which also keeps the divide below away from zero.
		if (ratio.compareTo(BigDecimal.ONE) <= 0)
			return formatCount(total, digits) + main;
		boolean negative = total.signum() < 0;
		BigDecimal abs = total.abs();
		// The split works on the absolute value and adds the sign once. With ratio 12: count 30
		// gives whole 2 and rest 6 ("2箱6个"), -30 gives "-2箱6个", 12 gives "1箱", 5 gives "5个", and 0
		// gives "0" plus the main unit.
		BigDecimal whole = abs.divide(ratio, 0, RoundingMode.DOWN);
		BigDecimal rest = abs.subtract(whole.multiply(ratio));
		String sign = negative ? "-" : "";
		StringBuilder sb = new StringBuilder(sign);
		if (whole.signum() != 0)
			sb.append(plain(whole)).append(unit);
		if (rest.signum() != 0 || whole.signum() == 0)
			sb.append(formatCount(rest, Math.max(scale, digits))).append(main);
		return sb.toString();
	}

	/** 输入的小数位数是否超过设置的位数 */
	public static boolean isCountDecimalDigitsOverSetting(String count, int digits) {
		if (count == null)
			return false;
		int dot = count.indexOf('.');
		// This counts the characters after the first dot. "1.234" with 2 digits gives 3 > 2, so
		// the result is true. Text without a dot is never over.
		return dot >= 0 && count.length() - dot - 1 > digits;
	}

	/** 截掉超过设置位数的小数（不四舍五入），位数为 0 时去掉小数点 */
	public static String formatCountWhichDecimalDigitsOverSetting(String count, int digits) {
		if (!isCountDecimalDigitsOverSetting(count, digits))
			return count;
		int dot = count.indexOf('.');
		// The extra decimals are cut off without rounding: "1.239" with 2 digits gives "1.23", and
		// with 0 digits gives "1".
		return digits <= 0 ? count.substring(0, dot) : count.substring(0, dot + 1 + digits);
	}

	// ---------------------------------------------------------------- 金额

	/** 编辑框中的金额：固定 digits 位小数，不带千分位；空为 "" */
	public static String parseMoneyEdit(Object money, int digits) {
		if (isStringEmpty(money))
			return "";
		return fixed(money, digits);
	}

	/** 显示用金额：固定 digits 位小数，不带千分位；空为 0 */
	public static String parseMoneyView(Object money, int digits) {
		return fixed(money, digits);
	}

	/** 显示用金额：千分位、固定 digits 位小数，如 1,234.50 */
	public static String parseMoneySplitView(Object money, int digits) {
		// For 2 digits the pattern is "#,##0.00", so 1234.5 gives "1,234.50". HALF_UP replaces
		// DecimalFormat's default HALF_EVEN. Grouping and decimal symbols follow the default
		// locale.
		StringBuilder pattern = new StringBuilder("#,##0");
		if (digits > 0) {
			pattern.append('.');
			for (int i = 0; i < digits; i++)
				pattern.append('0');
		}
		DecimalFormat df = new DecimalFormat(pattern.toString());
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(toDecimal(money));
	}

	/** 千分位金额，按当前金额小数位数 */
	public static String parseMoneySplitView(Object money) {
		// MoneyDecimalDigits is read on every call, so changes to it apply right away.
		return parseMoneySplitView(money, BaseActivity.MoneyDecimalDigits);
	}

	/** 千分位金额（编辑框用）；空为 "" */
	public static String parseMoneySplitEdit(Object money, int digits) {
		if (isStringEmpty(money))
			return "";
		return parseMoneySplitView(money, digits);
	}

	/** 去掉千分位与货币符号，如 "¥1,234.50" -> "1234.50" */
	public static String parseMoneyStrToDecimal(Object money) {
		return cleanNumber(money);
	}

	/** 只留数字、小数点和负号（去掉 元/角/分、货币符号、千分位等） */
	public static String filterYJF(Object str) {
		if (str == null)
			return "";
		// Every other character is dropped, letters included, so "-¥1,2.3元" gives "-12.3".
		// Repeated dots or minus signs are kept as they are.
		return str.toString().replaceAll("[^0-9.\\-]", "");
	}

	/** 金额（元）转为分的整数文本，如 "12.5" -> "1250" */
	public static String parsePayAmountToIntStr(Object amount) {
		// Amounts are moved two places right and then rounded HALF_UP: "12.5" gives "1250",
		// "0.005" gives "1", and empty input gives "0".
		return toDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	// ---------------------------------------------------------------- 输入校验

	/** 非负数（可为 0） */
	public static boolean isInputNumberAllowZero(Object str) {
		// Because cleaning comes first, "1,234.5" and "¥12" pass. Empty input cleans to "" and
		// fails.
		return str != null && NUMBER_NON_NEGATIVE.matcher(cleanNumber(str)).matches();
	}

	/** 非负数，最多两位小数 */
	public static boolean isInputNumberAllowZeroTwoDecimal(Object str) {
		return str != null && NUMBER_NON_NEGATIVE_TWO.matcher(cleanNumber(str)).matches();
	}

	/** 数字，可为负数 */
	public static boolean isInputNumberAllowNegative(Object str) {
		return str != null && NUMBER.matcher(cleanNumber(str)).matches();
	}

	/** 数字，可为负数，最多两位小数 */
	public static boolean isInputNumberAllowNegativeTwoDecimal(Object str) {
		return str != null && NUMBER_TWO.matcher(cleanNumber(str)).matches();
	}

	/** 条码：字母、数字、短横线，1-50 位 */
	public static boolean isBarcodeFormat(String str) {
		return str != null && BARCODE.matcher(str).matches();
	}

	/** 编号/序列号：字母、数字、短横线、下划线，1-50 位 */
	public static boolean isSerialNoFormat(String str) {
		return str != null && SERIAL_NO.matcher(str).matches();
	}

	/** 手机或固定电话号码 */
	public static boolean isTelphoneNumb(String str) {
		return str != null && TELEPHONE.matcher(str.trim()).matches();
	}

	/** 登录名：字母、数字、下划线，4-20 位 */
	public static boolean isUserLoginName(String str) {
		return str != null && LOGIN_NAME.matcher(str).matches();
	}

	/** 密码：6-20 位非空白字符 */
	public static boolean isUserPassword(String str) {
		return str != null && PASSWORD.matcher(str).matches();
	}

	// ---------------------------------------------------------------- 列表取值

	/** 各价格中的最小值（空项忽略，全空为 0） */
	public static double getMinData(List<String> data) {
		// A null min means nothing has been seen yet, which separates an all-empty list (result 0)
		// from a real first value.
		Double min = null;
		for (String s : data) {
			if (isStringEmpty(s))
				continue;
			double d = strToDouble(s);
			if (min == null || d < min)
				min = d;
		}
		return min == null ? 0 : min;
	}

	/** 各价格中的最大值（空项忽略，全空为 0） */
	public static double getMaxData(List<String> data) {
		Double max = null;
		for (String s : data) {
			if (isStringEmpty(s))
				continue;
			double d = strToDouble(s);
			if (max == null || d > max)
				max = d;
		}
		return max == null ? 0 : max;
	}

	/** 是否全部为 0（或空） */
	public static boolean checkIsAllDataZero(List<String> data) {
		for (String s : data) {
			// strToDouble returns a Double that is unboxed for this test, so empty or unparseable
			// items count as zero. An empty list gives true.
			if (strToDouble(s) != 0)
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- 文本

	/** 用逗号连接，前一段为空时直接取后一段 */
	public static String joinStr(String first, String second) {
		// When first is empty, the result is second, or "" when second is also empty. Non-empty
		// parts are joined untrimmed.
		if (isStringEmpty(first))
			return replaceNullStr(second);
		if (isStringEmpty(second))
			return first;
		return first + "," + second;
	}

	/** 超过 maxLength 个字符时截断并加 "..." */
	public static String ellipsisString(String str, int maxLength) {
		if (str == null)
			return "";
		// Length is counted in UTF-16 chars, so a truncated result is maxLength + 3 long.
		return str.length() > maxLength ? str.substring(0, maxLength) + "..." : str;
	}

	/** 去掉字母、数字、汉字以外的字符 */
	public static String replaceOtherChar(String str) {
		if (str == null)
			return "";
		return str.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "");
	}

	/** 汉字拼音首字母（大写），其他字符原样保留 */
	public static String getFirstPinYin(String str) {
		return PinYin.getFirstPinYin(str);
	}

	/** 读取输入流全部内容（UTF-8）；出错时返回已读到的内容 */
	public static String inputStream2String(InputStream in) {
		// The stream is read to its end but not closed here; the caller still owns it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null)
			return "";
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} catch (IOException e) {
			// The loop stops on the error, and the bytes read so far stay in out.
			LogUtil.e("StringUtil", "inputStream2String: " + e);
		}
		try {
			// The bytes are decoded as UTF-8. The catch covers UnsupportedEncodingException, which
			// is an IOException, and falls back to the platform charset.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return out.toString();
		}
	}

	// ---------------------------------------------------------------- 日期文本

	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy-MM-dd"};

	/**
	 * This returns null for empty or unrecognised text. Callers then show the original text.
	 */
	private static Date parseAnyDate(String str) {
		if (isStringEmpty(str))
			return null;
		String s = str.trim();
		// This handles the "/Date(ms)/" form. Every character except digits and minus signs is
		// removed, and what is left is read as epoch milliseconds.
		if (s.startsWith("/Date(")) {
			String ms = s.replaceAll("[^0-9\\-]", "");
			try {
				return new Date(Long.parseLong(ms));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// A dot after position 10 is taken as a fraction of seconds and cut off, together with
		// anything after it. A dot inside the date part, at position 4 or 7, is left alone.
		int dot = s.indexOf('.');
		if (dot > 10)
			s = s.substring(0, dot);
		// The order matters: SimpleDateFormat.parse(String) accepts a matching prefix and ignores
		// trailing text. If "yyyy-MM-dd" were tried first, a full date-time would parse with its
		// time silently dropped.
		for (String p : DATE_PATTERNS) {
			try {
				// A new formatter is created on every try because SimpleDateFormat is not
				// thread-safe. Parsing uses the default time zone.
				SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them over.
				f.setLenient(false);
				return f.parse(s);
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}

	/** 日期时间文本转为 yyyy-MM-dd HH:mm 显示；无法解析时原样返回 */
	public static String formatDateTime(Object str) {
		if (str instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format((Date) str);
		String s = replaceNullStr(str);
		Date d = parseAnyDate(s);
		// Unparseable text is returned unchanged, and empty input gives "".
		return d == null ? s : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d);
	}

	/** 日期时间文本转为 yyyy-MM-dd；无法解析时原样返回 */
	public static String formatDateTimeStr(String str) {
		String s = replaceNullStr(str);
		Date d = parseAnyDate(s);
		return d == null ? s : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
	}

	/** yyyy-MM-dd */
	public static String toDateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String toDateTimeStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * 按精度格式化：precision 不大于 10 为 yyyy-MM-dd，不大于 16 为 yyyy-MM-dd HH:mm，其余为 yyyy-MM-dd HH:mm:ss。
	 */
	public static String toDateTimeStr(Date date, int precision) {
		// The thresholds are the text lengths of the formats: 10 for "yyyy-MM-dd" and 16 for
		// "yyyy-MM-dd HH:mm".
		String pattern = precision <= 10 ? "yyyy-MM-dd" : precision <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	// ---------------------------------------------------------------- JSON

	/** JSON 中的值（文本）；缺少或为 null 时为 "" */
	public static String getValueFromJSON(JSONObject json, String key) {
		// A missing key and a JSON null both give "" rather than text.
		if (json == null || key == null || !json.has(key) || json.isNull(key))
			return "";
		return json.optString(key, "");
	}

	/** JSON 值转为保存用文本：数字不用科学计数法，null 为 "" */
	public static String objectToDoubleString(Object value) {
		if (value == null || value == JSONObject.NULL)
			return "";
		// Doubles and floats are written without an exponent: 1.0E7 gives "10000000".
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return String.valueOf(d);
			return new BigDecimal(Double.toString(d)).toPlainString();
		}
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		// Other values, such as Integer, Long, String or Boolean, use their own toString.
		return value.toString();
	}

	/** Map 转 JSON 文本 */
	public static String mapToJsonString(Map<String, ?> map) {
		return toJson(map).toString();
	}

	/** Map 列表转 JSONArray */
	public static JSONArray mapListToJsonArray(List<? extends Map<String, ?>> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Map<String, ?> map : list)
				array.put(toJson(map));
		}
		return array;
	}

	/** JSONArray（元素为对象）转 Map 列表 */
	public static List<Map<String, Object>> JsonArrayMap(JSONArray array) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length(); i++) {
			// Elements that are not objects get null from optJSONObject and are skipped.
			JSONObject obj = array.optJSONObject(i);
			if (obj == null)
				continue;
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values stay as org.json types: nested JSONObject and JSONArray are not
				// converted, and a JSON null stays JSONObject.NULL rather than Java null.
				map.put(key, obj.opt(key));
			}
			list.add(map);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJson(Map<String, ?> map) {
		JSONObject obj = new JSONObject();
		if (map == null)
			return obj;
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			try {
				if (v instanceof Map)
					obj.put(e.getKey(), toJson((Map<String, ?>) v));
				else if (v instanceof List)
					obj.put(e.getKey(), toJsonArray((List<?>) v));
				else
					obj.put(e.getKey(), v == null ? JSONObject.NULL : v);
			} catch (JSONException ex) {
				// A key whose put is refused is logged and left out; the remaining keys are still
				// written.
				LogUtil.w("StringUtil", "toJson skip " + e.getKey() + ": " + ex);
			}
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray toJsonArray(List<?> list) {
		JSONArray array = new JSONArray();
		for (Object v : list) {
			if (v instanceof Map)
				array.put(toJson((Map<String, ?>) v));
			else if (v instanceof List)
				array.put(toJsonArray((List<?>) v));
			else
				array.put(v == null ? JSONObject.NULL : v);
		}
		return array;
	}
}
