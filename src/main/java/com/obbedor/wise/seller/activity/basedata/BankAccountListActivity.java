/*
 * Shows a paged, searchable list of settlement accounts, loaded through BankAccountBusiness, and
 * lets users with the right permissions add, open or delete accounts. Requests go out from query
 * and from the long-press handler. Every reply comes back through handle, which branches on the
 * reply's action name: list pages are appended with addData, the set-of-books state is stored, an
 * order-config reply picks the delete confirmation, and a removal reply reloads the list.
 * account_id carries the pressed row from onItemLongClick to those later replies and dialog
 * callbacks. An accelerometer listener is registered in onResume and unregistered in onStop, and
 * it opens the help page on a shake.
 */
package com.obbedor.wise.seller.activity.basedata;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountListActivity extends BaseListActivity{
	private String activityName = "ReceivePayablesListActivity";
	BankAccountBusiness bankAccountBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	private String searchKeyword = "";
	private TitleBarView titleBar = null;

	/**
	 * Key passed to every BusiUtil.getPermByMenuId check here, for the view, add/edit and delete
	 * permissions.
	 */
	private String menuId = "140201";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The listener posts to shakeHandler, which opens the help page on a shake.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initViews();
		reLoad();
	}

	private void initViews(){
		//检查权限
		if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW))
		{
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		titleBar.setTitle("结算账户");
		// The search button toggles. The first tap shows the search box with its hint. A tap while
		// the box is shown takes the typed keyword and reloads from page one.
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if(titleBar.getSearchIsShow())
				{
					searchKeyword = titleBar.getSearchValue();
					reLoad();
				}
				else
				{
					titleBar.showSearchCondition(true,"账户名称/开户姓名/开户银行");
				}
			}
		},"查询账户");
		
		// The search, go and IME_NULL editor actions apply the keyword the same way as the button.
		// IME_NULL is what a hardware Enter key sends. Returning true consumes every editor
		// action, including ones that are ignored.
		titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
											KeyEvent arg2) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_NULL 
						||actionId ==  EditorInfo.IME_ACTION_GO)
				{
					searchKeyword = titleBar.getSearchValue();
					reLoad();
				}
				return true;
			}
		});
		
        //检查权限
		if (BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_ADD_EDIT))
		{
			// The add button exists only with add/edit permission. A tap is still refused with a
			// toast while LoginActivity.IsCanEditData is false. Otherwise BankAccountSaveActivity
			// opens only when BusiUtil.getBusiCanExcu allows it.
			titleBar.setBtnRightSecond(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!LoginActivity.IsCanEditData)
						AndroidUtil.showToastMessage(BankAccountListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
					else if (BusiUtil.getBusiCanExcu()){
						Intent intent = new Intent(BankAccountListActivity.this, BankAccountSaveActivity.class);
						startActivity(intent);
					}
				}
			},"新增账户");
		}

	}

	@Override
	public void reLoad()
	{
		// Resets to page one and empties the shared listData, then notifies the adapter so old
		// rows vanish before the new request. The new rows arrive later through handle.
		curPageIndex = 1;
		listData.clear();
		adapter.notifyDataSetChanged();
		query();
		AndroidUtil.hideSoftInputFromWindow(this);
	}

	@Override
	public void onRestart()
	{
		// When the inherited isRunReloadOnce flag is set, the list is refreshed once on returning
		// to this screen, and the flag is cleared first.
		if(isRunReloadOnce)
		{
			isRunReloadOnce = false;
			reLoad();
		}
		super.onRestart();
	}
	
	@Override
	public void query() 
	{
		try {
			// Admins and system-branch users query with an empty branch id. Everyone else is
			// limited to their own branch id.
			String branchId = UserLoginInfo.getInstances().getIsAdmin()||UserLoginInfo.getInstances().getIsSysBranch()?
								"":UserLoginInfo.getInstances().getBranchId();
			bankAccountBusiness.queryAccountList(searchKeyword.trim(),branchId,curPageIndex,APPConstants.PageMiddleSize);
			// The set-of-books state is requested with every page query. Its reply is handled
			// under ACT_StoreReserve_GetSOBState, and if it fails it is dropped without a dialog.
			querySOBState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when building the requests threw a JSONException.
		super.query();
	}
	
	/**
	 * Stores the integer under PARAM_DATA into the inherited state field. A missing or non-integer
	 * value throws JSONException to the caller.
	 */
	public void getSOBState(BusinessData busiData) throws JSONException
	{
		state = busiData.getData().getInt(BusinessData.PARAM_DATA);
	}
	
	@Override
	public int getLayout() 
	{
		return R.layout.bank_account_list;
	}
	/**
	 * Set by onItemLongClick to the pressed row's id. It is read later, when the config reply
	 * arrives and when a delete confirmation is accepted.
	 */
	public String account_id;
	@Override
	public void handle(Object msg, MessageType messageType) 
	{
		try 
		{
			if(msg instanceof BusinessData)
			{
				BusinessData businessData = (BusinessData)msg;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(BankAccountBusiness.ACT_Account_QueryAccountList.equals(businessData.getActionName()))
					{
						// Product type 1 passes PARAM_BranchId as the second argument to addData.
						// Every other type passes an empty string.
						if(1 == BusiUtil.getProductType())
						{
							addData(businessData,BankAccountListAdapter.PARAM_BranchId);
						}
						else
						{
							// For product type 2 with payEndState 3, rows whose AccountType is "1"
							// or "2" get IsStop set to "1" before display. For example, a row with
							// AccountType "2" and IsStop "0" is added with IsStop "1". The array
							// is edited in place and put back under PARAM_DATA.
							if(2 == BusiUtil.getProductType() && 3 == payEndState)
							{
								JSONArray data = businessData.getData().getJSONArray(BusinessData.PARAM_DATA);
								int len = data.length();
								for(int i=0;i<len;i++)
								{
									if(data.getJSONObject(i).getString(BankAccountListAdapter.PARAM_AccountType).equals("1")
											|| data.getJSONObject(i).getString(BankAccountListAdapter.PARAM_AccountType).equals("2"))
										data.getJSONObject(i).put(BankAccountListAdapter.PARAM_IsStop,"1");
								}
								businessData.getData().put(BusinessData.PARAM_DATA,data);
							}
							addData(businessData,"");
						}
					}
					else if(CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(businessData.getActionName()))
					{
						// Config reply: CdAccountId and OtAccountId hold comma-separated account
						// ids. A missing key or an empty string leaves its array null, so its loop
						// is skipped.
						JSONObject data = businessData.getData().getJSONObject("Data");
						
						String CdAccountId = "";
						if(data.has("CdAccountId"))
							CdAccountId = data.getString("CdAccountId");
						
						String OtAccountId = "";
						if(data.has("OtAccountId"))
							OtAccountId = data.getString("OtAccountId");
						
						String[] CdAccountIdArr = null;
						if(StringUtil.isStringNotEmpty(CdAccountId))
							CdAccountIdArr = CdAccountId.split(",");
						
						String[] OtAccountIdArr = null;
						if(StringUtil.isStringNotEmpty(OtAccountId))
							OtAccountIdArr = OtAccountId.split(",");
						
						// Matching ignores case. For example, CdAccountId "ABC,def" with
						// account_id "DEF" splits into "ABC" and "def", and "def" matches, so
						// isReferenced becomes true.
						boolean isReferenced = false;
						if(CdAccountIdArr != null)
						{
							for(int i=0;i<CdAccountIdArr.length;i++)
							{
								if(CdAccountIdArr[i].toLowerCase().equals(account_id.toLowerCase()))
								{
									isReferenced = true;
								}
							}
						}
						
						if(OtAccountIdArr != null)
						{
							for(int i=0;i<OtAccountIdArr.length;i++)
							{
								if(OtAccountIdArr[i].toLowerCase().equals(account_id.toLowerCase()))
								{
									isReferenced = true;
								}
							}
						}
						
						// Both branches delete the same account_id when confirmed. Only the
						// warning text differs, depending on whether the config references the
						// account.
						if(isReferenced)
						{
							confirm("该结算账户已被网店设置中引用，您确定要删除该结算账户吗？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										bankAccountBusiness.removeBankAccount(account_id);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							
						}
						else
						{
							confirm("确定要删除选中的收付款账户吗？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										bankAccountBusiness.removeBankAccount(account_id);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
					else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
					{
						getSOBState(businessData);
					}
					else if(BankAccountBusiness.ACT_Account_RemoveAccount.equals(businessData.getActionName()))
					{
						// After a removal, the server's message is shown and the list is reloaded
						// from page one.
						AndroidUtil.showToastMessage(this,businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
						reLoad();
					}
				}
				else
				{
					// A timed-out list query offers a retry. Confirming shows the list view again,
					// hides the empty view and calls onRefresh. Cancelling does nothing.
					if(BankAccountBusiness.ACT_Account_QueryAccountList.equals(businessData.getActionName())&&BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
					    confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
					    }, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
												int which) {}
					    });
					}else if (!SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName()))
					{
						// Any other failed reply has its RP_Message shown as a dialog. Failed
						// set-of-books replies are the exception and stay silent.
						sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() 
	{
		// The adapter wraps the same listData instance that reLoad clears and that addData fills.
		return new BankAccountListAdapter(this,listData);
	}

	@Override
	public void initListItemKey() 
	{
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
		// These keys include every key the click handlers below read from a row: AccountId, IsSys,
		// TotalAmt and AccountType.
		listItemKey.add("BankAccountName");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) 
	{
		// Positions at or past the end of listData are ignored.
		if(position < listData.size())
		{
			Object accountId = listData.get(position).get(BankAccountListAdapter.PARAM_AccountId);
			String IsSys=String.valueOf(listData.get(position).get(BankAccountListAdapter.PARAM_IsSys));
			String totalAmt = BusiUtil.getValueFromMap(listData.get(position), BankAccountListAdapter.PARAM_TotalAmt);
			// The edit screen is opened through the WiseActions action, not by class. The id,
			// IsSys and TotalAmt are passed as strings.
			Intent intent = new Intent();
			intent.setAction(WiseActions.AddBankAccount_Action);
			intent.putExtra("account_id", accountId.toString());
			intent.putExtra("IsSys", IsSys);
			intent.putExtra("TotalAmt", totalAmt);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id)
	{
		// While a refresh is running, nothing happens and the press is still consumed by the final
		// return true.
		if(!getIsRefreshing())
		{
			//检查权限
			if (!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_DELETE))
				return false;
			if(position >= listData.size())
				return false;

			account_id = String.valueOf(listData.get(position).get(BankAccountListAdapter.PARAM_AccountId));
			String IsSys=String.valueOf(listData.get(position).get(BankAccountListAdapter.PARAM_IsSys));
			String AccountType=String.valueOf(listData.get(position).get(BankAccountListAdapter.PARAM_AccountType));

			if (!LoginActivity.IsCanEditData) {
				AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				return false;
			}
			// AccountType "1" and "2" are system payment accounts and can never be deleted from
			// here.
			if("1".equals(AccountType)){
				AndroidUtil.showToastMessage(baseContext,"支付宝支付账户为系统账户,不允许删除.",Toast.LENGTH_LONG);
				return false;
			} else if ("2".equals(AccountType)){
				AndroidUtil.showToastMessage(baseContext,"微信支付账户为系统账户,不允许删除.",Toast.LENGTH_LONG);
				return false;
			}
			if(!BusiUtil.isOnlinePattern())
			{
				AndroidUtil.showToastMessage(this, "当前为兼容模式，不能执行该操作", Toast.LENGTH_SHORT);
				return false;
			}
			// For product type 51, when this user's stored online flag is true (or missing, since
			// it defaults to true), deletion is deferred. The order config is queried, and the
			// confirmation appears when that reply reaches handle. The preference key is the
			// lowercased user id followed by IsOnlinePatternKey.
			if(BusiUtil.getProductType() == 51 && BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey, true))
			{
				try
				{
					commonBusiness.queryOrderPlusConfigInfo();
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
				return true;
			}
			if("1".equals(AccountType)){
				AndroidUtil.showToastMessage(baseContext,"支付宝支付账户为系统账户,不允许删除.",Toast.LENGTH_LONG);
			} else if ("2".equals(AccountType)){
				AndroidUtil.showToastMessage(baseContext, "微信支付账户为系统账户,不允许删除.", Toast.LENGTH_LONG);
			} else {
				// Other products confirm at once. Accepting calls removeBankAccount, whose reply
				// reloads the list.
				confirm("确定要删除选中的收付款账户吗？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							bankAccountBusiness.removeBankAccount(account_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

		}
		return true;
	}

	@Override
	public void setNoData(boolean isNoData) 
	{
		// Switches between the pull-down list and the empty-data placeholder, so exactly one of
		// the two is visible.
		if(isNoData)
		{
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}
		else
		{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back first closes an open search box. Only when the box is hidden does it fall through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) 
		{
			titleBar.hideSearch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // When sensorManager is null, the listener is neither registered here nor unregistered in
	    // onStop.
	    if (sensorManager != null) {
	    	sensorManager.registerListener(sensorEventListener,
	    			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		    			SensorManager.SENSOR_DELAY_NORMAL);  
	    }
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    if (sensorManager != null)
	    	sensorManager.unregisterListener(sensorEventListener);
	}
	
	/**
	 * Opens the help page for the Account_List module.
	 */
	public void shakeAction(){
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Account_List);
		startActivity(intent);
	}
	
	/*****************摇一摇事件处理start***********************/
	Handler shakeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// Only message code 10 is acted on. It is skipped while
				// BaseActivity.IsOpenHelpPage is true, so a shake does not open a second help
				// page.
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
					{
						shakeAction();
					}
				break;
			}
		}
	};
	/*****************摇一摇事件处理end***********************/
}
