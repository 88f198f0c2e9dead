/*
 * Shows a paged, searchable list of warehouses and lets the user open, add or delete one. reLoad
 * resets paging and calls query, which sends the warehouse-list request and a state request
 * through SaleAndStorageBusiness. Responses come back asynchronously in handle, which routes them
 * by action name: list rows go to addData, and a delete result shows its message and reloads. A
 * long press stores the chosen id in warehouse_id. In one product mode it first fetches
 * order-config data to word the delete prompt; the confirmed delete reads the same field. While
 * the screen is visible, an accelerometer listener posts message 10 to messageHandler, which opens
 * the help page.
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseListActivity extends BaseListActivity implements View.OnClickListener {
	private String tag = "ReceivePayablesListActivity";
	/**
	 * Created in onCreate before the first reLoad, because query and every delete confirmation
	 * call into it.
	 */
	SaleAndStorageBusiness saleAndStorageBusiness = null;
    /**
     * Search text sent with every list query and trimmed in query. It changes only when the user
     * submits the search box, so paging keeps the last submitted filter.
     */
    private String searchKey = "";
    private TitleBarView titleBar = null;
    /**
     * Id of the row last long-pressed. The delete dialogs and the order-config response check read
     * it later, so it must be set before any of those run.
     */
    public String warehouse_id;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The listener reports shakes through messageHandler. It is registered in onResume and
		// unregistered in onStop.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("仓库列表");
        // The same button does two jobs: a first tap only opens the search box with its hint text,
        // and a tap while the box is shown runs the search from page 1.
        titleBar.setBtnRightFirst(R.drawable.title_search_btn,
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (titleBar.getSearchIsShow()) {
                            searchKey = titleBar.getSearchValue();
                            reLoad();
                        } else {
                            titleBar.showSearchCondition(true, "名称、编号、联系人、电话");
                        }
                    }
                }, "查询仓库");

        //软键盘搜索
        titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers a hardware Enter key. The method returns true for every action,
                // so the editor event is always consumed even when no search runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
                    searchKey = titleBar.getSearchValue();
                    reLoad();
                }
                return true;
            }
        });
        // Without braces, only the setBtnRightSecond statement depends on this check, so product
        // type 2 gets no add button at all.
        if(2 != BusiUtil.getProductType())
        titleBar.setBtnRightSecond(R.drawable.title_add_btn,
            new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Adding needs both getBusiCanExcu and an editable account set. In the second
                    // case the user gets a toast and nothing opens.
                    if(BusiUtil.getBusiCanExcu()){
                        if(!LoginActivity.IsCanEditData){
                        	AndroidUtil.showToastMessage(WarehouseListActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
        					return;
                        }
					Intent intent = new Intent(WarehouseListActivity.this, WarehouseSaveActivity.class);
					startActivity(intent);
                }
            }}, "新增仓库");
		// Loads the first page as soon as the views and business object exist.
		reLoad();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
	}
	
	@Override
	public void reLoad() {
		// Page 1 and an empty list come before query so rows from an earlier filter never mix with
		// new results. notifyDataSetChanged clears the visible rows at once.
		curPageIndex = 1;
		listData.clear();
		adapter.notifyDataSetChanged();
		query();
		AndroidUtil.hideSoftInputFromWindow(this);
	}

	@Override
	public void onRestart(){
        // When isRunReloadOnce is set, coming back to this screen reloads the list once. Clearing
        // the flag first keeps later restarts from reloading again.
        if(isRunReloadOnce){
            isRunReloadOnce = false;
            reLoad();
        }
		super.onRestart();
	}
	
	@Override
	public void query() {		
        try {
            // Requests the current page of PageMiddleSize rows, then the state request on every
            // page. A JSONException from building a request is only printed, and super.query still
            // runs.
            saleAndStorageBusiness.queryWareHouseList(searchKey.trim(), curPageIndex, APPConstants.PageMiddleSize);
            querySOBState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
	}
	
	public void getSOBState(BusinessData bd) throws JSONException{
    	// Stores the integer under PARAM_DATA in the inherited state field.
    	state = bd.getData().getInt(BusinessData.PARAM_DATA);
    }

    @Override
    public int getLayout() {
        return R.layout.warehouse_list;
    }
	
	@Override
	public void handle(Object data,MessageType actionType) {
		try{
    		if (data instanceof BusinessData) {
				BusinessData bd = (BusinessData) data;

				// Only successful responses are routed by action name. Failures drop to the else
				// branch below, which handles a list timeout separately from all other errors.
				if (bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_WareHouse_QueryWareHouseList"
							.equals(bd.getActionName())) {
                        // Product type 1 passes the branch-id key to addData; every other type
                        // passes an empty string.
                        if(1 == BusiUtil.getProductType())
                            addData(bd, WareHouseListAdapter.PARAM_BranchId);
                        else
                            addData(bd, "");
					} else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bd.getActionName())) {
						getSOBState(bd);
					}else if(CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(bd.getActionName())){
                        // WarehouseId is a comma-separated list compared case-insensitively with
                        // warehouse_id. For example, "A1,b2" with warehouse_id "B2" splits into
                        // ["A1","b2"] and matches on the second entry. A missing or empty value
                        // yields no array and no match.
                        JSONObject jsonData = bd.getData().getJSONObject("Data");
                        String warehouseId = jsonData.has("WarehouseId") ? jsonData.getString("WarehouseId") : "";
                        String[] WarehouseIds = StringUtil.isStringNotEmpty(warehouseId)?warehouseId.split(","):null;
                        boolean isExistWarehouse = false;
                        if(null != WarehouseIds) {
                            for (int i = 0; i < WarehouseIds.length; i++) {
                                if(WarehouseIds[i].toLowerCase().equals(warehouse_id.toLowerCase())){
                                    isExistWarehouse = true;
                                }
                            }
                        }
                        // Both branches confirm and then send the same delete request; only the
                        // prompt text changes, warning when the warehouse is referenced.
                        if(isExistWarehouse){
                            confirm("该仓库已被网店设置中引用，您确定要删除该仓库吗？", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    try {
                                        saleAndStorageBusiness.removeWareHouseById(warehouse_id);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            confirm("确定要删除选中的仓库吗？", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    try {
                                        saleAndStorageBusiness.removeWareHouseById(warehouse_id);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
					else if ("ACT_WareHouse_RemoveWareHouseById"
                            .equals(bd.getActionName())) {
                        // After a delete, shows the server's message and reloads from page 1 so
                        // the removed row disappears.
                        AndroidUtil.showToastMessage(this, bd.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        reLoad();
                    }
				} else {
					// A timeout on the list query offers a retry. Retry makes the list visible
					// again, hides the empty view, then calls onRefresh.
					if("ACT_WareHouse_QueryWareHouseList".equals(bd.getActionName())
							&& BusinessData.TimeOutCode.equals(bd.getData().getString(
                            		BusinessData.RequstState))){//请求超时，提醒用户重试
		        		confirm(getResources().getString(R.string.time_out_tip),"确定","取消",new DialogInterface.OnClickListener() {
		        			@Override
		        			@Instrumented
		        			public void onClick(DialogInterface dialog, int which) {
		        				VdsAgent.onClick(this, dialog, which);
		        				mPullDownView.setVisibility(View.VISIBLE);
		        				llNoDataRoot.setVisibility(View.GONE);        				
		        				onRefresh();
		        			}
		        		},new DialogInterface.OnClickListener() {
		        			@Override
		        			@Instrumented
		        			public void onClick(DialogInterface dialog, int which) {
		        				//取消
		        				VdsAgent.onClick(this, dialog, which);
		        			}
		        		});
		        	} else {
		        		// Any other failed response shows its server message as a dialog.
		        		sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
		        	}
				}
			}
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new WareHouseListAdapter(this, listData);
	}

	@Override
	public void initListItemKey() {
        // The row maps read later by onItemClick and onItemLongClick need WarehouseId and IsSys,
        // which are among these keys.
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseId);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseCode);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseName);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseSimpleName);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseLink);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseTel);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseRemark);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseEmail);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseZipCode);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehouseAddress);
        listItemKey.add(WareHouseListAdapter.PARAM_WarehousePY);
        listItemKey.add(WareHouseListAdapter.PARAM_CreateDate);
        listItemKey.add(WareHouseListAdapter.PARAM_IsStop);
        listItemKey.add(WareHouseListAdapter.PARAM_DefaultOption);
        listItemKey.add(WareHouseListAdapter.PARAM_IsSys);
        listItemKey.add(WareHouseListAdapter.PARAM_ShowOrder);
        listItemKey.add(WareHouseListAdapter.PARAM_BranchId);
        listItemKey.add(WareHouseListAdapter.PARAM_BranchName);
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
        // Positions at or beyond listData.size(), such as a footer row, are ignored.
        if (position < listData.size()) {
            Object warehouseId = listData.get(position).get(WareHouseListAdapter.PARAM_WarehouseId);
    		Intent intent = new Intent();
            intent.setAction(WiseActions.AddWarehouse_Action);
            // Opens the warehouse screen through an intent action, passing the id as a string
            // extra.
            intent.putExtra("warehouseId", warehouseId.toString());
    		startActivity(intent);
        }
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses during a refresh do nothing but are still consumed, because the method
		// falls through to return true.
		if (!getIsRefreshing()) {
			if (position >= listData.size()){
				return false;
			}
			warehouse_id = String.valueOf(listData.get(position).get(WareHouseListAdapter.PARAM_WarehouseId));
			// IsSys of "0" marks a deletable warehouse; any other value is rejected with an alert
			// below.
			String is_sys = listData.get(position).get(WareHouseListAdapter.PARAM_IsSys).toString();
            // The checks run in this order: editable account set, then online mode, then the
            // system flag. The first two return false, so the press is not consumed.
            if(!LoginActivity.IsCanEditData){
            	AndroidUtil.showToastMessage(this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
				return false;
            }
            if(!BusiUtil.isOnlinePattern()){
                AndroidUtil.showToastMessage(this, "当前为兼容模式，不能执行该操作", Toast.LENGTH_SHORT);
                return false;
            }

            if(!"0".equals(is_sys)){
                alert("默认仓库不允许删除");
                return true;
            }else if(51 == BusiUtil.getProductType() &&
                    BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getUserId().toLowerCase()+APPConstants.IsOnlinePatternKey,true)){
                try { commonBusiness.queryOrderPlusConfigInfo(); } catch (JSONException e) { e.printStackTrace(); }
                return true;
            }else if("0".equals(is_sys)){
                confirm("确定要删除选中的仓库吗？", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        try {
                            saleAndStorageBusiness.removeWareHouseById(warehouse_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else{
                alert("默认仓库不允许删除");
            }
		}
		return true;
	}
	
	@Override
	public void setNoData(boolean isNoData){
		if(isNoData){
			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back first closes an open search box. Only when the box is hidden does it leave the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && titleBar.getSearchIsShow()) {
            titleBar.hideSearch();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer is listened to only while the activity is in the foreground. onStop
        // removes the listener so shakes elsewhere do not open help.
        if (sensorManager != null) {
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
     * Opens the help center at this screen's module id.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Warehouse_List);
        startActivity(intent);
    }
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 10 is the shake signal from the sensor listener. The IsOpenHelpPage
                // check keeps repeated shakes from stacking help pages.
                case 10:
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
            }
        }
    };
}
