package com.obbedor.wise.seller.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bill screens' picker for a settlement account, a warehouse or a branch. data is the list
 * answer (rows in "Data"); the row whose id was given to {@link #setSelectId(String)} is checked.
 * Picking an account or a branch reports it through the ICallBack and closes the dialog. Picking a
 * warehouse only reports it (with its IsLocked): the screen closes the dialog when it takes the
 * warehouse, or keeps it open (e.g. to offer an unlock, then clicks the row again through
 * {@link #getListView()} at {@link #getRecPosition()}).
 */
public class CommonSelectDialog extends Dialog {

	/** selectType：结算账户 */
	public static final int TYPE_ACCOUNT = 1;
	/** selectType：仓库 */
	public static final int TYPE_WAREHOUSE = 2;
	/** selectType：门店 */
	public static final int TYPE_BRANCH = 3;

	/** 选中后的回调 */
	public interface ICallBack {
		void setBranch(String branchId, String branchName);

		void setAccount(String accountId, String accountName, String accountType);

		void setWarehouse(String warehouseId, String warehouseName, String isLocked);
	}

	private final int billType;
	private final int selectType;
	private final String branchId;
	private final ICallBack callBack;
	private final List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private final ListView listView;
	private final ArrayAdapter<Map<String, Object>> adapter;
	private String selectId = "";
	private int recPosition = -1;

	/**
	 * @param billType   单据：1 销售、2 销售订单、3 销售退货、4 采购、5 采购订单、6 采购退货
	 * @param selectType {@link #TYPE_ACCOUNT}、{@link #TYPE_WAREHOUSE} 或 {@link #TYPE_BRANCH}
	 * @param branchId   单据的门店
	 * @param data       列表应答（行在 Data 中）
	 */
	public CommonSelectDialog(Context context, int billType, int selectType, String branchId, JSONObject data,
			ICallBack callBack) {
		super(context, R.style.dialog);
		this.billType = billType;
		this.selectType = selectType;
		this.branchId = branchId == null ? "" : branchId;
		this.callBack = callBack;
		readRows(data);

		View root = LayoutInflater.from(context).inflate(R.layout.common_select_dialog, null);
		setContentView(root);
		setCanceledOnTouchOutside(true);
		((TextView) root.findViewById(R.id.csd_title)).setText(getTitleRes());
		listView = (ListView) root.findViewById(R.id.csd_list);
		final LayoutInflater inflater = LayoutInflater.from(context);
		adapter = new ArrayAdapter<Map<String, Object>>(context, 0, listData) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView
						: inflater.inflate(R.layout.common_select_dialog_item, parent, false);
				Map<String, Object> row = listData.get(position);
				((TextView) v.findViewById(R.id.csd_item_name)).setText(value(row, nameKey()));
				TextView tag = (TextView) v.findViewById(R.id.csd_item_tag);
				tag.setVisibility(selectType == TYPE_WAREHOUSE && "1".equals(value(row, "IsLocked")) ? View.VISIBLE
						: View.GONE);
				ImageView check = (ImageView) v.findViewById(R.id.csd_item_check);
				check.setVisibility(selectId.equals(value(row, idKey())) ? View.VISIBLE : View.INVISIBLE);
				return v;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(position);
			}
		});
	}

	private void readRows(JSONObject data) {
		JSONArray rows = data == null ? null : data.optJSONArray("Data");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			if (o == null)
				continue;
			listData.add(CommonSelectActivity.toRow(o));
		}
	}

	private int getTitleRes() {
		if (selectType == TYPE_WAREHOUSE)
			return R.string.common_select_warehouse;
		if (selectType == TYPE_BRANCH)
			return R.string.common_select_branch;
		return billType >= 4 ? R.string.common_select_pay_account : R.string.common_select_receive_account;
	}

	private String idKey() {
		return selectType == TYPE_WAREHOUSE ? "WarehouseId" : selectType == TYPE_BRANCH ? "BranchId" : "AccountId";
	}

	private String nameKey() {
		return selectType == TYPE_WAREHOUSE ? "WarehouseName" : selectType == TYPE_BRANCH ? "BranchName" : "AccountName";
	}

	private static String value(Map<String, Object> row, String key) {
		Object v = row.get(key);
		return v == null ? "" : v.toString();
	}

	private void onRowClick(int position) {
		if (position < 0 || position >= listData.size())
			return;
		recPosition = position;
		Map<String, Object> row = listData.get(position);
		String id = value(row, idKey());
		String name = value(row, nameKey());
		setSelectId(id);
		if (callBack == null) {
			dismiss();
			return;
		}
		if (selectType == TYPE_WAREHOUSE) {
			String locked = value(row, "IsLocked");
			callBack.setWarehouse(id, name, locked.length() == 0 ? "0" : locked);
		} else if (selectType == TYPE_BRANCH) {
			callBack.setBranch(id, name);
			dismiss();
		} else {
			callBack.setAccount(id, name, value(row, "AccountType"));
			dismiss();
		}
	}

	/** 勾选 id 对应的行 */
	public void setSelectId(String id) {
		selectId = id == null ? "" : id;
		adapter.notifyDataSetChanged();
	}

	/** 最近点击的行 */
	public int getRecPosition() {
		return recPosition;
	}

	/** 各行（应答 Data 中各行的全部字段） */
	public List<Map<String, Object>> getListData() {
		return listData;
	}

	public ListView getListView() {
		return listView;
	}

	/** 单据的门店 */
	public String getBranchId() {
		return branchId;
	}
}
