/*
 * Adapter for a select list whose items are grouped under branch head rows. Callers first pass the
 * flat item maps through group, which puts a head map marked IsHead before each branch's items.
 * The adapter then serves two view types: head rows, which cannot be clicked, and item rows, which
 * show the name, the default tag and the check. idKey and nameKey choose which map fields act as
 * an item's id and label, so one adapter can serve different kinds of items.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the select screen with a top head (WiseActions.CommonHasHeadSelect_Action): the
 * warehouses, accounts or users grouped under a head row per branch. A row marked DefaultOption "1"
 * shows the default tag; the row whose id is the selected id shows the check.
 */
public class CommonHasHeadSelectListAdapter extends BaseAdapter {
	/**
	 * These are the map keys the rows are read by.
	 */
	public static String PARAM_BranchId = "BranchId";
	public static String PARAM_BranchName = "BranchName";
	public static String PARAM_WarehouseId = "WarehouseId";
	public static String PARAM_WarehouseName = "WarehouseName";
	public static String PARAM_DefaultOption = "DefaultOption";
	public static String PARAM_UserId = "UserId";
	public static String PARAM_UserName = "UserName";
	/** 分组头行的标记 */
	public static final String PARAM_IsHead = "IsHead";

	/**
	 * View type values must stay within 0 to getViewTypeCount() minus 1, so the ListView recycles
	 * heads only as heads.
	 */
	private static final int TYPE_HEAD = 0;
	private static final int TYPE_ROW = 1;

	private final Context context;
	private final List<Map<String, Object>> rows;
	private final String idKey;
	private final String nameKey;
	/**
	 * A null selected id becomes empty, so the equals call in getView never meets null.
	 */
	private String selectedId;

	public CommonHasHeadSelectListAdapter(Context context, List<Map<String, Object>> rows, String idKey,
			String nameKey, String selectedId) {
		this.context = context;
		this.rows = rows;
		this.idKey = idKey;
		this.nameKey = nameKey;
		this.selectedId = selectedId == null ? "" : selectedId;
	}

	/** 按门店分组：每个门店先出一行头（门店名），其下为该门店的行，门店按首次出现的顺序 */
	public static List<Map<String, Object>> group(List<Map<String, Object>> items) {
		// A LinkedHashMap keeps the branches in the order they first appear, and rows with no
		// BranchId share the key "" and form one group. For example, items A(b1), B(b2), C(b1)
		// come out as head b1, A, C, head b2, B.
		Map<String, List<Map<String, Object>>> byBranch = new LinkedHashMap<String, List<Map<String, Object>>>();
		for (Map<String, Object> row : items) {
			String branchId = value(row, PARAM_BranchId);
			List<Map<String, Object>> list = byBranch.get(branchId);
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
				byBranch.put(branchId, list);
			}
			list.add(row);
		}
		List<Map<String, Object>> grouped = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, Object>>> e : byBranch.entrySet()) {
			Map<String, Object> head = new HashMap<String, Object>();
			head.put(PARAM_IsHead, Boolean.TRUE);
			head.put(PARAM_BranchId, e.getKey());
			// The head takes its name from the first row of its group; an empty name is shown as
			// the pickers_no_branch text in getView.
			head.put(PARAM_BranchName, value(e.getValue().get(0), PARAM_BranchName));
			grouped.add(head);
			grouped.addAll(e.getValue());
		}
		return grouped;
	}

	public boolean isHead(int position) {
		return Boolean.TRUE.equals(rows.get(position).get(PARAM_IsHead));
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, since rows carry no numeric id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHead(position) ? TYPE_HEAD : TYPE_ROW;
	}

	@Override
	public boolean isEnabled(int position) {
		// Heads are disabled so that tapping them selects nothing.
		return !isHead(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> row = rows.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		if (isHead(position)) {
			// Reusing convertView here is sound because the view type keeps head views and row
			// views apart.
			TextView head = (TextView) (convertView != null ? convertView
					: inflater.inflate(R.layout.common_has_head_select_head, parent, false));
			String name = value(row, PARAM_BranchName);
			head.setText(name.length() > 0 ? name : context.getString(R.string.pickers_no_branch));
			return head;
		}
		View v = convertView != null ? convertView : inflater.inflate(R.layout.common_select_dialog_item, parent, false);
		((TextView) v.findViewById(R.id.csd_item_name)).setText(value(row, nameKey));
		TextView tag = (TextView) v.findViewById(R.id.csd_item_tag);
		tag.setText(R.string.pickers_default);
		// The default tag shows only when DefaultOption is exactly "1"; any other value hides it.
		tag.setVisibility("1".equals(value(row, PARAM_DefaultOption)) ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.csd_item_check)
				.setVisibility(selectedId.equals(value(row, idKey)) ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	/**
	 * Returns the value as text, or "" when the key is missing or its value is null.
	 */
	private static String value(Map<String, Object> row, String key) {
		Object v = row.get(key);
		return v == null ? "" : v.toString();
	}
}
