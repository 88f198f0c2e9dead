/*
 * Shows a paged, filterable list of purchase orders and lets the user open, add, or close/void
 * them. onCreate creates the business helpers, then the views, title bar and listeners, and only
 * then calls query(), because query() reads every filter from the sliding menu's views. query()
 * combines those filters with the search keyword and the chosen sort and sends a list request
 * through BuyOrderBusiness. Replies come back to handle(), which picks its work by action name:
 * add rows, store the account-set state, refresh after a removal, or show the audit filter.
 * Results from the scanner, the pickers and the detail/add screens come back through
 * onActivityResult, which fills filters or reloads. An accelerometer listener, registered in
 * onResume and removed in onStop, opens the help page when the device is shaken.
 */
package com.obbedor.wise.seller.buymodule.buyorder;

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
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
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
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.imgae.BillListUploadImageUtil;
import com.obbedor.wise.seller.billcommon.imgae.BusiInfo;
import com.obbedor.wise.seller.business.BuyOrderBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen built on BaseListActivity. The base class owns paging (curPageIndex, nowPageSize),
 * listData, the sliding menu, isSearching and state; this class supplies the request, the row
 * keys, the adapter and the click handling.
 */
public class PurchasedOrderList extends BaseListActivity{

    private TitleBarView titleBar;
    /**
     * Typing here does not search by itself: searchKey is copied from this field only on an editor
     * action, a scan result or a barcode result, and is reset when the text is cleared.
     */
    public EditText et_key;

    /**
     * Rank choices taken from SelectRank in applyRank. query() sorts by the first non-empty value
     * in the order buyDateSort, buyNoFilter, supplierFilter, faReceAmtFilter.
     */
    private String buyNoFilter;
    private String supplierFilter;
    private String faReceAmtFilter;

    CommonBusiness commonBusiness = null;

    // 震动的handle
    Handler shakeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is given to the sensor listener in onCreate. It acts only on what == 10,
            // and it does nothing while BaseActivity.IsOpenHelpPage is set, so no second help page
            // is opened from this screen while that flag is on.
            if(msg.what == 10 && !BaseActivity.IsOpenHelpPage)
            {
                shakeAction();
            }
        }
    };

    private String tag = "PurchasedOrderList";
    /**
     * Null until initBusiness runs. query() and removeOrder depend on it, which is why
     * initComponents calls initBusiness first.
     */
    private BuyOrderBusiness buyOrderBusiness = null;
    /**
     * Keyword sent to the server. query() trims it, so a keyword made only of spaces searches as
     * empty.
     */
    private String searchKey = "";

    String barCode= "";
    /**
     * Defaults to "desc", so the first page is sorted by BuyDate. A non-empty value also makes
     * handle() pass PARAM_StrBuyDate to addData instead of an empty key.
     */
    private String buyDateSort = "desc";
    /**
     * Four entries from SelectRank.getstate(): index 0 date sort, 1 order number, 2 supplier, 3
     * amount. Each is an empty string or a sort direction.
     */
    private String[] rankValues;

    /**
     * Content view of the sliding menu that holds most filter widgets. It is null until initViews
     * runs, and reLoad, query and clearFilters all look up views in it.
     */
    private View menuView = null;

    /**
     * Set when the screen was opened with a PushType extra. query() reads it once to force the
     * "not audited" filter, then clears it.
     */
    private boolean isFromPush = false;
    /**
     * Set by initViews for push entries. setNoData reads it to show the no-data toast at most
     * once, then clears it.
     */
    private boolean isOnlineMode = false;
    /**
     * Marks that the next account-set state reply comes from the add button rather than from
     * initTitleBar. Only then does handle() go on to open the add screen.
     */
    private boolean isAddPending = false;

    public PurchasedOrderList() { }

    /**
     * Shared by both finish controls in the filter menu. Pressing either one runs reLoad, which
     * checks the date ranges before searching.
     */
    private View.OnClickListener finishClickListener = (view) -> onFinishClick(view);

    private void onFinishClick(View view) {
        reLoad();
    }

    /**
     * Gets every activity result first in onActivityResult and runs the image-upload pad shown on
     * a long press.
     */
    private BillListUploadImageUtil uploadImageUtil = new BillListUploadImageUtil(this,99,"101");

    /**
     * The sensor listener has to exist before onResume registers it with sensorManager.
     * initComponents has to run before query(), because query() reads the filter views in
     * menuView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(shakeHandler);
        initComponents();

        barCode = getIntent().getStringExtra("PurchasedBarCode");
        query();
    }

    /**
     * Checks both date ranges before handing over to the base reload. Dates are compared as
     * strings, so the check follows date order only for a fixed-width format with the most
     * significant part first. The check is skipped unless both ends of a range are filled. Equal
     * start and end dates pass, because compareTo returns 0. A start later than the end shows a
     * tip and clears isSearching, so the search key can be used again.
     */
    @Override
    public void reLoad() {
        // Removes focus from the search box before the filter checks run.
        et_key.clearFocus();

        SearchDropDownView create_start_date = (SearchDropDownView) menuView.findViewById(R.id.createStartDate);
        String createStartDateStr = create_start_date.getText();
        SearchDropDownView create_end_date = (SearchDropDownView) menuView.findViewById(R.id.create_end_date);
        String createEndDateStr = create_end_date.getText();
        if(StringUtil.isStringNotEmpty(createStartDateStr) && StringUtil.isStringNotEmpty(createEndDateStr))
        {
            if(createStartDateStr.compareTo(createEndDateStr) >= 1)
            {
                alert(getString(R.string.create_date_tip));
                isSearching = false;
                return;
            }
        }

        SearchDropDownView buy_order_start_date = (SearchDropDownView) menuView.findViewById(R.id.buy_order_start_date);
        String buyOrderStartDate = buy_order_start_date.getText();
        SearchDropDownView buy_order_end_date = (SearchDropDownView) menuView.findViewById(R.id.buy_order_end_date);
        String buyOrderEndDate = buy_order_end_date.getText();
        if(StringUtil.isStringNotEmpty(buyOrderStartDate) && StringUtil.isStringNotEmpty(buyOrderEndDate))
        {
            if(buyOrderStartDate.compareTo(buyOrderEndDate) >= 1)
            {
                alert(getString(R.string.busi_date_tip));
                isSearching = false;
                return;
            }
        }
        // Reached only when both ranges are empty or in order.
        super.reLoad();
    }

    /**
     * Checks the view permission, then handles push entry and builds the sliding menu. The menu
     * has to exist before any lookup in menuView.
     */
    private void initViews(){
        if(!BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_VIEW))
        {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm),1);
            this.finish();
        }

        // A push entry sets isOnlineMode from two checks in a row. The edit-data check runs
        // second, so its result is the one kept.
        if(getIntent().hasExtra("PushType"))
        {
            isFromPush = true;
            if(!BusiUtil.isOnlinePattern())//离线模式下
            {
                AndroidUtil.showToast(getString(R.string.not_online_data_tip));
                isOnlineMode = false;
            }
            else
                isOnlineMode = true;

            if(!LoginActivity.IsCanEditData)
            {
                alert(getString(R.string.not_online_data_tip1), getString(R.string.change_new_sob),"友情提醒","确认",null,1);
                isOnlineMode = false;
            }
            else
                isOnlineMode = true;
        }

        // Sets the base class page size to the minimum. query() also requests
        // APPConstants.PageMinSize rows per page.
        nowPageSize = APPConstants.PageMinSize;
        slidingMenu = initSlidingMenu(R.layout.purchased_order_list_menu);
        menuView = slidingMenu.getMenu();
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        et_key = (EditText) findViewById(R.id.search_key);

        SearchDropDownView sddv_write_back = (SearchDropDownView) findViewById(R.id.write_back_search);

        // Hides the image-remark filter for product type 2 or when the app is not in online
        // pattern. query() still reads its select value, which stays empty unless something sets
        // it.
        if(2 == BusiUtil.getProductType() || BusiUtil.isOnlinePattern() == false)
        {
            View sddv_image_remark = menuView.findViewById(R.id.sddv_image_remark);
            sddv_image_remark.setVisibility(View.GONE);
        }
    }

    private void initBusiness(){
        buyOrderBusiness = new BuyOrderBusiness(this);
        commonBusiness = new CommonBusiness(this);
    }

    private void initTitleBar(){
        // The reply reaches handle() while isAddPending is false, so this call only stores the
        // state.
        querySOBState();

        // The filter button is always shown. The add button is shown only with PERM_ADD on the
        // buy-order menu.
        titleBar.setBtnRightSecond(R.drawable.title_filter_btn, (view) -> onFilterClick(view),"进货订单搜索");
        if(BusiUtil.getPermByMenuId(buyOrderMenuId, BusiUtil.PERM_ADD))
        {
            titleBar.setBtnRightFirst(R.drawable.title_add_btn, (view) -> onAddClick(view),"新增进货订单");
        }
        titleBar.setTitle("进货订单历史");

        // Puts barCode into the search box. When barCode is non-empty, it is also taken as
        // searchKey and the scan button is swapped for the clear button.
        et_key.setText(barCode);
        if(StringUtil.isStringNotEmpty(barCode)){
            searchKey = et_key.getText().toString();

            findViewById(R.id.btn_bar).setVisibility(View.GONE);
            findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears focus and hides the soft keyboard before opening the menu, so the keyboard does not
     * cover the filter panel.
     */
    private void onFilterClick(View view) {
        et_key.clearFocus();
        InputMethodManager imm =  (InputMethodManager) PurchasedOrderList.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);

        slidingMenu.showMenu();
    }

    /**
     * Does not open the add screen directly. When data may be edited, it sets isAddPending and
     * asks for the account-set state again. handle() then calls getSOBState, which opens the add
     * screen only if isCanDoBusi() allows it.
     */
    private void onAddClick(View view) {
        if(!LoginActivity.IsCanEditData)
            AndroidUtil.showToastMessage(PurchasedOrderList.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
        else
        {
            isAddPending = true;
            querySOBState();
        }
    }

    /**
     * Wires the menu finish controls, the switch between the search bar and the rank panel, the
     * clear and scan buttons, the keyword field and the show-closed toggle.
     */
    private void bindListeners(){
        LinearLayout finish_btn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        finish_btn.setOnClickListener(finishClickListener);
        finish_btn.setAddStatesFromChildren(true);

        Button btn_finished = (Button) menuView.findViewById(R.id.finish_btn);
        btn_finished.setOnClickListener(finishClickListener);

        LinearLayout ll_search_bar = (LinearLayout) findViewById(R.id.ll_search);
        ll_search_bar.setAddStatesFromChildren(true);

        SelectRank sr = (SelectRank) findViewById(R.id.select_rank);
        sr.setPurchaseTxt();
        // When the app is not in online pattern, rank item 2 is hidden, so that sort cannot be
        // chosen.
        if(!BusiUtil.isOnlinePattern())
        {
            sr.setViewGone(2);
        }
        // Every rank change rereads all four sort values and reloads.
        sr.setrank(() -> applyRank(sr));

        findViewById(R.id.ll_search_rank).setOnClickListener((view) -> showSearchBar(sr, ll_search_bar, view));

        findViewById(R.id.iv_rank).setOnClickListener((view) -> showRankPanel(sr, ll_search_bar, view));

        findViewById(R.id.btn_clear).setOnClickListener((view) -> onClearClick(view));

        findViewById(R.id.btn_bar).setOnClickListener((view) -> onScanClick(view));

        // Clearing the text resets searchKey and reloads right away, which drops the keyword
        // filter. Non-empty text only swaps the scan and clear buttons; the search waits for an
        // editor action.
        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(StringUtil.isStringEmpty(et_key.getText().toString()))
                {
                    findViewById(R.id.btn_bar).setVisibility(View.VISIBLE);
                    PurchasedOrderList.this.findViewById(R.id.btn_clear).setVisibility(View.GONE);

                    searchKey = "";
                    reLoad();
                }
                else
                {
                    findViewById(R.id.btn_bar).setVisibility(View.GONE);
                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_key.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        findViewById(R.id.clear_btn).setOnClickListener((v) -> onClearFilterClick(v));

        SearchDropDownView sddv_write_back_search = (SearchDropDownView) findViewById(R.id.write_back_search);
        // The state image toggles the show-closed switch. onStateImageClick then changes the
        // audit-state picker to match the new setting.
        sddv_write_back_search.findViewById(R.id.state_img).setOnClickListener((v) -> onStateImageClick(sddv_write_back_search, v));
        sddv_write_back_search.setVisibility(View.VISIBLE);
        // Product types other than 0 and 51 use a different label for the same toggle.
        // confirmWriteBack and handle() also split their wording on these two types.
        if(BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)
        {
            sddv_write_back_search.setLabel("显示已作废订单");
        }
    }

    /**
     * Example: getstate() returns ["", "asc", "", ""]. buyDateSort becomes empty, so query() sorts
     * by BuyNo ascending, and handle() adds rows with an empty key instead of grouping by date.
     */
    private void applyRank(SelectRank sr) {
        rankValues = sr.getstate();
        buyDateSort = rankValues[0];
        buyNoFilter = rankValues[1];
        supplierFilter = rankValues[2];
        faReceAmtFilter = rankValues[3];
        reLoad();
    }

    /**
     * Shows the keyword bar in place of the rank panel, focuses it and opens the soft keyboard.
     */
    private void showSearchBar(SelectRank sr, LinearLayout ll_search_bar, View view) {
        sr.setVisibility(View.GONE);
        ll_search_bar.setVisibility(View.VISIBLE);

        et_key.setFocusable(true);
        et_key.setFocusableInTouchMode(true);
        et_key.requestFocus();
        AndroidUtil.showSoftInputFromWindow(PurchasedOrderList.this);
    }

    /**
     * Switches back to the rank panel. showSearchRed marks whether a keyword is still in the box
     * while the box is hidden.
     */
    private void showRankPanel(SelectRank sr, LinearLayout ll_search_bar, View view) {
        sr.setVisibility(View.VISIBLE);
        ll_search_bar.setVisibility(View.GONE);

        if(StringUtil.isStringEmpty(et_key.getText().toString()))
        {
            sr.showSearchRed(false);
        }
        else
        {
            sr.showSearchRed(true);
        }
        AndroidUtil.hideSoftInputFromWindow(PurchasedOrderList.this);
    }

    private void onClearClick(View view) {
        et_key.setText("");
    }

    /**
     * Request code 10 lets onActivityResult treat the returned SCAN_RESULT as a new keyword.
     */
    private void onScanClick(View view) {
        Intent i = new Intent(WiseActions.Scan_Action);
        i.putExtra("ScanHint", "请扫描 单据编号");
        i.putExtra("Searchkey",true);
        startActivityForResult(i, 10);
    }

    /**
     * The IME actions search, go and unspecified all start a search. The isSearching guard stops a
     * second request while one is in progress; handle() or a failed date check clears it.
     * Returning false lets the IME carry on with its default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_GO)
                && !isSearching)
        {
            isSearching = true;
            searchKey = et_key.getText().toString();
            reLoad();
        }
        return false;

    }

    private void onClearFilterClick(View v) {
        clearFilters();
    }

    /**
     * After the toggle, "0" means closed orders are hidden. Audit value "3" is cleared in that
     * case, because onActivityResult turns the toggle on whenever "3" is picked, so that value
     * belongs only with show-closed. The extra intent tells the audit picker whether show-closed
     * is on.
     */
    private void onStateImageClick(SearchDropDownView sddv_write_back_search, View v) {
        sddv_write_back_search.onClick(v);

        SearchDropDownView sddv_state = (SearchDropDownView) menuView.findViewById(R.id.audit_state);
        Intent extraIntent = new Intent();
        if(sddv_write_back_search.getText().equals("0"))
        {
            if(sddv_state.getSelectValue().equals("3"))
                sddv_state.setText("");

            extraIntent.putExtra("hasSelectShowClosedButton", false);
            sddv_state.setExtraIntent(extraIntent);
        }
        else
        {
            extraIntent.putExtra("hasSelectShowClosedButton", true);
            sddv_state.setExtraIntent(extraIntent);
        }
    }

    /**
     * The order matters: initViews creates menuView, titleBar and et_key, which initTitleBar and
     * bindListeners use.
     */
    private void initComponents(){
        initBusiness();
        initViews();
        initTitleBar();
        bindListeners();
    }

    /**
     * Resets every menu filter but does not reload and does not touch searchKey or the rank. The
     * write-back toggle goes back to "0" (closed orders hidden), not to an empty value.
     */
    private void clearFilters(){
        SearchDropDownView create_start_date = (SearchDropDownView) menuView.findViewById(R.id.createStartDate);
        create_start_date.setText("");
        SearchDropDownView create_end_date = (SearchDropDownView) menuView.findViewById(R.id.create_end_date);
        create_end_date.setText("");

        SearchDropDownView buy_order_start_date = (SearchDropDownView) menuView.findViewById(R.id.buy_order_start_date);
        buy_order_start_date.setText("");
        SearchDropDownView buy_order_end_date = (SearchDropDownView) menuView.findViewById(R.id.buy_order_end_date);
        buy_order_end_date.setText("");

        SearchDropDownView create_user = (SearchDropDownView) menuView.findViewById(R.id.create_user);
        create_user.setText("");
        SearchDropDownView operator_user = (SearchDropDownView) menuView.findViewById(R.id.operator_user);
        operator_user.setText("");
        SearchDropDownView sddv_write_back = (SearchDropDownView) menuView.findViewById(R.id.write_back_search);
        sddv_write_back.setText("0");
        SearchDropDownView sddv_state = (SearchDropDownView) menuView.findViewById(R.id.audit_state);
        sddv_state.setText("");
        SearchDropDownView sddv_image_remark = (SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark);
        sddv_image_remark.setText("");
    }

    /**
     * The upload helper sees every result first. Code 130 with result 1 (the add or detail screen)
     * reloads even when intent is null. Result 222 is handled before the request code is checked,
     * so a barcode returned to any request becomes the keyword. Codes 4 and 5 fill the operator
     * and creator filters, 107 the audit state, and 50 the image-remark type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        uploadImageUtil.onActivityResult(requestCode,resultCode,intent);
        if(requestCode == 130 && resultCode ==1){
            reLoad();
        }
        if(intent != null)
        {
            if(resultCode == 222)
            {
                String barcode = intent.getStringExtra("Barcode");
                et_key.setText(barcode);
                searchKey = et_key.getText().toString();
                reLoad();
            }
            else if(10 == requestCode)
            {
                if(resultCode == RESULT_OK){
                    String s= intent.getStringExtra("SCAN_RESULT");//获得的是String类型
                    et_key.setText(s);
                    searchKey = et_key.getText().toString();
                    reLoad();
                }
            }
            else if(4 == requestCode)
            {
                if(intent.hasExtra("Id"))
                {
                    SearchDropDownView operator_user = (SearchDropDownView) menuView.findViewById(R.id.operator_user);
                    operator_user.setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            }
            else if(5 == requestCode)
            {
                if(intent.hasExtra("Id"))
                {
                    SearchDropDownView operator_user = (SearchDropDownView) menuView.findViewById(R.id.create_user);
                    operator_user.setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
                }
            }
            else if(107 == requestCode) {
                if (intent.getStringExtra("Id").equals("3")) {
                    SearchDropDownView write_back_search = (SearchDropDownView) findViewById(R.id.write_back_search);
                    write_back_search.setText("1");
                }
                SearchDropDownView audit_state = (SearchDropDownView) menuView.findViewById(R.id.audit_state);
                audit_state.setText(intent.getStringExtra("Id"), intent.getStringExtra("Name"));
            }
            else if (requestCode == 50) {
                if(intent.hasExtra("Type"))
                {
                    SearchDropDownView sddv_image = (SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark);
                    sddv_image.setText(intent.getStringExtra("Type"), intent.getStringExtra("TypeStr"));
                }
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.purchased_order_list;
    }

    /**
     * Builds one page request from the menu filters, searchKey and the sort, using curPageIndex
     * and APPConstants.PageMinSize. A JSONException is only logged, and super.query() still runs
     * afterwards.
     */
    @Override
    public void query() {
        try {
            String write_back = ((SearchDropDownView) menuView.findViewById(R.id.write_back_search)).getText();

            String buy_date_start = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
            String buy_date_end = ((SearchDropDownView) menuView.findViewById(R.id.create_end_date)).getText();

            String busi_date_start = ((SearchDropDownView) menuView.findViewById(R.id.buy_order_start_date)).getText();
            String busi_date_end = ((SearchDropDownView) menuView.findViewById(R.id.buy_order_end_date)).getText();

            String create_user = ((SearchDropDownView) menuView.findViewById(R.id.create_user)).getSelectValue();
            String operator_user = ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).getSelectValue();
            String auditState = ((SearchDropDownView) menuView.findViewById(R.id.audit_state)).getSelectValue();

            String isHasRemark = ((SearchDropDownView) menuView.findViewById(R.id.sddv_image_remark)).getSelectValue();

            // Only one sort key is sent. Example: buyDateSort "", buyNoFilter "", supplierFilter
            // "desc" gives sortKey "SupplierName" with sortValue "desc".
            String sortKey = "";
            String sortValue = "";
            if(StringUtil.isStringNotEmpty(buyDateSort))
            {
                sortKey = "BuyDate";
                sortValue = buyDateSort;
            }
            else if(StringUtil.isStringNotEmpty(buyNoFilter))
            {
                sortKey = "BuyNo";
                sortValue = buyNoFilter;
            }
            else if(StringUtil.isStringNotEmpty(supplierFilter))
            {
                sortKey = "SupplierName";
                sortValue = supplierFilter;
            }
            else if(StringUtil.isStringNotEmpty(faReceAmtFilter))
            {
                sortKey = "FAReceAmt";
                sortValue = faReceAmtFilter;
            }

            // A push entry forces the "0" audit filter on the first query and shows it in the menu
            // widget. The flag is then cleared, so later queries use whatever the user picks.
            if(isFromPush){
                auditState = "0";
                SearchDropDownView audit_state = (SearchDropDownView) menuView.findViewById(R.id.audit_state);
                audit_state.setText("未审核");
                audit_state.setRelateId("0");
                isFromPush = false;
            }
            // For product type 1, audit value "1" is sent as "4". The menu widget still shows the
            // choice the user made.
            if(BusiUtil.getProductType() == 1 && auditState.equals("1")){
                auditState = "4";
            }
            buyOrderBusiness.queryBuyOrderList(auditState, "0",write_back,
                    searchKey.trim(), buy_date_start, buy_date_end, busi_date_start, busi_date_end, create_user,
                    operator_user, "", curPageIndex, APPConstants.PageMinSize,sortKey,sortValue, isHasRemark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.query();
    }

    /**
     * Stores the server state in the base field that isCanDoBusi() checks. The add screen opens
     * only when that check passes. Its request code 130 means that returning result 1 reloads the
     * list.
     */
    public void getSOBState(BusinessData data) throws JSONException {
        JSONObject jo = data.getData();
        state = jo.getInt(BusinessData.PARAM_DATA);
        if(isCanDoBusi())
        {
            Intent it = new Intent();
            it.setAction("com.obbedor.wise.seller.order.action.PurchasedOrderAdd");
            it.putExtra("isFromList", true);
            startActivityForResult(it, 130);
        }
    }

    /**
     * Replies are routed by action name. On any failure, isSearching and isAddPending are both
     * cleared, so neither search nor add stays blocked. A list-query timeout offers a retry; every
     * other failure shows the server message in a dialog.
     */
    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if(obj instanceof BusinessData)
            {
                BusinessData data = (BusinessData) obj;
                JSONObject jo = data.getData();
                if(!jo.getBoolean(BusinessData.RP_IsSuccess))
                {
                    isSearching = false;
                    isAddPending = false;

                    if("ACT_BuyOrder_QueryBuyOrderList".equals(data.getActionName())
                            && BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState)))
                    {
                        confirm(getResources().getString(R.string.time_out_tip),"确定","取消", (dialog, which) -> onTimeoutRetry(dialog, which), (dialog, which) -> noOp(dialog, which));
                    }
                    else {
                        sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
                else
                {
                    // After rows are added, focus moves off the search box and an open filter menu
                    // is closed, so the results can be seen.
                    if("ACT_BuyOrder_QueryBuyOrderList".equals(data.getActionName()))
                    {
                        if(StringUtil.isStringNotEmpty(buyDateSort))//按日期排序
                            addData(data, PurchasedOrderListDataAdapter.PARAM_StrBuyDate);
                        else
                            addData(data, "");

                        findViewById(R.id.request_focus).requestFocus();

                        if(slidingMenu.isMenuShowing())
                            slidingMenu.toggle();

                        isSearching = false;
                    }
                    else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName()))
                    {

                        // Only a reply requested by the add button may open the add screen. Other
                        // replies just update state.
                        if(isAddPending)
                        {
                            getSOBState(data);
                            isAddPending = false;
                        }
                        else
                            state = data.getData().getInt(BusinessData.PARAM_DATA);
                    }
                    else if("ACT_BuyOrder_RemoveBuyOrder".equals(data.getActionName()))
                    {
                        // The success text depends on the product type, matching the operation
                        // word used in confirmWriteBack. The list then reloads so the changed
                        // order shows its new state.
                        AndroidUtil.showToastMessage(PurchasedOrderList.this, (BusiUtil.getProductType() == 0 || BusiUtil.getProductType() == 51 ? "关闭订单成功" : "作废订单成功"),Toast.LENGTH_LONG);
                        reLoad();
                    }
                    else if("ACT_RealTime_IO".equals(data.getActionName())){
                        // Scans the returned configs for ConfigCode IsOpenIO; if it appears more
                        // than once, the last match wins. If none is found, IsOpenIO keeps its
                        // earlier value. The audit-state filter is shown only when that value is
                        // non-zero.
                        JSONArray array = jo.getJSONArray("Data");

                        if(array.length()>0){
                            int arrayLen = array.length();
                            for(int i=0;i<arrayLen;i++){
                                JSONObject json = array.getJSONObject(i);
                                if(json.getString("ConfigCode").equals("IsOpenIO")){
                                    IsOpenIO =  json.getInt("ConfigValue");
                                }
                            }
                        }

                        if(IsOpenIO != 0){
                            View v1 = menuView.findViewById(R.id.audit_state);
                            v1.setVisibility(View.VISIBLE);
                        }else{
                            View v1 = menuView.findViewById(R.id.audit_state);
                            v1.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list again and hides the no-data view before the base refresh runs.
     */
    private void onTimeoutRetry(DialogInterface dialog, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);
        onRefresh();
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        return new PurchasedOrderListDataAdapter(this, listData);
    }

    /**
     * Several of these keys are read back from listData rows in this class: BuyId, WriteBack,
     * NoTurnCount, BusiFilePath, CreateUserId, BusiUserId, BranchId, BillState and BuyNo are used
     * by onItemClick, onItemLongClick and confirmWriteBack.
     */
    @Override
    public void initListItemKey() {
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyNo);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_OtherFee);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyId);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyAmtStr);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_SupplierName);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_DisCountAmtStr);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_DiscountRateStr);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrBuyDate);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_RealPayAmtStr);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrStatrDate);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyUserName);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BuyUserName);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_WriteBack);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_CreateUserName);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_StrProductName);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BillState);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_FAReceAmt);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_AuditState);
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_NoTurnCount);
        listItemKey.add("CreateUserName");
        listItemKey.add("CreateDate");
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BusiUserId);
        listItemKey.add("CreateUserId");
        listItemKey.add(PurchasedOrderListDataAdapter.PARAM_BUSIFILEPATH);
        listItemKey.add("BranchId");
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The analytics hook runs before the guards below, so every tap is reported, even an
        // ignored one.
        VdsAgent.onItemClick(this, adapterView, view, i, l);
        if(getIsRefreshing())
            return ;

        // Indexes at or past the end of listData, such as a footer row, are ignored.
        if(i >= listData.size())
            return ;

        Object obj = listData.get(i).get(PurchasedOrderListDataAdapter.PARAM_BuyId);

        Intent it = new Intent();
        it.setAction("com.obbedor.wise.seller.order.action.buyOrderDetailActivity");
        it.putExtra("BuyId", obj.toString());

        it.putExtra("WriteBack",String.valueOf(listData.get(i).get("WriteBack")));
        startActivityForResult(it, 130);
    }

    /**
     * Always returns true, so the long press is consumed. Taps during a refresh or past the end of
     * the list are ignored.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(getIsRefreshing())
            return true;

        if(i >= listData.size())
            return true;

        Map<String,Object> listItem = listData.get(i);

        String oldBusiFilePath =BusiUtil.getValueFromMap(listItem,"BusiFilePath");
        String writeBack = String.valueOf(listData.get(i).get("WriteBack"));
        double noTurnCount = StringUtil.strToDouble(listItem.get("NoTurnCount").toString());

        // The image-upload pad opens first only if all of these hold: the row has no BusiFilePath,
        // the product type is not 2, write-back is allowed, and NoTurnCount is non-zero. Its
        // callback then continues into confirmWriteBack. Example: NoTurnCount "0" skips the pad
        // and confirms at once.
        if(StringUtil.isStringEmpty(oldBusiFilePath) && BusiUtil.getProductType() != 2 && canWriteBack(writeBack) && noTurnCount != 0){
            BusiInfo busiInfo = new BusiInfo(
                    BusiUtil.getValueFromMap(listItem,"BuyId"),
                    BusiUtil.getValueFromMap(listItem, "BuyNo"),
                    BusiUtil.getValueFromMap(listItem, "CreateUserId"),
                    BusiUtil.getValueFromMap(listItem,"BranchId"));
            uploadImageUtil.setBusiInfo(busiInfo);
            uploadImageUtil.setOnWriteBackCallBack((writeBackItem) -> confirmWriteBack(writeBackItem));
            uploadImageUtil.showContextPad(listItem,1,i);
        }else{
            confirmWriteBack(listItem);
        }
        return true;
    }

    /**
     * Decides whether the order may be closed or voided, and on which prompt. It needs the
     * write-back permission on the menu and permission for this bill's creator or business user.
     * After that, either write-back must be allowed with BillState not "2", or the product type
     * must be something other than 0 or 51. Every failing branch ends in a toast or an alert.
     */
    private boolean confirmWriteBack(Map<String,Object> listItem){
        // The operation word depends on the product type and is used in the prompt and in the
        // no-permission toast.
        final String op = (BusiUtil.getProductType() != 51 && BusiUtil.getProductType() != 0)  ? "作废" : "关闭";
        String writeBack = String.valueOf(listItem.get("WriteBack"));
        String billNo = listItem.get(PurchasedOrderListDataAdapter.PARAM_BuyNo).toString();
        if(BusiUtil.getPermByMenuId(BaseListActivity.buyOrderMenuId, BusiUtil.PERM_WB) && BusiUtil.getWriteOffOtherBillPermForCloseOrder(BusiUtil.getValueFromMap(listItem,"CreateUserId")
                , BusiUtil.getValueFromMap(listItem,"BusiUserId")))
        {
            if((canWriteBack(writeBack) && !String.valueOf(listItem.get("BillState")).equals("2"))
                    || (BusiUtil.getProductType() != 0 && BusiUtil.getProductType() != 51)){
                // Product types other than 0 enter this block even when write-back is not allowed,
                // so they are stopped here with a tip.
                if(!canWriteBack(writeBack) && BusiUtil.getProductType() != 0){
                    AndroidUtil.showToastMessage(this, getString(R.string.bill_writeback_tip), Toast.LENGTH_SHORT);
                    return  false;
                }
                if(!LoginActivity.IsCanEditData)
                {
                    AndroidUtil.showToastMessage(PurchasedOrderList.this, getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
                    return true;
                }
                if(isCanDoBusi())
                {
                    String sureStr = "确认要"+op+"这条单据么？";
                    String billState = listItem.get(PurchasedOrderListDataAdapter.PARAM_BillState).toString();
                    // Example: type 0 with BillState "1" uses the close-bill tip. Type 51 with
                    // BillState "1" matches neither branch, so an alert is shown and no
                    // confirmation appears.
                    if("1".equals(billState) && BusiUtil.getProductType() == 0)
                    {
                        sureStr = getString(R.string.sure_close_bill_tip);
                    }
                    else if("0".equals(billState) || BusiUtil.getProductType() == 0)
                    {
                        sureStr = "确认要"+op+"这条单据么？";
                    }
                    else
                    {
                        alert(getString(R.string.writeback_bill_tip_turnpur));
                        return  false;
                    }

                    confirm(sureStr, (dialog, which)->removeOrder(listItem,dialog,which));
                }
                return true;
            }
            AndroidUtil.showToastMessage(this, getString(R.string.closed_tip), Toast.LENGTH_SHORT);
            return  false;
        }
        else{
            AndroidUtil.showToastMessage(this, "您没有"+op+"该单据的权限", Toast.LENGTH_SHORT);
            return  true;
        }
    }

    /**
     * The removal reply arrives in handle() as ACT_BuyOrder_RemoveBuyOrder, which shows a toast
     * and reloads. A JSONException while building the request is only logged.
     */
    private void removeOrder(Map listItem, DialogInterface dialog, int which) {
        try {
            String buyId = String.valueOf(listItem.get(PurchasedOrderListDataAdapter.PARAM_BuyId));
            buyOrderBusiness.removeBuyOrder(buyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes an open filter menu first. Only when the menu is already closed does back go
        // to the base handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(slidingMenu.isMenuShowing())
            {
                slidingMenu.toggle();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps the list view and the no-data view. The no-data toast is shown only for an online push
     * entry, and only once, because isOnlineMode is cleared.
     */
    @Override
    public void setNoData(boolean isNoData)
    {
        if(isNoData)
        {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
            if(isOnlineMode)
            {
                AndroidUtil.showToast(getString(R.string.no_data_tip));
                isOnlineMode = false;
            }
        }
        else
        {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The accelerometer is registered only while the screen is visible; onStop removes it, so
        // no shakes are detected in the background.
        if(sensorManager != null)
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // The base flag asks for one reload on resume and is cleared so later resumes do not
        // reload again.
        if (isRunReloadOnce) {
            reLoad();
            isRunReloadOnce = false;
        }

        initOfflineView();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);

    }

    /**
     * Opens the help page for the buy-order list module. The caller is shakeHandler, which has
     * already checked IsOpenHelpPage.
     */
    public void shakeAction()
    {
        Intent it = new Intent();

        it.setClass(baseContext, HelpPageActivity.class);

        it.putExtra("ModuleId",HelpCenterModuleIdConstant.BuyOrder_List);

        startActivity(it);
    }

    /**
     * Used as the cancel action of the timeout dialog, so cancelling does nothing.
     */
    private static void noOp(DialogInterface dialog, int which){}
}
