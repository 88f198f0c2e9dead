/*
 * Lists products in the selected warehouse that have not been stock-checked in a seven-day window
 * ending today, and opens the stock-check selection screen from that list. onCreate builds the
 * title bar, the rank and search bars, the branch and warehouse pickers and the check button, then
 * loadFilterOptions fetches branches and warehouses. The warehouse answer picks a default
 * warehouse and calls query, which asks SaleAndStorageBusiness for the products; handle then feeds
 * the returned rows into the base list. Picking a branch reloads the warehouse list through the
 * shared warehouseCallBack, and branchChanged stops a late first answer from overwriting that
 * reload. The check button needs a locked warehouse and offers to lock it before building the
 * intent with the current filters.
 */
package com.obbedor.wise.seller.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.select.bean.BranchBean;
import com.obbedor.wise.seller.activity.goods.select.bean.WarehouseBean;
import com.obbedor.wise.seller.activity.goods.select.view.PopupListDialog;
import com.obbedor.wise.seller.activity.goods.select.view.SelectBranchAdapter;
import com.obbedor.wise.seller.activity.goods.select.view.SelectWarehouseAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.BaseProductListActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.repository.BranchRepository;
import com.obbedor.wise.seller.repository.WarehouseRepository;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 近n天未盘点商品列表
 */
public class NotCheckStockProductListActivity extends BaseProductListActivity {

    /**
     * Preference key for the zero-stock toggle. Whether the key exists at all decides if the
     * first-use tip is shown in initTitleBar; its boolean value decides showZeroFlag.
     */
    public static final String NOT_CHECK_STOCK_SHOW_ZERO = suffix + "NOT_CHECK_STOCK_SHOW_ZERO";
    private List<BranchBean> branchList;
    private BranchBean selectedBranch;
    private PopupListDialog branchDialog;
    private SelectView branchSelectView;
    private SelectView warehouseSelectView;
    private PopupListDialog warehouseDialog;
    private List<WarehouseBean> warehouseList;
    private WarehouseBean selectedWarehouse;
    /**
     * Holds "1" or "0". initTitleBar sets it from the preference before any query can run. query
     * compares it with equals, so it must never be null when query is called. query and
     * openProductList send it unchanged.
     */
    private String showZeroFlag;
    private Button checkButton;
    /**
     * Both dates are fixed in the constructor. The same range goes to the warehouse lookups, the
     * product query and the next screen.
     */
    private String startDate;
    private String endDate;
    private SuccessCallBack warehouseCallBack;
    /**
     * Set on the first branch pick and never cleared. Once true, loadFilterOptions' initial
     * warehouse answer is dropped, so it cannot replace the list loaded for the chosen branch.
     */
    private boolean branchChanged;

    private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);

    public NotCheckStockProductListActivity(){
        // Only a starting value: query resets nowPageSize on every call.
        nowPageSize = APPConstants.PageMinSize;

        // 开始和结束日期默认为当前到近七天
        Date dt = new Date();
        // Six days back plus today makes seven days inclusive. For example, if today is the 10th,
        // the range runs from the 4th to the 10th.
        startDate = DateUtil.format(DateUtil.addDay(dt,-6));
        endDate = DateUtil.format(dt);
        
        
        // One shared callback for branch changes; the first load reaches the same handler unless
        // a branch has been picked before its answer arrives.
        warehouseCallBack = response -> onWarehouseListLoaded(response);
    }

    /**
     * Parses the "Data" array. The default is the first bean whose defaultOption is 1, or else the
     * first entry. For example, with options [0, 1, 1] the second warehouse is chosen.
     */
    private void onWarehouseListLoaded(JSONObject response) throws JSONException {
        warehouseList = WarehouseBean.getList(response.getJSONArray("Data").toString());
        if(warehouseList.size() != 0){//如果有默认仓库优先取默认仓库
            selectedWarehouse = warehouseList.get(0);
            for(WarehouseBean bean:warehouseList){
                if(bean.getDefaultOption() == 1){
                    selectedWarehouse = bean;
                    break;
                }
            }
            warehouseSelectView.setText(selectedWarehouse.getWarehouseName());

            // query is reached only with a non-empty list. With an empty list nothing is queried,
            // and openProductList later shows a toast because selectedWarehouse is null.
            query();
        }else{
            selectedWarehouse = null;
            warehouseSelectView.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: initRankViews sets rankBar before initSearchViews uses it, and the views
        // and checkButton must exist before loadFilterOptions, whose callbacks write to them.
        super.onCreate(savedInstanceState);
        initTitleBar();
        initRankViews();
        initSearchViews();
        initSelectViews();
        initCheckButton();
        loadFilterOptions();
    }

    private void initCheckButton() {
        checkButton = (Button)findViewById(R.id.btn_check);
        checkButton.setOnClickListener(view->{
            onCheckClick(view);
        });
    }

    private void onCheckClick(View v) {
        openProductList();
    }

    /**
     * An unlocked warehouse leads to a confirm dialog. Its positive action runs lockWarehouse,
     * whose success callback re-enters this method, so the intent is built only after the lock is
     * set. The branch falls back to the logged-in user's branch when selectedBranch is null, for
     * example when the branch list has not arrived or had no match.
     */
    private void openProductList() {
        if(selectedWarehouse == null){
            AndroidUtil.showToast("请先选择仓库");
            return;
        }
        if(selectedWarehouse.getIsLocked() != 1){
            String msg;
            if(BusiUtil.getProductType() == 2){
                msg = "您的仓库未锁定，锁定后才可以进行盘点核对。";
            }else{
                msg = "您选择的仓库未锁定，锁定后才可以进行盘点核对。";
            }
            confirm(msg,"快捷锁定","暂不核对",(dialogInterface, i) ->{
                lockWarehouse(dialogInterface,i);
            },null);
            return;
        }

        Intent intent = new Intent();
        intent.setAction(WiseActions.MerchandiseInventorySelectList_Action);
        intent.putExtra("product_state","1");
        intent.putExtra("WarehouseId",selectedWarehouse.getWarehouseId());
        intent.putExtra("WarehouseName",selectedWarehouse.getWarehouseName());

        String branchId = UserLoginInfo.getInstances().getBranchId();
        String branchName = UserLoginInfo.getInstances().getBranchName();
        if(selectedBranch != null){
            branchId = selectedBranch.getBranchId();
            branchName = selectedBranch.getBranchName();
        }
        intent.putExtra("BranchName",branchName);
        intent.putExtra("BranchId",branchId);

        // The date range, sort, search key, class and zero-stock flag are the same values query
        // sends.
        intent.putExtra("IsNotCheckProduct",true);
        intent.putExtra("startDate",startDate);
        intent.putExtra("endDate",endDate);

        String[] sortPram = this.getSortParams();
        intent.putExtra("SortName",sortPram[0]);
        intent.putExtra("SortOrder",sortPram[1]);
        intent.putExtra("SearchKey",searchKey);
        intent.putExtra("ClassId",classId);
        intent.putExtra("ShowZero",showZeroFlag);
        startActivity(intent);
    }

    /**
     * Sends a WarehouseArray with a single entry for the selected warehouse, marked IsLocked "1".
     * The dialog arguments are not used. If building the JSON fails, only the stack trace is
     * printed and no request is made.
     */
    private void lockWarehouse(DialogInterface dialogInterface, int i) {
        try{
            JSONArray arr = new JSONArray();
            JSONObject warehouseObj = new JSONObject();
            warehouseObj.put("WarehouseId",selectedWarehouse.getWarehouseId());
            warehouseObj.put("WarehouseName",selectedWarehouse.getWarehouseName());
            warehouseObj.put("IsLocked","1");
            arr.put(warehouseObj);

            JSONObject warehouseSaveObj = new JSONObject();
            warehouseSaveObj.put("WarehouseArray",arr);

           AsyncRequestUtil.getInstance().request(response -> onLockUpdated(response), warehouseSaveObj,
                    APPUrl.URL_WareHouse_UpdateWarehouseLockState);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The response is not read. The local bean is marked locked so the lock check in
     * openProductList passes on re-entry.
     */
    private void onLockUpdated(JSONObject response) {
        selectedWarehouse.setIsLocked(1);
        openProductList();
    }

    /**
     * The two requests are independent and can answer in either order. The first warehouse lookup
     * uses the login branch because no branch has been picked yet.
     */
    private void loadFilterOptions() {
        BranchRepository.queryBranchList(response ->{
            onBranchListLoaded(response);
        });

        WarehouseRepository.queryWarehouseDropDownListForCheckStock(response -> {
            if(!branchChanged){
                onWarehouseListLoaded(response);
            }
        },startDate,endDate,
                UserLoginInfo.getInstances().getBranchId());
    }

    /**
     * Compares branch ids case-insensitively by upper-casing both sides, so "ab12" matches "AB12".
     * The first match wins. With no match, selectedBranch stays null. branchSelectView is null for
     * product type 2, hence the check.
     */
    private void onBranchListLoaded(JSONObject response) throws JSONException {
        branchList = BranchBean.getList(response.getJSONArray("Data").toString());
        for(BranchBean bean: branchList){
            if(bean.getBranchId().toUpperCase().equals(UserLoginInfo.getInstances().getBranchId().toUpperCase())){
                selectedBranch = bean;
                break;
            }
        }
        if(selectedBranch != null && branchSelectView != null){
            branchSelectView.setText(selectedBranch.getBranchName());
        }
    }

    /**
     * For product type 2 the warehouse picker is hidden and branchSelectView is never assigned.
     * Type 1 shows a clickable branch picker, set to setViewState(false) for users outside the
     * system branch. Any other type gets only the warehouse click handler.
     */
    private void initSelectViews() {
        warehouseSelectView = (SelectView)findViewById(R.id.sv_warehouse);
        if(BusiUtil.getProductType() == 2){
            warehouseSelectView.setVisibility(View.GONE);
        }else{
            warehouseSelectView.setOnClickListener(view->{
                showWarehousePopup(view);
            });

            branchSelectView = (SelectView)findViewById(R.id.sv_branch);
            if(BusiUtil.getProductType() == 1){
                branchSelectView.setVisibility(View.VISIBLE);
                branchSelectView.setOnClickListener(view->{
                    showBranchPopup(view);
                });

                if(!UserLoginInfo.getInstances().getIsSysBranch()){
                    branchSelectView.setViewState(false);
                }
            }
        }
    }

    /**
     * A null list means no warehouse answer is in hand yet, either at start or after a branch
     * change, so the tap is ignored. The dialog is cached; onBranchSelected drops it so it is
     * rebuilt from the new list.
     */
    private void showWarehousePopup(View v) {
        if(warehouseList == null){
            return;
        }

        if(warehouseList.size() == 0){
            AndroidUtil.showToast("您无可选的仓库");
            return;
        }

        if(warehouseDialog == null){
            SelectWarehouseAdapter adapter = new SelectWarehouseAdapter(this,warehouseList,selectedWarehouse,true);
            warehouseDialog = new PopupListDialog(this,adapter,(adapterView, view, i, l) ->{
                onWarehouseSelected(adapter, adapterView, view, i, l);
            });
        }

        warehouseDialog.show();
    }

    /**
     * i indexes warehouseList directly, which is valid because the adapter was built from this
     * same list.
     */
    private void onWarehouseSelected(SelectWarehouseAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        selectedWarehouse = warehouseList.get(i);
        adapter.setSelectedBean(selectedWarehouse);
        adapter.notifyDataSetChanged();
        warehouseDialog.dismiss();
        warehouseSelectView.setText(selectedWarehouse.getWarehouseName());
        reLoad();
    }

    /**
     * Built once and reused, since branchList is loaded only once.
     */
    private void showBranchPopup(View v) {
        if(branchList == null){
            return;
        }
        if(branchDialog == null){
            SelectBranchAdapter adapter = new SelectBranchAdapter(this,branchList,selectedBranch);
            branchDialog = new PopupListDialog(this,adapter,(adapterView, view, i, l) ->{
                onBranchSelected(adapter,adapterView,view,i,l);
            });
        }

        branchDialog.show();
    }

    /**
     * Nulling warehouseList makes the warehouse popup ignore taps until the new answer arrives.
     * Dropping warehouseDialog forces it to be rebuilt from the new list. selectedWarehouse keeps
     * its old value until onWarehouseListLoaded replaces it.
     */
    private void onBranchSelected(SelectBranchAdapter adapter, AdapterView<?> adapterView, View view, int i, long l) {
        selectedBranch = branchList.get(i);
        adapter.setSelectedBean(selectedBranch);
        adapter.notifyDataSetChanged();
        branchDialog.dismiss();
        branchSelectView.setText(selectedBranch.getBranchName());

        //切换机构要切换仓库列表
        branchChanged = true;
        warehouseList = null;
        WarehouseRepository.queryWarehouseDropDownListForCheckStock(warehouseCallBack,startDate,endDate,selectedBranch.getBranchId());
        warehouseDialog = null;
    }


    /**
     * 初始化头部按钮
     */
    private void initTitleBar() {
        final TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("近7日未盘点商品");

        List<String> itemsBtnSelect = new LinkedList<String>();
        List<View.OnClickListener> listenersSelect = new LinkedList<View.OnClickListener>();

        // Labels and listeners pair by index: 0 is view-by-category and 1 is the zero-stock
        // toggle. Item 1's label is added later, once the preference has been read.
        listenersSelect.add(view -> {
            onViewByCategoryClick(titleBar, view);
        });
        itemsBtnSelect.add("按分类查看");

        listenersSelect.add(view -> {
            onToggleZeroFilterClick(titleBar, itemsBtnSelect, view);
        });

        // The tip stays visible only while the key has never been written. Both the toggle and
        // closing the tip write it.
        boolean isContain = BusiUtil.sharedPreferencesContainsKey(this,NOT_CHECK_STOCK_SHOW_ZERO);
        if(!isContain){
            ImageView iv_tip = (ImageView)findViewById(R.id.iv_tip);
            iv_tip.setVisibility(View.VISIBLE);
            iv_tip.setOnClickListener(view -> {
                onTipCloseClick(iv_tip, view);
            });
        }

        // Defaults to false, so on first use showZeroFlag is "0" and the label reflects that
        // state.
        boolean showZero = BusiUtil.getSharedPreferencesValue(this,NOT_CHECK_STOCK_SHOW_ZERO,false);
        if(showZero){
            showZeroFlag = "1";
            itemsBtnSelect.add("过滤账面数量为0的商品");
        }else{
            showZeroFlag = "0";
            itemsBtnSelect.add("已过滤账面数量为0的商品");
        }

        // onToggleZeroFilterClick relabels entries of this same itemsBtnSelect list in place.
        titleBar.setBtnRightThird(R.drawable.title_more_btn, listenersSelect,itemsBtnSelect, "更多");
    }

    private void onViewByCategoryClick(TitleBarView titleBar, View view) {
        titleBar.popupWindow.dismiss();
        classListener.onClick(view);
    }

    /**
     * Flips the flag, swaps the menu label, saves the new value and reloads the list.
     */
    private void onToggleZeroFilterClick(TitleBarView titleBar, List<String> itemsBtnSelect, View view) {
        titleBar.popupWindow.dismiss();

        if(showZeroFlag.equals("1")){
            showZeroFlag = "0";
            replaceListItem(itemsBtnSelect,"过滤账面数量为0的商品","已过滤账面数量为0的商品");
            BusiUtil.setSharedPreferencesValue(this,NOT_CHECK_STOCK_SHOW_ZERO,false);
        }else{
            showZeroFlag = "1";
            replaceListItem(itemsBtnSelect,"已过滤账面数量为0的商品","过滤账面数量为0的商品");
            BusiUtil.setSharedPreferencesValue(this,NOT_CHECK_STOCK_SHOW_ZERO,true);
        }

        reLoad();
    }

    /**
     * Writing false makes the key present, so the tip stays hidden on later launches. The
     * preference is set to false, but showZeroFlag is not changed.
     */
    private void onTipCloseClick(ImageView iv_tip, View view) {
        iv_tip.setVisibility(View.GONE);
        BusiUtil.setSharedPreferencesValue(this,NOT_CHECK_STOCK_SHOW_ZERO,false);
    }

    /**
     * Replaces only the first exact match. If nothing matches, the list is left as it was.
     */
    private void replaceListItem(List<String> list,String oldValue,String newValue){
        for(int i=0;i<list.size();i++){
            String item = list.get(i);
            if(item.equals(oldValue)){
                list.set(i,newValue);
                return;
            }
        }
    }

    private void initSearchViews(){
        searchLayout = findViewById(R.id.ll_search);
        searchInput = (EditText)findViewById(R.id.search_key);
        clearSearchButton = findViewById(R.id.btn_clear_search);

        searchInput.addTextChangedListener(searchTextWatcher);
        searchInput.setOnEditorActionListener(searchActionListener);
        clearSearchButton.setOnClickListener(clearSearchListener);
        rankBar.setOnClickSearch(openSearchListener);

        findViewById(R.id.ll_rank_by).setOnClickListener(closeSearchListener);
        findViewById(R.id.btn_bar).setOnClickListener(scanListener);
    }

    /**
     * Slot 3 is always hidden, and slot 2 is also hidden when not in online mode.
     */
    private void initRankViews(){
        rankBar = (SelectRank) findViewById(R.id.select_rank);

        rankBar.setrank(rankListener);
        rankBar.setViewGone(3);
        if(!BusiUtil.isOnlinePattern()){
            rankBar.setViewGone(2);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_not_check_stock_product_list;
    }

    /**
     * Runs only when a warehouse is selected and its getIsCheckStock is true. Otherwise it shows
     * the empty state and disables the check button. Offline with zero-stock filtering ("0"),
     * everything comes in one page of Integer.MAX_VALUE rows; in all other cases pages hold 200
     * rows. The rows arrive later through handle.
     */
    @Override
    public void query() {
        if(selectedWarehouse != null && selectedWarehouse.getIsCheckStock()){
            if(showZeroFlag.equals("0") && !BusiUtil.isOnlinePattern()){
                nowPageSize = Integer.MAX_VALUE;
            }else{
                nowPageSize = 200;
            }

            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
            findViewById(R.id.no_data_tips).setVisibility(View.GONE);

            try{
                String ClientId = UserLoginInfo.getInstances().getContactId();
                String SobId = UserLoginInfo.getInstances().getSobId();
                final String[] sortPram = this.getSortParams();
                String warehouseId = selectedWarehouse  != null ? selectedWarehouse.getWarehouseId():"";

                 // searchKey is trimmed here, so it must not be null when query runs.
                 saleAndStorageBusiness.queryProductForNotInventory(searchKey.trim(),classId,"",
                         ClientId,SobId,curPageIndex,nowPageSize,warehouseId,showZeroFlag,
                         sortPram[0],sortPram[1],startDate,endDate);

            }catch (JSONException e){
                e.printStackTrace();
            }
            super.query();
        }else{
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
            findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);
            checkButton.setClickable(false);
            checkButton.setTextColor(getResources().getColor(R.color.search_item_bottom));
        }

    }

    @Override
    public void setNoData(boolean result) {
        super.setNoData(result);
        if(result) {
            checkButton.setClickable(false);
            checkButton.setTextColor(getResources().getColor(R.color.search_item_bottom));
        }else{
            checkButton.setClickable(true);
            checkButton.setTextColor(getResources().getColor(R.color.text_color_six));
        }
    }

    /**
     * The first non-empty slot of sortStates wins: 0 CreateDate, 1 ProductCode, 2 ProductName;
     * default is CreateDate desc. E.g. {"", "asc", "desc"} gives ProductCode asc.
     */
    private String[] getSortParams() {
        String sortName = "CreateDate";
        String sortOrder = "desc";
        // When sortStates is null, the CreateDate desc default is kept.
        if(sortStates != null){
            if(StringUtil.isStringNotEmpty(sortStates[0])){
                sortName = "CreateDate";
                sortOrder = sortStates[0];
            }else if(StringUtil.isStringNotEmpty(sortStates[1])){
                sortName = "ProductCode";
                sortOrder = sortStates[1];
            }else if(StringUtil.isStringNotEmpty(sortStates[2])){
                sortName = "ProductName";
                sortOrder = sortStates[2];
            }
        }

        return new String[]{sortName,sortOrder};
    }

    @Override
    public void handle(Object result, MessageType mt){
        try{
            if(result instanceof BusinessData){
                BusinessData bsData = (BusinessData)result;
                JSONObject resultJson = bsData.getData();
                boolean isSuccess = resultJson.getBoolean(BusinessData.RP_IsSuccess);

                if(isSuccess){
                    String actionName = bsData.getActionName();

                    if("QueryMerchandiseList".equals(actionName)){//成功
                        addData(bsData,"");
                        isSearching = false;
                        findViewById(R.id.request_focus).requestFocus();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new NotCheckStockProductListAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        // The adapter calls toString on ProductImg, CurStoreCount, IsDecimal, ProductUnitName and
        // SNManage, so every row needs non-null values for them.
        listItemKey.add("ProductName");
        listItemKey.add("ProductForm");
        listItemKey.add("PropertyList");
        listItemKey.add("ProductImg");
        listItemKey.add("CurStoreCount");
        listItemKey.add("IsDecimal");
        listItemKey.add("ProductUnitName");
        listItemKey.add("SNManage");
    }
}
