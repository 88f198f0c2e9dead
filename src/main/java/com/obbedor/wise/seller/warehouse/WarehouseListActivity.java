/*
 * Lists warehouses page by page with search, add, open and delete, and opens a help page when the
 * device is shaken. Paging, the list data and the adapter come from BaseListActivity. reLoad
 * resets to page 1, and query sends the list and account-state requests, whose replies arrive in
 * handle. Deleting takes two steps: a long press stores the row's ID in warehouse_id and either
 * confirms at once or, for product type 51 with online pattern on, first fetches the online store
 * configuration and confirms from handle. The accelerometer listener is registered in onResume and
 * removed in onStop.
 */
package com.obbedor.wise.seller.warehouse;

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
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseListActivity extends BaseListActivity implements View.OnClickListener {
    SaleAndStorageBusiness business = null;
    /**
     * The shake listener built in onCreate is given this handler. Message 10 opens the help page
     * unless BaseActivity.IsOpenHelpPage is set, and other codes do nothing.
     */
    Handler shakeHandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 10:
                    if(!BaseActivity.IsOpenHelpPage)
                    shakeAction();
                    break;
            }
        }
    };
    private String activityTag = "ReceivePayablesListActivity";
    /**
     * Stays empty until a search is applied; query trims it before sending.
     */
    private String searchKeyword = "";

    private TitleBarView titleBar = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        // initTitleBar must run before reLoad because it creates the business object that query
        // uses.
        initTitleBar();
        reLoad();
    }

    private void initTitleBar() {
        business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("仓库列表");
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, this::onSearchClick,"查询仓库");
        titleBar.setOnEditorFinishEvent(this::onSearchEditorAction);
        // The add button is left out for product type 2.
        if (2 != BusiUtil.getProductType()) {
            titleBar.setBtnRightSecond(R.drawable.title_add_btn, this::onAddClick,"新增仓库");
        }
    }

    /**
     * The first tap only opens the search box with its hint. A tap while the box is open takes its
     * text and reloads from page 1.
     */
    private void onSearchClick(final View v){
        if(titleBar.getSearchIsShow()){
            searchKeyword= titleBar.getSearchValue();
            reLoad();
        }
        else titleBar.showSearchCondition(true, "名称、编号、联系人、电话");
    }
    /**
     * Search, go and IME_NULL (as sent for a hardware Enter key) all apply the search. True is
     * returned for every action, so the editor consumes them all.
     */
    private boolean onSearchEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
        if(actionId ==  EditorInfo.IME_ACTION_SEARCH || actionId ==  EditorInfo.IME_NULL|| actionId ==  EditorInfo.IME_ACTION_GO  ){
            searchKeyword= titleBar.getSearchValue();
            reLoad();
        }
        return true;
    }
    /**
     * Adding needs both BusiUtil.getBusiCanExcu and LoginActivity.IsCanEditData. Missing edit
     * rights shows a toast, while the other check returns without a message.
     */
    private void onAddClick(final View v){
        if(!BusiUtil.getBusiCanExcu())return;
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this,getResources().getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
            return;
        }
        startActivity(new Intent(this, WarehouseSaveActivity.class));
    }



    @Override
    public void reLoad() {
        // Page index and list are cleared before query so the first page replaces, rather than
        // extends, what is shown.
        curPageIndex = 1;
        listData.clear();
        adapter.notifyDataSetChanged();
        query();
        AndroidUtil.hideSoftInputFromWindow(this);
    }

    @Override
    public void onRestart() {
        // Reloads once on returning to this screen when isRunReloadOnce was set, then clears the
        // flag so later restarts skip the reload.
        if (isRunReloadOnce) {
            isRunReloadOnce = false;
            reLoad();
        }
        super.onRestart();
    }

    @Override
    public void query() {
        // Each page request is followed by an account-state request, whose reply sets state
        // through getSOBState. super.query runs even when building a request throws.
        try {
            business.queryWareHouseList(searchKeyword.trim(),curPageIndex,APPConstants.PageMiddleSize);
            querySOBState();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    public void getSOBState(BusinessData businessData) throws JSONException {
        // Stores the reply's integer Data value in the inherited state field.
        state = businessData.getData().getInt(BusinessData.PARAM_DATA);
    }

    @Override
    public int getLayout() {
        return R.layout.warehouse_list;
    }

    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData businessData = (BusinessData) obj;

                boolean isSuccess = businessData.getData().getBoolean(
                        BusinessData.RP_IsSuccess);

                if (isSuccess) {
                    if ("ACT_WareHouse_QueryWareHouseList".equals(businessData.getActionName())) {
                        // For product type 1 the branch ID key is passed to addData; otherwise the
                        // empty string is passed.
                        if (1 == BusiUtil.getProductType()) {
                            addData(businessData, WareHouseListAdapter.PARAM_BranchId);
                        } else {
                            addData(businessData, "");
                        }
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(businessData.getActionName())) {
                        getSOBState(businessData);
                    }else if (CommonBusiness.ACT_QueryOrderPlusConfigInfo.equals(businessData.getActionName()) ) {
                        // WarehouseId holds a comma-separated list, and the warehouse picked by
                        // long press is matched case-insensitively, e.g. "A1,b2" contains "B2". A
                        // missing or empty value counts as no match and gives the ordinary delete
                        // prompt.
                        JSONObject jo =businessData.getData().getJSONObject("Data");
                        String warehouseId = "";
                        if(jo.has("WarehouseId")) warehouseId = jo.getString("WarehouseId");
                        String[] warehouseIds = null;
                        if(StringUtil.isStringNotEmpty(warehouseId))
                            warehouseIds =  warehouseId.split(",");
                        boolean isExist = false;
                        if(warehouseIds != null){
                            for(String id:warehouseIds){
                                if(id.toLowerCase().equals(warehouse_id.toLowerCase())){
                                    isExist= true;
                                }
                            }
                        }
                        if (isExist){
                            confirm(getResources().getString(R.string.warehouse_used_of_onlineStore), this::removeOnlineStoreWarehouse);
                        }else {
                            confirm(getResources().getString(R.string.delete_warehouse_tip), this::removeWarehouse);
                        }

                    } else if ("ACT_WareHouse_RemoveWareHouseById".equals(businessData.getActionName())) {
                        // After a successful delete the server's message is shown and the list
                        // restarts at page 1.
                        AndroidUtil.showToastMessage(this, businessData.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        reLoad();
                    }
                } else {
                    // Only a timed-out list query offers a retry dialog; other failures show the
                    // server message.
                    if ("ACT_WareHouse_QueryWareHouseList".equals(businessData.getActionName()) &&
                            BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip),"确定","取消", this::retryLoad,this::ignoreDialog);
                    } else {
                        sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both confirm callbacks remove the warehouse stored in warehouse_id by the last long press;
     * the dialog arguments are not used.
     */
    private void removeOnlineStoreWarehouse(DialogInterface dialog, int which){
        try {
            business.removeWareHouseById(warehouse_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void removeWarehouse(DialogInterface dialog, int which){
        try {
            business.removeWareHouseById(warehouse_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private static void ignoreDialog(DialogInterface dialog,int which){}
    /**
     * Shows the list and hides the no-data view before refreshing, undoing what setNoData(true)
     * did.
     */
    private void retryLoad(DialogInterface dialog,int which){
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new WareHouseListAdapter(this, listData);
    }

    /**
     * Fields registered for each row, including the branch ID and name used for product type 1 and
     * the IsSys flag checked before deleting.
     */
    @Override
    public void initListItemKey() {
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
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        VdsAgent.onItemClick(this, l, v, position, id);
        // Positions with no matching entry in listData are ignored.
        if (position >= listData.size()) return;
        Object warehouseId = listData.get(position).get(WareHouseListAdapter.PARAM_WarehouseId);
        Intent intent = new Intent();
        intent.setAction(WiseActions.AddWarehouse_Action);
        // The ID is passed as a string under WarehouseId to the activity that handles
        // AddWarehouse_Action.
        intent.putExtra(WareHouseListAdapter.PARAM_WarehouseId, warehouseId.toString());
        startActivity(intent);
    }
    /**
     * ID of the last long-pressed row. It is set before any permission check, and the delete
     * callbacks and the online-store check in handle read it.
     */
    public String warehouse_id;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // While the list is refreshing, the press does nothing but is still reported as handled.
        if (!getIsRefreshing()) {
            if (position >= listData.size()) return false;
            warehouse_id = String.valueOf(listData.get(position).get(WareHouseListAdapter.PARAM_WarehouseId));
            Object objIsSys  = listData.get(position).get(WareHouseListAdapter.PARAM_IsSys);
            String strIsSys= objIsSys.toString();

            // A failed edit-rights or online-pattern check returns false, leaving the press
            // unhandled; the default-warehouse alert returns true.
            if (!LoginActivity.IsCanEditData) {
                AndroidUtil.showToastMessage(this,getResources().getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
                return false;
            }
            if (!BusiUtil.isOnlinePattern()) {
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.notOnline_pattern), Toast.LENGTH_SHORT);
                return false;
            }
            // Any IsSys other than "0" marks a default warehouse that cannot be deleted.
            if(!"0".equals(strIsSys)){
                alert(getResources().getString(R.string.default_warehouse_delete_tip));
                return true;
            }

            // 开启在线商城时，先查询商城配置的仓库再确认删除
            if (BusiUtil.getProductType() == 51
                    && BusiUtil.getSharedPreferencesValue(baseContext,
                    UserLoginInfo.getInstances().getUserId().toLowerCase()+(APPConstants.IsOnlinePatternKey), true)){
                // The online-pattern preference is keyed by the lowercased user ID plus
                // APPConstants.IsOnlinePatternKey and counts as on when unset. The confirm dialog
                // then comes from handle once the configuration reply arrives.
                commonBusiness.queryOrderPlusConfigInfo();
                return true;
            }

            if ("0".equals(strIsSys) )
                confirm(getResources().getString(R.string.delete_warehouse_tip), this::removeSelectedWarehouse);
            else alert(getResources().getString(R.string.default_warehouse_delete_tip));
        }
        return true;
    }

    private void removeSelectedWarehouse(DialogInterface dialog, int which){
        try {
            business.removeWareHouseById(warehouse_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNoData(boolean isNoData) {
        if(isNoData){
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open search bar and reaches the default handling only when no
        // search is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if(titleBar.getSearchIsShow()){
                titleBar.hideSearch();
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Only forwards the click to the analytics agent.
        VdsAgent.onClick(this, v);
    }

    @Override
    protected void onResume() {
        // Shake detection runs from onResume until onStop. When sensorManager is null, nothing is
        // registered or removed.
        super.onResume();
        // 为加速度传感器注册监听器
        if (sensorManager != null)
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * Opens the help page for the warehouse list module.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Warehouse_List);
        startActivity(intent);
    }
}
