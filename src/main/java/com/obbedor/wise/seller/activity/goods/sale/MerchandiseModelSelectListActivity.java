/*
 * Shows a searchable, paged list of product templates and, when one is tapped, turns each product
 * in it into a sale line appended to the static listData of SaleAddActivity or
 * SaleAddForMultiWarehouseActivity, then closes with result 1. With multi-warehouse on, onCreate
 * first asks for the warehouse list, and the template query runs only after that reply reaches
 * handle and loadWarehouseList; otherwise reLoad starts it at once. handle routes each server
 * reply by its action name, and query pages the template list with the static SearchKey and the
 * current warehouseId. addPackageItems compares each product's stock with what the template and
 * the sale list already hold in base units, and oweState decides whether short products are still
 * added.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseModelSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 商品模板选择列表页
 * </pre>
 */

public class MerchandiseModelSelectListActivity extends BaseListActivity {

    public static String className = "";
    /**
     * Static, so it is shared by every instance. query sends it trimmed; it is set on a search key
     * press and emptied in onCreate, onDestroy, the clear button and whenever the box becomes
     * empty.
     */
    public static String SearchKey = "";//查询关键字

    /**
     * Sends the template query from query. onCreate makes its own local instance for the warehouse
     * list.
     */
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    CommonBusiness commonBusiness = null;
    SettingBusiness settingBusiness = null;
    public EditText et_key;

    /**
     * Read from the "Type" extra in initView. submitDataPerProduct adds lines only when it equals
     * "1", so a missing extra adds nothing.
     */
    public static String classType = "1";
    /**
     * Read from the "IsSaleType" extra, default true. It picks PTPrice or PFPrice, PriceType "1"
     * or "2", and SalePrice or PFPrice as the discount reference.
     */
    public static boolean isSaleType = true;//判断使用的价格（销售价还是批发价）

    /**
     * From the "OweState" extra, default 0. When it is 1, short products are still added and no
     * warning dialog is shown.
     */
    private int oweState;//1：库存不足时仍添加商品

    private TitleBarView titleBar;//标题栏对象
    /**
     * Starts as the "WarehouseId" extra, and may be replaced by the default warehouse or a
     * title-bar choice. It is sent with query, compared during stock counting and written into
     * each sale line.
     */
    private String warehouseId = "";//分仓ID
    private String warehouseName = "";//仓库名称
    private boolean isFirstLoad = true;//标记是否第一次加载

    @Override
    public void onCreate(Bundle savedInstanceState) {
        warehouseId = getIntent().getStringExtra("WarehouseId");
        super.onCreate(savedInstanceState);

        // Cleared because the static key would otherwise carry the last screen's keyword into the
        // first query.
        SearchKey = "";
        initView();

        // In multi-warehouse mode the list is not loaded here. It loads after the warehouse reply
        // arrives under ACT_WareHouse_QueryWareHouseDropDownList in handle.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
            SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);
            try {
                // Page 1 with a page size of Integer.MAX_VALUE asks for every warehouse in one
                // reply.
                saleAndStorageBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1,
                        Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(),"0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            reLoad();
        }
        isRunReloadOnce = false;

        if (BusiUtil.getProductType() == 51){
            ((TextView)findViewById(R.id.website)).setText("（网页版登录地址：http://login.example / ）");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Reads the intent extras, creates the business objects and wires the back button, search box
     * and clear button.
     */
    private void initView(){
        isSaleType = getIntent().getBooleanExtra("IsSaleType", true);

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        commonBusiness = new CommonBusiness(this);
        settingBusiness = new SettingBusiness(this);

        oweState = getIntent().getIntExtra("OweState",0);
        classType = getIntent().getStringExtra("Type");
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("选择模板");
        titleBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        et_key = (EditText) findViewById(R.id.search_key);

        // Typing never searches by itself. It only shows or hides the clear button, and an emptied
        // box clears SearchKey without reloading.
        et_key.addTextChangedListener(new TextWatcher(){
           @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               if(StringUtil.isStringEmpty(et_key.getText().toString())){
                   findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                   SearchKey = "";
               }
               else
                   findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Go and a plain Enter key (IME_NULL) all start a search. isSearching
                // blocks a second request until handle clears it after a successful template
                // reply. Returning false lets the default editor handling still run.
                if((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO)
                        && !isSearching){
                    isSearching = true;
                    SearchKey = et_key.getText().toString();
                    reLoad();
                }
                return false;
            }
        });

        // Emptying the text also fires the watcher, which hides this button, and then the
        // unfiltered list is reloaded.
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
    }

    @Override
    public void query() {
        try {
            saleAndStorageBusiness.queryProductPackage(SearchKey.trim(), warehouseId, "2",
                    curPageIndex, APPConstants.PageBigSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
    }

    @Override
    public int getLayout(){
        return R.layout.merchandise_package_list;
    }

    /**
     * Stores the integer from PARAM_DATA in the inherited state field.
     */
    public void getSOBState(BusinessData busiData) throws JSONException {
        this.state = busiData.getData().getInt(BusinessData.PARAM_DATA);
    }

    /**
     * Replies that are not BusinessData are ignored. A successful reply is routed by action name.
     * A timed-out template query offers a retry, and any other failure shows the server's message.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if(data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // After the page is added, isSearching is cleared so the next search is
                    // accepted. Focus then moves to the request_focus view, away from the search
                    // box.
                    if("SaleAndStorageBusiness.ACT_QueryProductPackage".equals(busiData.getActionName())) {
                        addData(busiData,"");
                        isSearching = false;
                        findViewById(R.id.request_focus).requestFocus();
                    }else if("ACT_RemoveMerchandise".equals(busiData.getActionName())) {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        reLoad();
                    }else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())){
                        loadWarehouseList(busiData.getData().getJSONArray(BusinessData.PARAM_DATA));
                    }else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
                        getSOBState(busiData);
                    }
                } else {
                    if ("SaleAndStorageBusiness.ACT_QueryProductPackage".equals(busiData.getActionName()) && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))) {
                        // Confirm shows the list again, hides the empty view and refreshes. Cancel
                        // only closes the dialog.
                        confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        mPullDownView.setVisibility(View.VISIBLE);
                                        llNoDataRoot.setVisibility(View.GONE);
                                        MerchandiseModelSelectListActivity.this.onRefresh();
                                    }
                                },
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog,int whichButton){
                                        VdsAgent.onClick(this, dialog, whichButton);
                                    }
                                });
                    }else {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds Name/ID maps for the title bar's warehouse picker, with isDestine always false. It
     * reads element 0, so an empty array throws a JSONException, which handle catches, and no
     * query is sent.
     */
    private void loadWarehouseList(JSONArray data) throws JSONException {
        List<Map<String, Object>> warehouseList = new ArrayList<Map<String,Object>>();

        for(int i = 0;i < data.length();i ++){
            JSONObject obj = data.getJSONObject(i);
            Map<String, Object> warehouseItem = new HashMap<String, Object>();
            warehouseItem.put("Name", obj.getString("WarehouseName"));//仓库名称
            warehouseItem.put("ID", obj.getString("WarehouseId"));//仓库Id
            warehouseItem.put("isDestine",false);
            warehouseList.add(warehouseItem);
        }

        // Without a DefaultWarehouse on the first element, the picker is not set up and
        // warehouseId keeps the intent's value.
        if(data.getJSONObject(0).has("DefaultWarehouse")){
            titleBar.setWarehouseSelectMode(warehouseList,
                    data.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName"),
                    data.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId"),
                    new TitleBarView.WarehouseSelectListViewInterface() {
                        @Override
                        public void onItemClick() {
                            // A new choice updates both fields, then calls query directly with the
                            // current curPageIndex rather than reloading.
                            warehouseId = titleBar.getWarehouseId();
                            warehouseName = titleBar.getWarehouseName();
                            query();
                        }
                    },"选择模板");
            warehouseId = data.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
            warehouseName = data.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
        }

        query();
    }

    /**
     * For each detail in the template's PackageDetail, this checks stock and adds the product as a
     * sale line if allowed. It then finishes with result 1, or first shows a warning when check is
     * true, something ran short and oweState is not 1. It returns whether any product ran short. A
     * null PackageDetail does nothing, returns false and leaves the screen open.
     */
    private boolean addPackageItems(Map<String,Object> map , boolean check){
        JSONArray jsonArray = (JSONArray) map.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
        boolean isShortage = false;
        if(jsonArray != null){
            for(int i = 0;i < jsonArray.length();i ++){
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String productId = BusiUtil.getValue(obj, "ProductId");
                    String productUnit = BusiUtil.getValue(obj, "ProductUnit");
                    String productName = BusiUtil.getValue(obj, "ProductName");
                    String unitName = BusiUtil.getValue(obj, "UnitName");
                    String goodsCount = BusiUtil.getValue(obj, "PTCount");
                    String goodsCurrentStorage = BusiUtil.getValue(obj, "CurStoreCount");

                    String mainUnitRatio = "";
                    String isDecimal = "";
                    // If UnitList is missing, getJSONArray throws, and the catch below skips this
                    // detail, so it is neither checked nor added.
                    JSONArray unitArray = obj.getJSONArray("UnitList");
                    if(unitArray != null){
                        for(int j = 0;j < unitArray.length();j ++){
                            JSONObject UnitObj = unitArray.getJSONObject(j);
                            String isMainUnit = BusiUtil.getValue(UnitObj, "IsMainUnit");//是否是主计量单位(1:是。0:否)
                            String unitId = BusiUtil.getValue(UnitObj, "UnitId");
                            // The main unit's name is written back into the detail JSON, so the
                            // row's data is changed in place.
                            if(isMainUnit.equals("1")){
                                obj.put("MainUnitName",BusiUtil.getValue(UnitObj, "UnitName"));
                                isDecimal = BusiUtil.getValue(UnitObj, "IsDecimal");//是否小数(1:是。0:否)
                            }
                            // The ratio of the detail's own unit is stored in the detail as
                            // UnitRatio, which submitDataPerProduct copies into the sale line. For
                            // example, a box unit with ratio 12 gives "12".
                            if (unitId.equals(productUnit)) {
                                mainUnitRatio = BusiUtil.getValue(UnitObj, "UnitRatio");//单位比例(主计量单位为1)
                                obj.put("UnitRatio", mainUnitRatio);
                            }
                        }
                    }
                    // This is the base-unit quantity of this product already in the sale list for
                    // this warehouse. Every match below also requires multi-warehouse to be off,
                    // so in that mode it stays 0.
                    double goodInList = 0d;

                    List <Map <String, Object>> listDataProduct = null ;
                    if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                        listDataProduct = SaleAddForMultiWarehouseActivity.listData;
                    }
                    else{
                        listDataProduct = SaleAddActivity.listData;
                    }

                    if(listDataProduct!=null)
                        for(int index = 0;index < listDataProduct.size();index ++){
                            Map<String, Object> infoMap = listDataProduct.get(index);
                            String ptId = BusiUtil.getValueFromMap(infoMap, "PTId");
                            String curGoodsCount = BusiUtil.getValueFromMap(infoMap, "SaleCount");
                            // Lines made by fullfillSaleMap carry an empty PTId, so template lines
                            // added earlier are counted here. Each one adds SaleCount times
                            // UnitRatio, for example 2 times 6 is 12.
                            if(StringUtil.isStringEmpty(ptId)){//单商品
                                if(BusiUtil.getValueFromMap(infoMap, "ProductId").equals(productId) && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && warehouseId.equals(BusiUtil.getValueFromMap(infoMap, "WarehouseId"))){
                                    String curMainUnitRatio = BusiUtil.getValueFromMap(infoMap, "UnitRatio");
                                    goodInList = StringUtil.add(StringUtil.mul(StringUtil.strToDouble(curGoodsCount), StringUtil.strToDouble(curMainUnitRatio)), goodInList);
                                }
                            }else{
                                JSONArray packageDetail = (JSONArray) infoMap.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
                                if(packageDetail != null){
                                    for(int k = 0;k < packageDetail.length();k ++){
                                        JSONObject itemDetail = packageDetail.getJSONObject(k);
                                        String curProductId = BusiUtil.getValue(itemDetail, "ProductId");
                                        if(curProductId.equals(productId) && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && warehouseId.equals(BusiUtil.getValueFromMap(infoMap, "WarehouseId"))){
                                            // A template row counts that row's detail PTCount times
                                            // the detail's unit ratio times the row's SaleCount.
                                            // For example, PTCount 2, ratio 12 and SaleCount 3
                                            // give 72. Only the first matching detail of that row
                                            // is counted, because of the break.
                                            String detailRatio = getDetailUnitRatio(itemDetail);
                                            goodInList = StringUtil.add(StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(BusiUtil.getValue(itemDetail, "PTCount")), StringUtil.strToDouble((StringUtil.isStringEmpty(detailRatio) ? "1" : detailRatio))), StringUtil.strToDouble(curGoodsCount)), goodInList);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    // This detail's own quantity in base units, with an empty ratio taken as 1.
                    // For example, PTCount 3 with ratio 12 gives 36.
                    double goodInPackage = 0;
                    goodInPackage += StringUtil.mul(StringUtil.strToDouble(goodsCount), StringUtil.strToDouble((StringUtil.isStringEmpty(mainUnitRatio) ? "1" : mainUnitRatio)));

                    // Other details of the same product in a different unit are added too, using
                    // their ratio from this detail's UnitList. For example, 36 plus 5 pieces at
                    // ratio 1 gives 41. The unit check keeps this detail from being counted twice.
                    // Because of the multi-warehouse and WarehouseId checks, in multi-warehouse
                    // mode only the detail's own count is used.
                    for(int k = 0;k < jsonArray.length();k ++){
                        JSONObject itemDetail = jsonArray.getJSONObject(k);
                        String curProductId = BusiUtil.getValue(itemDetail, "ProductId");
                        String curProductUnit = BusiUtil.getValue(itemDetail, "ProductUnit");

                        if(curProductId.equals(productId) && !curProductUnit.equals(productUnit) && !UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && warehouseId.equals(BusiUtil.getValue(itemDetail, "WarehouseId"))){
                            String itemProductCount = BusiUtil.getValue(itemDetail, "PTCount");
                            String unitRatio = "";
                            if(unitArray != null){
                                for(int n = 0;n < unitArray.length();n ++){
                                    JSONObject unitObj = unitArray.getJSONObject(n);
                                    if(BusiUtil.getValue(unitObj, "UnitId").equals(curProductUnit)){
                                        unitRatio = BusiUtil.getValue(unitObj, "UnitRatio");
                                    }
                                }
                            }
                            goodInPackage += StringUtil.mul(StringUtil.strToDouble(itemProductCount), StringUtil.strToDouble((StringUtil.isStringEmpty(unitRatio) ? "1" : unitRatio)));
                        }
                    }

                    // Shortage means stock is strictly below the combined need. For example, stock
                    // 40 against 36 plus 12 is short, while a need of exactly 40 is not.
                    if(StringUtil.strToDouble(goodsCurrentStorage) < goodInPackage + goodInList){
                        isShortage = true;
                        if(oweState == 1)
                            submitDataPerProduct(obj);
                    }else
                        submitDataPerProduct(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // With check false, or with no shortage, the screen finishes at once. Any added lines
            // stay even when the warning is shown.
            if(isShortage && check){
                if(1 != oweState) {
                    Dialog dialog = AndroidUtil.initDialog(baseAct, "该商品模板中部分商品库存不足，无法添加全部商品。", "友情提示",
                            "知道了", null, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    finishWithResult();
                                }
                            }, null,true);
                    // The dialog is measured unconstrained to get its natural height, and taller
                    // content is capped at six tenths of the screen. Integer division means a
                    // height of 1925 gives 192 times 6, which is 1152.
                    View decorView = dialog.getWindow().getDecorView();
                    decorView.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
                    if(decorView.getMeasuredHeight() > AndroidUtil.getScreenHeight(this)/10 * 6)
                        dialog.getWindow().getAttributes().height = AndroidUtil.getScreenHeight(this)/10 * 6;
                    VdsAgent.showDialog(dialog);
                }
                else
                    finishWithResult();
            }
            else
                finishWithResult();
        }
        return isShortage;
    }

    /**
     * Returns the UnitRatio of the first UnitList entry whose UnitId equals the detail's
     * ProductUnit. optJSONArray gives null instead of throwing, so a missing list or no match
     * returns "1".
     */
    private String getDetailUnitRatio(JSONObject detail) throws JSONException {
        String detailUnit = BusiUtil.getValue(detail, "ProductUnit");
        JSONArray units = detail.optJSONArray("UnitList");
        if (units != null) {
            for (int n = 0; n < units.length(); n++) {
                JSONObject unit = units.getJSONObject(n);
                if (BusiUtil.getValue(unit, "UnitId").equals(detailUnit))
                    return BusiUtil.getValue(unit, "UnitRatio");
            }
        }
        return "1";
    }

    /**
     * Result code 1 is set on every exit from addPackageItems. The title-bar back button finishes
     * without setting it.
     */
    private void finishWithResult(){
        setResult(1);
        finish();
    }

    /**
     * Splits a base-unit count into whole larger units plus a remainder, formatted by StringUtil.
     * For example, ratio 12 and count 30 give 2 whole and a remainder of 6, shown as the two
     * amounts followed by productAUnitName and productUnitName. With ratio 0 the division is
     * skipped. With no remainder only the whole part and productAUnitName are returned.
     */
    public static String showProductCountView(String unitRatio, String productAUnitName,
                                               String productUnitName, String goodscount, String isDecimal){
        double unit = StringUtil.strToDouble(unitRatio);
        //现有总库存 double
        double goodscounts = StringUtil.strToDouble(goodscount);
        double cont = StringUtil.strToDouble(goodscount);
        int wholeCount = (int) goodscounts;
        if (unit != 0) {
            wholeCount = (int) (goodscounts / unit);
        }
        double restCount = StringUtil.sub(cont,StringUtil.mul(wholeCount,unit));
        if(0 < restCount)
            return StringUtil.roundReturnString(wholeCount,2)+productAUnitName+
                    StringUtil.parseCountView(StringUtil.roundReturnString(restCount,2))+productUnitName;
        else{
            if ("1".equals(isDecimal)) {
                return StringUtil.roundReturnString(wholeCount, 2) + productAUnitName;
            }else{
                return StringUtil.roundReturnString(wholeCount,2) + productAUnitName ;
            }
        }
    }

    /**
     * Builds one sale line from a template detail and appends it to the sale list that
     * addPackageItems reads, so the next tap counts it. It always returns true.
     */
    public boolean submitDataPerProduct(JSONObject obj)
    {
        String contactId = UserLoginInfo.getInstances().getContactId();
        String sobId = UserLoginInfo.getInstances().getSobId();
        String snManage,productImg,productUnit = "",productName = "",productForm = "",salePrice="",propertyList="",UnitRatio;
        snManage = BusiUtil.getValue(obj, "SNManage");
        productImg = BusiUtil.getValue(obj, "ProductImg");
        productUnit = BusiUtil.getValue(obj, MerchandisePackageSelectListAdapter.PARAM_ProductUnit);
        productName = BusiUtil.getValue(obj, MerchandiseListAdapter.PARAM_ProductName);
        productForm = BusiUtil.getValue(obj, MerchandiseListAdapter.PARAM_ProductForm);
        propertyList = BusiUtil.getValue(obj, "PropertyList");

        if(isSaleType)
            salePrice = BusiUtil.getValue(obj, MerchandisePackageSelectListAdapter.PARAM_PTPrice);
        else
            salePrice = BusiUtil.getValue(obj, "PFPrice");

        String productId = BusiUtil.getValue(obj, MerchandiseListAdapter.PARAM_ProductId);
        // The rate is this price against the list price of the detail's unit, as computed by
        // getDiscountRate.
        String rate = getDiscountRate(salePrice, obj,productUnit);

        String goodsCount = BusiUtil.getValue(obj, MerchandisePackageSelectListAdapter.PARAM_PTCount);
        String productUnitName = BusiUtil.getValue(obj, MerchandisePackageSelectListAdapter.PARAM_UnitName);
        String taxAmt = "";//税额
        String afterTaxAmt = "";//含税单价
        UnitRatio = BusiUtil.getValue(obj, "UnitRatio");
        double firstSalePrce = StringUtil.strToDouble(salePrice);

        // SaleAmt is PTCount times the chosen price, for example 3 times 10 is 30.
        String saleAmt = String.valueOf(StringUtil.mul(StringUtil.strToDouble(goodsCount), firstSalePrce));

        String taxRate = MerchandiseModelSelectListActivity.defaultSaleTaxRate;//默认销售税率
        // When tax is on, the tax is SaleAmt times the rate over 100, and the tax-inclusive price
        // is the price plus that share. For example, rate 13 on 30 gives 3.9, and on a price of 10
        // gives 11.3. Otherwise both stay empty, but TaxRate still carries the default rate.
        if(isOpenSaleTaxRate == 1){
            taxAmt = StringUtil.parseMoneyEdit("" + (StringUtil.strToDouble(saleAmt) * StringUtil.strToDouble(MerchandiseModelSelectListActivity.defaultSaleTaxRate) / 100), BaseActivity.MoneyDecimalDigits);//税额
            afterTaxAmt = StringUtil.parseMoneyEdit("" + (firstSalePrce + (StringUtil.strToDouble(MerchandiseModelSelectListActivity.defaultSaleTaxRate) * firstSalePrce / 100)), BaseActivity.MoneyDecimalDigits);//含税单价
        }
        if("1".equals(classType)) {
            // Template lines get an empty product code and low price, and a fixed "0" for
            // IsDecimal and CurStoreCount.
            Map<String, Object> saleProductMap = fullfillSaleMap(productImg, goodsCount, snManage, taxRate,
                    taxAmt, afterTaxAmt, "", productUnit, productName, productForm,
                    productId, saleAmt, salePrice, contactId, sobId,
                    productUnitName, "0", "0","", UnitRatio, propertyList, rate);
            if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
                SaleAddForMultiWarehouseActivity.listData.add(saleProductMap);
            } else {
                SaleAddActivity.listData.add(saleProductMap);
            }
        }

        return true;
    }

    /**
     * PTId is always empty, which makes addPackageItems treat these lines as single products. The
     * price goes into both RefPrice and SalePrice, and the warehouse comes from the current
     * fields.
     */
    public Map<String, Object> fullfillSaleMap(String ProductImg,
                                    String SaleCount,
                                    String SNManage, String TaxRate, String TaxAmt, String AfterTaxAmt,
                                    String ProductCode, String ProductUnit, String ProductName,
                                    String ProductForm, String ProductId, String SaleAmt,
                                    String SalePrice,String contactId,String sobId,
                                    String ProductUnitName, String isDecimal,
                                    String curStoreCount,String LowSalePrice, String UnitRatio,
                                    String PropertyList, String DiscountRate){
        Map<String, Object> saleProductMap = new HashMap<String, Object>();
        saleProductMap.put("ProductImg", ProductImg);
        saleProductMap.put("SNManage", SNManage);
        saleProductMap.put("RefPrice",SalePrice);
        saleProductMap.put("TaxRate",TaxRate);
        saleProductMap.put("TaxAmt",TaxAmt);
        saleProductMap.put("AfterTaxAmt",AfterTaxAmt);
        saleProductMap.put("ProductCode", ProductCode);
        saleProductMap.put("ProductUnitName", ProductUnitName);
        saleProductMap.put("ProductUnit", ProductUnit);
        saleProductMap.put("ProductName", ProductName);
        saleProductMap.put("ProductForm", ProductForm);
        saleProductMap.put("ProductId", ProductId);
        saleProductMap.put("PTId", "");
        saleProductMap.put("SaleAmt", SaleAmt);
        saleProductMap.put("SalePrice", SalePrice);
        saleProductMap.put("SaleCount", SaleCount);
        saleProductMap.put("IsDecimal", isDecimal);
        saleProductMap.put("ContactId", contactId);
        saleProductMap.put("SOBId", sobId);
        saleProductMap.put("CurStoreCount", curStoreCount);
        saleProductMap.put("WarehouseId", warehouseId);
        saleProductMap.put("WarehouseName", warehouseName);
        saleProductMap.put("CurStoreCount", curStoreCount);
        saleProductMap.put("UnitRatio",UnitRatio);
        if (isSaleType)
            saleProductMap.put("PriceType", "1");
        else
            saleProductMap.put("PriceType", "2");
        saleProductMap.put("LowSalePrice", LowSalePrice);
        saleProductMap.put("PropertyList",PropertyList);
        saleProductMap.put("DiscountRate", DiscountRate);

        return saleProductMap;
    }

    @Override
    public ArrayAdapter<Map<String,Object>> getListDataAdapter() {
        return new MerchandiseModelSelectListAdapter(this, this.listData);
    }

    @Override
    public void initListItemKey() {
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_ProductId);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTName);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTId);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_ProductUnit);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTPrice);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTCount);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_CurStoreCount);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_UnitName);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_ProductName);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTAmt);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_SalePrice);
        listItemKey.add(MerchandisePackageSelectListAdapter.PARAM_PTState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key clears the inherited perSelectedSerialIds before the default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            perSelectedSerialIds = null;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void setNoData(boolean isSearch) {
        if(isSearch){
            llNoDataRoot.setImageResource(R.drawable.no_package_data_img);
            findViewById(R.id.ll_search).setVisibility(View.GONE);
            findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.tips_text_1)).setText("您还没有任何商品模板");
            ((TextView)findViewById(R.id.tips_text_2)).setText("1、通过商品模板可以快速选择一组商品。");
            ((TextView)findViewById(R.id.tips_text_3)).setText("2、您可以在网页版软件管理商品模板。");

            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }

        if(isFirstLoad)
            isFirstLoad = false;
    }

    @Override
    public void onDestroy(){
        // Clears the static keyword so it does not carry into the next time this screen opens.
        SearchKey = "";
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        VdsAgent.onItemClick(this, adapterView, view, pos, id);
        // A PTState of 1 blocks the template with a toast, and nothing is added.
        if (1 == Integer.parseInt(listData.get(pos).get(MerchandiseModelSelectListAdapter.PARAM_PTState).toString())) {
            AndroidUtil.showToastMessage(this, "对不起，该模板中部分商品已停用。暂不能使用。", Toast.LENGTH_LONG);
            return;
        }

        // check is true, so a shortage can show the warning. addPackageItems may already have
        // called finish before the base handler runs.
        addPackageItems(listData.get(pos), true);
        super.onItemClick(adapterView, view, pos, id);
    }

    /**
     *
     * @param price
     *            价格
     * @param prodcutObj
     *            商品数据
     * @param unitId
     *            用于查询获取折扣率时，获取该价格的单位id
     * @return 折扣率
     */
    public String getDiscountRate(String price, JSONObject prodcutObj,String unitId) {
        // The reference price is SalePrice or PFPrice from the first UnitList entry whose UnitId
        // matches unitId, ignoring case. The rate is price over reference times 100, to 2
        // decimals, for example 8 against 10 gives "80.00". With no match the reference is "1".
        // Any exception returns "100.00".
        try {
            JSONArray unitList = prodcutObj.getJSONArray("UnitList");
            String strPrice = "1";
            for (int i = 0; i < unitList.length(); i++) {
                JSONObject unitObj = unitList.getJSONObject(i);
                if(unitObj.getString("UnitId").toLowerCase().equals(unitId.toLowerCase())){
                    strPrice = isSaleType ? unitObj.getString("SalePrice") : unitObj
                            .getString("PFPrice");
                    break;
                }
            }

            return DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(price, strPrice),100),2);
        } catch (Exception e) {
        }
        return "100.00";
    }
}
