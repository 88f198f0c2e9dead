/*
 * Android screen that lists stock per product, one page at a time, with keyword, barcode, sort and
 * sliding-menu filters. onCreate builds the shake listener, wires every view in initView, then
 * starts a chain of requests: the real-time IO config response calls queryIsOpenSn, the
 * serial-number config response calls query, and only then is the first inventory page requested.
 * Each later search, sort change, scan or menu confirm goes through reLoad, which resets paging
 * before query sends the request. query reads the filter widgets from the sliding menu each time
 * it runs. All server responses come back to handle, which branches on the action name. The static
 * SearchKey holds the keyword across all of these calls.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.content.Context;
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
import com.obbedor.app.core.activity.BaseActivity;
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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.InventoryqueryListDataAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list screen built on the inherited list machinery; listData, curPageIndex, adapter,
 * slidingMenu, isSearching, IsOpenIO, isOpenSn and sensorManager are not declared here and come
 * from the base classes.
 */
public class InventoryQueryListActivity extends BaseListActivity {
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    public EditText et_key;
    /**
     * Static, so it is shared by every instance of this screen. It is set only from the edit field
     * text (search action, scan result) or cleared, and query sends it trimmed.
     */
    public static String SearchKey = "";
    /**
     * Menu id used with BusiUtil.getPermByMenuId to check the view permission for this screen.
     */
    private String menuId = "100305";
    private View menuView = null;

    /**
     * Starts as "desc" so the first query sorts by CreateDate descending. Of the four sort fields,
     * query uses only the first non-empty one, in the order date, name, stock, code.
     */
    private String createDateSort = "desc";
    private String productCodeSort;
    private String productNameSort;
    private String availableStockSort;

    /**
     * Last array taken from SelectRank.getstate; index 0 feeds the date sort, 1 code, 2 name and 3
     * stock.
     */
    private String[] rankState;
    /**
     * Passed as the final argument of queryInventory; it becomes "1" when
     * LoginActivity.IsCanEditData is false.
     */
    private String viewOnly = "0";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shake listener posts to shakeHandler, so the handler field must already be
        // initialised, which it is because field initialisers run before onCreate.
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);

        // initView must run before the request chain starts, because the config responses end in
        // query, which reads menuView and the filter widgets.
        initView();

        queryRealTimeIo();
    }

    private void initView() {
        nowPageSize = APPConstants.PageMinSize;
        slidingMenu = initSlidingMenu(R.layout.inventory_query_list_menu);//必须先执行此方法，否则下面取不到数据
        // Kept so query, clearFilters, onActivityResult and onItemClick look up filter widgets
        // inside the sliding menu rather than the main layout.
        menuView = slidingMenu.getMenu();

        // finish() does not return from this method, so the rest of the setup still runs after the
        // toast.
        if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }
        if(!LoginActivity.IsCanEditData)
            viewOnly = "1";

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
        titleBarView.setTitle("库存查询");

        // Product type 1 shows or presets the branch filter by permission, type 0 hides it, and
        // any other type hides both branch and warehouse. A type 1 user outside the system branch
        // who lacks the look-other-branch permission gets the branch hidden but preset to their
        // own, and the warehouse picker is limited to that branch, so queries stay on that branch.
        if(BusiUtil.getProductType() == 1){
            if(!UserLoginInfo.getInstances().getIsSysBranch() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)){
                menuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
                ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
            }else{
                menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
                // A user who may look at other branches but is not in the system branch starts
                // with their own branch selected and can change it.
                if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch) && !UserLoginInfo.getInstances().getIsSysBranch())
                    ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
            }
        }else if(BusiUtil.getProductType() == 0){
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
        }else{
            menuView.findViewById(R.id.branch).setVisibility(View.GONE);
            menuView.findViewById(R.id.warehouse).setVisibility(View.GONE);
        }

        // Clears focus and hides the keyboard before the sliding menu opens, so the soft keyboard
        // does not stay over the filters.
        titleBarView.setBtnRightFirst(R.drawable.title_filter_btn, new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                et_key.clearFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
                slidingMenu.showMenu();
            }
        },"高级搜索");

        final LinearLayout searchLayout = (LinearLayout)findViewById(R.id.ll_search);
        // Lets the search container draw the pressed and focused states of its children.
        searchLayout.setAddStatesFromChildren(true);
        final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
        selectRank.setPriceTxt("库存");
        if(!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)){
            selectRank.setViewGone(3);
        }
        if(!BusiUtil.isOnlinePattern()){
            selectRank.setViewGone(2);
        }
        // Copies the whole rank state into the sort fields and reloads from page one. For example,
        // state {"", "", "asc", ""} empties createDateSort and sets productNameSort to "asc", so
        // query orders by ProductName asc.
        selectRank.setrank(new SelectRank.Rank() {
            @Override
            public void rankBy() {
                rankState = selectRank.getstate();
                createDateSort = rankState[0];
                productNameSort = rankState[2];
                availableStockSort = rankState[3];
                productCodeSort = rankState[1];
                reLoad();
            }
        });
        // Swaps the rank bar for the search box and focuses the edit field with the keyboard open;
        // the iv_rank handler below swaps them back and hides the keyboard.
        findViewById(R.id.ll_search_rank).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        selectRank.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.VISIBLE);
                        et_key.setFocusable(true);
                        et_key.setFocusableInTouchMode(true);
                        et_key.requestFocus();
                        AndroidUtil.showSoftInputFromWindow(InventoryQueryListActivity.this);

                    }
                });
        findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                selectRank.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                AndroidUtil.hideSoftInputFromWindow(InventoryQueryListActivity.this);
            }
        });

        // Assigned after the click listeners above that use it; those only run on a click after
        // initView returns, so the field is set by then.
        et_key = (EditText) findViewById(R.id.search_key);
        if(BusiUtil.getProductType() != 2)
            et_key.setHint("请输入商品名称/规格/属性/条形码");
        else
            et_key.setHint("请输入商品名称/规格/条形码");

        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key of a hardware keyboard. The isSearching guard
                // drops repeat searches while one is pending; handle clears it after a successful
                // inventory response or after any failed response. Returning false lets the
                // editor's default handling continue.
                if(actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_GO){
                    if(!isSearching){
                        isSearching = true;
                        SearchKey = et_key.getText().toString();
                        reLoad();
                    }
                }
                return false;
            }
        });

        // Empties both the field and SearchKey and reloads the unfiltered list.
        findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                et_key.setText("");
                SearchKey = "";
                reLoad();
            }
        });

        // Starts the scanner with request code 0; onActivityResult accepts its answer either as
        // resultCode 222 with a "Barcode" extra or as RESULT_OK with "SCAN_RESULT".
        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(WiseActions.Scan_Action);
                intent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
                intent.putExtra("Searchkey", true);
                startActivityForResult(intent, 0);
            }
        });

        // Both the finish row and its inner button reload; after a successful inventory response,
        // handle closes the menu.
        LinearLayout ll_finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(reloadClickListener);
        ll_finish_btn.setAddStatesFromChildren(true);

        ((Button)menuView.findViewById(R.id.finish_btn)).setOnClickListener(reloadClickListener);
        menuView.findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                clearFilters();
            }
        });
    }

    /**
     * Resets the menu widgets without querying, so the list changes only when the menu is
     * confirmed. The two "0" values match the defaults query sends when those fields are empty.
     */
    private void clearFilters(){
        ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId("");
        // A user limited to their own branch keeps the hidden branch preset and warehouse limit.
        if(BusiUtil.getProductType() == 1 && !UserLoginInfo.getInstances().getIsSysBranch() && !BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherBranch)){
            ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(UserLoginInfo.getInstances().getBranchId(),UserLoginInfo.getInstances().getBranchName());
            ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setBranchId(UserLoginInfo.getInstances().getBranchId());
        }
        ((SearchDropDownView)menuView.findViewById(R.id.product_stop_search)).setText("0");
        ((SearchDropDownView)menuView.findViewById(R.id.product_show_zero)).setText("0");
        ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setText("");
        ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).setText("");
    }

    /**
     * Shared by the finish row and the finish button in the sliding menu.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            reLoad();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is tested before requestCode, so any request that returns 222 is taken as a
        // barcode scan and its code becomes the search key.
        if(resultCode == 222){
            //条码扫描返回
            String scanCode = data.getStringExtra("Barcode");
            et_key.setText(scanCode);
            SearchKey = et_key.getText().toString();
            reLoad();
        }else if(requestCode == 0){
            if(resultCode == RESULT_OK){
                String contents = data.getStringExtra("SCAN_RESULT");
                et_key.setText(contents);
                SearchKey = et_key.getText().toString();
                reLoad();
            }

        }else{
            // Picker results only update the matching widget: 101 serial state, 2 branch, 3
            // warehouse, 105 product class (which uses ClassId/ClassName extras). The new filter
            // applies on the next reLoad.
            if(data != null){
                if(requestCode == 101){
                    if(data.hasExtra("Id")){
                        ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setText(
                                data.getStringExtra("Id"), data.getStringExtra("Name"));
                    }
                }else if(2 == requestCode){

                    //门店
                    if(data.hasExtra("Id")){
                        ((SearchDropDownView)menuView.findViewById(R.id.branch)).setText(
                                data.getStringExtra("Id"), data.getStringExtra("Name"));
                    }

                }else if(3 == requestCode){
                    //仓库
                    if(data.hasExtra("Id")){
                        ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).setText(
                                data.getStringExtra("Id"), data.getStringExtra("Name"));
                    }
                }else if(105 == requestCode){
                    //商品分类
                    if(data.hasExtra("ClassId")){
                        ((SearchDropDownView)menuView.findViewById(R.id.product_class)).setText(
                                data.getStringExtra("ClassId"), data.getStringExtra("ClassName"));
                    }
                }
            }
        }
    }

    @Override
    public void reLoad() {
        // A fresh adapter over listData and page 1 make the result replace the list instead of
        // appending to it.
        adapter = getListDataAdapter();
        listView.setAdapter(adapter);
        curPageIndex = 1;
        listData.clear();
        AndroidUtil.hideSoftInputFromWindow(InventoryQueryListActivity.this);

        query();
    }

    @Override
    public void query() {
        // Start time of this request; handle passes it to the record saved for module 1013 when
        // the first page arrives.
        inPageTime = DateUtil.formatDateTime(new Date());

        // Filters are read when the request is sent, so a picker change has no effect until the
        // next query.
        String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
        String warehouseCode = ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getSelectValue();
        String showNum = ((SearchDropDownView)menuView.findViewById(R.id.product_stop_search)).getText();
        String showZeroKc = ((SearchDropDownView)menuView.findViewById(R.id.product_show_zero)).getText();
        String stateCode = ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).getSelectValue();
        String remark = ((SearchRemarkEditText)menuView.findViewById(R.id.remark)).getText();
        String classCode = ((SearchDropDownView)menuView.findViewById(R.id.product_class)).getSelectValue();

        String orderFiled = "";
        String orderType = "";

        // For example, with the default createDateSort "desc" this yields orderFiled "CreateDate"
        // and orderType "desc". If all four fields are empty, both stay "" and no order is sent.
        if(StringUtil.isStringNotEmpty(createDateSort)){
            orderFiled = "CreateDate";
            orderType = createDateSort;
        }else if(StringUtil.isStringNotEmpty(productNameSort)){
            orderFiled = "ProductName";
            orderType = productNameSort;
        }else if(StringUtil.isStringNotEmpty(availableStockSort)){
            orderFiled = "availablestock";
            orderType = availableStockSort;
        }else if(StringUtil.isStringNotEmpty(productCodeSort)){
            orderFiled = "ProductCode";
            orderType = productCodeSort;
        }

        // An empty text in these two dropdowns is sent as "0".
        if("".equals(showNum)){
            showNum = "0";
        }

        if("".equals(showZeroKc)){
            showZeroKc = "0";
        }
        // A JSONException while building the request is only printed; super.query still runs.
        try {
            saleAndStorageBusiness.queryInventory(stateCode,branchId,showNum, remark,
                    warehouseCode, SearchKey.trim(), classCode, this.curPageIndex,
                    APPConstants.PageMinSize, showZeroKc, orderFiled, orderType, viewOnly);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }


    @Override
    public int getLayout() {
        return R.layout.inventory_query_list;
    }

    @Override
    public void handle(Object result, MessageType messageType) {
        try {
            if(result instanceof BusinessData){
                BusinessData busiData = (BusinessData)result;

                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    //查询库存
                    if("SaleAndStorageBusiness.ACT_QueryInventory".equals(busiData.getActionName())){
                    	// Only the first page is recorded, so loading further pages does not save
                    	// another record.
                    	if(this.curPageIndex <= 1)
                    		commonBusiness.saveBuriedPointRecord(1013, inPageTime, DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1013));
                        addData(busiData,"");
                        JSONArray arr = busiData.getData().getJSONArray("Data");

                        // The total label shows stock count when IO is off and multi-warehouse is
                        // off, and available stock otherwise.
                        if(BaseActivity.IsOpenIO == 0 && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                            ((TextView) findViewById(R.id.totalCountname)).setText("库存数量");
                        } else {
                            ((TextView) findViewById(R.id.totalCountname)).setText("可用库存");
                        }

                        ((TextView)findViewById(R.id.totalCount)).setText(arr.length() == 0?"0":
                                StringUtil.formatCount(BusiUtil.getValue(arr.getJSONObject(0),"TotalAvailableStockCount"),
                                        UserLoginInfo.getInstances().getCountDecimalDigits()));

                        isSearching = false;

                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();
                    }
                    else if("ACT_RealTime_IO".equals(busiData.getActionName())){
                        JSONArray jsonArray = busiData.getData().getJSONArray("Data");
                        if(jsonArray.length()>0){
                            for(int i=0, length = jsonArray.length(); i<length; i++){
                                JSONObject object = jsonArray.getJSONObject(i);
                                if(object.getString("ConfigCode").equals("IsOpenIO")){
                                    IsOpenIO = object.getInt("ConfigValue");
                                }
                            }
                        }
                        queryIsOpenSn();
                    }
                    else if("ACT_Config_Sn".equals(busiData.getActionName())){
                        // 0 clears isOpenSn and 1 sets it; any other value leaves the previous
                        // flag unchanged. With serial numbers off, the serial state filter is
                        // hidden, and then the first inventory query is sent.
                        int openSn = busiData.getData().getJSONObject("Data").getInt("ConfigValue");
                        if (openSn == 0){
                            isOpenSn = false;
                        }else if (openSn == 1){
                            isOpenSn = true;
                        }

                        if (!isOpenSn){
                            ((SearchDropDownView)menuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);
                        }
                        query();
                    }
                }
                else
                {
                    // On any failure the search guard is released. A failed config response ends
                    // the chain, so no inventory query follows it.
                    isSearching = false;
                    // An inventory timeout offers a retry: confirming shows the list view again
                    // and calls onRefresh, while cancelling does nothing.
                    if("SaleAndStorageBusiness.ACT_QueryInventory".equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))){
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
                    }else if(!CommonBusiness.ACT_SaveBuriedPointRecord.equals(busiData.getActionName())){
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * First request of the start-up chain; its response is handled under ACT_RealTime_IO.
     */
    private void queryRealTimeIo(){
        try {
            saleAndStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new InventoryqueryListDataAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {

        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductId);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductName);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductUnitName);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_CurStoreCount);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductSalePrice);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductCostPrice);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductForm);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductState);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_PropertyList);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_ProductImg);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_IsDecimal);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_SNManage);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_StockCount);
        listItemKey.add(InventoryqueryListDataAdapter.PARAM_AvailableStockCount);

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        //如果是正在刷新数据列表则不进入明细
        if(getIsRefreshing() || position >= listData.size())
            return;

        // Opens the detail screen for the tapped product with the current warehouse and branch
        // filter. The warehouse name is sent blank when no warehouse is selected.
        Object ProductId = listData.get(position).get(MerchandiseListAdapter.PARAM_ProductId);
        Intent i = new Intent();

        i.setAction(WiseActions.InventoryQueryDetail_Action);
        i.putExtra("ProductId", ProductId.toString());
        String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getSelectValue();
        i.putExtra("WarehouseId", warehouseId);
        i.putExtra("WarehouseName", StringUtil.isStringEmpty(warehouseId)?"":((SearchDropDownView)menuView.findViewById(R.id.warehouse)).getText());
        i.putExtra("BranchName",((SearchDropDownView)menuView.findViewById(R.id.branch)).getText());
        i.putExtra("BranchId", ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue());

        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open filter menu instead of leaving the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Clears the static key so a later instance of this screen starts without the old search.
        SearchKey = "";
        super.onDestroy();
    }

    @Override
    public void setNoData(boolean isNull) {
        // Swaps the pull-down list for the empty-data view and back.
        if(isNull)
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

    //摇一摇 注册传感器
    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onStop keeps shake detection active only
        // while the screen is in use; sensorManager may be null.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    //摇一摇 注销
    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 注销监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * The shake listener posts what-code 10 here; the help page opens only when IsOpenHelpPage is
     * false.
     */
    Handler shakeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10: {
                    if (!IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
                }
            }
        }

    };

    /**
     * 摇一摇动作 跳转到帮助中心
     */
    public void shakeAction() {
        // Opens the help page for the stock query list module.
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.StockQuery_List);
        startActivity(intent);
    }

}
