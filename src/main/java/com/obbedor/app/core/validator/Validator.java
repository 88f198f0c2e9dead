/*
 * Checks form items in order and stops at the first error, returning CanExecute false with that
 * error's message. Non-object entries are skipped, and a null array passes. Each value is trimmed
 * and treated as empty when blank or the text "null", then matched against the pattern for its
 * format type; unknown types always pass. A non-empty Msg on the item replaces the built-in format
 * error, but not the required-field prompt.
 */
package com.obbedor.app.core.validator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * 表单校验。每个待校验项是一个 JSONObject：
 * Param_Tip 字段名，Param_MustInput 是否必填，Param_Value 值，Param_Type 格式类型，
 * Param_FieldType 字段类型（2、3 为选择项，其余为输入项），Param_Msg 格式错误时的提示（可选）。
 * 按顺序校验，遇到第一个错误即停止。
 */
public class Validator {

	public static final String Param_Tip = "Tip";
	public static final String Param_MustInput = "MustInput";
	public static final String Param_Value = "Value";
	public static final String Param_Type = "Type";
	public static final String Param_FieldType = "FieldType";
	public static final String Param_Msg = "Msg";

	/** 结果：是否通过 */
	public static final String Param_CanExecute = "CanExecute";
	/** 结果：第一个错误的提示 */
	public static final String Param_ErrorMsg = "ErrorMsg";

	/* 格式类型 */
	private static final int TYPE_EMAIL = 2;
	private static final int TYPE_ZIP = 3;
	private static final int TYPE_MONEY = 4;
	private static final int TYPE_INTEGER = 6;
	private static final int TYPE_FAX = 8;
	private static final int TYPE_MONEY_ALLOW_NEGATIVE = 10;
	private static final int TYPE_RATE = 15;
	private static final int TYPE_COUNT = 16;
	private static final int TYPE_COUNT_ALLOW_ZERO = 17;

	/** 字段类型：选择项 */
	private static final int FIELD_SELECT = 2;
	private static final int FIELD_CONTACT = 3;

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+$");
	private static final Pattern ZIP = Pattern.compile("^\\d{6}$");
	/**
	 * Unsigned decimal: digits with an optional fraction, so "1." and ".5" fail.
	 */
	private static final Pattern NON_NEGATIVE = Pattern.compile("^\\d+(\\.\\d+)?$");
	private static final Pattern SIGNED = Pattern.compile("^-?\\d+(\\.\\d+)?$");
	private static final Pattern NON_NEGATIVE_INTEGER = Pattern.compile("^\\d+$");
	/**
	 * An optional area code (0 plus 2-3 digits, optional dash), then 7-8 digits, then an optional
	 * dash and an extension of up to 6 digits; for example, 010-12345678-123 matches.
	 */
	private static final Pattern FAX = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");

	/**
	 * 校验全部项，返回 {CanExecute: 是否通过, ErrorMsg: 第一个错误的提示（通过时为空）}。
	 */
	public static JSONObject validatorData(JSONArray items) {
		String error = "";
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null)
					continue;
				error = check(item);
				if (error.length() > 0)
					break;
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put(Param_CanExecute, error.length() == 0);
			result.put(Param_ErrorMsg, error);
		} catch (JSONException e) {
			// 键为常量，不会出错
		}
		return result;
	}

	/** 单项校验，通过时返回 "" */
	private static String check(JSONObject item) {
		String tip = item.optString(Param_Tip, "");
		boolean mustInput = item.optBoolean(Param_MustInput, false);
		Object raw = item.opt(Param_Value);
		// JSON null and missing values become empty; the text is trimmed before every test.
		String value = raw == null || raw == JSONObject.NULL ? "" : raw.toString().trim();
		int fieldType = item.optInt(Param_FieldType, 1);
		int type = item.optInt(Param_Type, 0);

		if (value.length() == 0 || "null".equals(value)) {
			if (!mustInput)
				return "";
			// Select and contact fields (types 2 and 3) prompt the user to choose, all others to
			// enter, with the tip appended.
			return (fieldType == FIELD_SELECT || fieldType == FIELD_CONTACT ? "请选择" : "请输入") + tip + "。";
		}

		// Numeric types are tested with thousands separators removed, so "1,234.50" passes as
		// 1234.50; email, zip and fax are tested on the text as typed.
		String v = value.replace(",", "");
		boolean ok;
		String msg;
		switch (type) {
			case TYPE_EMAIL:
				ok = EMAIL.matcher(value).matches();
				msg = tip + "格式不正确。";
				break;
			case TYPE_ZIP:
				ok = ZIP.matcher(value).matches();
				msg = tip + "必须是6位数字。";
				break;
			case TYPE_MONEY:
				ok = NON_NEGATIVE.matcher(v).matches();
				msg = tip + "必须是不小于0的数字。";
				break;
			case TYPE_INTEGER:
				// A decimal with a zero fraction also counts as an integer: "12.0" passes, "12.5"
				// does not.
				ok = NON_NEGATIVE_INTEGER.matcher(v).matches()
						|| (NON_NEGATIVE.matcher(v).matches() && Double.parseDouble(v) == Math.rint(Double.parseDouble(v)));
				msg = tip + "必须是整数。";
				break;
			case TYPE_FAX:
				ok = FAX.matcher(value).matches();
				msg = tip + "格式不正确。";
				break;
			case TYPE_MONEY_ALLOW_NEGATIVE:
				ok = SIGNED.matcher(v).matches();
				msg = tip + "必须是数字。";
				break;
			case TYPE_RATE:
				// The rate must be unsigned and at most 100, so 100.0 passes and 100.01 fails.
				ok = NON_NEGATIVE.matcher(v).matches() && Double.parseDouble(v) <= 100;
				msg = tip + "必须是0到100之间的数字。";
				break;
			case TYPE_COUNT:
			case TYPE_COUNT_ALLOW_ZERO:
				ok = NON_NEGATIVE.matcher(v).matches();
				msg = tip + "必须是不小于0的数字。";
				break;
			default:
				ok = true;
				msg = "";
				break;
		}
		if (ok)
			return "";
		String custom = item.optString(Param_Msg, "");
		return custom.length() > 0 ? custom : msg;
	}
}
