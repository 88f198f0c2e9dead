/*
 * Shows a paged list of sales-return documents, filtered by a keyword box, a sort bar and a
 * slide-out filter menu, and lets the user open, add or void entries. Filter and sort choices live
 * in fields and widgets: reLoad checks the date ranges and hands off to the base list class, and
 * query reads every filter widget and sends one list request through the sale-and-storage business
 * object. Replies come back through handle, which dispatches on the action name: list pages,
 * account-set state, void results and the in/out-stock switch. Adding is two-step: the add button
 * sets pendingAddAction and requests the account-set state, and the add screen opens only when
 * that reply arrives with the flag still set. A shake, reported through msgHandler while the
 * accelerometer listener is registered between onResume and onStop, opens the help page.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.event.ReloadEvent;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.ReturnedSaleListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售退货单列表
 * 
 */
public class ReturnedSaleListActivity extends BaseListActivity {
    /**
     * Keyword box. It is assigned partway through initView, after some listeners that use it are
     * attached; those listeners only read it when clicked, by which time it is set.
     */
    public EditText et_key;
    /**
     * The four order strings from the sort bar, in the order return date, return number, client
     * name, amount; rankBy copies them into the four fields below.
     */
    private String[] rankState;
    private String returnNoOrder;
    private String clientNameOrder;
    private String faReceAmtOrder;
    SaleAndStorageBusiness saleStorageBusiness = null;

    /**
     * The shake listener built in onCreate posts to this handler on the main thread; message 10
     * opens help unless IsOpenHelpPage says a help page is already open.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:// 摇一摇打开帮助页
                    if (!IsOpenHelpPage) {
                        shakeAction();
                    }
                    break;
                default:
                    break;
            }
        };
    };
    private String logTag = "ReturnedSaleListActivity";
    private CommonBusiness commonBusiness = null;
    /**
     * Sent trimmed as the keyword filter; an empty string means no keyword.
     */
    private String searchKeyword = "";
    /**
     * Starts as "desc", so the first load is sorted by return date, newest first, before the user
     * touches the sort bar.
     */
    private String returnDateOrder = "desc";
    private View slidingMenuView = null;
    /**
     * "1" when the keyword box drives the search, "2" when the filter menu's finish button does;
     * passed unchanged to querySaleReturnList.
     */
    private String searchType = "1";
    /**
     * The total label is written only from the first list reply after a reLoad, so later pages do
     * not overwrite it; reLoad clears this flag.
     */
    private boolean totalAmtLoaded = false;

    /**
     * Set by the add button so the next account-set state reply opens the add screen instead of
     * only storing the state; any failed reply clears it.
     */
    private boolean pendingAddAction = false;

    /**
     * 创建Activity
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shake listener is created with msgHandler here; it is registered with the sensor
        // manager only in onResume.
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(msgHandler);

        // initView must run before query, because query reads the filter widgets inside
        // slidingMenuView, which initView builds.
        initView();
        query();

        // Registration lets onReload receive ReloadEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void reLoad() {
        // Cleared first so the reply to this reload rewrites the total amount.
        totalAmtLoaded = false;

        // The filter menu's date range is checked before any request is sent.
        String createStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).getText();

        // Both dates must be filled for the check to apply; compareTo >= 1 is the same as a
        // positive result, so a start text that sorts after the end text in character order stops
        // the search. A range with only one end set passes.
        if (StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate))
            if (createStartDate.compareTo(createEndDate) >= 1) {
                alert("制单开始日期不能大于制单结束日期");
                // Clearing isSearching here lets the keyword box submit again after the rejected
                // search.
                isSearching = false;
                return;
            }

        String saleStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleStartDate)).getText();
        String saleEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleEndDate)).getText();

        if (StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate))
            if (saleStartDate.compareTo(saleEndDate) >= 1) {
                alert("业务开始日期不能大于业务结束日期");
                isSearching = false;
                return;
            }

        // Reached only when both date ranges pass.
        super.reLoad();
    }

    /**
     * 初始化
     */
    private void initView() {
        // Pages are requested at the small page size; query sends the same constant.
        nowPageSize = APPConstants.PageMinSize;
        slidingMenu = initSlidingMenu(R.layout.sale_return_list_menu);
        slidingMenuView = slidingMenu.getMenu();

        // Without view permission for this menu a toast is shown and the activity is finished.
        if (!BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_VIEW)) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            this.finish();
        }

        // Fetches the account-set state at startup; with pendingAddAction still false, handle only
        // stores it in state.
        querySOBState();

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("销售退货历史");

        // Product type 1 with a user outside the head branch hides the branch picker and limits
        // the warehouse picker to the user's own branch; type 1 at the head branch shows the
        // branch picker; every other product type hides it.
        if (BusiUtil.getProductType() == 1) {
            if (!UserLoginInfo.getInstances().getIsSysBranch()) {
                slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId(UserLoginInfo
                        .getInstances().getBranchId());
                ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).showLine(false);
            } else {
                slidingMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            }
        } else {
            slidingMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).showLine(false);
        }

        commonBusiness = new CommonBusiness(this);
        saleStorageBusiness = new SaleAndStorageBusiness(this);
        
        // The add button exists only with add permission for this menu.
        if (BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_ADD)) {
            titleBarView.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View arg0) {
                    VdsAgent.onClick(this, arg0);
                    /*
                     *用户当前登录的账套可编辑情况
                     */
                    if(!LoginActivity.IsCanEditData){
                        AndroidUtil.showToastMessage(ReturnedSaleListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
                        return;
                    }
                    //检查是否可以编辑
                    querySOBState();
                    // Tells handle that the coming state reply belongs to an add click.
                    pendingAddAction = true;
                }
            }, "新增销售退货");
        }

        titleBarView.setBtnRightSecond(R.drawable.title_filter_btn, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                // The keyboard is hidden and the box unfocused so the filter menu opens over a
                // clean screen.
                et_key.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(et_key.getWindowToken(), 0);

                slidingMenu.showMenu();
            }
        }, "销售退货搜索");

        // The finish row and its button share finishClickListener, and the row takes its pressed
        // look from its children.
        LinearLayout filishLl = (LinearLayout) slidingMenuView.findViewById(R.id.ll_finish_btn);
        filishLl.setOnClickListener(finishClickListener);
        filishLl.setAddStatesFromChildren(true);
        ((Button) slidingMenuView.findViewById(R.id.finish_btn)).setOnClickListener(finishClickListener);

        final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setAddStatesFromChildren(true);
        final SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
        selectRank.setSaleTxt();
        // Outside online pattern, item 2 of the sort bar is hidden.
        if (!BusiUtil.isOnlinePattern())
            selectRank.setViewGone(2);
        selectRank.setrank(new SelectRank.Rank() {

            @Override
            public void rankBy() {
                // Each sort change reloads from the first page with the new order.
                rankState = selectRank.getstate();
                returnDateOrder = rankState[0];
                returnNoOrder = rankState[1];
                clientNameOrder = rankState[2];
                faReceAmtOrder = rankState[3];
                reLoad();
            }
        });
        // Swaps the sort bar for the search box and brings up the keyboard on it.
        findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                selectRank.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                et_key.setFocusable(true);
                et_key.setFocusableInTouchMode(true);
                et_key.requestFocus();
                AndroidUtil.showSoftInputFromWindow(ReturnedSaleListActivity.this);
            }
        });

        // Swaps back to the sort bar and hides the keyboard.
        findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                selectRank.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                AndroidUtil.hideSoftInputFromWindow(ReturnedSaleListActivity.this);
            }
        });

        et_key = (EditText) findViewById(R.id.search_key);
        et_key.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box, by hand or through btn_clear, at once resets the keyword and
                // search type and reloads the whole list; typing text only swaps the scan button
                // for the clear button, and the search waits for the editor action.
                if (StringUtil.isStringEmpty(et_key.getText().toString())) {
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_clear).setVisibility(View.GONE);
                    searchKeyword = "";
                    searchType = "1";
                    reLoad();
                } else {
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter arrives as IME_NULL, so Enter and Go submit like Search. Returning false
                // leaves the default editor handling in place.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_GO){
                    // isSearching blocks repeated submits until handle resets it on the list reply
                    // or on a failure, or reLoad resets it when it rejects the dates.
                    if (!isSearching) {
                        searchKeyword = et_key.getText().toString();
                        searchType = "1";
                        isSearching = true;
                        reLoad();
                    }
                }
                return false;
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Setting empty text fires the TextWatcher above, which performs the reload.
                et_key.setText("");
            }
        });
        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Opens the scanner with request code 0; the scanned number comes back through
                // onActivityResult.
                Intent it = new Intent(WiseActions.Scan_Action);
                it.putExtra("ScanHint", "请扫描 单据编号");
                it.putExtra("Searchkey", true);
                startActivityForResult(it, 0);
            }
        });

        findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                // Only resets the filter widgets; the list is not reloaded until the user presses
                // finish or searches.
                clearFilters();
            }
        });

        //产品类型为1且登录用户不属于总机构时，限制人员的选择范围
        if ((BusiUtil.getProductType() == 1 && !UserLoginInfo.getInstances()
                .getIsSysBranch())) {
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user))
                    .setQueryCreateUser("1");
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user))
                    .setSelectType("1");
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user))
                    .setSelectType("1");
        }

        //产品类型为2时，设置业务员的视图类型并隐藏仓库
        if (BusiUtil.getProductType() == 2) {
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setViewType("4");
            // Product type 2 hides the warehouse filter entirely.
            slidingMenuView.findViewById(R.id.warehouse_search).setVisibility(View.GONE);
            ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).showLine(false);
        }

        // The reply, ACT_RealTime_IO in handle, decides whether the in/out-stock filter stays
        // visible.
        queryRealTimeIo();
    }

    /**
     * Failures building the request are only printed; the io_state filter then keeps its layout
     * visibility.
     */
    private void queryRealTimeIo() {
        try {
            saleStorageBusiness.queryRealTimeIO();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置条件
     */
    private void clearFilters() {
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleEndDate)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.contacts_search)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setBranchId("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.write_back_search)).setText("0");
        ((SearchRemarkEditText) slidingMenuView.findViewById(R.id.remark)).setText("");
        ((SearchDropDownView) slidingMenuView.findViewById(R.id.io_state)).setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each filter picker returns an id and a display name; setting them only changes the
        // widget, and they take effect at the next query.
        if (intent != null) {
            // Result code 222 is tested before the request code, so any screen returning 222 with
            // a Barcode extra fills the keyword box and reloads.
            if (resultCode == 222) {
                String barcode = intent.getStringExtra("Barcode");
                et_key.setText(barcode);
                searchKeyword = et_key.getText().toString();
                reLoad();
            } else if (requestCode == 0) {// 扫描单据编号后，返回扫描结果
                if (resultCode == RESULT_OK) {
                    String resultValue = intent.getStringExtra("SCAN_RESULT");
                    et_key.setText(resultValue);
                    searchKeyword = et_key.getText().toString();
                    reLoad();
                }
            } else if (10 == requestCode) {// 往来单位
                if (intent.hasExtra("RelateId")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.contacts_search)).setText(
                            intent.getStringExtra("RelateId"), intent.getStringExtra("RelateName"));
                }
            } else if (2 == requestCode) {// 机构
                if (intent.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).setText(
                            intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            }  else if (3 == requestCode) {// 仓库
                if (intent.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search)).setText(
                            intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            } else if (4 == requestCode) {// 归属业务员
                if (intent.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).setText(
                            intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            } else if (5 == requestCode) {// 单据制单人
                if (intent.hasExtra("Id")) {
                    ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).setText(
                            intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            }else if (requestCode == 106) {// 出入库状态
                if (intent != null) {
                    if (intent.hasExtra("Id")) {
                        ((SearchDropDownView) slidingMenuView.findViewById(R.id.io_state))
                                .setText(intent.getStringExtra("Id"),
                                        intent.getStringExtra("Name"));
                    }
                }
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.sale_return_list;
    }

    @Override
    public void query() {
        try {
            // The write-back filter uses "0" for no filter, which is what clearFilters sets, and
            // it is sent as an empty string.
            String writeOff = ((SearchDropDownView) slidingMenuView.findViewById(R.id.write_back_search)).getText();
            if (writeOff.equals("0")) {
                writeOff = "";
            }
            String createStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createStartDate)).getText();
            String createEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.createEndDate)).getText();
            String saleStartDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleStartDate)).getText();
            String saleEndDate = ((SearchDropDownView) slidingMenuView.findViewById(R.id.saleEndDate)).getText();
            String createUserId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.create_user)).getSelectValue();
            String busiUserId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.operator_user)).getSelectValue();
            String warehouseId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.warehouse_search))
                    .getSelectValue();
            // Single quotes are removed from the remark and surrounding spaces trimmed before it
            // is sent.
            String remark = ((SearchRemarkEditText) slidingMenuView.findViewById(R.id.remark)).getText().toString()
                    .replace("'", "").trim();
            String branchId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.branch)).getSelectValue();
            String relateId = ((SearchDropDownView) slidingMenuView.findViewById(R.id.contacts_search)).getSelectValue();
            String IoStateStr = ((SearchDropDownView) slidingMenuView.findViewById(R.id.io_state)).getSelectValue();

            String orderBy = "";
            String order ="";
            // Only one sort key is sent, and the first non-empty order wins in the priority
            // ReturnDate, ReturnNo, ClientName, FAReceAmt. returnDateOrder starts as "desc", so the
            // first load is by return date, descending.
            if (StringUtil.isStringNotEmpty(returnDateOrder)) {
                orderBy = "ReturnDate";
                order=returnDateOrder;
            } else if (StringUtil.isStringNotEmpty(returnNoOrder)) {
                orderBy = "ReturnNo";
                order=returnNoOrder;
            } else if (StringUtil.isStringNotEmpty(clientNameOrder)) {
                orderBy = "ClientName";
                order=clientNameOrder;
            } else if (StringUtil.isStringNotEmpty(faReceAmtOrder)) {
                orderBy = "FAReceAmt";
                order=faReceAmtOrder;
            }
            // curPageIndex selects the page and PageMinSize its length, matching nowPageSize from
            // initView.
            saleStorageBusiness.querySaleReturnList(IoStateStr, relateId, branchId, searchType, remark, writeOff,
                    warehouseId, searchKeyword.trim(), createStartDate, createEndDate, saleStartDate, saleEndDate,
                    createUserId, busiUserId, curPageIndex, APPConstants.PageMinSize,orderBy,order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when building the request threw, because the catch above only prints the
        // error.
        super.query();
    }

    /**
     * Stores the account-set state, then opens an add screen only if canChangeStore allows it with
     * that state. Product type 0 or 51 with multiple warehouses turned on for the user goes to the
     * add screen that has a warehouse field; every other case goes to the plain one.
     */
    public void getSOBState(BusinessData data) throws JSONException {
        state = data.getData().getInt(BusinessData.PARAM_DATA);
        if (canChangeStore()) {
            /*
             *开启多仓库时跳转至带有仓库的新增页面
             */
            Intent it =new Intent();
            if((BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51) && UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
                it.setAction(WiseActions.SaleReturnAddForWarehouse_Action);
            else
                it.setAction(WiseActions.SaleReturnAdd_Action);
            startActivity(it);
        }
    }

    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if (obj instanceof BusinessData) {
                final BusinessData data = (BusinessData) obj;
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_SaleReturn_QuerySaleReturnList".equals(data.getActionName())) {
                        // The return-date key is passed to addData while date order is active and
                        // an empty key otherwise; on first load this is the date key, since
                        // returnDateOrder starts as "desc".
                        if (StringUtil.isStringNotEmpty(returnDateOrder)) {
                            addData(data, ReturnedSaleListDataAdapter.PARAM_ReturnDate);
                        } else {
                            addData(data, "");
                        }
                        // The total is read from the TotalAmt of the first row and shown with
                        // MoneyDecimalDigits; an empty page shows "0". The flag keeps later pages
                        // from changing it.
                        if (!totalAmtLoaded) {
                            JSONArray dataArray = data.getData().getJSONArray("Data");
                            if (dataArray.length() > 0) {
                                ((TextView) findViewById(R.id.totalAmt)).setText(StringUtil.parseMoneySplitView(
                                        BusiUtil.getValue(dataArray.getJSONObject(0), "TotalAmt"),
                                        MoneyDecimalDigits));
                            } else {
                                ((TextView) findViewById(R.id.totalAmt)).setText("0");
                            }

                            totalAmtLoaded = true;
                        }
                        // Moves focus off the search box, closes the filter menu if open, and
                        // frees the keyword box for the next submit.
                        findViewById(R.id.request_focus).requestFocus();
                        if (slidingMenu.isMenuShowing()) {
                            slidingMenu.toggle();
                        }
                        isSearching = false;
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
                        // A state reply after an add click goes through getSOBState and may open
                        // the add screen; the startup reply only updates state.
                        if (pendingAddAction) {
                            getSOBState(data);
                            pendingAddAction = false;
                        } else {
                            state = data.getData().getInt(BusinessData.PARAM_DATA);
                        }
                    } else if ("ACT_SaleReturn_WriteBackSaleReturn".equals(data.getActionName())) {
                        // A successful void shows the server's message and reloads, so the row's
                        // new write-back status appears.
                        AndroidUtil.showToastMessage(this, data.getData().getString(BusinessData.RP_Message),
                                Toast.LENGTH_LONG);
                        reLoad();
                    }else if ("ACT_RealTime_IO".equals(data.getActionName())) {
                        JSONArray dataArray = data.getData().getJSONArray("Data");
                        if(dataArray.length()>0){
                            // Scans the config rows for IsOpenIO; if several match, the last one
                            // wins, and if none match IsOpenIO keeps its earlier value.
                            for (int i = 0,count=dataArray.length(); i <count; i++) {
                                JSONObject itemData = dataArray.getJSONObject(i);
                                if(itemData.getString("ConfigCode").equals("IsOpenIO")){
                                    IsOpenIO = itemData.getInt("ConfigValue");
                                }
                            }
                        }
                        // Only a value of 0 hides the in/out-stock filter; it is never shown again
                        // here.
                        if(IsOpenIO == 0){
                            slidingMenuView.findViewById(R.id.io_state).setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Any failed reply frees the search box and cancels a pending add, so a later
                    // state reply will not open the add screen unasked.
                    isSearching = false;
                    pendingAddAction = false;
                    // A timeout on the list request asks whether to retry; confirming shows the
                    // list view again and refreshes, cancelling does nothing.
                    if ("ACT_SaleReturn_QuerySaleReturnList".equals(data.getActionName()) && BusinessData.TimeOutCode.equals(data.getData().getString(
                            BusinessData.RequstState))) {
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VdsAgent.onClick(this, dialogInterface, i);
                                mPullDownView.setVisibility(View.VISIBLE);
                                llNoDataRoot.setVisibility(View.GONE);
                                onRefresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialogInterface, int i) {
                                VdsAgent.onClick(this, dialogInterface, i);
                            }
                        });
                        return;
                    }
                    String resultMessage = data.getData().getString(BusinessData.RP_Message);
                    // A failed void whose message mentions a lock is shown as a toast; every other
                    // failure message goes to the dialog.
                    if ("ACT_SaleReturn_WriteBackSaleReturn".equals(data.getActionName()) && resultMessage.contains("锁")) {
                        AndroidUtil.showToastMessage(this, resultMessage, Toast.LENGTH_LONG);
                    } else {
                        sendMessageToActivity(resultMessage, MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 列表数据适配器
     */
    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // The adapter shares listData with the base class, so rows added by addData appear through
        // it.
        return new ReturnedSaleListDataAdapter(this, listData);
    }

    @Override
    public void initListItemKey() {
        // Names the fields kept for each row; it includes every key that the click handlers below
        // read back from listData, such as ReturnId, SaleNo, WriteBack, CreateUserId, BusiUserId
        // and OnlineOrderId.
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_SaleNo);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_StrStatrDate);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_PayAmtStr);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_ClientName);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_ReturnNo);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_ReturnId);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_RealPayAmtStr);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_FAReceAmt);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_ReturnDate);
        listItemKey.add(BusinessData.PARAM_CreateDate);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_SaleUserName);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_WriteBack);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_CreateUserName);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_CreateUserName);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_StrReturnDate);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_StrProductName);
        listItemKey.add(ReturnedSaleListDataAdapter.PARAM_IOState);
        listItemKey.add("BusiUserId");
        listItemKey.add("CreateUserId");
        listItemKey.add("OnlineOrderId");
        listItemKey.add("BillType");
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
        // Clicks are ignored during a refresh and on positions past the data rows.
        if (!getIsRefreshing() && arg2 < listData.size()) {
            // String.valueOf turns a missing ReturnId into the text "null" rather than throwing.
            String returnId = String.valueOf(listData.get(arg2).get(ReturnedSaleListDataAdapter.PARAM_ReturnId));
            Intent it = new Intent();
            it.setAction(WiseActions.SaleReturnDetail_Action);
            it.putExtra("ReturnId", returnId.toString());
            it.putExtra(ReturnedSaleListDataAdapter.PARAM_SaleNo,
                    String.valueOf(listData.get(arg2).get(ReturnedSaleListDataAdapter.PARAM_SaleNo)));
            startActivity(it);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        // Checks run in order: void permission together with the right to void this row's
        // creator's or salesperson's documents, the row's write-back status, whether the account
        // set is editable, and whether the row is a web-store order in compatibility mode; only
        // then does canChangeStore decide whether to ask for confirmation.
        if (!getIsRefreshing() && position < listData.size()) {
            Map<String, Object> map = listData.get(position);
            final String writeBack = String.valueOf(listData.get(position).get(
                    ReturnedSaleListDataAdapter.PARAM_WriteBack));

            if (BusiUtil.getPermByMenuId(saleReturnMenuId, BusiUtil.PERM_WB) && BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValueFromMap(map, "CreateUserId"), BusiUtil.getValueFromMap(map, "BusiUserId"))) {
                ;
            } else {
                AndroidUtil.showToastMessage(this, "您没有作废该单据的权限",
                        Toast.LENGTH_SHORT);
                return true;
            }
            // Only this check returns false, leaving the long press unconsumed; every other path
            // returns true.
            if (!canWriteBack(writeBack)) {
                return false;
            }
            /*
             *用户当前登录的账套可编辑情况
             */
            if(!LoginActivity.IsCanEditData){
                AndroidUtil.showToastMessage(ReturnedSaleListActivity.this,"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
                return true;
            }

            // A row whose OnlineOrderId is not empty cannot be voided outside online pattern.
            if (!BusiUtil.isOnlinePattern() &&  StringUtil.isStringNotEmpty(map.get("OnlineOrderId").toString())) {
                showToastMessage("原单为网店订单，兼容模式下不支持该操作！");
                return true;
            }
            if (canChangeStore()) {
                confirm("确定要作废这条单据么？", new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int whichButton) {
                        VdsAgent.onClick(this, dialog, whichButton);
                        try {
                            // The row is read again by position when the user confirms, and its
                            // ReturnId is sent; the result arrives in handle as
                            // ACT_SaleReturn_WriteBackSaleReturn.
                            String returnIdStr = String.valueOf(listData.get(position).get(
                                    ReturnedSaleListDataAdapter.PARAM_ReturnId));
                            saleStorageBusiness.writeBackSaleReturn(returnIdStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back first closes an open filter menu and is consumed; only with the menu closed does it
        // reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                ret = true;
            }
        }

        if (ret) {
            return ret;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void setNoData(boolean isNoData) {
        // Swaps the list for the empty-state layout and back.
        if (isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection is active only while the activity is in front; onStop removes it.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Refreshes the offline-mode view each time the screen returns.
        initOfflineView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    public void shakeAction() {
        Intent it = new Intent();
        it.setClass(baseContext, HelpPageActivity.class);
        // Opens the help page for the sales-return list module.
        it.putExtra("ModuleId", HelpCenterModuleIdConstant.SaleReturn_List);
        startActivity(it);
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so no ReloadEvent reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so reLoad can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReload(ReloadEvent event) {
        reLoad();
    }

    /**
     * Finish in the filter menu searches by the menu's filters alone: it drops the keyword and
     * sets search type "2" before reloading, which also closes the menu when the reply arrives.
     */
    private View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                searchKeyword = "";
                searchType = "2";
                reLoad();
        }
    };

}
