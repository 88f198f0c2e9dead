/*
 * Lists account transfers in a paged pull-down list, with a search field and an add button in the
 * title bar, details on tap and voiding on long press. query asks BankAccountBusiness for the
 * current page with the search key and also calls querySOBState. The replies come back through
 * handle, which matches each BusinessData by action name to fill the list, store the account-set
 * state, or reload after a void. BaseListActivity supplies the list plumbing; this class supplies
 * the adapter, the row keys, the layout and the empty-state view. From onResume until onStop, a
 * shake reported through the handler opens the help page for this module.
 */
package com.obbedor.wise.seller.activity.bank;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountTranListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * <p>名称：AccountTransferListActivity.java</p>
 * <p>描述：账户转账|列表</p>
 * @see AccountTransferListActivity
 */
public class AccountTransferListActivity extends BaseListActivity {
	/**
	 * Sends the list queries and the void requests. It is created in initTitleBar, so initTitleBar
	 * must run before query.
	 */
	BankAccountBusiness bankAccountBusiness=null;
	SaleAndStorageBusiness saleAndStorageBusiness=null;
	/**
	 * Id of the row last tapped or long-pressed; the void confirmation reads it when the user
	 * accepts.
	 */
	public String tran_id;
	/**
	 * Search text sent, trimmed, with each query; it is set from the title bar when a search runs.
	 */
	private String searchKey = "";
	private TitleBarView titleBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener gets this activity's handler so it can post messages to the handler at the
		// bottom of this class, where what 10 opens help; the listener is registered in onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		initTitleBar();
		// The first page loads as soon as the activity is created.
		query();
	}
	
	private void initTitleBar(){
		saleAndStorageBusiness=new SaleAndStorageBusiness(this);
		bankAccountBusiness=new BankAccountBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("账户转账");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The first tap opens the search field with its hint; a tap while the field is
				// open takes its text as searchKey and reloads the list.
				if (titleBar.getSearchIsShow()) {
					searchKey = titleBar.getSearchValue();
					reLoad();
				} else {
					titleBar.showSearchCondition(true,"账户名称、备注");
				}
			}
		},"查询转账");
		// The add button appears only with the add permission on menu 110204; even then, a closed
		// account set blocks a new transfer with a toast.
		if(BusiUtil.getPermByMenuId("110204",BusiUtil.PERM_ADD)){
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					if (!LoginActivity.IsCanEditData) {
						AndroidUtil.showToastMessage(AccountTransferListActivity.this, "当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					} else {
						Intent intent=new Intent(AccountTransferListActivity.this,AccountTransferSaveActivity.class);
						startActivity(intent);
					}
				}
			}, "新增转账");

		}
		// The keyboard action works like the search button and always returns true, so the event
		// is consumed.
		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
				if (titleBar.getSearchIsShow()) {
					searchKey = titleBar.getSearchValue();
					reLoad();
				} else {
					titleBar.showSearchCondition(true, "账户名称、备注"); // 显示条件界面
				}
				return true;
			}

		});	
	}
	
	@Override
	public void query(){
		// A JSONException while the request is built skips querySOBState as well, but
		// super.query() still runs.
		try {
			String contact_id=UserLoginInfo.getInstances().getContactId();
			String sob_id=UserLoginInfo.getInstances().getSobId();
			bankAccountBusiness
				.queryAccountTranList(searchKey.trim(), contact_id,sob_id, curPageIndex , APPConstants.PageMiddleSize);
			querySOBState();		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}

	/**
	 * Stores the account-set state integer from the reply's data field in the inherited state.
	 */
	public void getSOBState(BusinessData busiData)
			throws JSONException {
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handle(Object data, MessageType messageType) {
		try{
			if(data instanceof BusinessData){
				BusinessData busiData=(BusinessData) data;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if(BankAccountBusiness.ACT_Account_QueryAccountTranList.equals(busiData.getActionName())){
							addData(busiData, BankAccountTranListAdapter.PARAM_OutDate);
						
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
						getSOBState(busiData);
					}else if(BankAccountBusiness.ACT_Account_RemoveAccountTran.equals(busiData.getActionName())){
						AndroidUtil.showToastMessage(baseContext, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
				}else{
					if(BankAccountBusiness.ACT_Account_QueryAccountTranList.equals(busiData.getActionName()) &&BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						// Retry shows the list again, hides the no-data view and refreshes; cancel
						// only reports the click.
						confirm(getResources().getString(R.string.time_out_tip), "确定","取消",new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						} ,new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
									VdsAgent.onClick(this, dialog, which);
							}
						});
					}
					else
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new BankAccountTranListAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		// Field names this list keeps for each row; the last two are read by onItemLongClick for
		// the void permission check.
		listItemKey.add(BankAccountTranListAdapter.PARAM_Id);//转账id
		listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountId);//转出账户id
		listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountId);//转入账户id
		listItemKey.add(BankAccountTranListAdapter.PARAM_OutDate);//转账日期
		listItemKey.add(BankAccountTranListAdapter.PARAM_InDate);//到账日期
		listItemKey.add(BankAccountTranListAdapter.PARAM_TranAmt);//转账金额
		listItemKey.add(BankAccountTranListAdapter.PARAM_FeeType);//费用类型
		listItemKey.add(BankAccountTranListAdapter.PARAM_FeeAmt);//转账费用
		listItemKey.add(BankAccountTranListAdapter.PARAM_TranRemark);//转账备注
		listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountName);//转出账户名称
		listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountName);//转入账户名称
		listItemKey.add(BankAccountTranListAdapter.PARAM_WriteBack);//是否作废
		listItemKey.add(BankAccountTranListAdapter.PARAM_CreateDate);//创建日期
		listItemKey.add(BankAccountTranListAdapter.PARAM_BranchName);//机构名称
		listItemKey.add(BankAccountTranListAdapter.PARAM_InAccountBranchName);//转入账户机构名称
		listItemKey.add(BankAccountTranListAdapter.PARAM_OutAccountBranchName);//转出账户机构名称
		listItemKey.add("BusiUserId");
		listItemKey.add("CreateUserId");
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		VdsAgent.onItemClick(this, arg0, view, position, arg3);
		// Positions at or past listData.size() are ignored; otherwise the details screen opens
		// through an action, with the TranId extra.
		if (position < listData.size()) {
			tran_id= listData.get(position).get(BankAccountTranListAdapter.PARAM_Id).toString();
			Intent intent = new Intent();
			intent.setAction(WiseActions.AccountTransferSave_Action);
			intent.putExtra("TranId",tran_id);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// While the list is refreshing, a long press is consumed and does nothing.
		if(!getIsRefreshing()){
			if(position>=listData.size())
				return false;

			Map<String, Object> m = listData.get(position);
			// Voiding needs two checks to pass: the per-bill write-off check on the creator and
			// the business user, and the void permission on menu 110204. If either fails, a toast
			// says the user has no permission.
			if (BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(m,"CreateUserId"), BusiUtil.getValueFromMap(m,"BusiUserId")) && BusiUtil.getPermByMenuId("110204",BusiUtil.PERM_WB)) {
				String writeback = listData.get(position).get(BankAccountTranListAdapter.PARAM_WriteBack).toString();
				// Only rows whose WriteBack is "0" can be voided; for other rows the method
				// returns false, so the long press is not consumed.
				if(!"0".equals(writeback)){
					return false;
				}
				// A closed account set blocks the void with a toast.
				if (!LoginActivity.IsCanEditData && "0".equals(writeback)) {
					AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
					return true;
				}
				tran_id= listData.get(position).get(BankAccountTranListAdapter.PARAM_Id).toString();
				// tran_id is stored in the field first because it is read only when the user
				// confirms; the reply comes back to handle as ACT_Account_RemoveAccountTran.
				confirm("确定要作废选中的转账记录吗？",new DialogInterface.OnClickListener() {	
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						try {
							bankAccountBusiness.removeBankAccountTran(tran_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				return true;
			} else {
				AndroidUtil.showToastMessage(this, "您没有作废该单据的权限",Toast.LENGTH_SHORT);
				return true;
			}
		}
		return true;
	}

	@Override
	public int getLayout() {
		return R.layout.bank_account_tran_list;
	}

	@Override
	public void setNoData(boolean isNoData) {
		// Shows either the list or the no-data panel, never both.
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer is watched only from onResume until onStop unregisters it; if the
		// inherited sensorManager is null, shaking does nothing.
		if(sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		initOfflineView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The help page opens at the account transfer list module.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.AccountTran_List);
		startActivity(intent);
	}

	// 摇一摇时打开帮助页
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 10 opens help only while BaseActivity.IsOpenHelpPage is false, so shakes are
			// ignored while the help page is flagged open; other codes do nothing.
			switch (msg.what){
				case 10:
					if(!BaseActivity.IsOpenHelpPage) {
						shakeAction();
					}
					break;
				default:
					break;
			}
		}
	};

}
