/*
 * Lets the user pick products from a paged, searchable list and add one label to all of them in a
 * single batch request; the label comes from the "Label" intent extra. onCreate builds the views
 * through initViews. In online mode it then reloads the list at once; otherwise it first asks
 * saleStorageBusiness for the product count and waits for the reply. Every server reply arrives in
 * handle, which dispatches on the action name: list pages go to addData, the count decides whether
 * to load or to force a search, and a successful batch update sets result code 1 and closes the
 * screen. The search key, class id, sort order and shelf filter live in fields that query reads on
 * each reload, and the selection lives in selectedDataList, which is shared with the adapter.
 */
package com.obbedor.wise.seller.order.marketing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 为商品批量添加标签
 */
public class ProductAddLabelActivity extends BaseListActivity{

    SaleAndStorageBusiness saleStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    public String billCodeSave="";

    public String product_state ="";//商品状态
    private String createDateOrder = "desc";//录入日期排序：asc、desc,默认为desc
    private String shelfFilter = "1";//上下架商品过滤：空:过滤未上架商品 1:不过滤，默认为1
    SettingBusiness settingBusiness=null;
    /**
     * Holds the rows the user has ticked. The same list object is handed to the adapter in
     * getListDataAdapter, and saveSelectedLabels and notifyBottomButton read it, so whatever the
     * adapter leaves in it is what gets saved.
     */
    public List<Map<String, Object>> selectedDataList = new ArrayList<Map<String, Object>>();
    public Button saveBtn = null;
    public String productId = "";
    private String classId = "";
    public TitleBarView tilteBar=null;
    public String showZero = "1";
    /**
     * Gate for query(): while false, query sends no request and skips super.query(). Nothing in
     * this class sets it back to false, so once any path sets it, every later query goes through.
     */
    private boolean needReload = false;
    private String[] rankStates;
    private LinearLayout searchLayout;
    private SelectRank selectRank;
    private String productNameOrder,productCodeOrder;
    /**
     * Static, so it outlives an instance and is shared by all instances. onCreate clears it so a
     * key from an earlier visit cannot filter the first load.
     */
    public static String SearchKey = "";
    List<String> moreMenuTexts = new LinkedList<>();
    List<View.OnClickListener> moreMenuListeners = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        SearchKey = "";
        initViews();
        // Offline, the product count is fetched first and the list is loaded only after handle
        // sees the count. Online, the list loads straight away.
        if(!BusiUtil.isOnlinePattern()){
            try {
                saleStorageBusiness.queryProductCount();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            needReload = true;
            reLoad();
        }
        isRunReloadOnce = false;
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }
    public EditText et_key;
    private void initViews(){
        // Pages are requested with APPConstants.PageMinSize rows, matching the page size query
        // passes to the server.
        nowPageSize = APPConstants.PageMinSize;

        saleStorageBusiness=new SaleAndStorageBusiness(this);
        commonBusiness =new CommonBusiness(this);
        settingBusiness= new SettingBusiness(this);
        tilteBar=(TitleBarView) findViewById(R.id.titleBar);
        // The title is "添加" followed by the label being applied, for example a Label extra of "新品"
        // gives "添加新品".
        tilteBar.setTitle("添加"+getIntent().getStringExtra("Label"));
        tilteBar.setBtnRightFirst(R.drawable.title_add_btn , new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                OrderCommodityInfoActivity.startActivityForAdd(ProductAddLabelActivity.this);
            }
        }, "新增商品");
        // The labels and listeners are final locals so the shelf-filter listener can rewrite entry
        // 1 and hand both lists back to the title bar. Index 0 of menuLabels pairs with index 0 of
        // menuListeners, and index 1 with index 1.
        final List<String> menuLabels = new LinkedList<>();
        menuLabels.add("按分类查看");
        menuLabels.add("不过滤未上架商品");
        final List<View.OnClickListener> menuListeners = new LinkedList<>();
        menuListeners.add(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                tilteBar.popupWindow.dismiss();
                Intent intent = new Intent();
                intent.putExtra("ClassId", classId);
                intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
                intent.setAction(WiseActions.ProductClassList_Action);
                // Opens the class picker with request code 2; onActivityResult reads the chosen
                // ClassId back from that code.
                startActivityForResult(intent, 2);
            }
        });
        menuListeners.add(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                tilteBar.popupWindow.dismiss();
                // Toggles between "1" and "". Menu entry 1 is then renamed to the opposite action,
                // so the text always shows what the next tap will do, and the menu is rebuilt so
                // the popup picks up the new text.
                if (shelfFilter.equals("1")) {
                    shelfFilter = "";
                    menuLabels.set(1, "过滤未上架商品");
                    tilteBar.setBtnRightThird(R.drawable.title_more_btn , menuListeners, menuLabels, "更多");
                    reLoad();
                } else {
                    shelfFilter = "1";
                    menuLabels.set(1, "不过滤未上架商品");
                    tilteBar.setBtnRightThird(R.drawable.title_more_btn , menuListeners, menuLabels, "更多");
                    reLoad();
                }
            }
        });
        tilteBar.setBtnRightThird(R.drawable.title_more_btn , menuListeners, menuLabels, "更多");
        tilteBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Leaving through the title back button clears two static selections held on
                // BaseActivity. The hardware back key in onKeyDown clears only
                // perSelectedSerialIds.
                BaseActivity.perSelectedSerialIds = null;
                BaseActivity.snJSONArrayPerMerchandise = null;
                ProductAddLabelActivity.this.finish();
            }
        });

        product_state="1";

        et_key = (EditText)findViewById(R.id.search_key);
        if(2 == BusiUtil.getProductType())
            et_key.setHint("商品名称、编号、条形码、规格、备注");

        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setAddStatesFromChildren(true);

        selectRank = (SelectRank) findViewById(R.id.select_rank);
        selectRank.setViewGone(3);
        if(!BusiUtil.isOnlinePattern()){
            // In offline mode one more rank option is hidden, besides the one hidden in every mode
            // just above.
            selectRank.setViewGone(2);
        }
        selectRank.setrank(new SelectRank.Rank() {
            @Override
            public void rankBy() {
                // getstate() is read by position: 0 is the create-date order, 1 the product-code
                // order and 2 the product-name order. query later picks only one of them.
                rankStates = selectRank.getstate();
                createDateOrder = rankStates[0];
                productNameOrder = rankStates[2];
                productCodeOrder = rankStates[1];
                needReload = true;
                reLoad();
            }
        });

        findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Swaps the rank bar for the search bar and raises the keyboard on the key field.
                // No reload happens until a search is submitted.
                selectRank.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                et_key.setFocusable(true);
                et_key.setFocusableInTouchMode(true);
                et_key.requestFocus();
                AndroidUtil.showSoftInputFromWindow(ProductAddLabelActivity.this);
            }
        });

        findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Going back to the rank bar keeps SearchKey unchanged, so the reload issued here
                // still filters by the last submitted key.
                selectRank.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                needReload = true;
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
                reLoad();
            }
        });

        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field hides the clear button and drops SearchKey but does not
                // reload, so the list keeps its last results until the next reload.
                if(StringUtil.isStringEmpty(et_key.getText().toString())){
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    SearchKey = "";
                }else
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Go and IME_NULL (for example the Enter key) all submit the current text
                // as the search key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    // isSearching blocks repeat searches from repeated editor actions. It is
                    // cleared when a QueryMerchandiseList reply succeeds and on every failure.
                    if (!isSearching) {
                        isSearching = true;
                        SearchKey = et_key.getText().toString();
                        needReload = true;
                        reLoad();
                    }
                }
                // Returning false lets the default editor-action handling continue after the
                // search is started.
                return false;
            }
        });

        saveBtn=(Button) findViewById(R.id.btnSave);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                saveSelectedLabels();
            }
        });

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

        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent scanintent = new Intent(WiseActions.Scan_Action);
                scanintent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
                scanintent.putExtra("Searchkey", true);
                startActivityForResult(scanintent, 0);
            }
        });

        // Must run after saveBtn is assigned above, since notifyBottomButton writes to it. With
        // the selection still empty it sets the plain "确认选择" text.
        notifyBottomButton(selectedDataList.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if ((intent == null && requestCode == 1) || (intent != null && !intent.hasExtra("SNList")
                && requestCode == 1)) {

            if (listData.size() != 0 && StringUtil.isStringNotEmpty(productId)) {
            }
        }else if(intent != null){
            //来自扫一扫
            if(resultCode == 222) {
                String resultStr = intent.getStringExtra("Barcode");
                et_key.setText(resultStr);
                SearchKey = et_key.getText().toString();
                needReload = true;
                reLoad();
            }else
                if( requestCode == 0){
                if (resultCode == RESULT_OK) {
                    String resultStr = intent.getStringExtra("SCAN_RESULT");
                    et_key.setText(resultStr);
                    SearchKey = et_key.getText().toString();
                    needReload = true;
                    reLoad();
                }
            }else if(requestCode == 2){
                // The class picker's ClassId replaces classId and is sent with every later list
                // query.
                classId = intent.getStringExtra("ClassId");
                reLoad();
            }
        }
    }

    @Override
    public void query() {
        if(needReload){
            try {
                String orderField = "";
                String orderValue = "";
                // Only one sort field is sent, chosen in the order create date, then name, then
                // code. For example, states {"", "asc", "desc"} leave createDateOrder empty, so
                // ProductName with "desc" is sent and the code order "asc" is ignored.
                if(StringUtil.isStringNotEmpty(createDateOrder)){
                    orderField = "CreateDate";
                    orderValue = createDateOrder;
                }else if(StringUtil.isStringNotEmpty(productNameOrder)){
                    orderField = "ProductName";
                    orderValue = productNameOrder;
                }else if(StringUtil.isStringNotEmpty(productCodeOrder)){
                    orderField = "ProductCode";
                    orderValue = productCodeOrder;
                }
                // The key is trimmed, so "  abc " is searched as "abc". The page index comes from
                // curPageIndex, so each call asks for the page the list base is on.
                saleStorageBusiness.queryMerchandiseListForLabel("1","","",SearchKey.trim(), classId,
                      curPageIndex, APPConstants.PageMinSize,orderField,orderValue,shelfFilter,"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached even when building the request threw JSONException, because the catch only
            // prints the trace.
            super.query();
        }

    }

    @Override
    public int getLayout() {
        return R.layout.merchandise_list;
    }

    @Override
    public void handle(Object busiData, MessageType type) {
        try {
            if (busiData instanceof BusinessData) {
                BusinessData businessData = (BusinessData) busiData;
                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {

                    // A successful page reply is appended through addData, and the search lock is
                    // released here.
                    if("QueryMerchandiseList".equals(businessData.getActionName())){
                        addData(businessData,"");
                        isSearching = false;
                        findViewById(R.id.request_focus).requestFocus();//因点击关键字搜索，用于重置第一个参数为空时，重新获取焦点为请求焦点，防止数据库重新加载数据后，防止自动获取第一个EditText框的焦点
                    }else if("ACT_Bill_QueryProductCount".equals(businessData.getActionName())) {
                        int proCount = businessData.getData().getInt("Data");
                        // Above APPConstants.maxProductCount the full list is not loaded. A tip is
                        // shown, the search bar replaces the rank bar, and the user must search
                        // first, which is what sets needReload.
                        if(proCount > APPConstants.maxProductCount){
                            findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
                            et_key.requestFocus();
                            // The keyboard is raised after a 600 ms delay on a Timer, giving the
                            // focused field time to be ready to take input.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    InputMethodManager inputManager = (InputMethodManager) et_key.getContext().getSystemService(INPUT_METHOD_SERVICE);
                                    inputManager.showSoftInput(et_key, 0);
                                }
                            }, 600);
                            searchLayout.setVisibility(View.VISIBLE);
                            selectRank.setVisibility(View.GONE);
                        }else{
                            // At or below the limit, the list loads as in online mode.
                            needReload = true;
                            reLoad();
                        }
                    }else if("ACT_BatchUpdateProductLabel".equals(businessData.getActionName())) {
                        // After the batch update succeeds, result code 1 reaches the caller and
                        // the screen closes.
                        showToastMessage("添加标签成功，可在侧边栏中预览网店查看效果");
                        setResult(1);
                        finish();
                    }
                } else {
                    isSearching = false;
                    // Only a timeout on QueryMerchandiseList offers a retry, through onRefresh().
                    // Any other failure shows the server message.
                    if("QueryMerchandiseList".equals(businessData.getActionName())
                            && BusinessData.TimeOutCode.equals(businessData.getData().getString(BusinessData.RequstState))){
                        // Confirming the timeout dialog shows the list view again, hides the empty
                        // view and refreshes. Cancelling only closes the dialog.
                        confirm(getResources().getString(R.string.time_out_tip),
                                "确定", "取消", new DialogInterface.OnClickListener() {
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
                    }else{
                        // Any other failed action, including the count query and the batch update,
                        // shows the server's RP_Message in a dialog.
                        sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter(){
        // isOpenSn and listData come from the list base class. selectedDataList is passed as the
        // same object this activity saves from.
        return new ProductAddLabelAdapter(ProductAddLabelActivity.this, listData,isOpenSn,selectedDataList);
    }

    @Override
    public void initListItemKey(){
        // These are the keys kept for each row of a list reply. The last four are literal names
        // with no adapter constant.
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductId);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductCode);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductName);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductUnit);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductUnitName);
        listItemKey.add(ProductAddLabelAdapter.PARAM_CurStoreCount);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductCostPrice);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductSalePrice);
        listItemKey.add(ProductAddLabelAdapter.PARAM_StoreWarnning);
        listItemKey.add(ProductAddLabelAdapter.PARAM_SN_MANAGE);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductForm);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ClassName);
        listItemKey.add(ProductAddLabelAdapter.PARAM_StrPropertyValue);
        listItemKey.add(ProductAddLabelAdapter.PARAM_AvgCostPriceStr);
        listItemKey.add(ProductAddLabelAdapter.PARAM_InitStockAmt);
        listItemKey.add(ProductAddLabelAdapter.PARAM_InitStockCount);
        listItemKey.add(ProductAddLabelAdapter.PARAM_IsDecimal);
        listItemKey.add(ProductAddLabelAdapter.PARAM_LowSalePrice);
        listItemKey.add(ProductAddLabelAdapter.PARAM_LowStockCount);
        listItemKey.add(ProductAddLabelAdapter.PARAM_HighStockCount);
        listItemKey.add(ProductAddLabelAdapter.PARAM_PropertyList);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductImg);
        listItemKey.add(ProductAddLabelAdapter.PARAM_BarCode);
        listItemKey.add(ProductAddLabelAdapter.PARAM_ProductRemark);
        listItemKey.add(ProductAddLabelAdapter.PARAM_LowerStock);
        listItemKey.add(ProductAddLabelAdapter.PARAM_HighStock);
        listItemKey.add("PFPrice");
        listItemKey.add("IsShelf");
        listItemKey.add("MaxPFPrice");
        listItemKey.add("MaxProductUnitName");
    }

    // 按返回键的处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the hardware back key clears perSelectedSerialIds here; the event is still passed
        // on so the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseActivity.perSelectedSerialIds = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static String buyCount;
    public static int position;

    @Override
    public void setNoData(boolean isNoData){
        // Switches between the pull-down list and the empty-data view.
        if(isNoData){
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
        // Any data-state update also hides the large-count tip shown by handle. The lookup is
        // null-checked before it is hidden.
        if(findViewById(R.id.large_tip)!=null)
            findViewById(R.id.large_tip).setVisibility(View.GONE);
    }

    private void saveSelectedLabels() {

        if (selectedDataList != null && selectedDataList.size()>0) {

            // The ids are joined with a leading comma and then cut, for example ids 12 and 34 give
            // ",12,34" and then "12,34". Every selected map is expected to carry a ProductId
            // value.
            String productIds = "";
            for (Map<String, Object> product : selectedDataList) {
                productIds += "," + product.get("ProductId").toString();
            }
            // The label from the "Label" intent extra and the comma-separated ids go out in one
            // request, and its reply is handled under ACT_BatchUpdateProductLabel.
            saleStorageBusiness.batchUpdateProductLabel(getIntent().getStringExtra("Label"), productIds.substring(1, productIds.length()));
        }else{
            // With nothing selected, no request is sent and the user is asked to pick products.
            AndroidUtil.showToastMessage(baseContext, "请选择商品", Toast.LENGTH_LONG);
        }
    }
    public void notifyBottomButton(int number){
        // Zero shows the plain "确认选择" text; any other count is appended, for example 3 gives
        // "确认选择（3）".
        if(number==0){
            saveBtn.setText("确认选择");
        }else{
            saveBtn.setText("确认选择（" + number + "）");
        }
    }
}
