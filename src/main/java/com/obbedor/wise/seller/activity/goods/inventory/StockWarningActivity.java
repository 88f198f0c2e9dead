/*
 * Shows stock warnings as three swipeable lists, one each for all items, overstocked items and
 * understocked items, with search and a side filter menu for warehouse and branch. Switching tabs
 * by swipe or by button ends in the page-change listener, which reloads the current tab through
 * loadInitialData, reLoad and query. queryWarningList asks MessageRemindingBusiness for one page
 * of warnings, and the result comes back through handle, which appends it to the current tab's
 * list. Every per-tab action uses selectedTab to choose between the base class's _one, _two and
 * _three lists, adapters and page counters. A shake opens a help page while the screen is resumed.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.StockWarningListAdapter;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.MessageRemindingBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONException;

/**
 * 功能描述：库存预警
 *
 */
public class StockWarningActivity extends BaseTabListActivity implements View.OnClickListener{
    FinanacialManagementBusiness financeBusiness = null;
    private ViewPager viewPager; // android-support-v4中的滑动组件
    /**
     * Index of the visible tab: 0 is all, 1 is too high, 2 is too low. reLoad, query, handle,
     * setNoData, getListDataAdapter and initListItemKey all use it to pick which set of base-class
     * lists and views to work on.
     */
    private int selectedTab = 0;
    private TitleBarView titleBar = null;
    /**
     * Root view of the side filter menu. The warehouse and branch fields and the confirm buttons
     * are looked up inside it, not in the main layout.
     */
    private View menuView = null;
    /**
     * Each tab has an indicator icon, and exactly one of the three is VISIBLE at a time. Every tab
     * switch sets all three together.
     */
    private ImageView allSelectIcon = null;
    private ImageView highSelectIcon = null;
    private ImageView lowSelectIcon = null;
    //搜索关键字
    private String searchKey = "";
    private String filterType="1";
    private int selectedIndex = 0;
    //仓库ID
    private String warehouseId = "";
    /**
     * Not kept in step with the branch field. queryWarningList reads it fresh from the branch
     * dropdown before each query, and only when the product type is 1.
     */
    private String branchId = "";
    //销售与库存业务类
    SaleAndStorageBusiness saleStorageBusiness = null;
    //消息提醒中心
    private MessageRemindingBusiness messageRemindingBusiness = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // messageHandler is a field initializer, so it already exists by onCreate and can be
        // handed to the listener. The listener is registered with the sensor manager later, in
        // onResume.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        initViews();
    }

    @Override
    public int getLayout() {
        return R.layout.stock_warning;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    private void initViews(){

        // Every tab pages through results with PageMinSize rows. queryWarningList sends the same
        // constant as the page size.
        nowPageSize = APPConstants.PageMinSize;
        slidingMenu = initSlidingMenu(R.layout.stock_warning_menu);
        menuView = slidingMenu.getMenu();
        // Product type 2 sets a different above-menu touch mode and hides the filter button
        // further down. Product type 1 instead shows the branch field, which starts hidden in the
        // menu layout.
        if(BusiUtil.getProductType() == 2)
        {
            slidingMenu.setTouchModeAbove(2);
        }
        else if(BusiUtil.getProductType() == 1)
        {
            menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
        }
        financeBusiness = new FinanacialManagementBusiness(this);
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        messageRemindingBusiness = new MessageRemindingBusiness(this);

        allSelectIcon = (ImageView) findViewById(R.id.all_select);
        highSelectIcon = (ImageView) findViewById(R.id.high_select);
        lowSelectIcon = (ImageView) findViewById(R.id.low_select);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("库存预警");
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, searchListner, "搜索入库单");
        setImmersion();


        // The filter button is always added first and then hidden for product type 2. Keep this
        // order, because the hide call targets the button that was just set.
        titleBar.setBtnRightThird(R.drawable.title_filter_btn, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                slidingMenu.showMenu();
            }
        }, "库存预警筛选");

        if(BusiUtil.getProductType() == 2)
        {
            titleBar.setBtnRightThird(false);
        }

        // Tab 0 is the initial state, so the "all" button gets the highlight colour and only the
        // "all" indicator icon is shown.
        updateTabButtons();

        // The layout and the button inside it share the same confirm listener, so a tap on either
        // one applies the filter. setAddStatesFromChildren lets the layout show the button's
        // pressed state.
        LinearLayout llFinishBtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        llFinishBtn.setOnClickListener(filterConfirmListener);
        llFinishBtn.setAddStatesFromChildren(true);//设置子View拥有父View的状态
        Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(filterConfirmListener);
        findViewById(R.id.clear_btn).setOnClickListener(this);
        ((Button) findViewById(R.id.all_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.high_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.low_btn)).setOnClickListener(this);

        allSelectIcon.setVisibility(View.VISIBLE);
        highSelectIcon.setVisibility(View.GONE);
        lowSelectIcon.setVisibility(View.GONE);

        // Loads the first page of tab 0 on start. This runs after the views exist because reLoad
        // and query read the title bar, the menu and the tab lists.
        loadInitialData();

    }

    @Override
    public void InitViewPager() {
        setCurrentTabIndex(0);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater mInflater = getLayoutInflater();
        View pager1 = mInflater.inflate(
                R.layout.stock_warning_list, null);
        tabList.add(pager1);

        View pager2 = mInflater.inflate(
                R.layout.stock_warning_list, null);
        tabList.add(pager2);

        View pager3 = mInflater.inflate(
                R.layout.stock_warning_list, null);
        tabList.add(pager3);
        viewPager.setAdapter(new TabPagerAdapter(tabList));
        viewPager.setCurrentItem(curentTabIndex);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    public void setCurrentTabIndex(int index) {
        this.curentTabIndex = index;
    }

    /**
     * Swipes and the tab buttons both end here. This listener updates selectedTab and the icons,
     * then reloads page 1 of the chosen tab and recolours the buttons, so each switch discards the
     * tab's earlier rows and fetches them again.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    selectedTab = 0;
                    setCurrentTabIndex(0);
                    allSelectIcon.setVisibility(View.VISIBLE);
                    highSelectIcon.setVisibility(View.GONE);
                    lowSelectIcon.setVisibility(View.GONE);
                    loadInitialData();
                    updateTabButtons();
                    break;
                case 1:
                    selectedTab = 1;
                    setCurrentTabIndex(1);
                    allSelectIcon.setVisibility(View.GONE);
                    highSelectIcon.setVisibility(View.VISIBLE);
                    lowSelectIcon.setVisibility(View.GONE);
                    loadInitialData();
                    updateTabButtons();
                    break;
                case 2:
                    selectedTab = 2;
                    setCurrentTabIndex(2);
                    allSelectIcon.setVisibility(View.GONE);
                    highSelectIcon.setVisibility(View.GONE);
                    lowSelectIcon.setVisibility(View.VISIBLE);
                    loadInitialData();
                    updateTabButtons();
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

    }
    /**
     * 重置筛选条件
     */
    private void resetFilter(){
        ((SearchDropDownView) menuView.findViewById(R.id.warehouse)).setText("");
        ((SearchDropDownView) menuView.findViewById(R.id.branch)).setText("");
        filterType = "1";
        warehouseId="";
    }
    /**
     * 重新加载
     */
    @Override
    public void reLoad() {
        switch (selectedTab){
            case 0:
                curPageIndex_one = 1;
                listData_one.clear();
                if(adapter_one != null){
                    adapter_one.notifyDataSetChanged();
                }
                break;
            case 1:
                curPageIndex_two = 1;
                listData_two.clear();
                if(adapter_two != null){
                    adapter_two.notifyDataSetChanged();
                }
                break;
            case 2:
                curPageIndex_three = 1;
                listData_three.clear();
                if(adapter_three != null){
                    adapter_three.notifyDataSetChanged();
                }
                break;
        }
        AndroidUtil.hideSoftInputFromWindow(StockWarningActivity.this);
        query();
    }

    //搜索按钮事件
    private View.OnClickListener searchListner = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (titleBar.getSearchIsShow()) {
                searchKey = titleBar.getSearchValue();
                LogUtil.d("StockWarningActivity","search_key："+searchKey);
                reLoad();
            } else {
                titleBar.showSearchCondition(true, getString(R.string.stock_warning_search_hint));
            }
        }
    };

    /**
     * Gives the selected tab's button the highlight colour and the other two black. It must run
     * after selectedTab changes.
     */
    private void updateTabButtons() {
        switch (selectedTab) {
            case 0:
                ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
                ((Button) findViewById(R.id.high_btn)).setTextColor(getResources().getColor(R.color.black));
                ((Button) findViewById(R.id.low_btn)).setTextColor(getResources().getColor(R.color.black));
                break;
            case 1:
                ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
                ((Button) findViewById(R.id.high_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
                ((Button) findViewById(R.id.low_btn)).setTextColor(getResources().getColor(R.color.black));
                break;
            case 2:
                ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
                ((Button) findViewById(R.id.high_btn)).setTextColor(getResources().getColor(R.color.black));
                ((Button) findViewById(R.id.low_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
                break;
        }
    }

    /**
     * initCurrentTabList prepares the current tab's list before reLoad clears it and queries, so
     * the first page goes into a list that is ready.
     */
    private void loadInitialData() {
        initCurrentTabList();
        reLoad();
    }

    @Override
    public void query(){
        switch (selectedTab){
            case 0:
                queryWarningList(selectedTab);
                break;
            case 1:
                queryWarningList(selectedTab);
                break;
            case 2:
                queryWarningList(selectedTab);
                break;
        }
    }

    private void queryWarningList(int type){//type 0：全部  1：库存过高  2：库存过低
        try {
            LogUtil.d("StockWarningActivity","传入的仓库ID："+warehouseId);
            // Uses the page counter of the matching tab. For example, type 2 with
            // curPageIndex_three at 3 requests page 3. Any other type, including 0, falls back to
            // curPageIndex_one.
            int pageIndex = type == 1 ? curPageIndex_two : (type == 2 ? curPageIndex_three : curPageIndex_one);
            // Only product type 1 sends a branch, taken from the dropdown's current selection.
            // Other types pass null for the branch. The second argument is always an empty string.
            if(BusiUtil.getProductType() == 1)
            {
                SearchDropDownView sdvBranch = (SearchDropDownView) menuView.findViewById(R.id.branch);
                branchId = sdvBranch.getSelectValue();
                LogUtil.d("StockWarningActivity","barchId="+branchId);

                messageRemindingBusiness.queryStockWarningList(type,"",warehouseId,searchKey,pageIndex,APPConstants.PageMinSize,branchId);
            }
            else
            {
                messageRemindingBusiness.queryStockWarningList(type,"",warehouseId,searchKey,pageIndex,APPConstants.PageMinSize,null);
            }
        } catch (Exception e) {
            LogUtil.e("StockWarningActivity",e.toString());
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        try {
            if(data instanceof BusinessData){
                BusinessData businessData = (BusinessData) data;
                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if(FinanacialManagementBusiness.ACT_QueryRunningAccount.equals(businessData.getActionName())){

                    } else if("ACT_QueryStockWarningList".equals(businessData.getActionName())){
                        LogUtil.i("StockWarningActivity",businessData.getData().toString());
                        addData(businessData,"");
                    }
                } else {
                    // A timeout on the running-account action asks whether to retry. On confirm it
                    // shows the current tab's list again in place of its empty view and calls
                    // onRefresh. Any other failure shows the server message in a dialog.
                    if (FinanacialManagementBusiness.ACT_QueryRunningAccount.equals(businessData.getActionName()) && BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                //刷新
                                if(selectedTab == 0){
                                    mPullDownView_one.setVisibility(View.VISIBLE);
                                    llNoDataRoot_one.setVisibility(View.GONE);
                                } else if(1 == selectedTab){
                                    mPullDownView_two.setVisibility(View.VISIBLE);
                                    llNoDataRoot_two.setVisibility(View.GONE);
                                } else {
                                    mPullDownView_three.setVisibility(View.VISIBLE);
                                    llNoDataRoot_three.setVisibility(View.GONE);
                                }
                                onRefresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                //取消
                            }
                        });
                    } else {
                        sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e("StockWarningActivity",e.toString());
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        LogUtil.i("StockWarningActivity", "getListDataAdapter()执行---->" + selectedTab);
        if(selectedTab == 0){
            return new StockWarningListAdapter(this,listData_one,selectedTab);
        } else if(1 == selectedTab){
            return new StockWarningListAdapter(this,listData_two,selectedTab);
        } else {
            return new StockWarningListAdapter(this,listData_three,selectedTab);
        }
    }

    @Override
    public void initListItemKey() {
        if(selectedTab == 0){
            listItemKey_one.add(StockWarningListAdapter.PARAM_CanUseStock);
            listItemKey_one.add(StockWarningListAdapter.PARAM_ProductForm);
            listItemKey_one.add(StockWarningListAdapter.PARAM_ProductName);
            listItemKey_one.add(StockWarningListAdapter.PARAM_ProductNo);
            listItemKey_one.add(StockWarningListAdapter.PARAM_ProductProper);
            listItemKey_one.add(StockWarningListAdapter.PARAM_StockWarning);
            listItemKey_one.add(StockWarningListAdapter.PARAM_WarehouseId);
            listItemKey_one.add(StockWarningListAdapter.PARAM_WarehouseName);
            listItemKey_one.add(StockWarningListAdapter.PARAM_HighestInventory);
            listItemKey_one.add(StockWarningListAdapter.PARAM_LowestInventory);
            listItemKey_one.add(StockWarningListAdapter.PARAM_ProductImg);
            listItemKey_one.add(StockWarningListAdapter.PARAM_UnitName);
            listItemKey_one.add("PropertyText");
            listItemKey_one.add("ProductForm");
        } else if(1 == selectedTab){
            listItemKey_two.add(StockWarningListAdapter.PARAM_WarehouseName);
            listItemKey_two.add(StockWarningListAdapter.PARAM_CanUseStock);
            listItemKey_two.add(StockWarningListAdapter.PARAM_ProductForm);
            listItemKey_two.add(StockWarningListAdapter.PARAM_ProductName);
            listItemKey_two.add(StockWarningListAdapter.PARAM_ProductNo);
            listItemKey_two.add(StockWarningListAdapter.PARAM_ProductProper);
            listItemKey_two.add(StockWarningListAdapter.PARAM_StockWarning);
            listItemKey_two.add(StockWarningListAdapter.PARAM_WarehouseId);
            listItemKey_two.add(StockWarningListAdapter.PARAM_HighestInventory);
            listItemKey_two.add(StockWarningListAdapter.PARAM_LowestInventory);
            listItemKey_two.add(StockWarningListAdapter.PARAM_ProductImg);
            listItemKey_two.add(StockWarningListAdapter.PARAM_UnitName);
            listItemKey_two.add("PropertyText");
            listItemKey_two.add("ProductForm");
        } else {
            listItemKey_three.add(StockWarningListAdapter.PARAM_WarehouseName);
            listItemKey_three.add(StockWarningListAdapter.PARAM_CanUseStock);
            listItemKey_three.add(StockWarningListAdapter.PARAM_ProductForm);
            listItemKey_three.add(StockWarningListAdapter.PARAM_ProductName);
            listItemKey_three.add(StockWarningListAdapter.PARAM_ProductNo);
            listItemKey_three.add(StockWarningListAdapter.PARAM_ProductProper);
            listItemKey_three.add(StockWarningListAdapter.PARAM_StockWarning);
            listItemKey_three.add(StockWarningListAdapter.PARAM_WarehouseId);
            listItemKey_three.add(StockWarningListAdapter.PARAM_HighestInventory);
            listItemKey_three.add(StockWarningListAdapter.PARAM_LowestInventory);
            listItemKey_three.add(StockWarningListAdapter.PARAM_ProductImg);
            listItemKey_three.add(StockWarningListAdapter.PARAM_UnitName);
            listItemKey_three.add("PropertyText");
            listItemKey_three.add("ProductForm");
        }
    }

    /**
     * 功能描述：筛选、确定事件
     */
    private View.OnClickListener filterConfirmListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            filterType = "2";
            reLoad();
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            }
        }
    };

    @Override
    public void setNoData(boolean isNoData) {
        LogUtil.i("StockWarningActivity", "setNoData:" + isNoData);
        if(isNoData){
            if(selectedTab == 0){
                mPullDownView_one.setVisibility(View.GONE);
                llNoDataRoot_one.setVisibility(View.VISIBLE);
            } else if(selectedTab == 1){
                mPullDownView_two.setVisibility(View.GONE);
                llNoDataRoot_two.setVisibility(View.VISIBLE);
            } else if(selectedTab == 2){
                mPullDownView_three.setVisibility(View.GONE);
                llNoDataRoot_three.setVisibility(View.VISIBLE);
            }
        } else {
            if(selectedTab == 0){
                mPullDownView_one.setVisibility(View.VISIBLE);
                llNoDataRoot_one.setVisibility(View.GONE);
            } else if(selectedTab == 1){
                mPullDownView_two.setVisibility(View.VISIBLE);
                llNoDataRoot_two.setVisibility(View.GONE);
            } else if(selectedTab == 2){
                mPullDownView_three.setVisibility(View.VISIBLE);
                llNoDataRoot_three.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键时若侧边栏已显示，则隐藏
        boolean isHandle = true;
        // Returns true without calling super when the menu closes, so Back does not also leave the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else{
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.clear_btn:
                resetFilter();
                break;
            case R.id.all_btn:
                curPageIndex_one = 1;
                curentTabIndex = 0;
                selectedTab = 0;
                allSelectIcon.setVisibility(View.VISIBLE);
                highSelectIcon.setVisibility(View.GONE);
                lowSelectIcon.setVisibility(View.GONE);
                updateTabButtons();
                viewPager.setCurrentItem(curentTabIndex);
                break;
            case R.id.high_btn:
                curPageIndex_two = 1;
                curentTabIndex = 1;
                selectedTab = 1;
                allSelectIcon.setVisibility(View.GONE);
                highSelectIcon.setVisibility(View.VISIBLE);
                lowSelectIcon.setVisibility(View.GONE);
                updateTabButtons();
                viewPager.setCurrentItem(curentTabIndex);
                break;
            case R.id.low_btn:
                curPageIndex_three = 1;
                curentTabIndex = 2;
                selectedTab = 2;
                allSelectIcon.setVisibility(View.GONE);
                highSelectIcon.setVisibility(View.GONE);
                lowSelectIcon.setVisibility(View.VISIBLE);
                updateTabButtons();
                viewPager.setCurrentItem(curentTabIndex);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != data){
            // Request code 3 returns a warehouse, which updates both warehouseId and the field's
            // shown text. Request code 2 returns a branch, which only updates the branch field.
            // Its value is read back by queryWarningList at query time. Results without an Id
            // extra, or with no data, are ignored.
            if(3 == requestCode){
                if(data.hasExtra("Id")) {
                    warehouseId = data.getStringExtra("Id");
                    LogUtil.d("StockWarningActivity", "仓库ID：" + warehouseId);
                    SearchDropDownView sdvWarehouse = (SearchDropDownView) menuView.findViewById(R.id.warehouse);
                    sdvWarehouse.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if(2 == requestCode){
                if(data.hasExtra("Id")){
                    SearchDropDownView sdvBranch = (SearchDropDownView) menuView.findViewById(R.id.branch);
                    sdvBranch.setText(data.getStringExtra("Id"),data.getStringExtra("Name"));
                }
            }
        }
    }

    /**
     * Message 10 comes from the sensor listener created in onCreate. It opens the help page unless
     * a help page is already open, so repeated shakes do not stack help screens.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10://android5.0版本之前震动处理机制
                    if (!BaseActivity.IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The accelerometer listener is registered on every resume and removed in onStop. Nothing
        // is registered if the base class left sensorManager null.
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
     * Opens the help page with the Capital_Flow module id, using the base class's baseContext as
     * the source context.
     */
    public void shakeAction(){
        Intent intent  = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Capital_Flow);
        startActivity(intent);
    }
    @Override
    public void handle_error(Object data, MessageType type){
        super.handle_error(data, type);

    }
}
