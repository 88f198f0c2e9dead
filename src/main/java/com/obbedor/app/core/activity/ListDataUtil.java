/*
 * Static helpers that turn a list answer into row maps. rowsOf finds the array of rows in the
 * answer. appendRows turns each JSON object into a map and inserts a header copy wherever the
 * group value changes. countRows counts rows while leaving those headers out. group shortens
 * date-like values, so rows from the same day fall into one group.
 */
package com.obbedor.app.core.activity;

import com.obbedor.app.core.bean.BusinessData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a list answer into list rows for BaseListActivity and BaseTabListActivity.
 */
final class ListDataUtil {

	private ListDataUtil() {
	}

	/** 应答中的行：Data 为数组时即为行；为对象时取其中第一个数组 */
	static JSONArray rowsOf(JSONObject response) {
		// opt returns null when Data is missing, and that leads to the empty array at the end.
		Object data = response.opt(BusinessData.PARAM_DATA);
		if (data instanceof JSONArray)
			return (JSONArray) data;
		if (data instanceof JSONObject) {
			JSONObject obj = (JSONObject) data;
			// org.json does not fix the key order, so when Data holds several arrays, the one
			// returned is whichever the iteration reaches first.
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				Object v = obj.opt(keys.next());
				if (v instanceof JSONArray)
					return (JSONArray) v;
			}
		}
		return new JSONArray();
	}

	/**
	 * 追加行，返回本次应答的行数。每行含 keys 中的字段（缺少的为 ""）及应答行的其他字段；
	 * groupKey 不为空时在分组变化处插入带 PARAM_ShowHead 的标题行。
	 */
	static int appendRows(JSONObject response, List<Map<String, Object>> list, List<String> keys, String groupKey)
			throws JSONException {
		JSONArray rows = rowsOf(response);
		String last = null;
		// Scans back from the last row for a group value, so a new page that continues the
		// previous page's group gets no second header.
		for (int i = list.size() - 1; i >= 0 && groupKey != null && groupKey.length() > 0; i--) {
			Object v = list.get(i).get(groupKey);
			if (v != null) {
				last = group(String.valueOf(v));
				break;
			}
		}
		for (int i = 0; i < rows.length(); i++) {
			// Entries that are not objects are skipped here but still count toward the returned
			// length.
			JSONObject item = rows.optJSONObject(i);
			if (item == null)
				continue;
			Map<String, Object> row = new HashMap<String, Object>();
			Iterator<String> it = item.keys();
			while (it.hasNext()) {
				String k = it.next();
				Object v = item.opt(k);
				// JSON null and null both become "", so adapters never receive null values.
				row.put(k, v == null || v == JSONObject.NULL ? "" : v);
			}
			for (String k : keys) {
				if (!row.containsKey(k))
					row.put(k, "");
			}
			if (groupKey != null && groupKey.length() > 0) {
				// A row without the group field is grouped under "".
				String g = group(String.valueOf(row.containsKey(groupKey) ? row.get(groupKey) : ""));
				if (!g.equals(last)) {
					// The header is a full copy of the row with PARAM_ShowHead set to "1", added
					// just before the row, so it can show the same fields.
					Map<String, Object> head = new HashMap<String, Object>(row);
					head.put(BusinessData.PARAM_ShowHead, "1");
					list.add(head);
					last = g;
				}
			}
			list.add(row);
		}
		// Returns the length of the answer's array, which includes any skipped entries and
		// excludes the inserted headers.
		return rows.length();
	}

	/** 不计标题行的行数 */
	static int countRows(List<Map<String, Object>> list) {
		int n = 0;
		for (Map<String, Object> m : list) {
			if (!m.containsKey(BusinessData.PARAM_ShowHead))
				n++;
		}
		return n;
	}

	private static String group(String value) {
		// Values starting with four digits, two and two, separated by - or /, are cut to their
		// first 10 characters, so a value of the form yyyy-MM-dd HH:mm groups by its yyyy-MM-dd
		// part.
		if (value.length() >= 10 && value.matches("^\\d{4}[-/]\\d{2}[-/]\\d{2}.*"))
			return value.substring(0, 10);
		return value;
	}
}
