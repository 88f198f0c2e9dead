/*
 * Lists the employees of the client's branch, or of the logged-in user's branch when no client
 * branch is passed, and returns the tapped employee's Id and Name with result code 2. query asks
 * the back-end for a page, and handle adds the answer to the list. The adapter is given the passed
 * Id so that it can mark the current salesman.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.CommonHasHeadSelectListAdapter;
import com.obbedor.wise.seller.adapter.SelectOperatorListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * 选择业务员（客户关联的业务员）。传入 Id/Name 为当前业务员，ClientBranchId 为客户所属门店
 * （没有时取登录门店）；选中后以 resultCode 2 返回 Id 和 Name。
 */
public class SaleListSelectOperaterActivity extends BaseListActivity {

	/** 选中后的返回码 */
	public static final int RESULT_SELECTED = 2;

	private SaleAndStorageBusiness business = null;
	private String selectedId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The current salesman's id; null becomes an empty string so the adapter always gets a
		// string.
		selectedId = StringUtil.replaceNullStr(getIntent().getStringExtra("Id"));
		super.onCreate(savedInstanceState);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("选择业务员");
		business = new SaleAndStorageBusiness(this);
		reLoad();
	}

	@Override
	public int getLayout() {
		return R.layout.sale_list_select_operater;
	}

	@Override
	public void initListItemKey() {
		// The list is cleared first, so the keys below are the only ones kept.
		listItemKey.clear();
		listItemKey.add(CommonHasHeadSelectListAdapter.PARAM_BranchId);
		listItemKey.add(CommonHasHeadSelectListAdapter.PARAM_BranchName);
		listItemKey.add(CommonHasHeadSelectListAdapter.PARAM_UserId);
		listItemKey.add(CommonHasHeadSelectListAdapter.PARAM_UserName);
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new SelectOperatorListAdapter(this, listData, selectedId);
	}

	@Override
	public void query() {
		try {
			String branchId = getIntent().getStringExtra("ClientBranchId");
			// An empty client branch falls back to the logged-in user's branch.
			if (StringUtil.isStringEmpty(branchId))
				branchId = UserLoginInfo.getInstances().getBranchId();
			// Asks for one large page at the current page index; the answer arrives in handle.
			business.queryEmployee("", "", curPageIndex, APPConstants.PageBigSize, branchId, "0", false, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			if (msgObj instanceof BusinessData) {
				BusinessData busiData = (BusinessData) msgObj;
				// A failed answer from any action shows its message in a dialog, while a
				// successful one is added to the list only for the employee query.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if (SaleAndStorageBusiness.ACT_QueryEmployee.equals(busiData.getActionName()))
						addData(busiData, "");
				} else {
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.handle(msgObj, msgType);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The analytics agent is told of each tap before any check runs.
		VdsAgent.onItemClick(this, parent, view, position, id);
		// Taps are ignored during a refresh or beyond the last loaded row.
		if (getIsRefreshing() || position >= listData.size())
			return;
		Map<String, Object> row = listData.get(position);
		// Rows without a user id cannot be picked.
		if (!row.containsKey(CommonHasHeadSelectListAdapter.PARAM_UserId))
			return;
		Intent intent = new Intent();
		intent.putExtra("Id", StringUtil.replaceNullStr(row.get(CommonHasHeadSelectListAdapter.PARAM_UserId)));
		intent.putExtra("Name", StringUtil.replaceNullStr(row.get(CommonHasHeadSelectListAdapter.PARAM_UserName)));
		// A missing id or name comes back as an empty string.
		setResult(RESULT_SELECTED, intent);
		finish();
	}
}
