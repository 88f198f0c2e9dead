/*
 * Shows one selectable list, chosen by the intent extras, and returns the picked row to the screen
 * that opened it. onCreate takes the checked id, lets chooseSource or chooseHasHeadSource set the
 * list source and the row keys used for id and name, attaches a plain or head-grouping adapter
 * over the shared listData, then calls query. query sends one request and records its action name
 * in listAction. handle accepts only the answer with that name, turns each row into a map, filters
 * and groups them in head mode, and redraws. select then sends back the row's fields under the
 * common keys with result code 1.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.business.BaseBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.CommonHasHeadSelectListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common selection screen (WiseActions.CommonSelect_Action and CommonSearchSelect_Action). What
 * it lists follows the extra "ClassType" (the screen that opened it: branches for the warehouse,
 * account and clearance forms, income/expense projects for the income/pay form, trades for the
 * register screen, the values of product column "ColumnName" for the product form) or, from a
 * filter menu (SearchDropDownView), the extra "ViewType" (branches, warehouses, users, accounts,
 * projects, product classes, or a fixed set of states). "SelectedId" is checked. Picking a row
 * returns result code 1 with Id / SelectedId / Name (and Type / TypeStr, the same values, as the
 * state filters read them) plus the row's own fields.
 * <p>
 * Opened by WiseActions.CommonHasHeadSelect_Action (the bills' warehouse / account / handler rows) it
 * lists by the extra "ActionType" ("1" warehouses, of the branch "BranchId" when given; "2" accounts,
 * in use, without the WeChat/Alipay accounts when "ShowPayAccount" is false and only those of branch
 * "BranchId" and the shared ones when "IsOnlyShowStoreAccount"; "3" users, of "BranchId" /
 * "WarehouseId"), grouped under a head row per branch (CommonHasHeadSelectListAdapter). The pick
 * also returns BranchId / BranchName, the account's AccountType and, for a user, IsEmployee.
 */
public class CommonSelectActivity extends BaseActivity {

	/** 从本界面打开的新增/编辑界面保存后置 true，返回时重新查询一次 */
	public static boolean reloadOnce = false;

	/** 行业列表（CommonActions） */
	public static final String ACT_QueryTradeList = "CommonBusiness.ACT_QueryTradeList";
	/** 商品某一列已用过的值（CommonActions） */
	public static final String ACT_QueryPropertyValueList = "CommonBusiness.ACT_QueryPropertyValueList";

	/**
	 * Passed as the page size with page 1, so one request fetches the whole list.
	 */
	private static final int ALL = Integer.MAX_VALUE;

	/**
	 * NONE stays when no extra matches, and then the list is empty. OPTIONS rows are built locally
	 * and never requested.
	 */
	private enum Source {
		BRANCH, WAREHOUSE, USER, ACCOUNT, PROJECT, PRODUCT_CLASS, TRADE, PROPERTY, OPTIONS, NONE
	}

	private Source source = Source.NONE;
	/**
	 * An empty value checks no row. Otherwise each row's idKey value is compared with it.
	 */
	private String selectedId = "";
	/**
	 * Id and Name stay the keys for OPTIONS, PROPERTY and NONE rows.
	 */
	private String idKey = "Id";
	private String nameKey = "Name";
	/**
	 * Sent unchanged to queryProject: "1" for IsIn or ViewType "11", "2" for IsIn false or
	 * ViewType "12", and empty for "projectName".
	 */
	private String projectType = "";
	/**
	 * Action name of the request last sent. handle drops answers under any other name, so another
	 * business answer cannot overwrite the list.
	 */
	private String listAction = "";
	/**
	 * One list backs both adapters. In head mode it holds the grouped rows, head rows included.
	 */
	private final List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private ArrayAdapter<Map<String, Object>> adapter;
	private View emptyView;
	/** 由 CommonHasHeadSelect_Action 打开：按 ActionType 列出，按门店分组 */
	private boolean hasHead = false;
	/**
	 * Only created in head mode. showRows and select check hasHead before touching it.
	 */
	private CommonHasHeadSelectListAdapter headAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_select);
		Intent in = getIntent();
		// The Id extra is the fallback when SelectedId is absent.
		selectedId = StringUtil.replaceNullStr(in.hasExtra("SelectedId") ? in.getStringExtra("SelectedId")
				: in.getStringExtra("Id"));
		// Must be decided before the source is chosen, since the two modes read different extras.
		hasHead = WiseActions.CommonHasHeadSelect_Action.equals(in.getAction());
		// The source and keys must be set first, because the head adapter takes idKey and nameKey
		// here and defaultTitle reads source.
		if (hasHead)
			chooseHasHeadSource(in);
		else
			chooseSource(in);
		String title = in.getStringExtra("Title");
		((TextView) findViewById(R.id.cs_title)).setText(StringUtil.isStringNotEmpty(title) ? title : getString(defaultTitle()));
		findViewById(R.id.cs_back).setOnClickListener(v -> finish());
		emptyView = findViewById(R.id.cs_empty);
		ListView listView = (ListView) findViewById(R.id.cs_list);
		final LayoutInflater inflater = getLayoutInflater();
		// Built in both modes but attached only in plain mode. It reads nameKey, idKey and
		// selectedId at draw time, so a later change shows on the next redraw.
		adapter = new ArrayAdapter<Map<String, Object>>(this, 0, listData) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView
						: inflater.inflate(R.layout.common_select_dialog_item, parent, false);
				Map<String, Object> row = listData.get(position);
				((TextView) v.findViewById(R.id.csd_item_name)).setText(value(row, nameKey));
				// The shared row layout has a tag that this screen never shows.
				v.findViewById(R.id.csd_item_tag).setVisibility(View.GONE);
				((ImageView) v.findViewById(R.id.csd_item_check))
						.setVisibility(selectedId.equals(value(row, idKey)) ? View.VISIBLE : View.INVISIBLE);
				return v;
			}
		};
		if (hasHead) {
			headAdapter = new CommonHasHeadSelectListAdapter(this, listData, idKey, nameKey, selectedId);
			listView.setAdapter(headAdapter);
		} else {
			listView.setAdapter(adapter);
		}
		// Head rows are clickable too, but select ignores them.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		query();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (reloadOnce) {
			reloadOnce = false;
			query();
		}
	}

	/** 按打开本界面的界面（ClassType）或筛选项（ViewType）决定列表 */
	private void chooseSource(Intent in) {
		String classType = StringUtil.replaceNullStr(in.getStringExtra("ClassType"));
		String viewType = StringUtil.replaceNullStr(in.getStringExtra("ViewType"));
		// ClassType counts only when ViewType is empty. Any non-empty ViewType takes precedence.
		if (classType.length() > 0 && viewType.length() == 0) {
			if (classType.equals(WiseActions.IncomeAndPaySave_Action)) {
				source = Source.PROJECT;
				// IsIn defaults to true, giving project type "1".
				projectType = in.getBooleanExtra("IsIn", true) ? "1" : "2";
			} else if (classType.equals(WiseActions.Register_Action)) {
				source = Source.TRADE;
			} else if (classType.equals(WiseActions.AddMerchandise_Action)) {
				source = Source.PROPERTY;
			} else {
				// 仓库、结算账户、往来核销等表单选择门店
				source = Source.BRANCH;
			}
		} else if (viewType.contains("branch")) {
			source = Source.BRANCH;
		} else if (viewType.contains("warehouse")) {
			source = Source.WAREHOUSE;
		} else if (viewType.endsWith("_user") || "4".equals(viewType) || "55".equals(viewType)) {
			source = Source.USER;
		} else if ("account_search".equals(viewType)) {
			source = Source.ACCOUNT;
		} else if ("projectName".equals(viewType) || "11".equals(viewType) || "12".equals(viewType)) {
			source = Source.PROJECT;
			// For example, ViewType "12" gives projectType "2", and "projectName" gives "" for all
			// projects.
			projectType = "11".equals(viewType) ? "1" : "12".equals(viewType) ? "2" : "";
		} else if ("product_class".equals(viewType)) {
			source = Source.PRODUCT_CLASS;
		} else if (StateOptions.has(viewType)) {
			source = Source.OPTIONS;
			listData.addAll(StateOptions.rows(viewType));
		}
		// Sets which row fields supply id and name. For example, a ViewType of "warehouse_search"
		// reads WarehouseId and WarehouseName.
		switch (source) {
		case BRANCH:
			idKey = "BranchId";
			nameKey = "BranchName";
			break;
		case WAREHOUSE:
			idKey = "WarehouseId";
			nameKey = "WarehouseName";
			break;
		case USER:
			idKey = "UserId";
			nameKey = "UserName";
			break;
		case ACCOUNT:
			idKey = "AccountId";
			nameKey = "AccountName";
			break;
		case PROJECT:
			idKey = "ProjectId";
			nameKey = "ProjectName";
			break;
		case PRODUCT_CLASS:
			idKey = "ClassId";
			nameKey = "ClassName";
			break;
		case TRADE:
			idKey = "TradeId";
			nameKey = "TradeName";
			break;
		default:
			idKey = "Id";
			nameKey = "Name";
			break;
		}
	}

	/** 带分组头的选择：ActionType 1 仓库、2 账户、3 经手人 */
	private void chooseHasHeadSource(Intent in) {
		// Any other ActionType leaves source NONE, so the keys stay Id and Name and the list stays
		// empty.
		String actionType = StringUtil.replaceNullStr(in.getStringExtra("ActionType"));
		if ("1".equals(actionType)) {
			source = Source.WAREHOUSE;
			idKey = "WarehouseId";
			nameKey = "WarehouseName";
		} else if ("2".equals(actionType)) {
			source = Source.ACCOUNT;
			idKey = "AccountId";
			nameKey = "AccountName";
		} else if ("3".equals(actionType)) {
			source = Source.USER;
			idKey = "UserId";
			nameKey = "UserName";
		}
	}

	/**
	 * Used only when no Title extra is given.
	 */
	private int defaultTitle() {
		switch (source) {
		case BRANCH:
			return R.string.common_select_branch;
		case WAREHOUSE:
			return R.string.common_select_warehouse;
		case USER:
			return R.string.common_select_user;
		case ACCOUNT:
			return R.string.common_select_account;
		case PROJECT:
			return R.string.common_select_project;
		case PRODUCT_CLASS:
			return R.string.common_select_class;
		case TRADE:
			return R.string.common_select_trade;
		default:
			return R.string.common_select_any;
		}
	}

	/** 查询列表；固定选项不查询 */
	private void query() {
		Intent in = getIntent();
		// The BranchId extra narrows warehouses and users, and accounts outside head mode.
		String branchId = StringUtil.replaceNullStr(in.getStringExtra("BranchId"));
		String userId = StringUtil.replaceNullStr(UserLoginInfo.getInstances().getUserId());
		try {
			switch (source) {
			case BRANCH:
				// listAction is set before each request so handle can match the answer.
				listAction = "ACT_Branch_QueryBranchList";
				saleAndstorageBusiness.queryBranchList("", 1, ALL);
				break;
			case WAREHOUSE:
				listAction = "ACT_WareHouse_QueryWareHouseDropDownList";
				saleAndstorageBusiness.queryWareHouseDropDownList(branchId, 1, ALL, userId, "0");
				break;
			case USER:
				listAction = "SaleAndStorageBusiness.QueryEmployee";
				// WarehouseId is used only in head mode. VerifyWarehousePerm defaults to false.
				saleAndstorageBusiness.queryEmployee(hasHead ? StringUtil.replaceNullStr(in.getStringExtra("WarehouseId")) : "",
						"", 1, ALL, branchId, "0",
						in.getBooleanExtra("VerifyWarehousePerm", false), "0");
				break;
			case ACCOUNT:
				listAction = BankAccountBusiness.ACT_Account_QueryAccountList;
				// 带分组头时列出各门店的账户，再按 IsOnlyShowStoreAccount 筛选
				new BankAccountBusiness(this).queryAccountList("", hasHead ? "" : branchId, 1, ALL);
				break;
			case PROJECT:
				listAction = FinanacialManagementBusiness.ACT_Project_QueryProject;
				new FinanacialManagementBusiness(this).queryProject(projectType, 1, ALL);
				break;
			case PRODUCT_CLASS:
				listAction = "ACT_ProductClassSetting_QueryProductClassList";
				saleAndstorageBusiness.queryProductClass("", 1, ALL);
				break;
			case TRADE:
				listAction = ACT_QueryTradeList;
				// Trade and property lists go through ListRequest, and their answers come back
				// under the constants defined above.
				new ListRequest(this).send(ACT_QueryTradeList, new JSONObject());
				break;
			case PROPERTY:
				listAction = ACT_QueryPropertyValueList;
				JSONObject p = new JSONObject();
				// PROPERTY asks for the values already used in the product column named by
				// ColumnName.
				p.put("ColumnName", StringUtil.replaceNullStr(in.getStringExtra("ColumnName")));
				new ListRequest(this).send(ACT_QueryPropertyValueList, p);
				break;
			default:
				// OPTIONS rows are already in listData. For NONE this just shows the empty view.
				showRows();
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object data, MessageType type) {
		if (!(data instanceof BusinessData))
			return;
		BusinessData bd = (BusinessData) data;
		if (!listAction.equals(bd.getActionName()))
			return;
		JSONObject answer = bd.getData();
		// On a failed or missing answer the message is shown and the current list is left as it
		// was.
		if (answer == null || !answer.optBoolean(BusinessData.RP_IsSuccess)) {
			alert(answer == null ? "" : answer.optString(BusinessData.RP_Message));
			return;
		}
		// Each answer replaces the whole list.
		listData.clear();
		JSONArray rows = answer.optJSONArray(BusinessData.PARAM_DATA);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			if (o == null)
				continue;
			Map<String, Object> row = toRow(o);
			// keep filters only in head mode. Plain lists show every row of the answer.
			if (!hasHead || keep(row))
				listData.add(row);
		}
		if (hasHead) {
			// group returns a new list with head rows added. It is copied back because both
			// adapters hold the listData reference.
			List<Map<String, Object>> grouped = CommonHasHeadSelectListAdapter.group(listData);
			listData.clear();
			listData.addAll(grouped);
		}
		showRows();
	}

	/** 带分组头的账户：只列启用的；ShowPayAccount 为 false 时不列微信/支付宝账户（AccountType 1、2）；
	 *  IsOnlyShowStoreAccount 时只列 BranchId 门店的与不属于门店的账户 */
	private boolean keep(Map<String, Object> row) {
		// Only accounts are filtered. Warehouses and users pass unchanged.
		if (source != Source.ACCOUNT)
			return true;
		Intent in = getIntent();
		if ("1".equals(value(row, "IsStop")))
			return false;
		String accountType = value(row, "AccountType");
		if (!in.getBooleanExtra("ShowPayAccount", true) && ("1".equals(accountType) || "2".equals(accountType)))
			return false;
		String branchId = StringUtil.replaceNullStr(in.getStringExtra("BranchId"));
		String rowBranch = value(row, "BranchId");
		// When IsOnlyShowStoreAccount is set and BranchId is "5", rows of branch "5" and rows with
		// no branch are kept, and a row of branch "7" is dropped.
		return !in.getBooleanExtra("IsOnlyShowStoreAccount", false) || branchId.length() == 0
				|| rowBranch.length() == 0 || branchId.equals(rowBranch);
	}

	private void showRows() {
		if (hasHead)
			headAdapter.notifyDataSetChanged();
		else
			adapter.notifyDataSetChanged();
		// The empty view follows the current rows after every redraw.
		emptyView.setVisibility(listData.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** 返回所选行：结果码 1 */
	private void select(int position) {
		// Head rows and out-of-range positions are ignored.
		if (position < 0 || position >= listData.size() || hasHead && headAdapter.isHead(position))
			return;
		Map<String, Object> row = listData.get(position);
		String id = value(row, idKey);
		String name = value(row, nameKey);
		Intent result = new Intent();
		// All row fields are copied as strings first. The common keys below then overwrite
		// same-named fields, so a row's own "Name" is replaced by the nameKey value.
		for (Map.Entry<String, Object> e : row.entrySet())
			result.putExtra(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
		result.putExtra("Id", id);
		result.putExtra("SelectedId", id);
		result.putExtra("Name", name);
		// Type and TypeStr repeat the id and name for the state filters that read those keys.
		result.putExtra("Type", id);
		result.putExtra("TypeStr", name);
		if (hasHead && source == Source.USER)
			result.putExtra("IsEmployee", !"1".equals(value(row, "UserType")));
		setResult(1, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从本界面打开的编辑界面删除了一项（结果码 2，RemoveId）：重新查询
		if (resultCode == 2 && data != null && data.hasExtra("RemoveId")) {
			if (selectedId.equals(data.getStringExtra("RemoveId")))
				selectedId = "";
			query();
		}
	}

	/**
	 * A missing key reads as "". Other values are read with toString.
	 */
	private static String value(Map<String, Object> row, String key) {
		Object v = row.get(key);
		return v == null ? "" : v.toString();
	}

	/** 业务类中没有方法的列表查询（行业、商品列的取值），应答以动作名交给 handle */
	private static class ListRequest extends BaseBusiness {
		/**
		 * The answer is delivered to this activity's handle under the action name passed to send.
		 */
		ListRequest(BaseActivity act) {
			super(act);
		}

		void send(String actionName, JSONObject params) {
			request(actionName, params);
		}
	}

	/** 筛选菜单中状态类选项的固定取值（Id 为查询用的值，空为全部） */
	static final class StateOptions {
		/**
		 * Each entry is a list of {Id, Name} pairs, with "" meaning all. The three io_state keys
		 * share one array.
		 */
		private static final Map<String, String[][]> OPTIONS = new HashMap<String, String[][]>();
		static {
			String[][] stop = {{"", "全部"}, {"0", "启用"}, {"1", "停用"}};
			String[][] share = {{"", "全部"}, {"1", "共享"}, {"0", "不共享"}};
			String[][] ioState = {{"", "全部"}, {"0", "未出入库"}, {"1", "部分出入库"}, {"2", "已出入库"}};
			OPTIONS.put("share_state", share);
			OPTIONS.put("account_state", new String[][] {{"", "全部"}, {"0", "未到期"}, {"1", "已逾期"}});
			OPTIONS.put("io_state", ioState);
			OPTIONS.put("out_io_state", ioState);
			OPTIONS.put("in_io_state", ioState);
			OPTIONS.put("serial_state", new String[][] {{"", "全部"}, {"1", "启用序列号"}, {"0", "未启用序列号"}});
			OPTIONS.put("sddv_product_state", stop);
			OPTIONS.put("sddv_image_remark", new String[][] {{"", "全部"}, {"1", "有图片备注"}, {"0", "无图片备注"}});
			OPTIONS.put("print_state", new String[][] {{"", "全部"}, {"1", "已打印"}, {"0", "未打印"}});
			OPTIONS.put("audit_state", new String[][] {{"", "全部"}, {"1", "已审核"}, {"0", "未审核"}});
			OPTIONS.put("taking_state", new String[][] {{"", "全部"}, {"0", "盘点中"}, {"1", "已完成"}});
			OPTIONS.put("custom_level", new String[][] {{"", "全部"}, {"0", "普通客户"}, {"1", "一级客户"}, {"2", "二级客户"}, {"3", "三级客户"}});
		}

		/**
		 * Decides in chooseSource whether a ViewType is a fixed option set.
		 */
		static boolean has(String viewType) {
			return OPTIONS.containsKey(viewType);
		}

		/**
		 * Each call builds fresh maps. Callers must check has first, since an unknown key has no
		 * array.
		 */
		static List<Map<String, Object>> rows(String viewType) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (String[] o : OPTIONS.get(viewType)) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("Id", o[0]);
				row.put("Name", o[1]);
				rows.add(row);
			}
			return rows;
		}
	}

	/** A row of an answer as a map; JSON nulls become empty strings. */
	static Map<String, Object> toRow(JSONObject o) {
		Map<String, Object> row = new HashMap<String, Object>();
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			Object v = o.opt(k);
			// JSON nulls become "" so that value() and the result extras never see
			// JSONObject.NULL. Other values, nested JSON included, are kept as they are.
			row.put(k, v == null || JSONObject.NULL.equals(v) ? "" : v);
		}
		return row;
	}
}
