/*
 * Shows online-shop orders in two swipeable tabs: tab 0 holds orders waiting to be handled and tab
 * 1 holds finished ones, on top of the list machinery of BaseTabListActivity. onCreate sets up the
 * shake listener and then checkEntryState, which checks permission and builds the title bar,
 * bottom buttons and sliding filter menu. Each reLoad leads to query, which reads the filter
 * fields from menuroot and calls saleAndstorageBusiness; the reply comes back through handle into
 * addData. The batch menu entries set batchType and shopOrderState, then pass through
 * startBatchAction and launchBatchOut to start the batch screen. curentTabIndex, filterFlag and
 * searchKey are shared by the search, filter, tab and query paths.
 */
package com.obbedor.wise.seller.salemodule.online;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Tab index 0 is the wait-for-handle list and index 1 the finished list, as the bottom buttons in
 * onClick map btn_wait_for_handle to page 0 and btn_finished to page 1.
 */
public class OrderOnlineSaleListActivity extends BaseTabListActivity implements View.OnClickListener{
    private ViewPager tabPager;

    private Button finishedButton;
    private Button waitForHandleButton;

    private ImageView finishedIcon;
    private ImageView waitForHandleIcon;

    private TitleBarView titleBar;
    /**
     * 1 means batch receipt when IO is open, 2 batch outbound, 3 batch receipt plus delivery when
     * IO is closed; it selects the tip text, the preference key and the permission check.
     */
    private int batchType;
    /**
     * Sent as the ShopOrderState extra: "2" for the receipt actions and "3" for batch outbound.
     */
    private String shopOrderState;
    /**
     * These two lists run in parallel: the label at index i belongs to the listener at index i, so
     * entries must always be added to both in the same order.
     */
    List<String> menuLabels = new LinkedList<String>();
    List<View.OnClickListener> menuClickListeners = new LinkedList<View.OnClickListener>();

    /**
     * 当前搜索条件
     */
    private String searchKey;
    /**
     * Passed to the query as its filter flag; applying the filter menu sets "1", while a search,
     * clearing the filter or a tab change resets it to "0".
     */
    private String filterFlag = "0";// 1 筛选,其他不是筛选
    /**
     * Set only when the activity is started with a PushType extra; setNoData uses it once to tell
     * the user that the pushed order is already gone, then clears it.
     */
    private boolean pushPending = false; //从推送进入

    /**
     * Opens the help page for a message whose what is 10, but only while
     * BaseActivity.IsOpenHelpPage is false.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if (BaseActivity.IsOpenHelpPage == false) {
                    shakeAction();
                }
            }
        }
    };

    /**
     * Written only in checkEntryState, and only when the launch intent carries PushType.
     */
    private boolean isOnlineMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener is created here but only registered with the accelerometer in onResume and
        // unregistered in onStop.
        super.onCreate(savedInstanceState);
        //启动摇动手机监听
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
        checkEntryState();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_order_online_sale_list;
    }

    @Override
    public void InitViewPager() {
        tabPager = (ViewPager)findViewById(R.id.vPager);
        LayoutInflater layoutInflater = getLayoutInflater();
        tabList.add(layoutInflater.inflate(R.layout.layout_order_sale_page,null));
        tabList.add(layoutInflater.inflate(R.layout.layout_order_sale_page,null));
        tabPager.setAdapter(new TabPagerAdapter(tabList));
        // The page-change listener is attached after this call, so the initial positioning does
        // not run onPageSelected's reset and reload.
        tabPager.setCurrentItem(curentTabIndex);
        tabPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    @Override
    public void initListItemKey() {
        // These are the map keys read for each order row; SaleId is needed by onItemClick and
        // ShopOrderState and PayType by the row adapter's data.
        listItemKey_one.add("SaleNo");
        listItemKey_one.add("SaleDate");
        listItemKey_one.add("ProductNameStr");
        listItemKey_one.add("SaleId");
        listItemKey_one.add("DiscountRate");
        listItemKey_one.add("SaleAmt");
        listItemKey_one.add("CreateUserId");
        listItemKey_one.add("DiscountAmt");
        listItemKey_one.add("ReceAmt");
        listItemKey_one.add("CreateUserName");
        listItemKey_one.add("SaleUserName");
        listItemKey_one.add("ClientName");
        listItemKey_one.add("ShopOrderState");
        listItemKey_one.add("SaleUser");
        listItemKey_one.add("PayType");
        listItemKey_one.add("FAReceAmt");
        // Both tabs share one key list object, so a key added later to either list applies to
        // both.
        listItemKey_two = listItemKey_one;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // position indexes the data list of the tab now shown, so the SaleId comes from the same
        // list the adapter in getListDataAdapter is bound to.
        if(curentTabIndex == 0)
            OrderOnlineSaleDetailActivity.launchActivity(this, listData_one.get(position).get("SaleId").toString());
        else
            OrderOnlineSaleDetailActivity.launchActivity(this, listData_two.get(position).get("SaleId").toString());
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void handle(Object obj, MessageType type) {
        // Only a successful reply for ACT_QUERY_ORDER_ONLINE_SALE_LIST adds rows and clears
        // isSearching; a failed reply clears isSearching and shows the server message, and a JSON
        // error is only printed. super.handle runs in every case.
        try {
            if (obj instanceof BusinessData) {
                BusinessData dataObj=(BusinessData)obj;
                if (dataObj.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (dataObj.getActionName().equals("ACT_QUERY_ORDER_ONLINE_SALE_LIST")) {
                        addData(dataObj, "SaleDate");
                        isSearching = false;
                    }
                }else{//查询失败
                    isSearching = false;
                    sendMessageToActivity(dataObj.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.handle(obj, type);
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // Binds the adapter to the list of the current tab, so it has to be created again after
        // curentTabIndex changes.
        return new OrderOnlineSaleListAdapter(this,
                this.curentTabIndex == 0 ? listData_one : listData_two);
    }

    @Override
    public void query() {

        // The query type is the tab index plus one: tab 0 asks with type 1 and tab 1 with type 2.
        int qryType = curentTabIndex+1 ;
        String createDate_s = ((SearchDropDownView)menuroot
                .findViewById(R.id.saleStartDate)).getText();
        String createDate_e = ((SearchDropDownView)menuroot
                .findViewById(R.id.saleEndDate)).getText();
        String typeStr = "";
        // Each tab has its own bill-type field in the filter menu, and only the visible one is
        // read here.
        if(curentTabIndex == 0){
            typeStr = ((SearchDropDownView)menuroot
                    .findViewById(R.id.bill_type_1)).getSelectValue();
        }else{
            typeStr = ((SearchDropDownView)menuroot
                    .findViewById(R.id.bill_type_2)).getSelectValue();
        }
        String payType = ((SearchDropDownView)menuroot
                .findViewById(R.id.pay_way)).getSelectValue();
        String receDate_s = ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_startDate)).getText();
        String receDate_e = ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_endDate)).getText();

        try {
            // The page index is kept per tab, so paging one tab does not move the other; the page
            // size is always APPConstants.PageMiddleSize.
            saleAndstorageBusiness.queryOrderOnlineSaleList(APPConstants.PageMiddleSize,
                    curentTabIndex == 0 ? curPageIndex_one : curPageIndex_two,
                    "",filterFlag,searchKey,qryType,createDate_s,createDate_e,"",typeStr,payType,receDate_s,receDate_e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public void setNoData(boolean flag) {
        if (flag) {
            if (this.curentTabIndex==0) {
                mPullDownView_one.setVisibility(View.GONE);
                llNoDataRoot_one.setVisibility(View.VISIBLE);
            }
            else {
                mPullDownView_two.setVisibility(View.GONE);
                llNoDataRoot_two.setVisibility(View.VISIBLE);
            }
            // For a push entry, the first empty result shows a one-time toast that the message has
            // already been handled.
            if (pushPending) {
                AndroidUtil.showToast("您来晚一步，消息已被处理过了");
                pushPending = false;
            }
        } else {
            if (this.curentTabIndex==0){
                mPullDownView_one.setVisibility(View.VISIBLE);
                llNoDataRoot_one.setVisibility(View.GONE);
            }
            else{
                mPullDownView_two.setVisibility(View.VISIBLE);
                llNoDataRoot_two.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Switches pages and the title buttons: the more menu (third) shows on the wait-for-handle
        // tab and the filter button (second) on the finished tab. setCurrentItem also triggers
        // onPageSelected, which sets the same state.
        int viewId = view.getId();
        if(viewId == R.id.btn_finished){
            tabPager.setCurrentItem(1);
            titleBar.setBtnRightThird(false);
            titleBar.setBtnRightSecond(true);
        }else if(viewId == R.id.btn_wait_for_handle){
            tabPager.setCurrentItem(0);
            titleBar.setBtnRightThird(true);
            titleBar.setBtnRightSecond(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open sliding menu, then a shown search box, and only then falls
        // through to the default handling; the first two cases consume the key.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(slidingMenu.isMenuShowing()){
                slidingMenu.toggle();
            }
            else if(titleBar.getSearchIsShow()){
                titleBar.hideSearch();
            }
            else{
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 业务类型
        if(requestCode == 42 && resultCode == 1){
            if(curentTabIndex == 0){
                ((SearchDropDownView) menuroot.findViewById(R.id.bill_type_1)).setText(
                        intent.getStringExtra("Type"),
                        intent.getStringExtra("TypeStr"));
            }else{
                ((SearchDropDownView) menuroot.findViewById(R.id.bill_type_2)).setText(
                        intent.getStringExtra("Type"),
                        intent.getStringExtra("TypeStr"));
            }
        }else if(requestCode == 43 && resultCode == 1){
            ((SearchDropDownView) menuroot.findViewById(R.id.pay_way)).setText(
                    intent.getStringExtra("Type"),
                    intent.getStringExtra("TypeStr"));
        }
    }


    /**
     * 检查权限及实例化相关控件
     */
    private void checkEntryState() {

        // Without view permission on the order menu, a no-permission toast is shown and finish()
        // is called.
        if (!BusiUtil.getPermByMenuId(orderSaleMunuId,BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this, this.getResources().getString(
                    R.string.no_perm), 1);
            this.finish();
        }
        // setupFilterMenu assigns menuroot, which query, launchBatchOut and onPageSelected all
        // read, so it has to run here before onResume's first reLoad.
        initTitleBar();
        initBottomButtons();
        setupFilterMenu();
        // A push launch sets pushPending and warns when the app is in compatible mode, and also
        // when LoginActivity.IsCanEditData is false.
        if (this.getIntent().hasExtra("PushType")) {
            pushPending = true;
            if (!BusiUtil.isOnlinePattern()) {
                AndroidUtil.showToast("当前为兼容模式，数据可能不准确");
                isOnlineMode = false;
            } else
                isOnlineMode= true;
            if (!LoginActivity.IsCanEditData) {
                alert(getString(R.string.not_online_data_tip1),getString(R.string.change_new_sob),"友情提醒","确认",null,1);
                isOnlineMode= false;
            }else
                isOnlineMode= true;
        }
    }



    private void initTitleBar() {
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("网店订单");
        // Search is always shown. The filter button starts hidden because the first tab uses the
        // more menu's filter entry instead.
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, view -> onSearchButtonClick(view), "搜索网店订单");
        titleBar.setBtnRightSecond(R.drawable.title_filter_btn,view -> onFilterButtonClick(view),"网店订单筛选");
        titleBar.setBtnRightSecond(false);
        View.OnClickListener filterMenu = view -> onFilterMenuClick(view);
        menuClickListeners.add(filterMenu);
        menuLabels.add("筛选");
        View.OnClickListener batchReceiptMenu = view -> onBatchReceiptClick(view);
        menuClickListeners.add(batchReceiptMenu);
        String batchButtonText = "批量接单并发货";
        // With IO open the menu becomes "筛选", "批量接单", "批量发货出库" (three entries); with IO closed it
        // is "筛选", "批量接单并发货" (two entries).
        boolean openIO = UserLoginInfo.getInstances().getIsOpenIO();
        if(!openIO){
            batchButtonText = "批量接单并发货";
        }else{
            batchButtonText = "批量接单";
        }
        menuLabels.add(batchButtonText);

        if(UserLoginInfo.getInstances().getIsOpenIO()){
            View.OnClickListener batchOutMenu = view -> onBatchOutClick(view);
            menuClickListeners.add(batchOutMenu);
            String batch = "批量发货出库";
            menuLabels.add(batch);
        }
        titleBar.setBtnRightThird(R.drawable.title_more_btn, menuClickListeners, menuLabels,"更多");
        // The keyboard's search/go action runs the same search as the search button, through
        // onSearchEditorAction.
        titleBar.setOnEditorFinishEvent((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
    }


    private void onSearchButtonClick(View view) {
        // The first tap only opens the search box; a tap while it is open runs the search with the
        // typed text and drops any filter flag.
        if (titleBar.getSearchIsShow()) {
            searchKey = titleBar.getSearchValue(); // 查询条件
            filterFlag = "0";
            reLoad();
        } else {
            titleBar.showSearchCondition(true, "请输入客户、商品、单据编号、留言");
        }
    }

    private void onFilterButtonClick(View view) {
        slidingMenu.showMenu();
    }

    private void onFilterMenuClick(View view) {
        titleBar.popupWindow.dismiss();
        slidingMenu.showMenu();
    }

    private void onBatchReceiptClick(View view) {
        titleBar.popupWindow.dismiss();
        batchType = 1;
        // With IO closed, the receipt action also delivers, so it uses type 3 instead of 1.
        if(!UserLoginInfo.getInstances().getIsOpenIO()){
            batchType = 3;
        }
        shopOrderState = "2";
        startBatchAction();
    }

    private void onBatchOutClick(View view) {
        boolean deadline = UserLoginInfo.getInstances().getIsDeadLine();
        // The deadline check returns before the popup is dismissed, so the popup stays open behind
        // the timeout dialog.
        if(deadline){
            this.showTimeoutDialog();
            return;
        }

        titleBar.popupWindow.dismiss();
        batchType = 2;
        shopOrderState = "3";
        startBatchAction();
    }

    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        // Searches only when no search is in progress, and sets isSearching, which handle clears.
        // It returns false so the editor action is not consumed.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_GO) && isSearching == false) {
            searchKey = titleBar.getSearchValue(); // 查询条件
            filterFlag = "0";
            isSearching = true;
            reLoad();
        }
        return false;
    }


    private void initBottomButtons() {
        finishedButton = (Button)findViewById(R.id.btn_finished);
        finishedButton.setOnClickListener(this);
        waitForHandleButton = (Button)findViewById(R.id.btn_wait_for_handle);
        waitForHandleButton.setOnClickListener(this);
        waitForHandleIcon = (ImageView)findViewById(R.id.iv_wait_for_handle);
        finishedIcon = (ImageView) findViewById(R.id.iv_finished);
    }

    private void startBatchAction() {

        // The compatible-mode flag is read from preferences keyed by the lowercased user id, with
        // true as the default; batch actions also need a server connection.
        boolean value = BusiUtil.getSharedPreferencesValue(baseContext,
                UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true);
        if(!value){//兼容模式
            AndroidUtil.showToastMessage(this,"兼容模式下，该功能暂不可用",0);
        }else if(!JoyinWiseApplication.isServer_can_connection()){//离线模式
            AndroidUtil.showToastMessage(this,"离线模式下，该功能暂不可用",0);
        }else{
            String message = "";
            String firstTitle = "";
            String key = "";
            if(batchType == 1){
                message = "批量接单时，单据中的送货信息、经手人、业务日期、发货仓库无法手动更改：";
                firstTitle = "1、送货信息由客户在订货端填写的信息带入;\n2、经手人默认为客户对应的业务员;\n3、发货仓库由系统智能分配;";
                key = "BatchReceipt";
            }else if(batchType == 2){
                message = "批量发货出库时，单据中的物流信息、经手人、业务日期、发货仓库无法手动更改：";
                firstTitle = "1、物流信息无法填写;\n2、经手人默认为制单人;\n3、发货仓库由系统智能分配;";
                key = "BatchOut";
            }else if(batchType == 3){
                message = "批量接单并发货时，单据中的送货信息、经手人、业务日期、发货仓库无法手动更改：";
                firstTitle = "1、送货信息由客户在订货端填写的信息带入;\n2、经手人默认为客户对应的业务员;\n3、发货仓库由系统智能分配;";
                key = "BatchReceiptAndOut";
            }
            // The tip key is the action key plus the user id, for example "BatchOut" plus the id.
            // It is set to true before the dialog is shown, so each user sees each tip only once;
            // confirming the tip, or any later call, goes straight to launchBatchOut.
            boolean tipValue = BusiUtil.getSharedPreferencesValue(this, key+
                    UserLoginInfo.getInstances().getUserId(),false);
            if(!tipValue){
                BusiUtil.setSharedPreferencesValue(this, key+
                        UserLoginInfo.getInstances().getUserId(), true);
                DialogInterface.OnClickListener listener = (di, which) -> onBatchTipConfirmed(di, which);
                alert(message, firstTitle, "提示", "知道了", listener, 1);
            }else
                launchBatchOut();
        }

    }

    private void onBatchTipConfirmed(DialogInterface di, int which) {
        launchBatchOut();
    }

    private void launchBatchOut() {

        // Batch outbound (type 2) needs warehouse-out permission on outMenuId, and the two receipt
        // types need PERM_JD on the order menu; a missing permission stops with a toast.
        if(!BusiUtil.getPermByMenuId(orderSaleMunuId,BusiUtil.PERM_JD)
                && batchType != 2)
        {
            AndroidUtil.showToastMessage(this, this.getResources().getString(
                    R.string.no_perm), 1);
            return;
        }
        if(!BusiUtil.getPermByMenuId(outMenuId,BusiUtil.PERM_WAREHOUSE_OUT)
                && batchType == 2)
        {
            AndroidUtil.showToastMessage(this, this.getResources().getString(
                    R.string.no_perm), 1);
            return;
        }
        // The current filter values, together with searchKey, batchType and shopOrderState, are
        // passed as extras so the batch screen can work on the same set of orders the list shows.
        String startDate = ((SearchDropDownView) menuroot
                .findViewById(R.id.saleStartDate)).getText();
        String endDate = ((SearchDropDownView) menuroot
                .findViewById(R.id.saleEndDate)).getText();
        String TypeStr = ((SearchDropDownView) menuroot
                .findViewById(R.id.bill_type_1)).getSelectValue();
        String PayType = ((SearchDropDownView) menuroot
                .findViewById(R.id.pay_way)).getSelectValue();
        String PayTypeStr = ((SearchDropDownView) menuroot
                .findViewById(R.id.pay_way)).getText();
        String startReceDate = ((SearchDropDownView) menuroot
                .findViewById(R.id.deliver_startDate)).getText();
        String endReceDate = ((SearchDropDownView) menuroot
                .findViewById(R.id.deliver_endDate)).getText();

        Intent it = new Intent();
        it.putExtra("Searchkey", searchKey);
        it.putExtra("BatchType", batchType);
        it.putExtra("StartCreateDate",startDate);
        it.putExtra("EndCreateDate",endDate);
        it.putExtra("ShopOrderState",shopOrderState);
        it.putExtra("PayType",PayType);
        it.putExtra("PayTypeStr",PayTypeStr);
        it.putExtra("StartReceDate",startReceDate);
        it.putExtra("EndReceDate",endReceDate);
        it.setAction(WiseActions.BatchOnlineOut_Action);
        this.startActivity(it);
    }

    private void setupFilterMenu() {
        // menuroot is the content view of the sliding menu, and all filter fields are looked up
        // from it.
        slidingMenu = initSlidingMenu(R.layout.sliding_order_online_sale_list);
        menuroot = slidingMenu.getMenu();
        //清除筛选条件
        menuroot.findViewById(R.id.clear_btn).setOnClickListener(
                view -> onFilterClearClick(view));
        //筛选
        menuroot.findViewById(R.id.finish_btn).setOnClickListener(
                view -> onFilterApplyClick(view));
        //筛选2
        menuroot.findViewById(R.id.ll_finish_btn).setOnClickListener(
                view -> onFilterLayoutClick(view));
    }

    /**
     * Clears all seven filter fields and resets filterFlag, but does not reload; the list changes
     * only on the next apply, search or tab change.
     */
    private void onFilterClearClick(View view) {
        ((SearchDropDownView)menuroot
                .findViewById(R.id.saleStartDate)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.saleEndDate)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.bill_type_1)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.bill_type_2)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.pay_way)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_startDate)).setText("","");
        ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_endDate)).setText("","");
        filterFlag = "0";
    }


    private void onFilterApplyClick(View view) {
        String startDate = ((SearchDropDownView)menuroot
                .findViewById(R.id.saleStartDate)).getText();
        String endDate = ((SearchDropDownView)menuroot
                .findViewById(R.id.saleEndDate)).getText();
        String PayType = ((SearchDropDownView)menuroot
                .findViewById(R.id.pay_way)).getSelectValue();
        String startReceDate = ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_startDate)).getText();
        String endReceDate = ((SearchDropDownView)menuroot
                .findViewById(R.id.deliver_endDate)).getText();
        // The dates are compared as strings, so the check follows the text order of the field
        // values; equal start and end dates give 0 and pass.
        if(StringUtil.isStringNotEmpty(startDate) && StringUtil.isStringNotEmpty(endDate)){
            if(startDate.compareTo(endDate)>=1){
                alert("下单开始日期不能大于下单结束日期");
                return;
            }
        }

        if(StringUtil.isStringNotEmpty(startReceDate) && StringUtil.isStringNotEmpty(endReceDate)){
            if(startReceDate.compareTo(endReceDate)>=1){
                alert("送货开始日期不能大于送货结束日期");
                return;
            }
        }
        // After both range checks pass, the menu closes and the list reloads with filterFlag "1".
        slidingMenu.toggle();
        filterFlag = "1";
        reLoad();
    }

    /**
     * This layout click applies the filter directly, without the date-order checks of
     * onFilterApplyClick.
     */
    private void onFilterLayoutClick(View view) {
        slidingMenu.toggle();
        filterFlag = "1";
        reLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer listener is registered on each resume, so the shake-to-help handler
        // works only while the screen is in front.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Reloads on every resume, so the list is refreshed after returning from the detail or
        // batch screens.
        reLoad();
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            // Unregisters the listener so that shakes are not handled while the activity is not
            // visible.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    public void shakeAction(){
        // Opens the help center on the online-order-list module.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_List);
        startActivity(intent);
    }

    /**
     * Only onPageSelected acts; scroll callbacks are ignored.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The filter flag is reset on every tab change. curentTabIndex is set before
            // onTabChanged and reLoad, because query and getListDataAdapter read it to choose the
            // page index, bill-type field and data list.
            filterFlag = "0";
            switch(position){
                case 0:
                    curentTabIndex = 0;
                    finishedIcon.setVisibility(View.GONE);
                    menuroot.findViewById(R.id.bill_type_1).setVisibility(View.VISIBLE);
                    menuroot.findViewById(R.id.bill_type_2).setVisibility(View.GONE);
                    waitForHandleIcon.setVisibility(View.VISIBLE);
                    // Mirrors onClick: tab 0 shows the more menu and tab 1 the filter button, and
                    // each tab shows its own bill-type field in the filter menu.
                    titleBar.setBtnRightThird(true);
                    titleBar.setBtnRightSecond(false);
                    break;
                case 1:
                    curentTabIndex = 1;
                    menuroot.findViewById(R.id.bill_type_1).setVisibility(View.GONE);
                    menuroot.findViewById(R.id.bill_type_2).setVisibility(View.VISIBLE);
                    finishedIcon.setVisibility(View.VISIBLE);
                    waitForHandleIcon.setVisibility(View.GONE);
                    titleBar.setBtnRightThird(false);
                    titleBar.setBtnRightSecond(true);
                    break;
            }
            onTabChanged();
            reLoad();
        }
    }
}
