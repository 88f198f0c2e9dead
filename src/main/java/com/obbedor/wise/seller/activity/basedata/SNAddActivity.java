/*
 * Collects the serial numbers of one product in one warehouse. The screen keeps two parallel
 * collections. snArray holds every serial record, including given ones marked deleted, and rows
 * holds only the shown ones, which the adapter reads. addSn appends to both, and the count label
 * and the duplicate check look at rows alone. finishWithResult filters snArray again by IsDel to
 * build the returned list.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.adapter.SNListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serial number entry of one product in one warehouse (opened with WiseActions.AddSn_Action or by
 * class). The extra "SnList" holds the serials entered so far ({SerialNo, SerialRemark,
 * SerialState, IsDel}); "完成" answers result code 1 with the whole list in "SnList" and "SNList",
 * the count of serials not deleted in "ProductCount", and leaves the list in
 * BaseActivity.snJSONArrayPerMerchandise for the product select screens.
 */
public class SNAddActivity extends BaseActivity {

	/**
	 * Every record in entry order, deleted ones (IsDel 1) included, so the full list can be
	 * returned in "SnList".
	 */
	private final JSONArray snArray = new JSONArray();
	/**
	 * One {sn, remark} map per non-deleted serial. This list is shared with the adapter, so it
	 * must change before notifyDataSetChanged is called.
	 */
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private SNListAdapter adapter;
	private EditText snInput;
	private String warehouseId = "";
	private String branchId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sn_add);
		Intent intent = getIntent();
		// Both ids stay "" when the extra is absent. They are written into each serial added on
		// this screen.
		if (intent.hasExtra("WarehouseId"))
			warehouseId = StringUtil.replaceNullStr(intent.getStringExtra("WarehouseId"));
		if (intent.hasExtra("BranchId"))
			branchId = StringUtil.replaceNullStr(intent.getStringExtra("BranchId"));

		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("序列号");
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> finishWithResult(), "完成");

		// The header shows "branch warehouse", or only the warehouse when no branch name was
		// given.
		String warehouseName = StringUtil.replaceNullStr(intent.getStringExtra("WarehouseName"));
		String branchName = StringUtil.replaceNullStr(intent.getStringExtra("BranchName"));
		((TextView) findViewById(R.id.sn_warehouse)).setText(
				StringUtil.isStringEmpty(branchName) ? warehouseName : branchName + " " + warehouseName);

		snInput = (EditText) findViewById(R.id.sn_input);
		findViewById(R.id.sn_add_btn).setOnClickListener(v -> addSn());

		// 之前录入的序列号
		String given = intent.hasExtra("SnList") ? intent.getStringExtra("SnList") : "";
		if (StringUtil.isStringNotEmpty(given)) {
			try {
				// If SnList is not a JSON array, nothing is loaded. A non-object entry stops the
				// loop, and the entries read before it are kept.
				JSONArray old = new JSONArray(given);
				for (int i = 0; i < old.length(); i++) {
					JSONObject sn = old.getJSONObject(i);
					snArray.put(sn);
					// A deleted serial stays in snArray but gets no row. For example, three given
					// serials with one marked IsDel 1 show "已录入2个".
					if (sn.optInt("IsDel", 0) != 1)
						rows.add(row(sn.optString("SerialNo"), sn.optString("SerialRemark")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		BaseContainsSubViewListAdapter.subViewList.clear();
		adapter = new SNListAdapter(this, rows);
		((ListView) findViewById(R.id.sn_list)).setAdapter(adapter);
		updateCount();
	}

	/** Adds the typed serial; an empty or repeated one is refused. */
	private void addSn() {
		String sn = snInput.getText().toString().trim();
		// The input is trimmed first, so text made only of spaces counts as empty.
		if (StringUtil.isStringEmpty(sn)) {
			alert("请输入序列号");
			return;
		}
		// Only shown rows are checked, so a serial that was given as deleted can be entered again,
		// adding a second record with that SerialNo.
		for (Map<String, Object> r : rows) {
			if (sn.equals(r.get("sn"))) {
				alert("序列号" + sn + "已录入");
				return;
			}
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("SerialNo", sn);
			obj.put("SerialRemark", "");
			// New serials start with SerialState 0 and IsDel 0. BranchId is added only when one
			// was passed in.
			obj.put("SerialState", 0);
			obj.put("IsDel", 0);
			obj.put("WarehouseId", warehouseId);
			if (StringUtil.isStringNotEmpty(branchId))
				obj.put("BranchId", branchId);
			snArray.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON failure no row is added either, which keeps rows and snArray in step.
			return;
		}
		rows.add(row(sn, ""));
		BaseContainsSubViewListAdapter.subViewList.clear();
		adapter.notifyDataSetChanged();
		snInput.setText("");
		updateCount();
	}

	/**
	 * Counts rows, so deleted serials are not included.
	 */
	private void updateCount() {
		((TextView) findViewById(R.id.sn_count)).setText("已录入" + rows.size() + "个");
	}

	private void finishWithResult() {
		JSONArray valid = new JSONArray();
		for (int i = 0; i < snArray.length(); i++) {
			// optJSONObject gives null for a non-object entry, and such entries are skipped.
			JSONObject sn = snArray.optJSONObject(i);
			if (sn != null && sn.optInt("IsDel", 0) != 1)
				valid.put(sn);
		}
		BaseActivity.snJSONArrayPerMerchandise = valid;
		Intent result = new Intent();
		result.putExtra("SnList", snArray.toString());
		result.putExtra("SNList", valid.toString());
		result.putExtra("ProductCount", valid.length());
		// Returned unchanged, or -1 when the caller gave no position.
		result.putExtra("Position", getIntent().getIntExtra("Position", -1));
		setResult(1, result);
		finish();
	}

	private static Map<String, Object> row(String sn, String remark) {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("sn", sn);
		// A null remark is stored as "".
		r.put("remark", remark == null ? "" : remark);
		return r;
	}
}
