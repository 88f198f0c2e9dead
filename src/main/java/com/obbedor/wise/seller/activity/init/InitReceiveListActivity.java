/*
 * Shows a paged, searchable list of customers with their opening receivable amounts, built on
 * BaseListActivity. onCreate hands messageHandler to a shake sensor listener, builds the title bar
 * and starts the first query. CustomBusiness fetches each page, and the result comes back through
 * handle, which appends the rows with addData or, on a timeout, offers a retry. searchKeyword is
 * shared by the search button and query, so reLoad asks again with the latest text. The
 * accelerometer listener is registered in onResume and removed in onStop, and a shake opens the
 * help page unless IsOpenHelpPage is set.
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.InitCustomListDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;

import java.util.Map;

import org.json.JSONException;

public class InitReceiveListActivity extends BaseListActivity{
	private String logTag = "InitReceiveListActivity";
	CustomBusiness customBusiness = null;
	/**
	 * Starts empty, so the first query is unfiltered. It changes only when the search button is
	 * tapped while the search bar is showing.
	 */
	private String searchKeyword = "";//搜索关键字
    private TitleBarView titleBar = null;
    
    /**
     * This is the handler given to the sensor listener in onCreate. A message with what 10 opens
     * the help page unless IsOpenHelpPage is set, and every other message is ignored.
     */
    Handler messageHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	switch (msg.what) {
				case 10:
					if(!IsOpenHelpPage){
						shakeAction();
					}
					break;
				default:
					break;
			} 
	    }
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The listener is built here, before onResume first registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(this.messageHandler);
		// initView creates customBusiness, which query uses, so it must run first or query would
		// hit a null reference.
		initView();
		query();
	}
    
    private void initView() {
    	customBusiness = new CustomBusiness(this);
    	titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初应收欠款");
		titleBar.setBtnRightFirst(R.drawable.title_search_btn,new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// The first tap opens the search bar with a hint. A tap while the bar shows
					// takes its text as the keyword and reloads the list from the start.
					if(titleBar.getSearchIsShow()){
                		searchKeyword = titleBar.getSearchValue();
                		reLoad();
                	}else{
                		titleBar.showSearchCondition(true, "名称、联系人、联系电话");
                	}
				}
			},"查询客户");
    }
    
    @Override
	public void query() {
		try {
			// The keyword is trimmed, so a value of only spaces behaves like no filter.
			// curPageIndex comes from the base list and picks the page, which has PageMiddleSize
			// rows.
			customBusiness.queryInitCustom(searchKeyword.trim(),curPageIndex,APPConstants.PageMiddleSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
    
	@Override
	public int getLayout() {
		return R.layout.init_custom_supplier_list;
	}
	
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData){
				BusinessData businessData = (BusinessData)data;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					// On success, only results of ACT_QueryInitCustom add rows. Successful results
					// of other actions are ignored.
					if(CustomBusiness.ACT_QueryInitCustom.equals(businessData.getActionName())){
						addData(businessData,"");
					}
				}else{
					// A query timeout asks to retry. Confirming shows the list again, hides the
					// empty view and calls onRefresh. Cancelling does nothing more. Any other
					// failure shows the server's RP_Message in a dialog.
					if(CustomBusiness.ACT_QueryInitCustom.equals(businessData.getActionName())
							&&BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								mPullDownView.setVisibility(View.VISIBLE);
								llNoDataRoot.setVisibility(View.GONE);
								onRefresh();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
							}
						});
					}else{
						sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new InitCustomListDataAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
		// Cleared first, so calling this again does not add duplicate keys.
		listItemKey.clear();
		listItemKey.add(InitCustomListDataAdapter.PARAM_CustomName);
 		listItemKey.add(InitCustomListDataAdapter.PARAM_CustomId);
		listItemKey.add(InitCustomListDataAdapter.PARAM_ClientCode);
		listItemKey.add(InitCustomListDataAdapter.PARAM_ClientLink);
		listItemKey.add(InitCustomListDataAdapter.PARAM_ClassName);
		listItemKey.add(InitCustomListDataAdapter.PARAM_InitReceAmt);
		listItemKey.add(InitCustomListDataAdapter.PARAM_ClientTel);
		listItemKey.add(InitCustomListDataAdapter.PARAM_ClientEmail);
		listItemKey.add(InitCustomListDataAdapter.PARAM_AreaName);
	}
	
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		try{
			if(!getIsRefreshing()) {
				Object customIdObj = listData.get(position).get(InitCustomListDataAdapter.PARAM_CustomId);
				Intent intent = new Intent();
				intent.setAction(WiseActions.CustomSupplierDetailActivity_Action);
				// Opens the detail screen with the customer id, is_custom and CanOperate set to
				// true, and the opening amount as text. If the id or amount is absent, toString
				// throws, the empty catch swallows it, and nothing opens.
				intent.putExtra("Id", customIdObj.toString());
				intent.putExtra("is_custom", true);
				intent.putExtra("CanOperate", true);
				intent.putExtra("TotalAmt", listData.get(position).get(InitCustomListDataAdapter.PARAM_InitReceAmt).toString());
				startActivity(intent);
			}
		}catch(Exception e){
		}
	}
    
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;   
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes an open search bar and consumes the key. With no search bar showing,
				// the case falls through to default and the base class handles it.
				if(titleBar.getSearchIsShow()){
					titleBar.hideSearch();
					handled = true;
					break;
				}
			default:
				handled = super.onKeyDown(keyCode, event);
		}       
		return handled;   
	}
	
	@Override
	public void setNoData(boolean isNoData){
		// true swaps the pull-down list for the empty view; false restores the list.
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
    	/*这里注册的是加速度感应器*/   
    	if(sensorManager != null){
    		sensorManager.registerListener(sensorEventListener,    
    			sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),    
    			SensorManager.SENSOR_DELAY_NORMAL);    
    	}
    }    
    
    @Override    
    protected void onStop() {    
   	  super.onStop();    
   	  // This pairs with the registration in onResume, so the listener runs only while the screen
   	  // is started.
   	  if(sensorManager != null){
   		  /*注销监听器*/   
   		  sensorManager.unregisterListener(sensorEventListener);    
   	  }
    }  
    
  //打开帮助页
	public void shakeAction() {
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		// The Init_Receive module id makes the help page show this screen's topic.
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Init_Receive);
		startActivity(intent);
	}
}
