/*
 * Shows a paged list of inventory count bills, with filters in a sliding menu and a lock control
 * for the warehouses or account set being counted. query() sends the filter values and current
 * page to SaleAndStorageBusiness, and every server reply comes back asynchronously through
 * handle(), which branches on the reply's action name. The warehouse drop-down reply fills
 * warehouseList, lockedWarehouseCount and warehouseCount, which then drive the lock label and
 * decide whether adding a bill, editing a draft or listing unchecked stock may go ahead. A lock
 * request sent from a row click sets pendingAction, so the later lock reply opens that row instead
 * of flipping the label. BusiUtil.getProductType() splits behaviour three ways: type 1 and other
 * types lock warehouses, while type 2 locks the account set and hides the warehouse and branch
 * filters.
 */
package com.obbedor.wise.seller.inventory;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryCountsListActivity extends BaseListActivity implements
        View.OnClickListener {
/**
 * Every server request on this page goes through this object, and each reply arrives later in
 * handle(). It stays null until initView creates it, so nothing that sends a request may run
 * before initView.
 */
SaleAndStorageBusiness saleStorageBusiness = null;

    @Override
    public void onRestart() {
        // Re-queries the warehouse list when the page comes back into view, so the cached lock
        // counts and the lock label show lock changes made while it was stopped.
        loadWarehouseList();

        super.onRestart();
    }

    boolean isFirstLoad = true;

    /**
     * Set only when a search is submitted from the title bar. query() trims it and sends it with
     * each page request, so it also applies to later pages and reloads.
     */
    String searchKeyword = "";
    TitleBarView titleBar = null;
    /**
     * Reacts only to messages whose what is 10, and opens help only while
     * BaseActivity.IsOpenHelpPage is false, so repeated shakes do not stack help pages.
     */
    Handler shakeHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                if(!BaseActivity.IsOpenHelpPage)
                    shakeAction() ;
            }
        }
    } ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener receives shakeHandler so its events reach handleMessage. It is registered
        // in onResume and unregistered in onStop, and both steps are skipped while sensorManager
        // is null.
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        // initView must run before query(), because query reads the filter views in
        // slidingMenuView and sends its request through saleStorageBusiness, and both are set up
        // in initView.
        initView();
        query();
    }

    private String logTag = "InventoryCountsListActivity";
    private View slidingMenuView = null;
    /**
     * Rows from the last warehouse drop-down reply, or null until the first reply arrives. Each
     * row is read for WarehouseId and IsLocked, and in the single-warehouse flows row 0 is edited
     * in place and sent back as the new lock state.
     */
    private JSONArray warehouseList;
    /**
     * The number of cached warehouses whose IsLocked is "1". handle() recounts it from each
     * warehouse list reply and flips it between 0 and 1 after a plain lock reply. Zero means
     * nothing is locked for add, tips and labels.
     */
    private int lockedWarehouseCount;
    /**
     * The size of the last warehouse list. It stays 0 until the first reply, so the
     * unchecked-stock entry is refused and the lock button opens the warehouse screen until then.
     */
    private int warehouseCount;

    private void initView() {
        // Sets the page size on the base list; query() sends APPConstants.PageMinSize directly as
        // the request size.
        nowPageSize = APPConstants.PageMinSize;

        slidingMenu = initSlidingMenu(R.layout.inventory_counts_list_menu);
        slidingMenuView = slidingMenu.getMenu();
        // Without view permission the user is warned and finish() is called, but finish only
        // schedules closing, so the rest of initView and the first query() in onCreate still run.
        if(!BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_VIEW)){
            AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            finish();
        }else if(!UserLoginInfo.getInstances().getIsSysBranch()){
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).showLine(false);
         }
        // Product type 1 repeats the branch rule above. Type 2 hides both the warehouse and branch
        // filters. Any other type always hides the branch filter, even for system-branch users.
        if(BusiUtil.getProductType() == 1){
            if(UserLoginInfo.getInstances().getIsSysBranch()){
                slidingMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }else{
                slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo.getInstances().getBranchId());
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).showLine(false);
            }
        }else if(BusiUtil.getProductType() == 2){
            slidingMenuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).showLine(false);
        }else{
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).showLine(false);
        }
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // The title string means "Inventory count list". The buttons below it carry the labels
        // "Search", "New count" and "Count search".
        titleBar.setTitle("盘点列表");
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, v -> {
            onSearchClick(v);
        }, "查询");

        // The add button appears only with add permission; onAddClick checks the permission again
        // before acting.
        if (BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_ADD))
            titleBar.setBtnRightSecond(R.drawable.title_add_btn, v -> {
                onAddClick(v);
            }, "新增盘点");
        titleBar.setBtnRightThird(R.drawable.title_filter_btn,v -> {
            onFilterClick(v);
        },"盘点搜索");

        // Loads the warehouses at startup so that the lock label, lockedWarehouseCount and
        // warehouseCount are filled before the user can tap add or a draft row.
        loadWarehouseList();
        this.findViewById(R.id.lock_btn_ll).setOnClickListener(this);
        findViewById(R.id.inventory_lock_text).setOnClickListener(this);
        findViewById(R.id.inventory_tips_btn_ll).setOnClickListener(this);
        LinearLayout ll_finish_btn = (LinearLayout) slidingMenuView.findViewById(R.id.ll_finish_btn);
        ll_finish_btn.setOnClickListener(refreshClickListener);
        // Lets the pressed state of the child finish button show on the surrounding row. Both the
        // row and the button reload through refreshClickListener.
        ll_finish_btn.setAddStatesFromChildren(true);
        ((Button) slidingMenuView.findViewById(R.id.finish_btn)).setOnClickListener(refreshClickListener);
        this.findViewById(R.id.clear_btn).setOnClickListener(v -> {
            onClearClick(v);
        });
        // For product type 1 users outside the system branch, the user pickers get select type "1"
        // and the creator picker also gets query-create-user "1".
        if (BusiUtil.getProductType() == 1 && !UserLoginInfo.getInstances().getIsSysBranch()) {
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setSelectType("1");
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setSelectType("1");
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setQueryCreateUser("1");
        }
        // Product type 2 has no unchecked-stock entry, so its row and the divider line above it
        // are hidden and get no listener.
        if(BusiUtil.getProductType()==2){
            this.findViewById(R.id.ll_not_inventory_line).setVisibility(View.GONE);
            this.findViewById(R.id.rl_not_inventory).setVisibility(View.GONE);
        }else{
            this.findViewById(R.id.rl_not_inventory).setOnClickListener(v -> {
                onNotCheckStockClick(v);
            });
        }
        //初始化仓库权限
        UserLoginInfo.getInstances().queryUserWarehousePerm();
    }

    /**
     * The first tap only opens the search box with its hint text. A tap while the box is showing
     * stores the typed keyword and reloads from the first page.
     */
    private void onSearchClick(View v) {
        if (titleBar.getSearchIsShow()) {
            searchKeyword = titleBar.getSearchValue();
            reLoad();
        } else {
            titleBar.showSearchCondition(true,"搜索单号、商品名称、备注");
        }
    }

    /**
     * Checks run in this order: the account set must be editable, then add permission, then the
     * lock state. The first check that fails shows its message and stops.
     */
    private void onAddClick(View v) {
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.balance_sob_no_edit),
                    Toast.LENGTH_SHORT);
            return;
        }
        if (BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_ADD)) {
            // Only product type 2 asks for a lock before creating a bill; other types open the
            // new-bill screen whether or not anything is locked. "快捷锁定" confirms the quick lock
            // and "暂不盘点" closes the dialog.
            if (BusiUtil.getProductType() == 2 && lockedWarehouseCount == 0) {
                confirm(getString(R.string.sob_not_lock_tip), "快捷锁定", "暂不盘点", (di, which) -> {
                            lockSobAndSave(di, which);
                        }
                        , null);
            } else {
                startActivity(new Intent(InventoryCountsListActivity.this, InventoryCountsNewActivity.class));
            }
        } else {
            AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.no_perm), Toast.LENGTH_LONG);
        }
    }

    /**
     * This locks the single cached warehouse entry and the account set, then sends the update. It
     * sets no pending action, so after success only the lock label flips and the user has to tap
     * add again. If the cached list is empty, getJSONObject throws, and nothing is sent. While the
     * list has not loaded, it is asked for again and nothing is sent.
     */
    private void lockSobAndSave(DialogInterface di, int which) {
        try {
            if (warehouseList == null) {
                loadWarehouseList();
                return;
            }
            warehouseList.getJSONObject(0).put("IsLocked", "1");
            // The account-set lock is requested first, then the whole cached list is sent with row
            // 0 marked locked. The reply to the second call reaches the UpdateWarehouseLockState
            // branch of handle().
            saleStorageBusiness.changeSOBState(UserLoginInfo.getInstances().getSobId(), true);
            saleStorageBusiness.updateWarehouseLockState(warehouseList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFilterClick(View v) {
        slidingMenu.showMenu();
    }

    private void onClearClick(View v) {
        resetFilter();
    }

    /**
     * Refuses in this order: the account set is not editable, add permission is missing, the user
     * has no warehouse permission or no warehouse has been loaded yet. warehouseCount is 0 both
     * before the first reply and when the reply is empty.
     */
    private void onNotCheckStockClick(View v) {
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(baseContext, "当前为已结存账套，不可做任何更改",
                    Toast.LENGTH_LONG);
            return;
        }

        if (!BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_ADD)) {
            AndroidUtil.showToast("您没有盘点权限，无法操作");
            return;
        }
        if(UserLoginInfo.getInstances().isUserHasNoWarehousePerm(UserLoginInfo.getInstances().getUserId())
        || warehouseCount==0){
            AndroidUtil.showToast("您没有任何仓库权限，无法操作");
            return;
        }
        startActivity(new Intent(this, NotCheckStockProductListActivity.class));
    }

    private View.OnClickListener refreshClickListener = view -> onReloadClick(view);

    /**
     * Asks for page 1 with Integer.MAX_VALUE as the page size, so every warehouse the user may see
     * comes back in one reply. The reply is read in handle() under
     * ACT_WareHouse_QueryWareHouseDropDownList.
     */
    private void loadWarehouseList() {
        String branchFlag = "0"; //总部全部为0， 分支机构为1
        String queryBranchId = "";
        // Outside the system branch the flag becomes "1" and the query is scoped to the user's own
        // branch id.
        if (!UserLoginInfo.getInstances().getIsSysBranch()) {
            branchFlag = "1";
            queryBranchId = UserLoginInfo.getInstances().getBranchId();
        }
        try {
            saleStorageBusiness.queryWareHouseDropDownList(branchFlag, queryBranchId,
                    1, Integer.MAX_VALUE,UserLoginInfo.getInstances().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the filter fields and does not reload. The write-back filter is reset to "0",
     * not to empty. The branch id set on the warehouse picker in initView is cleared as well.
     */
    private void resetFilter() {
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiStartDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiEndDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.taking_state)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.write_back_search)).setText("0");
    }

    /**
     * 校验制单日期和业务日期的范围后重新加载列表
     */
    @Override
    public void reLoad() {
        String createStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).getText();
        // Dates are compared as strings, so the check only works when both fields use the same
        // fixed-width format. Equal dates give compareTo 0 and pass. If either field is empty, no
        // check is made.
        if (StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate)){
            if( createStartDate.compareTo(createEndDate)>=1){
                alert(getString(R.string.create_date_tip));
                return;
            }
        }
        String busiStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiStartDate)).getText();
        String busiEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiEndDate)).getText();
        if (StringUtil.isStringNotEmpty(busiStartDate) && StringUtil.isStringNotEmpty(busiEndDate)) {
            if (busiStartDate.compareTo(busiEndDate)>=1) {
                alert(getString(R.string.busi_date_tip));
                return;
            }
        }
        // Runs the base reload only after both date ranges pass; a failed check shows an alert and
        // leaves the current list unchanged.
        super.reLoad();
    }

    /**
     * @return 列表页布局资源id
     */
    @Override
    public int getLayout() {
        return R.layout.inventory_counts_list;
    }

    /**
     * 调用次函数即开始加载下一页
     */
    @Override
    public void query() {
        // The write-back filter and the dates are read as their displayed text. The pickers give
        // their selected ids, which come from onActivityResult or from the picker views.
        String write_back_type = ((SearchDropDownView) slidingMenuView.findViewById(R.id.write_back_search)).getText();
        String createStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).getText();
        String busiStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiStartDate)).getText();
        String busiEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.busiEndDate)).getText();
        String createUserId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).getSelectValue();
        String operateUserId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).getSelectValue();
        String warehouseId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).getSelectValue();
        String branchId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).getSelectValue();
        String taking_state = ((SearchDropDownView) slidingMenuView.findViewById(R.id.taking_state)).getSelectValue();
        try {
            // Sends the filters with curPageIndex and APPConstants.PageMinSize. The rows come back
            // later and are appended by addData in handle(). A JSONException while building the
            // request is only printed, and super.query() still runs.
            saleStorageBusiness.getAllReserve(write_back_type, warehouseId, busiStartDate,
                    busiEndDate, createStartDate, createEndDate, operateUserId, createUserId, branchId,
                    searchKeyword.trim(), taking_state, curPageIndex, APPConstants.PageMinSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.query();
    }

    /**
     * With ACTION_NONE, a successful lock reply is treated as a plain toggle of the lock label.
     * ACTION_EDIT makes that reply open the row at selectedPosition instead.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_EDIT = 1;

    // 锁定仓库成功后要继续执行的操作
    private int pendingAction=ACTION_NONE;

    /**
     * Reads the row at selectedPosition, which may have been set long before this runs when it is
     * reached from a lock reply. Status "0" or "1" (the draft states, per the prompt in writeBack)
     * opens the new-or-edit screen, but only if the account set is editable. Any other status
     * opens the detail screen with the write-back flag and the status. Both routes pass the bill
     * id.
     */
    public void goEditPage() {
        // The flag is true for any write-back value other than "0", so a value of "1" gives
        // IsWriteBack = true.
        boolean writeBackFlag = !"0".equals(listData.get(selectedPosition)
                .get(InventoryCountListAdapter.PARAM_WriteBack).toString());
        String takStatus = listData.get(selectedPosition)
                .get(InventoryCountListAdapter.PARAM_TakStatus).toString();
        Object takBillId = listData.get(selectedPosition)
                .get(InventoryCountListAdapter.PARAM_TakBillId);

        Intent intent = new Intent();

        if ("1".equals(takStatus) || "0".equals(takStatus)) {
            if (!LoginActivity.IsCanEditData) {
                AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.balance_sob_no_edit),
                        Toast.LENGTH_SHORT);
                return;
            } else
                intent.setAction(WiseActions.InventoryCountsNew_Action);
        } else {
            intent.putExtra("IsWriteBack", writeBackFlag);
            intent.putExtra("status", takStatus);
            intent.setAction(WiseActions.InventoryCountsDetail_Action);
        }
        intent.putExtra(InventoryCountListAdapter.PARAM_TakBillId,
                takBillId.toString());
        this.startActivity(intent);
    }

    /**
     * Each reply carries an action name and a JSON body, and the RP_IsSuccess flag in the body
     * picks the success or the failure branch. A JSONException anywhere in here is only printed
     * and drops the rest of that reply.
     */
    @Override
    public void handle(Object result, MessageType messageType) {
        try {
            if (result instanceof BusinessData) {
                BusinessData businessData = (BusinessData) result;
                JSONObject bundle = businessData.getData();
                boolean isSuccess = bundle.getBoolean(BusinessData.RP_IsSuccess);
                if (isSuccess) {
                    if ("ACT_GetAllReserve".equals(businessData.getActionName())) {
                        // Appends the page of rows to listData, keyed with the taking date, then
                        // closes the filter menu if it is open and ends the searching state so
                        // another search can start.
                        addData(businessData, InventoryCountListAdapter.PARAM_TakingDate);

                        if (slidingMenu.isMenuShowing()) {
                            slidingMenu.toggle();
                        }
                        isSearching = false;
                    } else if ("ACT_StoreReserve_SaveStore".equals(businessData.getActionName())) {
                        String msg = businessData.getData().getString(BusinessData.RP_Message);
                        sendMessageToActivity(msg, MessageType.SHOW_DIALOG);

                        reLoad();
                    } else if ("ACT_StoreReserve_WriteBack".equals(businessData.getActionName())) {
                        String msg = businessData.getData().getString(BusinessData.RP_Message);

                        Toast toast = Toast.makeText(this,msg,Toast.LENGTH_LONG);
                        toast.show();
                        // Forwards the shown toast to the analytics agent when its class check
                        // matches.
                        if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
                            VdsAgent.showToast(toast);
                        }

                        reLoad();
                    } else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(businessData.getActionName())){
                        warehouseList = businessData.getData().getJSONArray("Data");
                        lockedWarehouseCount = 0;
                        warehouseCount = warehouseList.length();
                        for (int i = 0; i < warehouseList.length(); i++) {
                            String isLocked = BusiUtil.getValue(warehouseList.getJSONObject(i), "IsLocked");
                            if (isLocked.equals("1")) lockedWarehouseCount++;
                        }
                        TextView text = (TextView) findViewById(R.id.inventory_lock_text);
                        ImageView lock_btn = (ImageView) findViewById(R.id.lock_btn);
                        // With nothing locked, the label reads "盘点前锁定" ("lock before counting")
                        // and the unlocked icon is shown.
                        if (lockedWarehouseCount == 0) {
                            text.setText("盘点前锁定");
                            lock_btn.setImageResource(R.drawable.unlocked);
                        } else {
                            lock_btn.setImageResource(R.drawable.locked);
                            if (warehouseCount == 1)
                                text.setText("盘点后解锁");
                            else text.setText("盘点后解锁\u3000" + lockedWarehouseCount + "/" + warehouseCount);
                        }
                    } else if ("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())) {

                        // A lock sent from a row click finishes here. The deferred edit runs, the
                        // flag is cleared and the bill list reloads, and the method returns before
                        // the lock label code below, so the label and cache are left as they were.
                        if(pendingAction != ACTION_NONE){
                            if(pendingAction == ACTION_EDIT)
                                goEditPage();
                            else writeBack(selectedPosition);
                            pendingAction = ACTION_NONE;
                            reLoad();
                            return;
                        }
                        // Flips the count between 0 and 1, which matches the single-warehouse
                        // toggle in onClick and lockSobAndSave; these are the ones here that send
                        // a lock update without a pending action. A count of 3 would become 1.
                        if(lockedWarehouseCount == 1) lockedWarehouseCount = 0;
                        else lockedWarehouseCount = 1;
                        TextView text = (TextView) findViewById(R.id.inventory_lock_text);
                        ImageView lock_btn = (ImageView) findViewById(R.id.lock_btn);
                        if (lockedWarehouseCount == 0) {
                            // Product type 2 talks about the account set: it shows "帐套已解锁"
                            // ("account set unlocked") or "帐套已锁定" ("account set locked") and uses
                            // account-set wording on the label.
                            if(BusiUtil.getProductType()==2) {
                                AndroidUtil.showToastMessage(this,"帐套已解锁",Toast.LENGTH_LONG);
                                text.setText("盘点前请先锁定帐套");
                            }else text.setText("盘点前锁定");
                            lock_btn.setImageResource(R.drawable.unlocked);
                        } else {
                            if(BusiUtil.getProductType()==2) {
                                AndroidUtil.showToastMessage(this,"帐套已锁定",Toast.LENGTH_LONG);
                                text.setText("盘点后请及时解锁");
                            }
                            else text.setText("盘点后解锁");
                            lock_btn.setImageResource(R.drawable.locked);
                        }
                    }
                } else {
                    // A failed list load only reacts to the timeout state code, offering a retry
                    // dialog. Any other list failure is shown to no one.
                    if ("ACT_GetAllReserve".equals(businessData.getActionName())) {
                        if (BusinessData.TimeOutCode.equals(businessData.getData().getString(
                                BusinessData.RequstState))) {
                            confirm(getResources()
                                    .getString(R.string.time_out_tip), "确定", "取消", (di, which) -> {
                                onTimeOutRetry(di, which);
                            }, (di, which) -> {
                                ignoreDialog(di, which);
                            });
                        }
                    }else{
                        // Clears the pending edit when a lock request fails, so a later lock reply
                        // cannot open a row the user has already given up on. All non-list
                        // failures show the server message in a dialog.
                        if ("ACT_WareHouse_UpdateWarehouseLockState".equals(businessData.getActionName())) {
                            pendingAction=ACTION_NONE;
                        }
                        String msg = businessData.getData().getString(
                                BusinessData.RP_Message);
                        sendMessageToActivity(msg,
                                MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 取消重试时不做处理
    private static void ignoreDialog(DialogInterface di, int which) {
    }

    /**
     * Puts the list back in view and hides the empty-state view before refreshing, in case an
     * earlier empty result had switched them.
     */
    private void onTimeOutRetry(DialogInterface di, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    /**
     * 获取列表适配器，此处使用自定义的InventoryCountListAdapter
     *
     * @return ArrayAdapter
     */
    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new InventoryCountListAdapter(this, listData);
    }

    /**
     * 设置listview和list数据的关联key，此处的key顺序需要同页面展示的TextView控件一一对应
     */
    @Override
    public void initListItemKey() {
        listItemKey.add(InventoryCountListAdapter.PARAM_TakBillId);//id
        listItemKey.add(InventoryCountListAdapter.PARAM_TakBillNo);//单号
        listItemKey.add(InventoryCountListAdapter.PARAM_TakStatus);//状态
        listItemKey.add(InventoryCountListAdapter.PARAM_WriteBack);//是否冲红
        listItemKey.add(InventoryCountListAdapter.PARAM_TakingDate);//开单日期
        listItemKey.add(InventoryCountListAdapter.PARAM_WarehouseName);//仓库
        listItemKey.add(InventoryCountListAdapter.PARAM_BranchName);//分支机构
        listItemKey.add(InventoryCountListAdapter.PARAM_OverageCount);//盘盈数量
        listItemKey.add(InventoryCountListAdapter.PARAM_ShortageCount);//盘亏数量
        listItemKey.add(InventoryCountListAdapter.PARAM_BusiUserId);//经手人ID
        listItemKey.add(InventoryCountListAdapter.PARAM_CreateUserId);//制单人ID
        listItemKey.add(InventoryCountListAdapter.PARAM_IsLocked);//是否锁仓库
        listItemKey.add(InventoryCountListAdapter.PARAM_WareHouseId);//仓库ID
        listItemKey.add(InventoryCountListAdapter.PARAM_WarehouseIsStop);//仓库是否停用
    }

    // 当前点击的列表行
    private int selectedPosition;

    /**
     * 点击列表项进入编辑或查看页面，未锁定仓库的草稿需先锁定
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the click to the analytics agent before any of the checks below.
        VdsAgent.onItemClick(this, parent, view, position, id);
        // Clicks are ignored while the list is refreshing, and so are positions at or past
        // listData.size(), since those have no row.
        if (getIsRefreshing()) {
            return;
        } else if (position >= listData.size()) {
            return;
        } else {
            selectedPosition = position;
            Map<String, Object> map = listData.get(position);
            String state = map.get("TakingStatus").toString();
            // Only drafts (status "0" or "1") go through the stopped-warehouse and lock checks.
            // Other bills open their detail screen directly.
            if ("0".equals(state) || "1".equals(state)) {
                if(BusiUtil.getValueFromMap(map, "WarehouseIsStop").equals("1")){
                    alert(getString(R.string.warehouse_stoped_tip));
                    return;
                }
                // The row's own IsLocked being "0" is used as the answer only when the cached
                // warehouse list cannot decide.
                if(isWarehouseUnlocked(map.get("WareHouseId").toString(),map.get("IsLocked").toString().equals("0"))){
                    String message = "该仓库未锁定，锁定后才可以盘点！";
                    // Product type 2 asks for the account set to be locked instead of the
                    // warehouse. Confirming sends the lock, and the dialog's other button sends
                    // nothing.
                    if (BusiUtil.getProductType() == 2) message = "当前账套未锁定，请先锁定账套";
                    confirm(message, "快捷锁定", "暂不盘点",(di, i) -> {
                        lockWarehouseAndEdit(map, di, i);
                    }, null);
                    return;
                }
            }
            goEditPage();
        }
    }

    /**
     * pendingAction is set before the request goes out, so the reply handler knows to open the row
     * at selectedPosition. A failed reply clears the flag again in handle().
     */
    private void lockWarehouseAndEdit(Map<String, Object> map, DialogInterface di, int which) {
        try {
            pendingAction = ACTION_EDIT;
            saleStorageBusiness.updateWarehouseLockState(map.get("WareHouseId").toString(), map.get("WarehouseName").toString(),true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * This looks the row's warehouse up in the cached drop-down list, because that list reflects
     * locks made after the bill list was loaded. If the id is absent, the row's own IsLocked flag
     * decides, as it does while the list has not loaded. Entries that fail to parse are skipped,
     * not treated as a match.
     */
    private boolean isWarehouseUnlocked(String targetWarehouseId,boolean defaultValue) {
        if (warehouseList == null) return defaultValue;
        for (int i = 0; i < warehouseList.length(); ++i) {
            try {
                JSONObject warehouseObj = warehouseList.getJSONObject(i);
                if (warehouseObj.getString("WarehouseId").equals(targetWarehouseId))
                    return warehouseObj.getString("IsLocked").equals("0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * 长按列表项执行作废或删除草稿
     *
     * @return 始终返回true
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Every path returns true, which consumes the long press so that onItemClick does not also
        // fire for the same touch.
        if (getIsRefreshing()) {
            return true;
        } else if (position >= listData.size()) {
            return true;
        }

        Map<String, Object> bill = listData.get(position);
        // Needs two permissions: the right to write off bills made by the row's creator or
        // handler, and the write-back permission on the inventory menu. Either one missing shows
        // the no-permission toast.
        if(!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(bill, "CreateUserId"), BusiUtil.getValueFromMap(bill, "BusiUserId"))
                || !BusiUtil.getPermByMenuId(invMenuId, BusiUtil.PERM_WB)){
            AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.no_perm_writeback),
                    Toast.LENGTH_SHORT);
            return true;
        }

        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.balance_sob_no_edit),
                    Toast.LENGTH_SHORT);
            return true;
        }

        writeBack(position);
        return true;
    }

    /**
     * Acts only on rows whose write-back flag is "0"; any other value does nothing and shows no
     * message. Drafts get a delete prompt and other bills get a void prompt. The reply is handled
     * under ACT_StoreReserve_WriteBack, which shows a toast and reloads.
     */
    public void writeBack(int position) {
        String writeBackFlag = listData.get(position)
                .get(InventoryCountListAdapter.PARAM_WriteBack).toString();
        String takStatus = listData.get(position)
                .get(InventoryCountListAdapter.PARAM_TakStatus).toString();
        String takBillNo = listData.get(position).get(InventoryCountListAdapter.PARAM_TakBillNo).toString();

        if ("0".equals(writeBackFlag)) {
            if ("0".equals(takStatus) || "1".equals(takStatus))
                confirm("确定删除草稿{ " + takBillNo + "}吗？",
                        (di, which) -> {
                            deleteDraft(position, di, which);
                        });
            else {
                confirm("确定作废单据{" + takBillNo + "}吗？",
                        (di, which) -> {
                            discardBill(position, di, which);
                        });
            }
        }
    }

    /**
     * Reads the bill id again from listData at confirm time, so the position must still point at
     * the same row when the user confirms.
     */
    private void deleteDraft(int position, DialogInterface di, int which) {
        String takBillId = listData.get(position)
                .get(InventoryCountListAdapter.PARAM_TakBillId).toString();
        try {
            saleStorageBusiness.writeBack(takBillId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same write-back request as deleteDraft; only the confirmation text before it is
     * different.
     */
    private void discardBill(int position, DialogInterface di, int which) {
        String takBillId = listData.get(position)
                .get(InventoryCountListAdapter.PARAM_TakBillId).toString();

        try {
            saleStorageBusiness.writeBack(takBillId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReloadClick(View v) {
        reLoad();
    }

    /**
     * 处理筛选条件选择页面和仓库锁定页面的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 2, 3, 4, 5 and 104 fill the branch, warehouse, handler, creator and
        // taking-state filters from the picked Id and Name. A result without an Id extra changes
        // nothing.
        if(data != null) {
            if (2 == requestCode) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (3 == requestCode) {
                //仓库请求码
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (4 == requestCode) {
                //经手人请求码
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (5 == requestCode) {
                //制单人请求码
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (requestCode == 104 && data != null) {
                if (data.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.taking_state)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            }
        }
        // Code 6 comes back from the warehouse lock screen started in onClick. Result 1 reloads
        // the warehouse cache and the bill list, so the label and the row lock checks use the new
        // locks.
        if (requestCode == 6 && resultCode == 1) {
            loadWarehouseList();
            reLoad();
        }
    }

    /**
     * 处理返回按钮，主要是处理侧边栏消失操作
     *
     * @param keyCode keyCode
     * @param event   event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the filter menu is open, Back only closes it; otherwise the base class handles the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows either the pull-down list or the empty-state view, never both at once.
     */
    @Override
    public void setNoData(boolean isNoData) {
        if (isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.inventory_tips_btn_ll){
            // Picks the help text from whether anything is locked, so the tips match the current
            // state of the lock button.
            String tips = lockedWarehouseCount == 0 ? getString(R.string.inventory_tip1) : getString(R.string.inventory_tip2);
            Dialog dialog = AndroidUtil.initDialog(InventoryCountsListActivity.this,tips,"提示","知道了",null,null,null,true);
            dialog.show();
            if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                VdsAgent.showDialog(dialog);
            }
        }else if (v.getId() == R.id.inventory_lock_text || v.getId() == R.id.lock_btn_ll) {
            if(!LoginActivity.IsCanEditData){
                AndroidUtil.showToastMessage(InventoryCountsListActivity.this, getString(R.string.balance_sob_no_edit),
                        Toast.LENGTH_SHORT);
                return;
            }
            // With exactly one warehouse, the tap flips its lock in place, together with the
            // account-set state, and sends the whole cached list. handle() then flips the label.
            // With any other count, including 0 before the list loads, the tap opens the warehouse
            // screen for locking and waits for request code 6.
            if (warehouseCount == 1) {
                try {
                    if (lockedWarehouseCount == 1) {
                        warehouseList.getJSONObject(0).put("IsLocked", "0");
                        saleStorageBusiness.changeSOBState(UserLoginInfo.getInstances().getSobId(), false);
                    } else {
                        warehouseList.getJSONObject(0).put("IsLocked", "1");
                        saleStorageBusiness.changeSOBState(UserLoginInfo.getInstances().getSobId(), true);
                    }
                    saleStorageBusiness.updateWarehouseLockState(warehouseList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(WiseActions.InventoryWarehouseList_Action);
                intent.putExtra("ForLocking", true);
                startActivityForResult(intent, 6);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens to the accelerometer only while the page is in the foreground; onStop removes
        // the listener.
        if (sensorManager != null)
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help center at the inventory list module; it is reached through shakeHandler.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId",HelpCenterModuleIdConstant.Inventory_List) ;
        startActivity(intent);
    }
}
