/*
 * Shows a paged stock list that can be filtered by a keyword, a scanned barcode, a sort column, a
 * time range and a sliding filter menu. onCreate sends a real-time IO config request. Its reply in
 * handle triggers queryIsOpenSn, and that reply calls query, so the first stock page loads only
 * after both configs arrive. Each stock reply fills the totals bar and appends rows through
 * addData. Tapping a row opens OrderStockInOutStatisticsActivity with that row's values and the
 * current filters. The static SearchKey holds the keyword across instances until onDestroy clears
 * it. An accelerometer listener sends messages to messageHandler, and what == 10 opens the help
 * page.
 */
package com.obbedor.wise.seller.stock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.ChooseTime;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as listView, listData, curPageIndex, slidingMenu,
 * sensorManager, IsOpenIO and isSearching, are inherited from BaseListActivity or its ancestors.
 * reLoad, query and handle override that base flow.
 */
public class OrderStockQueryActivity extends BaseListActivity{
    SaleAndStorageBusiness saleStorageBusiness = null;
    public EditText et_key;
    /**
     * Static, so its value outlives this instance until onDestroy or a cleared search box resets
     * it. query sends it trimmed, so a keyword of only spaces acts as no keyword.
     */
    public static String SearchKey = "";
    /**
     * Written in handle from the total_type dropdown. An empty value or "0" selects the cost-based
     * total, and any other value selects the retail-price total.
     */
    public static String totalShowType = "0";
    /**
     * Only what == 10 does anything. Even then the help page opens only when IsOpenHelpPage is
     * false, so repeated shakes while help is showing do not stack pages.
     */
    Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 10){
                if(!IsOpenHelpPage)
                    shakeAction();
            }
        }
    };

    /**
     * The permission check in initViews uses this menu id. Without view permission the screen
     * closes.
     */
    private String menuId = "100305";
    private View menuView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener gets messageHandler so it can post to it. It is registered only in onResume
        // and only when sensorManager is non-null.
        sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);

        initViews();

        // This starts the config chain IO config, then serial-number config, then query(). No
        // stock rows are requested before it completes.
        queryIoConfig();
    }

    private void initViews(){

        // nowPageSize is set to the small page size, while query requests pages of
        // APPConstants.PageMiddleSize.
        nowPageSize = APPConstants.PageMinSize;

        // Every later menuView lookup (branch, warehouse, remark and so on) depends on the filter
        // layout this inflates.
        slidingMenu = initSlidingMenu(R.layout.sliding_order_stock_query);

        menuView = slidingMenu.getMenu();

        // finish() does not return here. The rest of initViews still runs, so every view lookup
        // below must succeed even for a user who lacks permission.
        if(!BusiUtil.getPermByMenuId(menuId,BusiUtil.PERM_VIEW)){
            AndroidUtil.showToastMessage(this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
            finish();
        }

        // A user without edit rights sends "1" as the no-edit flag in every stock query. Otherwise
        // the field default "0" is sent.
        if(!LoginActivity.IsCanEditData){
            noEditPermFlag = "1";
        }

        saleStorageBusiness = new SaleAndStorageBusiness(this);

        final TitleBarView mTitleBar = (TitleBarView) this.findViewById(R.id.titleBar);

        mTitleBar.setTitle("库存查询");
        // For product type 1, the branch filter is shown to the system branch or to users allowed
        // to view other branches. A user with only that permission starts preselected on their own
        // branch. Everyone else gets a hidden branch filter locked to their own branch, and the
        // warehouse picker is scoped to it.
        if(1 == BusiUtil.getProductType()){
            if(UserLoginInfo.getInstances().getIsSysBranch() || BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)){
                menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
                if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch) && !UserLoginInfo.getInstances().getIsSysBranch()){
                    ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(),
                            UserLoginInfo.getInstances().getBranchName());
                }
            }
            else{
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(),
                        UserLoginInfo.getInstances().getBranchName());
                ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
            }
        }
        else if(BusiUtil.getProductType() == 0 || 51 == BusiUtil.getProductType()){
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
        }
        else{
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            menuView.findViewById(R.id.warehouse).setVisibility(View.GONE);
        }
        ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);


        // The filter button hides the keyboard before opening the sliding menu, so the IME does
        // not cover the menu.
        mTitleBar.setBtnRightFirst(R.drawable.title_filter_btn, (View v) -> showFilterMenu(v),
                "高级搜索");

        LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
        // The container takes its pressed and focused state from its children, so the whole search
        // row highlights as one.
        llSearch.setAddStatesFromChildren(true);

        rankSelector = (SelectRank) findViewById(R.id.select_rank);
        // In offline mode sort columns 1 and 3 are hidden. The finish listener hides them again
        // after it changes column visibility.
        if(!BusiUtil.isOnlinePattern()){
            rankSelector.setViewGone(1);
            rankSelector.setViewGone(3);
        }
        // The selector's number, name and price slots are relabelled as name, stock quantity and
        // stock amount.
        rankSelector.setNumTxt("名称");
        rankSelector.setNameTxt("库存量");
        rankSelector.setPriceTxt("库存额");
        if(!BusiUtil.getPermByMenuId("100305",BusiUtil.PERM_VIEW)){
            rankSelector.setViewGone(3);
            rankSelector.setViewGone(1);
        }
        // Any change in the sort selector copies its state into the rank fields and reloads from
        // page 1.
        rankSelector.setrank(() -> loadRankState());

        findViewById(R.id.ll_search_rank).setOnClickListener((View v) -> {
            showSearchBox(llSearch,v);
        });

        findViewById(R.id.iv_rank).setOnClickListener((View v) -> {
            hideSearchBox(llSearch,v);
        });

        et_key = (EditText)findViewById(R.id.search_key);
        et_key.setHint("请输入商品名称/编号/规格/属性/条形码");

        et_key.setOnEditorActionListener(
                (TextView v, int actionId, KeyEvent event) -> onSearchEditorAction(v,actionId,event)
        );

        // An empty box shows the scan button, clears SearchKey and reloads. Deleting the keyword
        // by hand therefore restores the unfiltered list without pressing search. Any text shows
        // the clear button instead.
        et_key.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 判断输入框是否有内容,有内容则显示清空按钮,没内容显示扫描图标
                    if (StringUtil.isStringEmpty(et_key.getText().toString())&&
                            et_key.getText().toString().length() <= 0) {
                        findViewById(R.id.btn_bar)
                                .setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_clear_search).setVisibility(
                                View.GONE);
                        SearchKey = "";
                        reLoad();
                    } else {
                        findViewById(R.id.btn_bar).setVisibility(
                                View.GONE);
                        findViewById(R.id.btn_clear_search).setVisibility(
                                View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        findViewById(R.id.btn_clear_search).setOnClickListener((View v) -> {
            clearSearchKey(v);
        });

        findViewById(R.id.btn_bar).setOnClickListener((View v) -> {
            scanBarcode(v);
        });

        // The container and the button inside it share finishClickListener, so a tap on either
        // applies the filters the same way.
        LinearLayout llFinishBtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        llFinishBtn.setOnClickListener(finishClickListener);
        llFinishBtn.setAddStatesFromChildren(true);

        Button btnFinish = (Button) menuView.findViewById(R.id.finish_btn);
        btnFinish.setOnClickListener(finishClickListener);

        menuView.findViewById(R.id.clear_btn).setOnClickListener((View v) -> {
            onResetClick(v);
        });

        // initData(5) selects type 5, which the finish listener treats as all time. This matches
        // the defaults isAllTime = true and durationLabel "全部时间".
        chooseTime = (ChooseTime) menuView.findViewById(R.id.choose_time);
        chooseTime.initData(5);
        chooseTime.hideToday();
        chooseTime.hideYesterday();

        // In offline mode the time chooser, total-type filter and right-hand total are hidden. The
        // stock count row is turned horizontal, with the label aligned left and the count right,
        // each inset 80 px from its edge.
        if(!BusiUtil.isOnlinePattern()){
            chooseTime.setVisibility(View.GONE);
            findViewById(R.id.ll_bottom_right).setVisibility(View.GONE);
            menuView.findViewById(R.id.total_type).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.ll_stock_count)).setOrientation(LinearLayout.HORIZONTAL);
            TextView stockCountNameView = (TextView)findViewById(R.id.stockCountname);
            stockCountNameView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams stockCountNameParams = (LinearLayout.LayoutParams)
                    stockCountNameView.getLayoutParams();
            stockCountNameParams.width = 0;
            stockCountNameParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            stockCountNameParams.setMargins(80, 0, 0, 0);
            stockCountNameView.setLayoutParams(stockCountNameParams);
            TextView stockCountView = (TextView)findViewById(R.id.stockCount);
            stockCountView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams stockCountParams = (LinearLayout.LayoutParams)
                    stockCountView.getLayoutParams();
            stockCountParams.width = 0;
            stockCountParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            stockCountParams.setMargins(0, 0, 80, 0);
            stockCountView.setLayoutParams(stockCountParams);


            findViewById(R.id.ll_middle_line).setVisibility(View.GONE);
        }
        else{
            // When online, the total-type filter starts on "0", the cost-based total.
            chooseTime.setVisibility(View.VISIBLE);
            ((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText("0","库存总额合计");
        }

    }

    /**
     * Clearing focus before hiding the IME stops the search box from pulling the keyboard back up
     * while the menu is open.
     */
    private void showFilterMenu(View v){
        et_key.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
        slidingMenu.showMenu();
    }

    /**
     * State slots 0 to 3 map to date, name, available stock and stock amount. query uses the first
     * non-empty slot in that order, so only one slot should be set at a time.
     */
    private void loadRankState(){
        rankStates = rankSelector.getstate();
        rankDate = rankStates[0];
        rankName = rankStates[1];
        rankAvailableStock = rankStates[2];
        rankStockAmount = rankStates[3];
        reLoad();
    }

    /**
     * The search box replaces the sort selector. Focus is made possible first, because
     * requestFocus does nothing on a view that cannot take focus.
     */
    private void showSearchBox(LinearLayout llSearch,View v){
        rankSelector.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        et_key.setFocusable(true);
        et_key.setFocusableInTouchMode(true);

        et_key.requestFocus();
        AndroidUtil.showSoftInputFromWindow(this);

    }

    private void hideSearchBox(LinearLayout llSearch,View v){
        rankSelector.setVisibility(View.VISIBLE);
        llSearch.setVisibility(View.GONE);
        AndroidUtil.hideSoftInputFromWindow(this);
    }

    /**
     * isSearching blocks repeat submits until handle clears it on success or failure.
     * IME_ACTION_UNSPECIFIED is accepted because a hardware Enter key reports it. Returning false
     * lets the default editor handling continue.
     */
    private boolean onSearchEditorAction(TextView v,int actionId,KeyEvent event){
        if ((actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                || actionId == EditorInfo.IME_ACTION_GO)
                && !isSearching) {
            isSearching = true;
            SearchKey = et_key.getText().toString();
            reLoad();
        }
        return false;
    }

    /**
     * setText("") also fires the text watcher, which itself clears SearchKey and reloads.
     */
    private void clearSearchKey(View v){
        et_key.setText("");
        SearchKey = "";
        reLoad();
    }

    /**
     * Request code 0 marks the scan result in onActivityResult. The "Searchkey" extra is passed to
     * the scanner as true.
     */
    private void scanBarcode(View v){
        Intent intent = new Intent(WiseActions.Scan_Action);
        intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
        intent.putExtra("Searchkey", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Reset only clears the menu fields. Nothing reloads until the finish button applies them.
     */
    private void onResetClick(View v){
        clearFilterFields();
    }

    private void clearFilterFields(){
        ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId("");
        ((SearchDropDownView)menuView.findViewById(R.id.product_stop_search)).setText("0");
        ((SearchDropDownView)menuView.findViewById(R.id.product_show_zero)).setText("0");
        ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setText("");
        ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText("0","库存总额合计");
        // The custom range is cleared before initData(5) so that the all-time default is not mixed
        // with stale custom dates.
        chooseTime.clearSelfDefineTime();
        chooseTime.initData(5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode 222 is checked before the request code, and its barcode is read from
        // "Barcode". A result from scan request 0 with RESULT_OK is read from "SCAN_RESULT"
        // instead. Both put the code in the search box and reload.
        if(resultCode == 222){
            String barcode = data.getStringExtra("Barcode");
            et_key.setText(barcode);
            SearchKey = et_key.getText().toString();
            reLoad();
        }else{
            if(requestCode == 0){
                if(resultCode == Activity.RESULT_OK){
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    et_key.setText(barcode);
                    SearchKey = et_key.getText().toString();
                    reLoad();
                }
            }else if(data != null){
                // Picker results fill the filter dropdowns: 101 serial state, 2 branch, 3
                // warehouse, 105 product class and 33 total type. They only fill the menu and do
                // not reload until the filters are applied.
                if(requestCode == 101){
                    // 序列号状态筛选
                    if(data.hasExtra("Id")){
                        String Id = data.getStringExtra("Id");
                        String Name = data.getStringExtra("Name");
                        ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setText(Id,Name);
                    }
                }else if(2 == requestCode){
                    if(data.hasExtra("Id")){
                        String Id = data.getStringExtra("Id");
                        String Name = data.getStringExtra("Name");
                        ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(Id,Name);
                    }
                }else if(3 == requestCode){
                    if(data.hasExtra("Id")){
                        String Id = data.getStringExtra("Id");
                        String Name = data.getStringExtra("Name");
                        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText(Id,Name);
                    }
                }else if(105 == requestCode){
                    if(data.hasExtra("ClassId")){
                        String ClassId = data.getStringExtra("ClassId");
                        String ClassName = data.getStringExtra("ClassName");
                        ((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText(ClassId,ClassName);
                    }
                }
                else if(33 == requestCode){
                    // Unlike the other pickers, 33 reads Id and Name without a hasExtra check, so
                    // missing extras become null in the dropdown.
                    String Id = data.getStringExtra("Id");
                    String Name = data.getStringExtra("Name");
                    ((SearchDropDownView)menuView.findViewById(R.id.total_type)).setText(Id,Name);
                }
            }
        }
    }

    @Override
    public void reLoad(){
        adapter = getListDataAdapter();
        listView.setAdapter(adapter);
        curPageIndex = 1;
        listData.clear();
        AndroidUtil.hideSoftInputFromWindow(this);
        query();
    }

    private String[] rankStates;
    /**
     * Starts as "desc", so before the user touches the selector the list is sorted by CreateDate,
     * newest first.
     */
    private String rankDate="desc";

    private String rankName;

    private String rankAvailableStock;

    private String rankStockAmount;

    private SelectRank rankSelector;

    private String noEditPermFlag = "0";

    /**
     * These calendars hold the applied range. The finish listener keeps the previous ones so it
     * can restore them when a custom range is rejected.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();

    private ChooseTime chooseTime = null;

    @Override
    public void query(){
        // The time the request was sent. handle sends it with the first-page buried-point record.
        inPageTime = DateUtil.formatDateTime(new Date());
        // 筛选子菜单
        String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
        String warehouseId = ((SearchDropDownView) menuView.findViewById(R.id.warehouse)).getSelectValue();
        String productStop = ((SearchDropDownView) menuView.findViewById(R.id.product_stop_search)).getText();
        String productZero = ((SearchDropDownView) menuView.findViewById(R.id.product_show_zero)).getText();
        String serialState = ((SearchDropDownView) menuView
                .findViewById(R.id.serial_state)).getSelectValue();
        String keyword = ((SearchRemarkEditText) menuView.findViewById(R.id.remark))
                .getText();
        String ProductClassId = ((SearchDropDownView) menuView
                .findViewById(R.id.product_class)).getSelectValue();

        // 排序参数
        String orderFeild = "";
        String orderType = "";
        // Only the first non-empty rank wins. With rankDate "desc" and rankName "asc", the query
        // sorts by CreateDate desc.
        if(StringUtil.isStringNotEmpty(rankDate)){
            orderFeild = "CreateDate";
            orderType = rankDate;
        }else if(StringUtil.isStringNotEmpty(rankName)){
            orderFeild = "ProductName";
            orderType = rankName;
        }else if(StringUtil.isStringNotEmpty(rankAvailableStock)){
            orderFeild = "availablestock";
            orderType = rankAvailableStock;
        }else if(StringUtil.isStringNotEmpty(rankStockAmount)){
            orderFeild = "stockamt";
            orderType = rankStockAmount;
        }
        // The stop flag is read from the dropdown text. Empty becomes "0", "1" becomes "", and "0"
        // stays "0". The zero-stock flag "0" becomes "", and other values pass unchanged.
        if ("".equals(productStop)) {
            productStop = "0";
        }
        if (productStop.equals("1")) {
            productStop = "";
        }
        if (productZero.equals("0")) {
            productZero = "";
        }
        try {
            // A new ReportBusiness is made per query. handle expects its reply under
            // ACT_queryStockStateData.
            ReportBusiness b = new ReportBusiness(this);
            // The third-from-last text argument is always sent empty, and serialState and keyword
            // are read but not passed.
            b.queryStockStateData(ProductClassId, SearchKey.trim(), startTimeStr,
                    endTimeStr, curPageIndex, APPConstants.PageMiddleSize,
                    branchId, warehouseId, "",
                    noEditPermFlag, productZero, productStop, orderFeild,
                    orderType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout() {

        return R.layout.activity_order_stock_query;
    }

    @Override
    public void handle(Object busiData,MessageType messageType){
        try{
            if(busiData instanceof BusinessData){
                BusinessData mBusinessData = (BusinessData) busiData;
                if(mBusinessData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if("ACT_queryStockStateData".equals(mBusinessData.getActionName())){
                        isSearching = false;
                        // The buried-point record is saved only for the first page, so loading
                        // more pages does not log extra visits.
                        if(curPageIndex <= 1){
                            commonBusiness.saveBuriedPointRecord(1013,inPageTime,DateUtil
                                    .formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1013));
                        }
                        JSONObject nowStockObj = mBusinessData.getData().getJSONObject("Data");
                        // If Data is absent the totals fall back to "0" and the available count to
                        // "".
                        String totalAmt = "0";
                        String totalPFAmt = "0";
                        String availableCount = "";
                        if(null != nowStockObj){
                            totalAmt = BusiUtil.getValue(nowStockObj, "TotalAmt");
                            totalPFAmt = BusiUtil.getValue(nowStockObj, "SalePriceAmt");
                            availableCount = BusiUtil.getValue(nowStockObj, "TotalAvailableStockCount");
                        }

                        // Example: total_type "0" with cost-price permission shows TotalAmt under
                        // "库存总额合计". Any other value with retail permission shows SalePriceAmt
                        // under "零售价总额合计". Without the matching permission "- " is shown and the
                        // label is left as it was.
                        totalShowType = ((SearchDropDownView) menuView.findViewById(R.id.total_type))
                                .getSelectValue();
                        if(StringUtil.isStringEmpty(totalShowType) || "0".equals(totalShowType)){
                            if(BusiUtil.getBasePerm(BusiUtil.Perm_CBPrice)){
                                ((TextView)findViewById(R.id.totalAmtname)).setText("库存总额合计");
                                ((TextView)findViewById(R.id.totalAmt)).setText(StringUtil
                                        .parseMoneySplitView(totalAmt, MoneyDecimalDigits));
                            }else{
                                ((TextView)findViewById(R.id.totalAmt)).setText("- ");
                            }
                        }else if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
                            ((TextView)findViewById(R.id.totalAmtname)).setText("零售价总额合计");
                            ((TextView)findViewById(R.id.totalAmt)).setText(StringUtil
                                    .parseMoneySplitView(totalPFAmt, MoneyDecimalDigits));
                        }else{
                            ((TextView)findViewById(R.id.totalAmt)).setText("- ");
                        }

                        // With IO off and without multi-warehouse the figure is labelled plain
                        // stock quantity. Otherwise it is labelled available stock.
                        if(IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                            ((TextView)findViewById(R.id.stockCountname)).setText("库存数量");
                        }else{
                            ((TextView)findViewById(R.id.stockCountname)).setText("可用库存");
                        }
                        ((TextView)findViewById(R.id.stockCount)).setText(StringUtil
                                .getCountByUnit(availableCount,"1", UserLoginInfo.getInstances()
                                        .getCountDecimalDigits()));

                        // addData reads rows from PARAM_DATA, so ProductList is copied there
                        // before the call.
                        JSONArray dataArray = nowStockObj.getJSONArray("ProductList");
                        mBusinessData.getData().put(BusinessData.PARAM_DATA,dataArray);
                        addData(mBusinessData,"");
                        // The filter menu closes once results arrive, so applying filters returns
                        // the user to the list.
                        if(slidingMenu.isMenuShowing()){
                            slidingMenu.toggle();
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_key.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }else if ("ACT_RealTime_IO".equals(mBusinessData.getActionName())) {
                        JSONArray configArray = mBusinessData.getData()
                                .getJSONArray("Data");
                        if(configArray.length()>0){
                            JSONObject configObj = null;
                            for(int i = 0; i<configArray.length(); i ++){
                                configObj = configArray.getJSONObject(i);
                                if(configObj.getString("ConfigCode").equals("IsOpenIO")){
                                    IsOpenIO = configObj.getInt("ConfigValue");
                                }
                            }
                        }
                        queryIsOpenSn();
                    }else if("ACT_Config_Sn".equals(mBusinessData.getActionName())){  // 序列号

                        // isOpenSn changes only for 0 or 1. Other values keep the old setting.
                        // query() then loads the first page.
                        JSONObject result = mBusinessData.getData().getJSONObject("Data");
                        int config = result.getInt("ConfigValue");
                        if(config == 0)
                            isOpenSn = false;
                        else if(config == 1)
                            isOpenSn = true;

                        query();
                    }
                }else{

                    isSearching = false;
                    // A timed-out stock query offers a retry. "确定" shows the list and calls
                    // onRefresh, while "取消" does nothing. The early return skips the generic error
                    // dialog.
                    if("ACT_queryStockStateData".equals(mBusinessData.getActionName()) &&
                            BusinessData.TimeOutCode.equals(mBusinessData.getData().getString(BusinessData.RequstState))){
                        confirm(getResources().getString(R.string.time_out_tip),"确定" ,"取消",(DialogInterface dialog, int which)->{
                            mPullDownView.setVisibility(View.VISIBLE);
                            llNoDataRoot.setVisibility(View.GONE);
                            onRefresh();
                        },(DialogInterface dialog, int which)->{

                        });
                        return;
                    }

                    // Failed buried-point saves are silent. Any other failure shows the server
                    // message in a dialog.
                    if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(mBusinessData.getActionName())){
                        sendMessageToActivity(mBusinessData.getData().getString(
                                BusinessData.RP_Message),MessageType.SHOW_DIALOG);
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * First link of the start-up chain. Its reply arrives in handle as ACT_RealTime_IO.
     */
    private void queryIoConfig(){
        try{
            saleStorageBusiness.queryRealTimeIO();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter(){
        return new StockStateListAdapter(this,listData,false);
    }

    @Override
    public void initListItemKey(){
        listItemKey.add("productamt");
        listItemKey.add("salepriceamt");
        listItemKey.add("instockcount");
        listItemKey.add("outstockcount");
        listItemKey.add("productid");
        listItemKey.add("productname");
        listItemKey.add("productstate");
        listItemKey.add("currentstockcount");
        listItemKey.add("mainunitname");//基本单位
        listItemKey.add("productimg");
        listItemKey.add("initstockcount");//期初库存
        listItemKey.add("productcost");//成本
        listItemKey.add("productform");
        listItemKey.add("property_mobile");

        listItemKey.add("winstockcountstr");//采购入库
        listItemKey.add("woutstockcountstr");//销售出库
        listItemKey.add("availablestockstr");//可用库存
        listItemKey.add("orderstockstr");//配货出库

        listItemKey.add("isdecimal");//是否支持小数库存
        listItemKey.add("onstock");//调拨在途数量
        listItemKey.add("previousperiodstockcount");
        listItemKey.add("currentperiodstockcount");
        listItemKey.add("orderstock");
        listItemKey.add("mainsaleprice");
        listItemKey.add("mainpfprice");

        listItemKey.add("snmanage");//是否开启序列号管理
    }

    /**
     * Applies the time range chosen in ChooseTime, sets which sort columns are available, builds
     * durationLabel and reloads. Custom ranges with start after end are rejected.
     */
    View.OnClickListener finishClickListener = new View.OnClickListener(){
        @Override
        @Instrumented
        public void onClick(View v){
            VdsAgent.onClick(this, v);
            // The previous range is saved here so a rejected custom range can be restored
            // unchanged.
            String prevStartTimeStr = startTimeStr;
            String prevEndTimeStr = endTimeStr;
            Calendar prevStartCalendar = startCalendar;
            Calendar prevEndCalendar = endCalendar;
            startCalendar = chooseTime.startTime;
            endCalendar = chooseTime.endTime;
            startTimeStr = chooseTime.startTimeStr;
            endTimeStr = chooseTime.endTimeStr;
            // Once either bound is set, sort columns 2 and 3 (available stock and stock amount)
            // are hidden. With no bounds they are shown again.
            if(StringUtil.isStringNotEmpty(startTimeStr)
                    || StringUtil.isStringNotEmpty(endTimeStr)){
                rankSelector.setViewGone(2);
                rankSelector.setViewGone(3);
            }else{
                rankSelector.setViewVisible(2);
                rankSelector.setViewVisible(3);
            }
            if(chooseTime.type != 6){
                chooseTime.clearSelfDefineTime();
            }
            if(chooseTime.type == 1){
                durationLabel = "今日(" + startTimeStr + ")";
            }else if(chooseTime.type == 2){
                durationLabel = "昨日（" + startTimeStr + "）";
            }else if(chooseTime.type == 3){
                // Calendar.MONTH is zero-based, so the + 1 turns index 2 into "3月".
                durationLabel = "本月（" + startCalendar.get(Calendar.YEAR) + "年"
                        + (startCalendar.get(Calendar.MONTH) + 1) + "月）";
            }else if(chooseTime.type == 4){
                durationLabel = "上个月（" + startCalendar.get(Calendar.YEAR) + "年"
                        + (startCalendar.get(Calendar.MONTH) + 1) + "月）";
            }else if(chooseTime.type == 5){
                durationLabel = "全部时间";
            }else if (chooseTime.type == 6) {
                chooseTime.startTimeStr = chooseTime.getSelfDefineStartDateStr();
                chooseTime.endTimeStr = chooseTime.getSelfDefineEndDateStr();


                startTimeStr = chooseTime.startTimeStr;
                endTimeStr = chooseTime.endTimeStr;

                Calendar start_calendar = new GregorianCalendar();
                Calendar end_calendar = new GregorianCalendar();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date s_date = sdf.parse(startTimeStr);
                    Date e_date = sdf.parse(endTimeStr);
                    start_calendar.setTime(s_date);
                    end_calendar.setTime(e_date);
                    chooseTime.startTime = start_calendar;
                    chooseTime.endTime = end_calendar;
                    startCalendar = start_calendar;
                    endCalendar = end_calendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(StringUtil.isStringNotEmpty(startTimeStr)&&StringUtil.isStringNotEmpty(endTimeStr)){
                    // Zero-padded yyyy-MM-dd strings sort in date order, so a positive compareTo
                    // means start is after end. Example: "2-10" vs "2-09" compares positive, so
                    // the alert fires and the old range comes back without a reload.
                    if (startTimeStr.compareTo(endTimeStr) >= 1) {
                        alert(getString(R.string.date_tip));
                        startTimeStr = prevStartTimeStr;
                        endTimeStr = prevEndTimeStr;
                        startCalendar = prevStartCalendar;
                        endCalendar = prevEndCalendar;
                        return;
                    }
                }
                // A span of more than six months shows a toast and returns without reloading.
                if (DateUtil.getDateMonthDiffMoreThanSix(start_calendar, end_calendar)) {
                    AndroidUtil.showToastMessage(OrderStockQueryActivity.this,
                            getString(R.string.six_most_tip), Toast.LENGTH_LONG);
                    return;
                }

                // A one-day range is labelled today or yesterday when it matches, and otherwise
                // shows the bare date. A longer range shows as "start~end".
                if (startTimeStr.equals(endTimeStr)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    String cur = dateFormat.format(new Date(calendar
                            .getTimeInMillis()));
                    if (startTimeStr.equals(cur)) {
                        durationLabel = "今日（" + cur + "）";
                    } else {
                        calendar.add(Calendar.DATE, -1);
                        String yes = dateFormat.format(new Date(calendar
                                .getTimeInMillis()));
                        if (startTimeStr.equals(yes)) {
                            durationLabel = "昨日（" + yes + "）";
                        } else
                            durationLabel = startTimeStr;
                    }
                } else {
                    durationLabel = startTimeStr + "~" + endTimeStr;
                }
            }
            // Only all time (type 5) shows llBtn and the fourth sort column. Leaving all time
            // while column 3 is selected clicks the first column, so the list is not sorted by a
            // hidden field.
            if(chooseTime.type == 5){
                isAllTime = true;
                findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            }else{
                isAllTime = false;
                findViewById(R.id.llBtn).setVisibility(View.GONE);
            }
            if(isAllTime){
                rankSelector.getFourRankView().setVisibility(View.VISIBLE);
            }else{
                rankSelector.getFourRankView().setVisibility(View.GONE);
                if(rankSelector.getSelected() == 3){
                    rankSelector.getFirstRankView().performClick();
                }
            }
            // The column visibility changes above could reveal columns 1 and 3, so offline mode
            // hides them again.
            if(!BusiUtil.isOnlinePattern()){
                rankSelector.setViewGone(1);
                rankSelector.setViewGone(3);
            }
            reLoad();
        }
    };
    /**
     * true matches the initData(5) all-time default until the filters are first applied.
     */
    private boolean isAllTime = true;

    private String startTimeStr = "";
    private String endTimeStr = "";
    private String durationLabel = "全部时间";

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if(!getIsRefreshing()){
            if(position >= listData.size()){
                return;
            }
            Intent intent = new Intent();
            String productName = BusiUtil.getValueFromMap(listData.get(position), "productname");
            String productImg = BusiUtil.getValueFromMap(listData.get(position), "productimg");
            String productId = BusiUtil.getValueFromMap(listData.get(position), "productid");
            String unitName = BusiUtil.getValueFromMap(listData.get(position), "mainunitname");
            // The count and price fields pass through getStockCount before they are sent. Names,
            // ids, images, cost and amounts are sent as stored.
            String stockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "currentstockcount"));
            String productCost = BusiUtil.getValueFromMap(listData.get(position), "productcost");
            String productAmt = BusiUtil.getValueFromMap(listData.get(position), "productamt");
            String productSaleAmt = BusiUtil.getValueFromMap(listData.get(position), "salepriceamt");
            String initStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "initstockcount"));
            String outStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "outstockcount"));
            String inStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "instockcount"));
            String previousPeriodStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position),
                    "previousperiodstockcount"));
            String currentPeriodStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position),
                    "currentperiodstockcount"));
            String wInStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "winstockcountstr"));
            String wOutStockCount = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "woutstockcountstr"));
            String availableStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "availablestockstr"));
            String orderStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "orderstock"));
            String isDecimal = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "isdecimal"));
            String onStock = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "onstock"));
            String productForm = BusiUtil.getValueFromMap(listData.get(position), "productform");
            String propertyList = BusiUtil.getValueFromMap(listData.get(position), "property_mobile");
            String salePrice = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "mainsaleprice"));
            String pfPrice = StringUtil.getStockCount(BusiUtil.getValueFromMap(listData.get(position), "mainpfprice"));
            // The warehouse and branch filters are sent along, so the detail screen uses the same
            // scope. An empty warehouse name is sent as "全部仓库".
            String warehouseName = ((SearchDropDownView) menuView.findViewById(R.id.warehouse)).getText();
            String warehouseId = ((SearchDropDownView) menuView.findViewById(R.id.warehouse)).getSelectValue();
            String branchName = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getText();
            String branchId = ((SearchDropDownView) menuView.findViewById(R.id.branch)).getSelectValue();
            intent.putExtra("ProductForm", productForm);
            intent.putExtra("PropertyList", propertyList);
            intent.putExtra("ProductName", productName);
            intent.putExtra("ProductId", productId);
            intent.putExtra("ProductImg", productImg);
            intent.putExtra("UnitName", unitName);
            intent.putExtra("Duration", durationLabel);
            intent.putExtra("StartTime", startTimeStr);
            intent.putExtra("EndTime", endTimeStr);
            intent.putExtra("StockCount", stockCount);
            intent.putExtra("ProductCost", productCost);
            intent.putExtra("ProductAmt", productAmt);
            intent.putExtra("ProductSaleAmt", productSaleAmt);
            intent.putExtra("InitStockCount", initStockCount);
            intent.putExtra("OutputStockCount", outStockCount);
            intent.putExtra("InputStockCount", inStockCount);
            intent.putExtra("PreviousPeriodStockCount", previousPeriodStockCount);
            intent.putExtra("CurrentPeriodStockCount", currentPeriodStockCount);
            intent.putExtra("BranchId", branchId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("BranchName", branchName);
            intent.putExtra("WarehouseName", TextUtils.isEmpty(warehouseName) ? "全部仓库" : warehouseName);
            intent.putExtra("SOBId", "");
            intent.putExtra("WInStockCountStr", wInStockCount);
            intent.putExtra("WOutStockCountStr", wOutStockCount);
            intent.putExtra("AvailableStockStr", availableStock);
            intent.putExtra("OrderStockCountStr", orderStock);
            intent.putExtra("ProductSalePrice", salePrice);
            intent.putExtra("ProductPFPrice", pfPrice);
            intent.putExtra("IsDecimal", isDecimal);
            intent.putExtra("OnStock", onStock);
            // All time is passed on from the applied range.
            if(isAllTime){
                intent.putExtra("IsAllTime", true);
            }else{
                intent.putExtra("IsAllTime", false);
            }
            intent.setClass(this, OrderStockInOutStatisticsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the open filter menu first. Only a second press reaches the default back
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public void onDestroy(){
        // SearchKey is static, so clearing it here stops a later instance from starting with this
        // screen's keyword.
        SearchKey = "";
        super.onDestroy();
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
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onStop, so shake detection runs only while the
        // screen is visible.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Runs on every resume, so the offline view follows changes made while the screen was
        // away.
        initOfflineView();  //  如果是离线状态，则显示离线视图
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /***
     * 摇一摇时的操作
     */
    public void shakeAction(){
        // Opens the help page for the stock query module. baseContext is inherited.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_List);
        startActivity(intent);
    }

    /**
     * Gives other code access to the same ChooseTime whose type and range the finish listener
     * reads.
     */
    public ChooseTime getChooseTime(){
        return chooseTime;
    }
}
