/*
 * Shows one inventory count bill: its header (bill number, warehouse, operator, dates, remark) in
 * a sliding side menu, and its product lines in three paged tabs, "all", "gains" and "losses".
 * Loading is driven by replies to asynchronous requests. onCreate asks for the header and for the
 * serial-number setting. The setting's reply starts the first detail query, and every reply
 * arrives in handle, which dispatches on the action name. tabType (1, 2 or 3) picks which tab's
 * page index, list, adapter and views each shared method touches, so it must be set before reLoad
 * or query runs. The header reply also stores the warehouse lock and stop state that the copy
 * button checks before opening a new count prefilled from this bill.
 */
package com.obbedor.wise.seller.inventory;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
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
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.obbedor.wise.seller.adapter.InventoryCountsDetailDataAdapter;

/**
 * 盘点单详情Activity，盘点明细列表
 */
public class InventoryCountsDetailActivity extends BaseTabListActivity implements
        View.OnClickListener {

    /**
     * Sends the header, detail-line and warehouse-lock requests; handle tells their replies apart
     * by action names that mirror these request method names.
     */
    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    private ViewPager viewPager;// 页卡内容
    private ImageView allSelectIcon;
    private ImageView gainsSelectIcon;
    private ImageView lossesSelectIcon;

    /**
     * Gets messages from the shake listener; only what == 10 counts as a shake, and it opens help
     * only when no help page is already open, so repeated shakes don't stack help screens.
     */
    Handler shakeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (!BaseActivity.IsOpenHelpPage) {
                    shakeAction();
                }
            }
        }
    };

    private String tag = InventoryCountsDetailActivity.class.getSimpleName();

    /**
     * Selected tab: 1 = all, 2 = gains, 3 = losses, which is page index minus one. It starts at 1
     * to match the first page.
     */
    private int tabType = 1;

    /**
     * Bill id passed in by the caller under "TakBillId". It is read again from the intent before
     * each request and also passed on when copying.
     */
    private String billId = "";

    private View menuView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener posts to shakeHandler. It is registered in onResume and removed in onStop.
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        // Runs the permission check, builds the views and fires the first two requests; nothing is
        // shown until their replies reach handle.
        initViews();

    }

    @Override
    public int getLayout() {
        return R.layout.inventorycount_detail;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Sets the page size used for paging. query also passes APPConstants.PageMinSize
        // explicitly.
        nowPageSize = APPConstants.PageMinSize;

        // Without view permission the user sees a toast and the activity is closed. finish only
        // schedules the close, so the setup below still runs.
        if (!BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            this.finish();
        }

        // The side menu holds the bill header fields that initProduct fills; menuView is kept so
        // its warehouse rows can be hidden below.
        slidingMenu = initSlidingMenu(R.layout.inventorycount_detail_menu);
        menuView = slidingMenu.getMenu();
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
        titleBar.setTitle("盘点单详情");
        titleBar.setBtnRightFirst(R.drawable.title_info_btn, v -> onMenuButtonClick(v), "盘点单详情");
        // The copy button appears only when the product type is not 2 and the user also has add
        // permission on the inventory menu.
        if(BusiUtil.getProductType() != 2) {
            if(BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_ADD))
                titleBar.setBtnRightSecond(R.drawable.title_copy_btn, v -> onCopyButtonClick(v), "复制新增盘点");

        }

        // Its reply ("ACT_Config_Sn") sets isOpenSn and then calls query(), so the first tab's
        // detail list loads only after this setting is known.
        queryIsOpenSn();


        allSelectIcon = (ImageView) findViewById(R.id.all_select);
        gainsSelectIcon = (ImageView) findViewById(R.id.gains_select);
        lossesSelectIcon = (ImageView) findViewById(R.id.losses_select);

        Button btn = (Button) findViewById(R.id.all_btn);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.gains_btn);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.losses_btn);
        btn.setOnClickListener(this);

        // With product type 2 the warehouse row and the line above the operator row are hidden
        // from the header menu.
        if(2 == BusiUtil.getProductType()){
        	menuView.findViewById(R.id.warehouseLL).setVisibility(View.GONE);
        	menuView.findViewById(R.id.operatorNameTopLine).setVisibility(View.GONE);
        }

        // Requests the bill header without its product lines; the reply fills the header and
        // stores lockState, warehouseId and warehouseName.
        queryMain();
    }

    private void onMenuButtonClick(View v) {
        slidingMenu.showMenu();
    }

    /**
     * Set from "WarehouseIsStop" by initProduct; while true, copying is blocked with an alert.
     */
    private boolean isWarehouseStopped = false;

    /**
     * "0" means the bill's warehouse is not locked. It stays "0" until the header reply arrives or
     * a lock request succeeds, so a tap before then is treated as unlocked.
     */
    private String lockState = "0";
    private String warehouseId = "";
    private String warehouseName = "";
    /**
     * Copying requires editable data, a warehouse that is not stopped, and a locked warehouse. If
     * the warehouse is unlocked, the user is offered a quick lock, and copying continues only
     * after the lock reply arrives in handle.
     */
    private void onCopyButtonClick(View v) {
        if (LoginActivity.IsCanEditData) {
            if (isWarehouseStopped) {
                // 仓库若是停用状态，则提示
                alert("仓库" + warehouseName + "已停用", "知道了", null);
            } else {
                // 复制新增盘点单的时候，检查仓库是否未锁定
                if (lockState.equals("0")) {
                    // 未锁定弹窗
                    confirm("该仓库暂未锁定，锁定后才可以进行盘点", "快速锁定", "暂不盘点", (dialog, which) -> lockWarehouse(dialog, which), null);
                } else {
                    copyNewCount();
                }
            }
        } else
            AndroidUtil.showToastMessage(this,getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
    }

    /**
     * Sends the lock request for the stored warehouse; the
     * "ACT_WareHouse_UpdateWarehouseLockState" success reply sets lockState to "1" and opens the
     * copy screen. A JSONException here is only printed, and no reply follows.
     */
    private void lockWarehouse(DialogInterface dialog, int which) {
        try {
            saleStorageBusiness.updateWarehouseLockState(warehouseId, warehouseName, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化三个标签页
     */
    @Override
    @SuppressWarnings("deprecation")
    public void InitViewPager() {

        // Builds three pages from the same inner layout, one per tab. Their order 0, 1, 2 must
        // match tabType 1, 2, 3 in the listener and click handler.
        viewPager = (ViewPager) findViewById(R.id.vPager);

        LayoutInflater mInflater = getLayoutInflater();

        //用来存储标签页view
        tabList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));
        tabList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));
        tabList.add(mInflater.inflate(R.layout.inventorycount_detail_inner, null));

        viewPager.setAdapter(new TabPagerAdapter(tabList));
        // Opens on curentTabIndex, which is 0 unless set earlier, so the "all" tab shows first.
        viewPager.setCurrentItem(curentTabIndex);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    // 设置当前tab索引
    public void setCurrentTabIndex(int curentTabIndex) {
        this.curentTabIndex = curentTabIndex;
    }

    public void queryMain() {
        // Reads the bill id again from the launching intent; an absent extra gives null, which is
        // sent as is.
        billId = getIntent().getStringExtra("TakBillId");
        try {
            // 获取盘点单信息,带出其本身的仓库信息
            saleStorageBusiness.QueryTakByBillIdNoProduct(billId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询明细列表
     */
    @Override
    public void query() {

        // Loads the next page for the current tab and marks that tab loaded, so a later swipe to
        // it doesn't reload it.
        billId = getIntent().getStringExtra("TakBillId");
        try {

            // The server type code does not follow the tab number: tab 1 asks for type 1, tab 2
            // (gains) for type 3 and tab 3 (losses) for type 2. getListDataAdapter uses the same
            // mapping, so both must change together. Example: tabType 2 sends type 3 with
            // curPageIndex_two.
            if (1 == tabType) {
                already_load_tab_one = true;
                // 盘点单明细查询
                saleStorageBusiness.QueryTakProductByBillId(billId, 1,
                        curPageIndex_one, APPConstants.PageMinSize);
            } else if (2 == tabType) {
                already_load_tab_two = true;
                // 盘点单明细查询
                saleStorageBusiness.QueryTakProductByBillId(billId, 3,
                        curPageIndex_two, APPConstants.PageMinSize);
            } else {
                already_load_tab_three = true;
                // 盘点单明细查询
                saleStorageBusiness.QueryTakProductByBillId(billId, 2,
                        curPageIndex_three, APPConstants.PageMinSize);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        VdsAgent.onItemClick(this, parent, v, position, id);
        // Picks the row list of the current tab, since the three tabs keep separate data.
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        if (1 == tabType) {
            listData = listData_one;
        } else if (2 == tabType) {
            listData = listData_two;
        } else {
            listData = listData_three;
        }
        // Positions past the data, such as an extra footer row, are ignored.
        if (position >= listData.size()) return;
        // The line id and remark come from the keys added in initListItemKey; a row missing them
        // fails here.
        String TakId = listData.get(position).get(InventoryCountsDetailDataAdapter.PARAM_TakId).toString();

        // 点击搜索列表中的单据项跳转到对应的详情页面
        Intent intent = new Intent();
        intent.setAction(WiseActions.InventoryCountsDetailProduct_Action);
        intent.putExtra("TakId", TakId);
        // 备注
        intent.putExtra("TakRemark", listData.get(position).get("TakRemark").toString());
        startActivity(intent);
        // The base class handling runs after the detail screen has been started.
        super.onItemClick(parent, v, position, id);
    }

    /**
     * 返回
     */
    public void goBack() {
        finish();
    }

    public void backReload() {
        // Sets the base class reload flag before closing; what it triggers is handled outside this
        // class.
        isRunReloadOnce = true;
        finish();
    }

    /**
     * 刷新列表
     */
    private void refreshTab() {
        reLoad();
    }

    @Override
    public void reLoad() {
        // Resets only the current tab: page index back to 1, rows cleared and adapter told, so the
        // list is empty before the fresh first page arrives from query.
        if (1 == tabType) {
            curPageIndex_one = 1;
            listData_one.clear();
            if (null != adapter_one)
                adapter_one.notifyDataSetChanged();
        } else if (2 == tabType) {
            curPageIndex_two = 1;
            listData_two.clear();
            if (null != adapter_two)
                adapter_two.notifyDataSetChanged();
        } else {
            curPageIndex_three = 1;
            listData_three.clear();
            if (null != adapter_three)
                adapter_three.notifyDataSetChanged();
        }

        // Base class preparation runs after the clear and before the new request.
        prepareReload();
        query();
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Swiping to a page sets tabType and the arrow icons. Unlike a tab button tap, it
            // loads the page only the first time, keeping data already fetched.
            switch (arg0) {
                case 0:
                    tabType = 1;
                    setCurrentTabIndex(0);
                    // 全部箭头可见
                    allSelectIcon.setVisibility(View.VISIBLE);
                    gainsSelectIcon.setVisibility(View.GONE);
                    lossesSelectIcon.setVisibility(View.GONE);
                    // already_load_tab_one is set by query, so the first visit loads and later
                    // visits keep the rows and paging position.
                    if (!already_load_tab_one) // 没有加载过才刷新
                        refreshTab();
                    updateTabColors();
                    break;
                case 1:
                    tabType = 2;
                    setCurrentTabIndex(1);
                    // 盘盈箭头可见
                    allSelectIcon.setVisibility(View.GONE);
                    gainsSelectIcon.setVisibility(View.VISIBLE);
                    lossesSelectIcon.setVisibility(View.GONE);
                    if (!already_load_tab_two) // 没有加载过才刷新
                        refreshTab();
                    updateTabColors();
                    break;
                case 2:
                    tabType = 3;
                    setCurrentTabIndex(2);
                    // 盘亏箭头可见
                    allSelectIcon.setVisibility(View.GONE);
                    gainsSelectIcon.setVisibility(View.GONE);
                    lossesSelectIcon.setVisibility(View.VISIBLE);
                    if (!already_load_tab_three) // 没有加载过才刷新
                        refreshTab();
                    updateTabColors();
                    break;
            }
        }
    }

    /**
     * Looks up the three tab buttons again on each call and gives only the current one the
     * highlight color.
     */
    private void updateTabColors() {
        if (1 == tabType) {
            //全部
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.black));

        } else if (2 == tabType) {
            //盘盈
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.black));
        } else {
            //盘亏
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.gains_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.losses_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
        }
    }

    @Override
    public void handle(Object data, MessageType type) {
        try {
            // Only BusinessData replies are handled; anything else is dropped without a message.
            if (!(data instanceof BusinessData)) return;
            BusinessData businessData = (BusinessData) data;

            // The success flag decides between the success branches keyed by action name and the
            // error branch.
            if (businessData.getData()
                    .getBoolean(BusinessData.RP_IsSuccess)) {// 业务处理成功
                if ("ACT_StoreReserve_SaveBillOne".equals(businessData
                        .getActionName())) {
                } else if ("ACT_StoreReserve_QueryTakByBillIdNoProduct".equals(businessData.getActionName())) {
                    // Fills the header views first, then stores the lock and warehouse fields the
                    // copy button relies on. A missing key throws JSONException, which leaves the
                    // fields not yet read unchanged.
                    initProduct(businessData);
                    JSONObject detailObj = businessData.getData().getJSONObject("Data");
                    // "IsLocked" is kept as the raw string and compared with "0" in
                    // onCopyButtonClick.
                    lockState = detailObj.getString("IsLocked");
                    warehouseId = detailObj.getString("WarehouseId");
                    warehouseName = detailObj.getString("WarehouseName");

                } else if ("ACT_StoreReserve_QueryTakProductByBillId"
                        .equals(businessData.getActionName())) {// 查询单据中明细列表成功后的回调处理
                    addData(businessData, "");
                } else if ("ACT_Config_Sn".equals(businessData
                        .getActionName())) {// 获取是否开启序列号状态
                    JSONObject nowObj = businessData.getData().getJSONObject("Data");
                    // Only 0 and 1 change isOpenSn; any other value keeps the previous setting.
                    // The detail query runs either way.
                    int configValue = nowObj.getInt("ConfigValue");
                    if (configValue == 0)
                        isOpenSn = false;
                    else if (configValue == 1) {
                        isOpenSn = true;
                    }
                    // First load of the detail list for the current tab, started only after the
                    // serial-number setting is known.
                    query();
                } else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData
                        .getActionName())) {
                    // 锁定仓库之后重置状态，并跳转到新增盘点
                    lockState = "1";
                    // Reached after the quick-lock confirm succeeds; lockState was just set to
                    // "1", so a later copy tap skips the lock prompt.
                    copyNewCount();
                }
            } else {// 业务处理失败
                // 查询盘点单明细列表中超时，单独做了处理
                if ("ACT_StoreReserve_QueryTakProductByBillId".equals(businessData
                        .getActionName())) {
                    // A timeout on the detail query offers a retry. Other failures of it, and
                    // every failed reply of another kind, show the server message in a dialog.
                    if (BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
                                (dialog, which) -> retryAfterTimeout(dialog, which),
                                (dialog, which) -> ignoreDialog(dialog, which));
                    } else
                        sendMessageToActivity(businessData.getData().getString(
                                BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                } else {
                    sendMessageToActivity(businessData.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for the cancel button of the timeout dialog; closing the dialog needs no further
     * action.
     */
    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    /**
     * Before retrying, shows the list again and hides the no-data layout for the current tab,
     * undoing what setNoData(true) may have set.
     */
    private void retryAfterTimeout(DialogInterface dialog, int which) {
        if (1 == tabType) {
            mPullDownView_one.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
            llNoDataRoot_one.setVisibility(View.GONE); //没有数据的时候显示的布局
        } else if (2 == tabType) {
            mPullDownView_two.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
            llNoDataRoot_two.setVisibility(View.GONE); //没有数据的时候显示的布局
        } else {
            mPullDownView_three.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
            llNoDataRoot_three.setVisibility(View.GONE); //没有数据的时候显示的布局
        }
        // Base class refresh for the current list, reloading after the timeout.
        onRefresh();
    }

    /**
     * 复制新增盘点单
     */
    private void copyNewCount() {
        // The copy screen receives this bill's id and IsCopy = true; without the inventory
        // permission only an alert is shown.
        if (BusiUtil.getInventoryPerm()) {
            Intent intent = new Intent(this, InventoryCountsNewActivity.class);
            intent.putExtra("TakBillId", billId);
            intent.putExtra("IsCopy", true);// 作为标记copy数据
            startActivity(intent);
        } else {
            alert("您没有新增盘点单权限!");
        }
    }

    /**
     * 显示盘点单主信息
     *
     * @param businessData
     * @throws JSONException
     */
    public void initProduct(BusinessData businessData) throws JSONException {
        // Every key is read with getString, so any missing field throws JSONException. TakingDate
        // must have at least ten characters, or substring throws StringIndexOutOfBoundsException;
        // only its first ten are shown. Warehouse text is built from branch and warehouse names by
        // BusiUtil.getNowVersionStr. WarehouseIsStop equal to "1" marks the warehouse stopped.
        JSONObject porductObj = businessData.getData().getJSONObject("Data");
        ((TextView) findViewById(R.id.takNo)).setText(porductObj
                .getString("TakBillNo"));
        ((TextView) findViewById(R.id.warehouse))
                .setText(BusiUtil.getNowVersionStr(porductObj.getString("BranchName"),
                        porductObj.getString("WarehouseName")));
        ((TextView) findViewById(R.id.operatorName)).setText(porductObj
                .getString("OperatorName"));
        ((TextView) findViewById(R.id.busiDate)).setText(porductObj.getString(
                "TakingDate").substring(0, 10));
        ((TextView) findViewById(R.id.createUser)).setText(porductObj
                .getString("CreateUserName"));
        ((TextView) findViewById(R.id.createTime)).setText(porductObj.getString("CreateDate"));
        ((EditText) findViewById(R.id.adjRemark)).setText(StringUtil
                .replaceNullStr(porductObj.getString("BillRemark")));

        //仓库是否停用
        isWarehouseStopped = BusiUtil.getValue(porductObj, "WarehouseIsStop").equals("1");
    }

    @Override
    public void initListItemKey() {
        // Fills the key list of the current tab only, with the same keys for all three tabs.
        // "TakRemark" is needed by onItemClick, and so is PARAM_TakId.
        if (1 == tabType) {
            /* 设置列表key */
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_ProductId);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_ProductCode);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_ProductName);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_TakSaveCount);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_TakCount);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_UnitName);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_TakRealCount);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_ProductForm);//规格
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_TakId);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_SNManage);

            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_ProductImg);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_Overage);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_Shortage);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_PropertyList);
            listItemKey_one.add(InventoryCountsDetailDataAdapter.PARAM_IsDecimal);
            listItemKey_one.add("TakRemark");// 备注

        } else if (2 == tabType) {
            /* 设置列表key */
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_ProductId);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_ProductCode);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_ProductName);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_TakSaveCount);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_TakCount);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_UnitName);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_TakRealCount);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_ProductForm);//规格
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_TakId);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_SNManage);

            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_ProductImg);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_Overage);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_Shortage);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_PropertyList);
            listItemKey_two.add(InventoryCountsDetailDataAdapter.PARAM_IsDecimal);
            listItemKey_two.add("TakRemark");// 备注

        } else {
            /* 设置列表key */
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_ProductId);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_ProductCode);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_ProductName);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_TakSaveCount);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_TakCount);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_UnitName);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_TakRealCount);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_ProductForm);//规格
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_TakId);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_SNManage);

            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_ProductImg);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_Overage);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_Shortage);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_PropertyList);
            listItemKey_three.add(InventoryCountsDetailDataAdapter.PARAM_IsDecimal);
            listItemKey_three.add("TakRemark");// 备注

        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Builds a new adapter over the current tab's list with the server type code of that tab
        // (1, 3 or 2), matching query.
        ArrayAdapter<Map<String, Object>> adapter;
        if (1 == tabType) {
            adapter = new InventoryCountsDetailDataAdapter(this, listData_one, 1);
        } else if (2 == tabType) {
            adapter = new InventoryCountsDetailDataAdapter(this, listData_two, 3);
        } else {
            adapter = new InventoryCountsDetailDataAdapter(this, listData_three, 2);
        }
        return adapter;
    }

    // 监听到返回按钮点击事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the open side menu and consumes the key; only when the menu is closed
        // does normal back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setNoData(boolean isNoData) {
        // Switches the current tab between its list view and its no-data layout, always showing
        // exactly one of them.
        if (isNoData) {
            if (1 == tabType) {
                mPullDownView_one.setVisibility(View.GONE); //时间控件所在自定义顶部布局
                llNoDataRoot_one.setVisibility(View.VISIBLE); //没有数据的时候显示的布局
            } else if (2 == tabType) {
                mPullDownView_two.setVisibility(View.GONE); //时间控件所在自定义顶部布局
                llNoDataRoot_two.setVisibility(View.VISIBLE); //没有数据的时候显示的布局
            } else {
                mPullDownView_three.setVisibility(View.GONE); //时间控件所在自定义顶部布局
                llNoDataRoot_three.setVisibility(View.VISIBLE); //没有数据的时候显示的布局
            }
        } else {
            if (1 == tabType) {
                mPullDownView_one.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
                llNoDataRoot_one.setVisibility(View.GONE); //没有数据的时候显示的布局
            } else if (2 == tabType) {
                mPullDownView_two.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
                llNoDataRoot_two.setVisibility(View.GONE); //没有数据的时候显示的布局
            } else {
                mPullDownView_three.setVisibility(View.VISIBLE); //时间控件所在自定义顶部布局
                llNoDataRoot_three.setVisibility(View.GONE); //没有数据的时候显示的布局
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int viewId = v.getId();
        // A button tap always reloads its tab, unlike a swipe. setCurrentItem then fires
        // onPageSelected, which sees the loaded flag just set by query and does not load again.
        if (viewId == R.id.all_btn) {// 全部
            tabType = 1;
            curentTabIndex = 0;
            allSelectIcon.setVisibility(View.VISIBLE);
            gainsSelectIcon.setVisibility(View.GONE);
            lossesSelectIcon.setVisibility(View.GONE);
            refreshTab();
            updateTabColors();
            //去加载相应页
            viewPager.setCurrentItem(curentTabIndex);
        } else if (viewId == R.id.gains_btn) {// 盘盈
            tabType = 2;
            curentTabIndex = 1;
            allSelectIcon.setVisibility(View.GONE);
            gainsSelectIcon.setVisibility(View.VISIBLE);
            lossesSelectIcon.setVisibility(View.GONE);
            refreshTab();
            updateTabColors();
            //去加载相应页
            viewPager.setCurrentItem(curentTabIndex);
        } else if (viewId == R.id.losses_btn) {// 盘亏
            tabType = 3;
            curentTabIndex = 2;
            allSelectIcon.setVisibility(View.GONE);
            gainsSelectIcon.setVisibility(View.GONE);
            lossesSelectIcon.setVisibility(View.VISIBLE);
            refreshTab();
            updateTabColors();
            //去加载相应页
            viewPager.setCurrentItem(curentTabIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sensorManager may be null, in which case no shake detection is set up. Registering the
        // accelerometer here matches the unregister in onStop.
        if (sensorManager != null) {
            // 注册监听器
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same null check as in onResume, so unregistering is skipped when nothing was registered.
        if (sensorManager != null) {
            // 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    //摇动手机调用的方法
    public void shakeAction() {
        // Opens the help page for the inventory detail module; it runs only from shakeHandler when
        // no help page is open.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Inventory_Detail);
        startActivity(intent);
    }
}
