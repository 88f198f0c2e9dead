/*
 * Shows a searchable, paged list of units and lets the user open, add or delete one. onCreate
 * builds the views and runs the first query through SaleAndStorageBusiness. Server replies reach
 * handle, which picks a branch by action name: list pages go to addData, which copies each JSON
 * row into listData_one using the keys set in initListItemKey; remove and save results show the
 * server message and reload. A shake listener is registered in onResume and removed in onStop. Its
 * handler message opens the help page.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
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
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitListActivity extends BaseTabListActivity {

	/**
	 * Holds the single page inflated in InitViewPager.
	 */
	private ViewPager viewPager = null;
	SaleAndStorageBusiness business = null;
	/**
	 * Set from the tapped row and passed to the edit screen as the "UnitId" extra.
	 */
	private String selectedUnitId = "";
	/**
	 * Sent, trimmed, with every query, so the last search stays applied to later pages and reloads
	 * until the user searches again.
	 */
	private String searchKeyword = "";
	private TitleBarView titleBar = null;
	/**
	 * Permission key checked for viewing, for showing the add button and for long-press delete.
	 */
	private String menuId = "140104";
	/**
	 * Receives messages from the shake listener built in onCreate. Only code 10 is handled, and it
	 * opens help only while BaseActivity.IsOpenHelpPage is false.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		super.handleMessage(msg);
			switch(msg.what){
				case 10:
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must exist before onResume registers it with the sensor manager.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		
		initViews();
		// Runs after initViews because query calls business, which initViews creates.
		query();
	}
	
	private void initViews() {
		if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW))
        {
			AndroidUtil.showToastMessage(UnitListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
        }
		business = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("单位设置");
        
        // This button toggles: with the search field hidden it only shows the field, and with the
        // field shown it takes the typed value and reloads.
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示搜索
				if(titleBar.getSearchIsShow())
				{
					searchKeyword = titleBar.getSearchValue();
					reLoad();
				}
				else
				{
					titleBar.showSearchCondition(true, "请输入单位名称");
				}
			}
		}, "单位搜索");
        
        titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Search, Go and the null action (sent by some keyboards for Enter) all run the
				// search. The method returns true for every action, so the editor event is always
				// consumed.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO)
				{
					searchKeyword = titleBar.getSearchValue();
					reLoad();
				}
				
				return true;
			}
		});
        
        // The add button is created only with add/edit permission, so users without it never see
        // it.
        if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT))
        {
        	titleBar.setBtnRightSecond(R.drawable.title_add_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The screen opens only when getBusiCanExcu allows it. Even then,
					// IsCanEditData being false shows a toast that the account set is closed, and
					// nothing opens.
					if (BusiUtil.getBusiCanExcu())
						if(!LoginActivity.IsCanEditData)
				        {
							AndroidUtil.showToastMessage(UnitListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
                   		 	
                   	    } 
						else {
							Intent intent=new Intent(); 
							intent.setAction(WiseActions.AddUnit_Action);
							intent.putExtra("ClassType", WiseActions.UnitList_Action);
							startActivity(intent); 
						}
				}
			}, "新增单位");
        }

		// An "operateParam" of "add" opens the add screen at once on top of the list. Unlike the
		// button, this path sends no "ClassType" extra.
		String operate = getIntent().getStringExtra("operateParam");
		if("add".equals(operate))
		{
			Intent intent=new Intent();
			intent.setAction(WiseActions.AddUnit_Action);
			startActivity(intent);
		}
	}

	@Override
	public void onRestart(){
		// Reloads only when the inherited flag is set, and clears it first, so later restarts skip
		// the reload until the flag is set again.
		if(isRunReloadOnce){
			isRunReloadOnce = false;
			reLoad();
		}
		super.onRestart();
	}
	
	@Override
	public void InitViewPager() {
		// The index is set to 0 before the pager uses curentTabIndex, because there is only one
		// page.
		setCurrentTabIndex(0);
		viewPager = (ViewPager)findViewById(R.id.vPager);
		LayoutInflater mLi = getLayoutInflater();
		tabList.add(mLi.inflate(R.layout.unit_inner_list, null));
		viewPager.setAdapter(new TabPagerAdapter(tabList));
		viewPager.setCurrentItem(curentTabIndex);
	}

	public void setCurrentTabIndex(int curentTabIndex) {
		this.curentTabIndex = curentTabIndex;
        	
	}

	@Override
	public void query() {
		try {
			String contactId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			// Passes keyword, contact id, account set id, current page number, page size and "-1".
			// A JSONException while building the request is only printed, and super.query still
			// runs.
			business.queryUnit(searchKeyword.trim(),contactId, sobId, curPageIndex_one,APPConstants.PageBigSize, "-1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.query();
	}
	
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData) data;
				JSONObject o = busiData.getData();
				if(o.getBoolean(BusinessData.RP_IsSuccess)){
					if("ACT_UnitSetting_QueryUnitList".equals(busiData.getActionName()))
					{
						addData(busiData , "");
					}else if("ACT_UnitSetting_RemoveUnit".equals(busiData.getActionName())){
						//删除成功，重新加载
						AndroidUtil.showToastMessage(UnitListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}else if("ACT_UnitSetting_SaveUnit".equals(busiData.getActionName())){
						//保存成功，重新加载
						AndroidUtil.showToastMessage(UnitListActivity.this, busiData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
						reLoad();
					}
				}else{
					// A time-out only gets special handling for the list query. The confirm
					// dialog's OK restores the list view and refreshes, and its cancel does
					// nothing.
					if("ACT_UnitSetting_QueryUnitList".equals(busiData.getActionName()) &&
							BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
						confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										mPullDownView_one.setVisibility(View.VISIBLE);
										llNoDataRoot_one.setVisibility(View.GONE);
										onRefresh();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

									}
								});

					}else{
						// Any other failure shows the server message. A failed save also reloads
						// the list.
						sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
						if("ACT_UnitSetting_SaveUnit".equals(busiData.getActionName())){
							//保存失败，重新加载
							reLoad();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {

		return new UnitListAdapter(this, listData_one);
	}

	@Override
	public void initListItemKey() {
		// These keys decide which fields addData copies from each JSON row. A row without a key
		// gets no entry for it.
		listItemKey_one.add(UnitListAdapter.PARAM_UnitId);
		listItemKey_one.add(UnitListAdapter.PARAM_UnitCode);
		listItemKey_one.add(UnitListAdapter.PARAM_UnitValue);
		listItemKey_one.add(UnitListAdapter.PARAM_UnitName);
		listItemKey_one.add(UnitListAdapter.PARAM_IsDecimal);
		listItemKey_one.add(UnitListAdapter.PARAM_StrIsDecimal);
		listItemKey_one.add(UnitListAdapter.PARAM_UnitRemark);
		listItemKey_one.add(UnitListAdapter.PARAM_StrIsSys);
		listItemKey_one.add(UnitListAdapter.PARAM_IsStop);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		boolean isRefreshing = getIsRefreshing();
		if(!isRefreshing)
		{
			// addData treats getCount() of 1 as empty, so the list view holds one row beyond the
			// data. Taps on positions past listData_one are ignored.
			if(position < listData_one.size())
			{
				selectedUnitId  = String.valueOf(listData_one.get(position).get(UnitListAdapter.PARAM_UnitId));
				Intent intent=new Intent();
				intent.setAction(WiseActions.AddUnit_Action);
				intent.putExtra("ClassType", WiseActions.UnitList_Action);
				intent.putExtra("UnitId", selectedUnitId);
				startActivity(intent); 
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		boolean isRefreshing = getIsRefreshing();
		if(!isRefreshing)
		{
			// Returning false leaves the long press unconsumed when delete permission is missing
			// or the row is not a data row.
			if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE) || position >= listData_one.size())
	        {
				return false;
	        }
			
			if(!LoginActivity.IsCanEditData)
	        {
				AndroidUtil.showToastMessage(UnitListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
         		 return false;
         	}
			
			confirm("确定要删除该单位？", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row is read only when the user confirms. The result comes back through
					// handle as ACT_UnitSetting_RemoveUnit.
					String unitId = String.valueOf(listData_one.get(position).get(UnitListAdapter.PARAM_UnitId));
					try {
						business.removeUnit(unitId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Also returned while refreshing, so the long press is consumed with no action.
		return true;
	}

	@Override
	public void setNoData(boolean isNoData) {
		if(isNoData){
			mPullDownView_one.setVisibility(View.GONE);
			llNoDataRoot_one.setVisibility(View.VISIBLE);
		}else{
			mPullDownView_one.setVisibility(View.VISIBLE);
			llNoDataRoot_one.setVisibility(View.GONE);
		}
	}

	@Override
	public void addData(BusinessData data, String idKey) throws JSONException {

		JSONObject o = data.getData();
		if(o.getBoolean(BusinessData.RP_IsSuccess)){
			JSONArray jData = o.getJSONArray(BusinessData.PARAM_DATA);
			for(int i=0;i<jData.length();i++){
				Map<String, Object> map = new HashMap<String, Object>();
				for(String key : listItemKey_one){
					if(jData.getJSONObject(i).has(key)){
						Object value = jData.getJSONObject(i).get(key);
						// JSON nulls print as "null", so both a null value and the literal text
						// become "" for the adapter.
						if(value == null || "null".equals(value.toString())){
							map.put(key, "");
						}else{
							map.put(key, value);
						}
					}
				}
				listData_one.add(map);
			}
			
			// A full page means more may follow. For example, with a page size of 20, 20 rows set
			// hasNext_one and 19 clear it.
			if(jData.length() >= APPConstants.PageBigSize){
				hasNext_one = true;
			}else{
				hasNext_one = false;
			}
			
			adapter_one.notifyDataSetChanged();
			//定位到当前选择的项
			if(curPageIndex_one > 1)
			{
				// For later pages this scrolls near the old end. For example, itemsLastIndex 30
				// and visibleItemCount 8 select row 24.
				listView_one.setSelection(itemsLastIndex - visibleItemCount + 2);
			}
			
			if(listView_one.getCount() == 1){
				setNoData(true);
			}else{
				setNoData(false);
			}
			onRequestFinished();
			// On pages after the first, this repositions to the row saved below from the previous
			// load.
			if(curPageIndex_one != 1){
				listView_one.setSelectionFromTop(nowItemIndex_one, 0);
			}
			
			// Saved as the last adapter index for the next page. For example, 40 items store 39.
			nowItemIndex_one = adapter_one.getCount() - 1;
			
			// With paging turned off, the next-page flag is cleared and the pull view stops
			// offering more.
			if(!needPaging)
			{
				hasNext_one = false;
				mPullDownView_one.setNotNeedPageing();
			}
			
		}else{
			if(listView_one.getCount() == 1){
				setNoData(true);
			}else{
				setNoData(false);
			}
			sendMessageToActivity(o.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
		}
		// Cleared after both success and failure, so the next page load may start.
		isloading = false;
	}

	@Override
	public int getLayout() {
		return R.layout.unit_list;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			// Back first closes an open search field. Only a second press reaches the default back
			// handling.
			if(titleBar.getSearchIsShow())
			{
				titleBar.hideSearch();
			}else{
				return super.onKeyDown(keyCode, event); 
			}
		}else{
			return super.onKeyDown(keyCode, event); 
		}
		return true;
    } 

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so shake detection runs only while the screen is
		// active.
		if(sensorManager != null){// 注册listener，第三个参数是检测的精确度
			sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorManager != null) {// 取消监听
			sensorManager.unregisterListener(sensorEventListener);
		}

	}

	/**
	 * Opens the help page for this module, identified by HelpCenterModuleIdConstant.Unit_List.
	 */
	public void shakeAction(){
		Intent intent=new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Unit_List);
		startActivity(intent);
	}
}
