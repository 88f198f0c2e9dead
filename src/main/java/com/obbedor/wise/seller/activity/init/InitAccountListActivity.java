/*
 * Lists opening account balances in a paged pull-down list and opens the add-account screen for a
 * tapped row. query sends a request through BankAccountBusiness for curPageIndex, filtered by
 * searchKeyword. handle takes replies tagged ACT_Account_QueryInitAccountList and appends their
 * rows with addData. The title search button toggles: the first tap shows the search box, a later
 * tap stores its text and reloads. Back closes an open search box before leaving the screen, and a
 * shake opens the Init_Account help page.
 */
package com.obbedor.wise.seller.activity.init;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.BankAccountListAdapter;
import com.obbedor.wise.seller.adapter.InitBankAccountListAdapter;
import com.obbedor.wise.seller.business.BankAccountBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

public class InitAccountListActivity  extends BaseListActivity{
	private String tag = "InitAccountListActivity";
	BankAccountBusiness bankAccountBusiness = null;
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	/**
	 * Starts empty and is replaced by the search box text each time a search runs; query sends it
	 * with every page request.
	 */
	private String searchKeyword = "";
	private TitleBarView titleBar = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate, so the listener exists before onResume registers it.
		sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
		initViews();
		// The initial load must follow initViews, because query uses bankAccountBusiness, which
		// initViews creates.
		query();
	}
	
	private void initViews()
	{
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		bankAccountBusiness = new BankAccountBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初账户余额");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// While the search box is showing, the button runs the search; otherwise it only
				// reveals the box with its hint.
				if(titleBar.getSearchIsShow())
				{
					searchKeyword = titleBar.getSearchValue();
					// The keyword is stored before reLoad so the reload uses it.
					reLoad();
				}
				else
				{
					titleBar.showSearchCondition(true, "账户名称、银行名称");
				}
			}
		}, "查询账户");
	}
	
	@Override
	public void reLoad() {
		super.reLoad();
	}
	
	@Override
	public void query() {
		// A JSONException while building the request is printed, and super.query still runs.
		try {
			// Page size is APPConstants.PageMiddleSize; curPageIndex is inherited from
			// BaseListActivity.
			bankAccountBusiness.queryInitAccountList(searchKeyword, curPageIndex, APPConstants.PageMiddleSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}

	@Override
	public int getLayout() {
		return R.layout.bank_account_list;
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View targetView, int position, long id) {
		VdsAgent.onItemClick(this, parent, targetView, position, id);
		// Taps are ignored during a refresh and for positions past the loaded rows. For example,
		// with 20 rows loaded, position 20 does nothing.
		if(!getIsRefreshing() && position < listData.size())
		{
			Object objAccountId = listData.get(position).get(InitBankAccountListAdapter.PARAM_AccountId);
		    Intent intent = new Intent();
			intent.setAction(WiseActions.AddBankAccount_Action);
			intent.putExtra("TotalAmt", BusiUtil.getValueFromMap(listData.get(position), BankAccountListAdapter.PARAM_TotalAmt));
			intent.putExtra("account_id", objAccountId.toString());
			// The add-account screen gets the row's account_id and TotalAmt, with CanOperate set
			// to true.
			intent.putExtra("CanOperate", true);
			startActivity(intent);
		}
	}

	@Override
	public void handle(Object busiObj, MessageType busiType) {
		try {
			// Objects that are not BusinessData are ignored.
			if(busiObj instanceof BusinessData){
				BusinessData busiData = (BusinessData) busiObj;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					
					if(BankAccountBusiness.ACT_Account_QueryInitAccountList.equals(busiData.getActionName())){
						// Product type 1 passes PARAM_BranchId to addData; every other type passes
						// an empty string.
						if(1 == BusiUtil.getProductType()){
							addData(busiData,InitBankAccountListAdapter.PARAM_BranchId);
						}else{
							addData(busiData,"");
						}
					}
					
				}else{
					// A timeout on the list query offers a retry. Any other failure shows the
					// RP_Message text in a dialog.
					if(BankAccountBusiness.ACT_Account_QueryInitAccountList.equals(busiData.getActionName()) 
							&& BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState)) ){
						confirm(getResources().getString(R.string.time_out_tip), "确定","取消",new DialogInterface.OnClickListener() {
							
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								// Retry shows the list again and hides the empty-state view before
								// refreshing.
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						},new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
							}
						});
					}else{
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first closes an open search box and consumes the key. The base class handles Back
		// only when no search box is showing.
		if(keyCode == KeyEvent.KEYCODE_BACK) //点击了返回键
		{
			if(titleBar.getSearchIsShow())
			{
				result = true;
				titleBar.hideSearch();
				return result;
			}
		}
		 result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**注册摇一摇*/
	@Override
	protected void onResume() {
		super.onResume();
		 // Shake detection runs between onResume and onStop; a null sensorManager leaves it off.
		 if(sensorManager!=null){					
			 sensorManager.registerListener(sensorEventListener,
					 sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					 SensorManager.SENSOR_DELAY_NORMAL);			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(sensorManager!=null){			
			sensorManager.unregisterListener(sensorEventListener);	
		}
	}
	
	/**摇一摇响应事件*/
	Handler shakeHandler = new Handler(){  
		@Override  
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  
			switch(msg.what) 
			{    
			case 10:      	    	
			   // Only message code 10 can open help, and only while IsOpenHelpPage is false.
			   if(!IsOpenHelpPage){
				   shakeAction();      	       			 
			   }
			 break;      	            
		   }  
		}     	
	};  
	
	public void shakeAction(){
   	 	Intent intent = new Intent();
        intent.setClass(baseContext,HelpPageActivity.class);
        // Init_Account is sent as the ModuleId extra for HelpPageActivity.
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Init_Account);
        startActivity(intent);
   }
	
	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new InitBankAccountListAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		// Row keys kept for the list. onItemClick reads PARAM_AccountId and PARAM_TotalAmt, and
		// handle passes PARAM_BranchId to addData for product type 1.
		listItemKey.add(InitBankAccountListAdapter.PARAM_AccountId);
		listItemKey.add(InitBankAccountListAdapter.PARAM_AccountName);
		listItemKey.add(InitBankAccountListAdapter.PARAM_AccountSimpleName);
		listItemKey.add(InitBankAccountListAdapter.PARAM_AccountRemark);
		listItemKey.add(InitBankAccountListAdapter.PARAM_InitAmt);
		listItemKey.add(InitBankAccountListAdapter.PARAM_InitAmtStr);
		listItemKey.add(InitBankAccountListAdapter.PARAM_AccountNumber);
		listItemKey.add(InitBankAccountListAdapter.PARAM_StrIsStop);
		listItemKey.add(InitBankAccountListAdapter.PARAM_IsStop);
		listItemKey.add(InitBankAccountListAdapter.PARAM_DefaultOption);
		listItemKey.add(InitBankAccountListAdapter.PARAM_TotalAmt);
		listItemKey.add(InitBankAccountListAdapter.PARAM_BranchName);
		listItemKey.add(InitBankAccountListAdapter.PARAM_BranchId);
	}
	
	@Override
	public void setNoData(boolean isNoData)
	{
		// Switches between the pull-down list and the empty-state layout; the timeout retry makes
		// the same switch back to the list.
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
}
