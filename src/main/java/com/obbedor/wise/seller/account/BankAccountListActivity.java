/*
 * Shows a paged, searchable list of settlement accounts and lets the user add, open and delete
 * them. reLoad resets to page 1, clears the rows and calls query, which sends the account-list and
 * SOB-state requests through the business objects. Their replies come back in handle, which
 * branches on the action name to add rows, open a delete confirmation, store the SOB state, or
 * reload after a removal. A long-click stores the chosen id in account_id, and the later delete
 * callbacks read that field. A shake listener is registered in onResume and removed in onStop; it
 * posts to shakeHandler, which opens the help page.
 */
package com.obbedor.wise.seller.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountListActivity extends BaseListActivity {

	/**
	 * Created in initView, so query and the delete callbacks depend on initView having run first;
	 * their replies arrive in handle.
	 */
	BankAccountBusiness bankAccountBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;

	/**
	 * 摇一摇
	 */
	Handler shakeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			// Only messages whose what equals 10 open help, and only while
			// BaseActivity.IsOpenHelpPage is false, so a shake while help is already showing does
			// nothing.
			if ((message.what == 10) && (!BaseActivity.IsOpenHelpPage))
				shakeAction();
		}
	};

	private String activityTag = "ReceivePayablesListActivity";
	/**
	 * Sent trimmed with every query and kept across reloads and paging until a new search replaces
	 * it.
	 */
	private String searchValue = "";

	private TitleBarView titleBar = null;

	/**
	 * One menu id is used for the view, add/edit and delete permission checks.
	 */
	private String menuId = "140201";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager, and it
		// posts its messages to shakeHandler.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initView();
		reLoad();
	}


	private void initView() {
		// Without view permission the user gets a toast and the activity is finished.
		if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)){
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),
					Toast.LENGTH_LONG);
			this.finish();
		}
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("结算账户");

		final BankAccountListActivity activity = this;

		titleBar.setBtnRightFirst(R.drawable.title_search_btn,
				v -> activity.onSearchClick(v),"查询账户");
		titleBar.setOnEditorFinishEvent((v, actionId, event) -> activity.onSearchEditorAction(v, actionId, event));
		// The add button is only created when the user has add/edit permission for this menu.
		if(BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT))
			titleBar.setBtnRightSecond(R.drawable.title_add_btn,
					v -> activity.onAddClick(v),"新增账户");

	}

	private void onSearchClick(View v) {
		// The first click only opens the search box with its hint; a click while the box is
		// visible reads the text and reloads from page 1.
		if (titleBar.getSearchIsShow()) {
			searchValue = titleBar.getSearchValue();
			reLoad();
		}else
			titleBar.showSearchCondition(true, "账户名称/开户姓名/开户银行");
	}

	private boolean onSearchEditorAction(TextView v, int actionId,
    		KeyEvent event) {
		// IME_NULL covers the Enter key, so both the soft-keyboard action and Enter start the
		// search; the event is always consumed.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || 
				actionId == EditorInfo.IME_NULL || 
				actionId == EditorInfo.IME_ACTION_GO) { 

			searchValue = titleBar.getSearchValue();
			reLoad();
        }
		return true;
	}
	
	private void onAddClick(View v) {
		// Adding is refused when data editing is locked or when BusiUtil.getBusiCanExcu returns
		// false.
		if(!LoginActivity.IsCanEditData){
			AndroidUtil.showToastMessage(this,getResources().getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
			return;
		}
		if(!BusiUtil.getBusiCanExcu()){
			return;
		}
		Intent intent = new Intent(BankAccountListActivity.this,BankAccountSaveActivity.class);
		startActivity(intent);

	}
	
	@Override
	public void reLoad() {
		// Page index and rows are reset before querying, so results of a new search replace the
		// old list instead of being appended to it; notifying first clears the stale rows from the
		// view right away.
		curPageIndex = 1;
		listData.clear();
		adapter.notifyDataSetChanged();
		query();
		AndroidUtil.hideSoftInputFromWindow(BankAccountListActivity.this);
	}

	@Override
	public void onRestart() {
		// The flag is cleared before reloading, so a single request causes one reload on return to
		// this screen.
		if(isRunReloadOnce){
			isRunReloadOnce = false;
			reLoad();
		}
		super.onRestart();
	}
	@Override
	public void query() {
		try {
			// Admins and system-branch users send an empty branch id; any other user sends their
			// own branch id.
			String BranchId = "";
			if(!UserLoginInfo.getInstances().getIsAdmin()&&!UserLoginInfo.getInstances().getIsSysBranch()){
				BranchId = UserLoginInfo.getInstances().getBranchId();
			}
			// curPageIndex and PageMiddleSize select the page; the reply is handled asynchronously
			// in handle.
			bankAccountBusiness.queryAccountList(0,searchValue.trim(),BranchId,curPageIndex,APPConstants.PageMiddleSize);
			// The SOB-state reply is stored by getSOBState.
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_bank_account_list;
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			// Each reply is routed by its action name, and only replies whose RP_IsSuccess flag is
			// true reach the first group of branches.
			if(data instanceof BusinessData){
				BusinessData buzData = (BusinessData)data;
				if (buzData.getData().getBoolean(
						BusinessData.RP_IsSuccess)) {
					if ("LoadBusiness.QueryAccountList".equals(buzData
							.getActionName())) {

						// Product type 1 passes the BranchId key to addData; every other product
						// type passes an empty string.
						if (1 == BusiUtil.getProductType()) {
							addData(buzData,
									BankAccountListAdapter.PARAM_BranchId);
						} else {
							// The rewritten array is put back into the reply before addData, so
							// the adapter draws those rows as disabled because their IsStop value
							// is non-zero.
							if ((2 == BusiUtil.getProductType())&&
									// 将类型为1、2的账户标记为停用
									(3 == payEndState)) {
								JSONArray jsonArray = buzData.getData()
										.getJSONArray(BusinessData.PARAM_DATA);
								int len = jsonArray.length();
								for (int i = 0; i < len; i++) {

									if (jsonArray.getJSONObject(i).getString(
											BankAccountListAdapter.PARAM_AccountType)
											.equals("1")
											||
											jsonArray
											.getJSONObject(i)
											.getString(
													BankAccountListAdapter.PARAM_AccountType)
											.equals("2")) {
										jsonArray.getJSONObject(i).put(
												BankAccountListAdapter.PARAM_IsStop,
												"1");
									}

								}
								buzData.getData().put(BusinessData.PARAM_DATA,
										jsonArray);
							}
							addData(buzData, "");
						}

					}else if (CommonBusiness.ACT_QueryOrderPlusConfigInfo
							.equals(buzData.getActionName())) {
						// Reply to the config query that onItemLongClick sends for product type
						// 51. CdAccountId and OtAccountId are comma-separated id lists, and used
						// becomes true when account_id appears in either one, ignoring case. For
						// example, with a CdAccountId of "A1,b2" and an account_id of "B2", the
						// comparison matches.
						String CdAccountIds = "";
						String OtAccountIds = "";
						JSONObject Data = buzData.getData().getJSONObject("Data");
						if (Data.has("CdAccountId")) {
							CdAccountIds = Data.getString("CdAccountId");
						}
						if (Data.has("OtAccountId")) {
							OtAccountIds = Data.getString("OtAccountId");
						}

						String[] CdAccountId = null;
						String[] OtAccountId = null;
						boolean used = false;
						if (StringUtil.isStringNotEmpty(CdAccountIds))
							CdAccountId = CdAccountIds.split(",");
						if (StringUtil.isStringNotEmpty(OtAccountIds))
							OtAccountId = OtAccountIds.split(",");

						if (CdAccountId != null) {
							for (String accountId : CdAccountId) {
								if (accountId.toLowerCase().equals(account_id.toLowerCase()))
									used = true;
							}
						}
						if (OtAccountId != null) {
							for (String accountId : OtAccountId) {
								if (accountId.toLowerCase().equals(account_id.toLowerCase()))
									used = true;
							}
						}
						final BankAccountListActivity activity = this;

						// Both dialogs end in the same removal of account_id; only the warning
						// text differs.
						if (used) {
							confirm(
									getResources().getString(
											R.string.account_used_of_onlineStore),

									(dialog, which) -> activity.confirmRemoveUsedAccount(dialog,which)

							);
						} else {
							confirm(
									getResources().getString(
											R.string.delete_account_tip),
									(dialog, which) -> activity.confirmRemoveAccount(dialog,which)
									);
						}
					}else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(buzData.getActionName())){
						getSOBState(buzData);
					}
					else if ("LoadBusiness.RemoveAccount".equals(buzData
							.getActionName())) {
						// After a removal the server message is shown, and the list reloads so the
						// deleted row disappears.
						AndroidUtil.showToastMessage(BankAccountListActivity.this,
								buzData.getData().getString(
										BusinessData.RP_Message),
								Toast.LENGTH_LONG);
						reLoad();
					}
				} else {
					// On failure, a timed-out list query offers a retry dialog, a failed SOB-state
					// query is ignored without a message, and any other failure shows the server
					// message in a dialog.
					if ("LoadBusiness.QueryAccountList"
							.equals(buzData.getActionName())
							&& BusinessData.TimeOutCode.equals(buzData.getData()
								.getString(BusinessData.RequstState))) {
						final BankAccountListActivity activity = this;

						confirm(getResources().getString(R.string.time_out_tip),
								"确定",
								"取消",
								(dialog, which) -> activity.retryLoad(dialog,which),
								(dialog,which) -> onTimeOutCancel(dialog,which)
								);
					} else if(!SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState
							.equals(buzData.getActionName())){
						sendMessageToActivity(buzData.getData().getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by onItemLongClick and read by the config reply and the delete callbacks, so a
	 * delete always acts on the most recently long-clicked row.
	 */
	public String account_id;

	private static void onTimeOutCancel(DialogInterface dialog, int which) {
		
	}

	private void retryLoad(DialogInterface dialog, int which) {
		// The list is made visible again and the empty view hidden before the refresh runs.
		mPullDownView.setVisibility(View.VISIBLE);
		llNoDataRoot.setVisibility(View.GONE);
		onRefresh();
	}
	private void confirmRemoveAccount(DialogInterface dialog, int which) {
		try {
			bankAccountBusiness
					.removeBankAccount(account_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void confirmRemoveUsedAccount(DialogInterface dialog, int which) {
		try {
			bankAccountBusiness
					.removeBankAccount(account_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new BankAccountListAdapter(this,listData);
	}

	@Override
	public void initListItemKey() {
		listItemKey.add(BankAccountListAdapter.PARAM_AccountId);
		listItemKey.add(BankAccountListAdapter.PARAM_AccountName);
		listItemKey.add(BankAccountListAdapter.PARAM_AccountSimpleName);
		listItemKey.add(BankAccountListAdapter.PARAM_AccountRemark);
		listItemKey.add(BankAccountListAdapter.PARAM_InitAmt);
		listItemKey.add(BankAccountListAdapter.PARAM_InitAmtStr);
		listItemKey.add(BankAccountListAdapter.PARAM_AccountNumber);
		listItemKey.add(BankAccountListAdapter.PARAM_StrIsStop);
		listItemKey.add(BankAccountListAdapter.PARAM_IsStop);
		listItemKey.add(BankAccountListAdapter.PARAM_DefaultOption);
		listItemKey.add(BankAccountListAdapter.PARAM_TotalAmt);
		listItemKey.add(BankAccountListAdapter.PARAM_BranchId);
		listItemKey.add(BankAccountListAdapter.PARAM_BranchName);
		listItemKey.add(BankAccountListAdapter.PARAM_IsSys);
		listItemKey.add(BankAccountListAdapter.PARAM_AccountType);
		listItemKey.add(BankAccountListAdapter.PARAM_BankAccountName);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, arg0, view, position, id);
		// Positions that have no data row are ignored.
		if(position >= listData.size()) return;
		Object accountId = listData.get(position).get(
				BankAccountListAdapter.PARAM_AccountId);
		String IsSys = String.valueOf(listData.get(position).get(
				BankAccountListAdapter.PARAM_IsSys));
		String totalAmt = BusiUtil.getValueFromMap(listData.get(position),BankAccountListAdapter.PARAM_TotalAmt);
		Intent intent = new Intent();
		// The detail screen is opened by action rather than by class, and receives the id, IsSys
		// and TotalAmt as string extras.
		intent.setAction(WiseActions.AddBankAccount_Action);
		intent.putExtra("account_id", accountId.toString());
		intent.putExtra("IsSys", IsSys);
		intent.putExtra("TotalAmt",totalAmt);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// While a refresh runs, the long-click is consumed and nothing else happens.
		if(!getIsRefreshing()){
			
			if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
				return false;
			
			if(position >= listData.size()) return false;
			account_id = String.valueOf(listData.get(position).get(
					BankAccountListAdapter.PARAM_AccountId));
			String IsSys = String.valueOf(listData.get(position).get(
					BankAccountListAdapter.PARAM_IsSys));
			String AccountType = String.valueOf(listData.get(position).get(
					BankAccountListAdapter.PARAM_AccountType));
			if(!LoginActivity.IsCanEditData){
				AndroidUtil.showToastMessage(this,getResources().getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
				return false;
			}
			final BankAccountListActivity activity = this;
			
			// Account types "1" and "2" cannot be deleted; each gets its own toast and the
			// long-click is not consumed.
			if ("1".equals(AccountType)) {
				AndroidUtil.showToastMessage(baseContext,
						getResources().getString(R.string.delete_zfb_tip),
						Toast.LENGTH_LONG);
				return false;
			} else if ("2".equals(AccountType)) {
				AndroidUtil.showToastMessage(baseContext,
						getResources().getString(R.string.delete_wx_tip),
						Toast.LENGTH_LONG);
				return false;
			} else {
				// Deletion is refused when the app is not in online mode.
				if(!BusiUtil.isOnlinePattern()){
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.notOnline_pattern),Toast.LENGTH_SHORT);
					return false;
				}
				
				// For product type 51, if the per-user online-mode preference is on (default
				// true), the config is queried first and the confirmation is shown later from
				// handle.
				if (51 == BusiUtil.getProductType()) {
					if(BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId()
							.toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
					try {
						commonBusiness.queryOrderPlusConfigInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return true;
				 } 
				 }
				
				if ("1".equals(AccountType)) {
					AndroidUtil.showToastMessage(baseContext,
							getResources().getString(R.string.delete_zfb_tip),
							Toast.LENGTH_LONG);
				} else if ("2".equals(AccountType)) {
					AndroidUtil.showToastMessage(baseContext,
							getResources().getString(R.string.delete_wx_tip),
							Toast.LENGTH_LONG);
				} else {

					// In every other case, the delete confirmation is shown right away.
					confirm(getResources().getString(R.string.delete_account_tip),
							(dialog, which) -> activity.onDeleteConfirmed(dialog,which)
							);
				}

			}
		}
	return true;
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		try {
			bankAccountBusiness
					.removeBankAccount(account_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setNoData(boolean isNoData) {
		// Shows either the pull-down list or the empty-data view, never both.
		if (isNoData) {
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open search box instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) {
			titleBar.hideSearch();
			return true;
        } 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager may be null, so registration is skipped then; onStop unregisters under the
		// same check so the listener does not outlive the visible screen.
		if (sensorManager != null) {
			//注册加速度传感器监听，用于摇一摇
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * 摇一摇
	 */
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The module id tells the help page which topic to open.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_List);//结算账户的列表
		startActivity(intent);
	}

	public void getSOBState(BusinessData buzData) throws JSONException {
		// Stores the integer found under PARAM_DATA in the inherited state field.
		this.state = buzData.getData()
				.getInt(BusinessData.PARAM_DATA);
	}

}
