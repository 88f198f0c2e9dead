package com.obbedor.app.core.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 由一行数据（JSONObject，键为列名）拼出 insert/update 语句，供本地库和同步使用。
 *
 * The text keeps the shape DBHelper.getTableInfoBySql reads back:
 * "INSERT INTO T (A,B) VALUES ( 'a','b' )" and "UPDATE T SET A='a',B='b' WHERE Key='k'".
 * Callers run the text as it is, so every value is written as a quoted SQL literal with its
 * single quotes doubled; numbers are written bare and booleans as 1/0.
 */
public class SqlBuilder {

	/** 插入语句；空串写成 NULL（同步下来的数据中空值即无值） */
	public static String buildInsertJSON(JSONObject row, String tableName) {
		return buildInsert(row, tableName, true);
	}

	/** 插入语句（写入上传用的数据库文件），值原样保留，空串仍为 '' */
	public static String buildInsertJSONForDBFile(JSONObject row, String tableName) {
		return buildInsert(row, tableName, false);
	}

	/** 按主键更新其它列 */
	public static String buildUpdateJSON(JSONObject row, String tableName, String keyName) {
		StringBuilder set = new StringBuilder();
		Object keyValue = null;
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equalsIgnoreCase(keyName)) {
				keyValue = row.opt(key);
				continue;
			}
			if (set.length() > 0)
				set.append(',');
			set.append(key).append('=').append(literal(row.opt(key), false));
		}
		String kv = keyValue == null || JSONObject.NULL.equals(keyValue) ? "" : keyValue.toString();
		return "UPDATE " + tableName + " SET " + set + " WHERE " + keyName + "=" + quote(kv);
	}

	private static String buildInsert(JSONObject row, String tableName, boolean emptyAsNull) {
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			columns.add(key);
			values.add(literal(row.opt(key), emptyAsNull));
		}
		return "INSERT INTO " + tableName + " (" + join(columns) + ") VALUES ( " + join(values) + " )";
	}

	private static String literal(Object value, boolean emptyAsNull) {
		if (value == null || JSONObject.NULL.equals(value))
			return "NULL";
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		if (value instanceof Number)
			return value.toString();
		String s = value.toString();
		if (emptyAsNull && s.length() == 0)
			return "NULL";
		return quote(s);
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "''") + "'";
	}

	private static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(s);
		}
		return sb.toString();
	}
}
