/*
 * Product picker behind a sale order. It also serves a group-purchase entry (IsAddPT extra) and a
 * bargain-price activity (IsBarginPriceActivity extra). Products the user picks become maps in the
 * static selectedDataList, and the public static helpers add, update, find and remove those maps.
 * Product, count, unit, price and warehouse requests go through SaleAndStorageBusiness, and each
 * reply comes back to handle, which chooses its branch by action name. On save, the chosen maps
 * are copied into the static listData of the screen that matches the mode, and the screen finishes
 * with result 1. onDestroy clears the shared static state.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;
import com.obbedor.wise.seller.adapter.MerchandiseSaleOrderSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.promotion.AddPTActivity;
import com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandiseSaleOrderSelectList extends BaseListActivity implements OnClickListener{

    /**
     * Replaced by initViews on every onCreate, so it points at the business object of the most
     * recent instance of this screen.
     */
    public static SaleAndStorageBusiness saleAndStorageBusiness = null;
    /**
     * Search text sent to queryProduct after trimming. onCreate, the clear button and clearing the
     * field reset it to "". It gets the field's text only on an editor action or a scan result.
     */
    public static String searchKey = "";
    /**
     * One map per chosen product, built by submitDataPerProduct or copied from a package
     * selection. It stays null until the first add. A successful save and onDestroy set it back to
     * null. Lookups match an entry on ProductId and on the warehouse shown in titleBar.
     */
    public static List<Map<String, Object>> selectedDataList = null;
    /**
     * Index into listData of the row whose unit or price result is being handled in
     * onActivityResult. It is read here but not assigned in this class.
     */
    public static int position;
    /**
     * true means retail (零售), false means wholesale (批发). It decides whether SalePrice or PFPrice
     * is used as the reference price, and whether PriceType is "1" or "2".
     */
    public static boolean isSaleType = true;
    /**
     * Scratch value shared by submitDataPerProduct and updatePerProductFor. Each writes the line
     * amount here first and then reads it back for the tax figures.
     */
    private static String saleAmount;
    /**
     * Row view whose price field is filled when a unit or price selection result returns. It is
     * cleared after a price selection result and in onDestroy.
     */
    public static View priceEditingView = null;
    /**
     * Price source written into PriceType by updatePerProductFor when it is asked to change the
     * reference price. initParams sets "1" for retail and "2" for wholesale. handle sets "3" when
     * a recent price is used and "99" for client rank pricing.
     */
    public static String selectedPriceId = "1";
    public static Button saveBtn = null;
    /**
     * Maps ProductId to true once the server has returned more than one unit for that product.
     * Products with a single unit never get an entry.
     */
    public static Map<String,Boolean> productHasMoreUnit = new HashMap<String,Boolean>();
    /**
     * Static, so it would keep the previous instance's value if initViews did not reset it before
     * reading the IsAddPT extra.
     */
    private static boolean isAddPt = false;

    /**
     * Branch passed to the warehouse drop-down query. initParams copies it from the BranchId
     * extra.
     */
    public static String branchId = "";

    /**
     * Taken from the IsCheckSalePrice extra. When it is 1, entered prices are checked against
     * LowSalePrice in submitDataCheck and a warning toast is shown in submitDataPerProduct.
     */
    private static int checkSalePriceType = 0;
    /**
     * Static so that the static helpers can read the selected warehouse id. onDestroy nulls it
     * only if it belongs to the instance being destroyed.
     */
    private static TitleBarView titleBar = null;

    private EditText searchEdit;
    private LinearLayout searchLayout;
    private final int defaultPageSizeType = 0;

    /**
     * Request code for the class filter screen. A result under it sets classId and reloads the
     * list.
     */
    private final int requestCodeClassFilter = 2;

    /**
     * Request code for the price selection screen. Its result is applied only when resultCode is 3
     * and priceEditingView is set.
     */
    private final int requestCodeSelectPrice = 101;
    private SelectRank selectRank;
    private String sortByCreateDate;
    private String sortByProductCode;
    private String sortByProductName;
    /**
     * Sort fields filled from the SelectRank state array in rankBy. sortDesc starts as "desc", so
     * the first query before any rank change uses the sortDesc branch in query.
     */
    private String sortDesc = "desc";
    private boolean openSaleDetailDiscount;
    private String startDate = "";
    private String endDate = "";
    private String classId = "";
    private String defaultPriceId = "1";

    private String[] rankState;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Parallel lists handed together to setBtnRightThird, so title i must belong to action i.
     * initViews adds each title alongside its action to keep the indexes aligned.
     */
    private List<String> moreMenuTitles = new LinkedList<String>();
    private List<View.OnClickListener> moreMenuActions = new LinkedList<View.OnClickListener>();

    private boolean isBarginPrice = false;
    private String clientRank = "";
    /**
     * query sends a request only while this is true. Every load path sets it to true first, and
     * nothing in this class sets it back to false.
     */
    private boolean needReload = false;

    /**
     * Passed to the adapter as the starting discount rate.
     */
    private double defaultDiscountRate = 100;


    /**
     * Returns "true" when the value passes, or else the message to show. Type 0 checks the price
     * and type 1 checks the count. Both go through Validator first. Only a price that passes that
     * check then faces the low-price rule. productId, itemPosition and view do not affect the
     * result.
     */
    public static String submitDataCheck(String productId,int itemPosition,String price,String count,int type,View view,Map<String, Object> data){
        try{
            JSONArray array=new JSONArray();

            if(type == 0)
            {
                JSONObject param=new JSONObject();
                param.put(Validator.Param_Tip,"单价");//提示
                param.put(Validator.Param_MustInput, true);
                param.put(Validator.Param_Value, price);//需要校验的值
                param.put(Validator.Param_Type, 4);
                array.put(param);
            }
            if(type == 1)
            {
                JSONObject param=new JSONObject();
                param.put(Validator.Param_Tip,"数量");//提示
                param.put(Validator.Param_MustInput, true);
                param.put(Validator.Param_Value, count);//需要校验的值
                param.put(Validator.Param_Type, 16);
                array.put(param);

                // Only products whose IsDecimal is "0" get the extra rule carrying the
                // whole-number message. data must hold IsDecimal here, because toString is called
                // on it.
                if ("0".equals(data.get("IsDecimal").toString())) {
                    JSONObject param3=new JSONObject();
                    param3.put(Validator.Param_Tip,"数量");//提示
                    param3.put(Validator.Param_MustInput, true);
                    param3.put(Validator.Param_Value, count);//需要校验的值
                    param3.put(Validator.Param_Type, 6);
                    param3.put(Validator.Param_Msg, "该商品数量必须输入整数");
                    array.put(param3);
                }
            }

            // Validator answers with CanExecute. When that is false, its ErrorMsg goes back
            // unchanged to the caller instead of "true".
            JSONObject ret=Validator.validatorData(array);
            if(!ret.getBoolean(Validator.Param_CanExecute)){
                return ret.getString(Validator.Param_ErrorMsg);
            }

            // The floor check runs only for price edits and only when IsCheckSalePrice was 1.
            if(type == 0 && checkSalePriceType == 1)
            {
                String strCheckPrice = checkSalePrice(itemPosition,price,data);
                if(!strCheckPrice.equals("true"))
                {
                    return strCheckPrice;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return "true";
    }

    /**
     * Returns "true" or a message. A negative price is rejected before the floor is looked at. A
     * LowSalePrice of 0 or less turns the floor off. Example: price "8" with LowSalePrice "10"
     * returns "当前售价低于最低销售价", while price "8" with LowSalePrice "0" returns "true".
     */
    private static String checkSalePrice(int itemPosition,String price, Map<String, Object> data)
    {
        String retStr = "true";

        double inPrice = StringUtil.strToDouble(price);
        double lowPrice = StringUtil.strToDouble(data.get("LowSalePrice").toString());

        if(inPrice < 0)
        {
            retStr = "单价不能小于0！";
        }
        else if(lowPrice > 0 && inPrice < lowPrice){
            retStr = "当前售价低于最低销售价";
        }

        return retStr;
    }

    /**
     * Builds a new selection map from a list row and always appends it; it does not look for an
     * existing entry. SaleAmt is count times price: count "3" at price "12.5" gives 37.5. When
     * isOpenSaleTaxRate is 1, TaxAmt is amount times rate over 100 and AfterTaxAmt is amount plus
     * that. At rate "13" that gives 4.875 and 42.375, each formatted to MoneyDecimalDigits.
     * Otherwise both stay "".
     */
    public static void submitDataPerProduct(int type,String count,String price,Map<String, Object> data,String nearPrice,String discountRate){
        String contactId = UserLoginInfo.getInstances().getContactId();
        String sobId = UserLoginInfo.getInstances().getSobId();

        String productCode = BusiUtil.getValueFromMap(data, "ProductCode");
        String snManage = BusiUtil.getValueFromMap(data, "SNManage");
        String productUnit = BusiUtil.getValueFromMap(data, "ProductUnit");
        String productName = BusiUtil.getValueFromMap(data, "ProductName");
        String productId = BusiUtil.getValueFromMap(data, "ProductId");
        String productUnitName = BusiUtil.getValueFromMap(data, "ProductUnitName");
        String currentStoreCount = BusiUtil.getValueFromMap(data,"CurStoreCount");
        String lowSalePrice = BusiUtil.getValueFromMap(data,"LowSalePrice");
        String isDecimal = BusiUtil.getValueFromMap(data, "IsDecimal");
        String warehouseId = BusiUtil.getValueFromMap(data, "WarehouseId");
        String warehouseName = BusiUtil.getValueFromMap(data, "WarehouseName");
        String productForm = BusiUtil.getValueFromMap(data, "ProductForm");
        String propertyList = BusiUtil.getValueFromMap(data, "PropertyList");
        String productImg = BusiUtil.getValueFromMap(data, "ProductImg");

        String taxAmt="";
        String aftertaxAmt="";

        double lowPrice = StringUtil.strToDouble(lowSalePrice);
        double inPrice = StringUtil.strToDouble(price);

        // The static saleAmount is written here and then parsed back by the tax lines below, so
        // this step must come first.
        saleAmount = StringUtil.mul(StringUtil.strToDouble(count), inPrice) + "";

        String defaultTaxRate = MerchandiseSaleOrderSelectList.defaultSaleTaxRate;
        if(isOpenSaleTaxRate == 1) {
            taxAmt = StringUtil.parseMoneyEdit(
                    StringUtil.mul(
                            Double.parseDouble(MerchandiseSaleOrderSelectList.saleAmount),
                            StringUtil.div(
                                    StringUtil.strToDouble(defaultTaxRate)
                                    , 100)) + ""
                    , BaseActivity.MoneyDecimalDigits);
            aftertaxAmt = StringUtil.parseMoneyEdit(
                    StringUtil.add(
                            Double.parseDouble(MerchandiseSaleOrderSelectList.saleAmount),
                            Double.parseDouble(StringUtil.mul(
                                    Double.parseDouble(MerchandiseSaleOrderSelectList.saleAmount),
                                    StringUtil.div(
                                            StringUtil.strToDouble(defaultTaxRate)
                                            , 100)) + ""
                            )) + ""
                    , BaseActivity.MoneyDecimalDigits);
        }
        String PFPrice = BusiUtil.getValueFromMap(data, "PFPrice");
        String ProductSalePrice = BusiUtil.getValueFromMap(data, "ProductSalePrice");
        String refPrice;
		// RefPrice is the row's list price for the current mode. updatePerProductFor may replace
		// it later when a unit or price source changes.
		if(isSaleType)
			refPrice = ProductSalePrice;
		else
 			refPrice = PFPrice;
		
        // Created lazily because a save or onDestroy leaves the list null.
        if(selectedDataList==null)
            selectedDataList = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SNManage", snManage);
        map.put("RefPrice", refPrice);
        map.put("PFPrice", PFPrice);
        map.put("ProductSalePrice", ProductSalePrice);
        map.put("TaxRate", defaultTaxRate);//税率
        map.put("TaxAmt", taxAmt);//税额
        map.put("AfterTaxAmt", aftertaxAmt);//价税合计
        map.put("ProductCode", productCode);
        map.put("ProductUnitName", productUnitName);
        map.put("UnitName", productUnitName);
        map.put("ProductUnit", productUnit);
        map.put("ProductName", productName);
        map.put("ProductId", productId);//商品ID
        map.put("SaleAmt", saleAmount);
        map.put("SalePrice", price);
        map.put("SaleCount", count);
        map.put("IsDecimal", isDecimal);
        map.put("ContactId", contactId);
        map.put("SOBId", sobId);
        // A new entry starts at ratio "1". Unit results update the ratio on the listData row.
        map.put("UnitRatio", "1");
        map.put("CurStoreCount", currentStoreCount);
        map.put("LowSalePrice",lowSalePrice);
        map.put("WarehouseId", warehouseId);
        map.put("WarehouseName", warehouseName);
        map.put("PropertyList", propertyList);
        map.put("ProductForm", productForm);
        map.put("ProductImg", productImg);
        map.put("SpecialPrice", nearPrice);

        // OldPrice starts equal to SalePrice. A type 0 update in updatePerProductFor sets both to
        // the new price.
        map.put("OldPrice", price);

        // Group-purchase entries repeat the price, count and amount under the PT keys and the
        // product name under ProductNameForm.
        if (isAddPt) {
            map.put("PTPrice", price);
            map.put("PTCount", count);
            map.put("PTAmt", saleAmount);
            map.put("UnitName", productUnitName);
            map.put("ProductNameForm", productName);
            map.put("IsDecimal1", isDecimal);
        }


        if(data.containsKey("IsShelf"))
        {
            map.put("IsShelf",BusiUtil.getValueFromMap(data, "IsShelf"));
        }

        // Same codes as the retail and wholesale defaults that initParams puts in selectedPriceId.
        if (isSaleType) {
            map.put("PriceType", "1");
        } else {
            map.put("PriceType", "2");
        }

        selectedDataList.add(map);

        // In wholesale mode the warning compares the row's PFPrice, not the entered price, against
        // the floor. The entry has already been added when the toast appears.
        double saleSalePrice = (isSaleType?inPrice:StringUtil.strToDouble(PFPrice));

        if(checkSalePriceType == 1 && saleSalePrice < lowPrice)
        {
            AndroidUtil.showToastMessage(BaseActivity.baseAct,"当前售价低于最低销售价", Toast.LENGTH_LONG);
        }
    }

    /**
     * Finds the first entry with this ProductId and updates it, skipping entries of other
     * warehouses when multi-warehouse is on. It then returns, so at most one entry changes. Type 0
     * sets the price and type 1 sets the count. The amount and tax are then worked out again.
     * Example: newPrice "10", newQty null, stored SaleCount "4" and rate 6 give SaleAmt 40, TaxAmt
     * 2.4 and AfterTaxAmt 42.4, each formatted to MoneyDecimalDigits.
     */
    public static void updatePerProductFor(String productId,String newPrice,String newQty,
                                           int type,boolean isNeedChangeRefPrice,String oldPrice,String specialPrice){

        if(selectedDataList != null){

            for (int i = 0; i < selectedDataList.size(); i++) {
                String selectedProductId = selectedDataList.get(i).get("ProductId").toString();
                Map map=selectedDataList.get(i);
                if(productId.equals(selectedProductId)){
                    // With several warehouses the same product can be chosen once per warehouse,
                    // so only the entry of the warehouse shown in titleBar is changed.
                    if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !titleBar.getWarehouseId().equals(map.get("WarehouseId"))){
                        continue;
                    }
                    if(type == 0)
                    {
                        map.put("SalePrice", newPrice);
                        map.put("OldPrice", newPrice);
                    }
                    else if(type ==1)
                    {
                        map.put("SaleCount", newQty);
                    }

                    // A price-only update passes no quantity, so the stored count is used to work
                    // out the amount.
                    if(StringUtil.isStringEmpty(newQty)){
                        newQty=selectedDataList.get(i).get("SaleCount").toString();
                    }

                    // The amount always uses newPrice, so a caller updating the quantity must also
                    // pass the current price.
                    double saleAmt = StringUtil.mul(StringUtil.strToDouble(newQty),StringUtil.strToDouble(newPrice));

                    saleAmount = StringUtil.parseMoneyEdit(saleAmt + "",BaseActivity.MoneyDecimalDigits);
                    map.put("SaleAmt", saleAmount);

                    String taxRate = "";
                    String taxAmt = "";
                    String afterTaxAmt;
                    // When tax is off, TaxRate and TaxAmt are stored as "" and AfterTaxAmt equals
                    // SaleAmt. When tax is on, AfterTaxAmt is worked out from the unformatted
                    // amount.
                    if(isOpenSaleTaxRate == 1) {
                        taxRate = MerchandiseSaleOrderSelectList.defaultSaleTaxRate;
                        taxAmt = StringUtil.parseMoneyEdit(
                                StringUtil.mul(StringUtil.strToDouble(saleAmount),
                                        StringUtil.div(StringUtil.strToDouble(taxRate), 100)) + ""
                                , BaseActivity.MoneyDecimalDigits);
                        afterTaxAmt = StringUtil.parseMoneyEdit(
                                saleAmt
                                        + (StringUtil.strToDouble(taxRate) * saleAmt / 100) + ""
                                , BaseActivity.MoneyDecimalDigits);
                    } else {
                        afterTaxAmt = saleAmount;
                    }
                    map.put("TaxRate",taxRate);//税率
                    map.put("TaxAmt",taxAmt);//税额
                    map.put("AfterTaxAmt",afterTaxAmt);//价税合计

                    // An empty specialPrice keeps the entry's current SpecialPrice. The entry must
                    // already have that key, because toString is called on it.
                    if(StringUtil.isStringEmpty(specialPrice)){
                        specialPrice=selectedDataList.get(i).get("SpecialPrice").toString();
                    }
                    map.put("SpecialPrice",specialPrice);

                    // Only reference-price changes copy the current selectedPriceId into
                    // PriceType, so callers set selectedPriceId before calling with true.
                    if(isNeedChangeRefPrice){
                        map.put("PriceType", selectedPriceId);
                        map.put("RefPrice", oldPrice);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the selection map for this product in the current warehouse, or null. An entry
     * without a WarehouseId matches any warehouse. ProductId is compared with Object equals, so it
     * must be stored as a String to match.
     */
    public static Map<String,Object> isProductChecked(String productId){
        if(selectedDataList != null){
            for(int i=0;i<selectedDataList.size();i++)
            {
                if(selectedDataList.get(i).get("ProductId").equals(productId)
                        && (!selectedDataList.get(i).containsKey("WarehouseId") ||
                        selectedDataList.get(i).get("WarehouseId").toString().equals(titleBar.getWarehouseId())) )
                    return selectedDataList.get(i);
            }
        }
        return null;
    }

    /**
     * Removes the first entry that matches by the same rules as isProductChecked. It removes by
     * object and returns at once, so the loop index never moves past a removed element.
     */
    public static void removePerProductFor(String productId){
        if(selectedDataList != null){
            for(int i=0;i<selectedDataList.size();i++){
                Map map=selectedDataList.get(i);
                if(map.get("ProductId").toString().equals(productId) &&
                        (!selectedDataList.get(i).containsKey("WarehouseId") || selectedDataList.get(i).get("WarehouseId").toString().equals(titleBar.getWarehouseId()) ) ){
                    selectedDataList.remove(map);
                    return;
                }
            }
        }
    }

    /**
     * Sets DiscountRate on the first entry with this ProductId, whatever its warehouse.
     * selectedDataList must not be null when this is called, or the loop throws.
     */
    public void updateDiscountDate(String productId,String discountRate){
        for (Map<String,Object> productMap : selectedDataList){
            if(productMap.get("ProductId").equals(productId)){
                productMap.put("DiscountRate",discountRate);
                break;
            }
        }
    }

    /**
     * The discount flag is read before super.onCreate and initViews. getListDataAdapter later
     * passes it to the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        openSaleDetailDiscount = getIntent().getBooleanExtra("IsOpenSaleDetailDiscount" , false);
        searchKey = "";
        super.onCreate(savedInstanceState);

        // Order matters: initParams chooses selectedPriceId from isSaleType, which initViews reads
        // from the intent.
        initViews();
        initParams();

        // Offline, the product count is asked for first, and handleProductCount decides whether to
        // load. Online, the list loads at once, unless multi-warehouse is on outside the
        // group-purchase and bargain modes. In that case the warehouse reply triggers the load.
        if(!BusiUtil.isOnlinePattern()){
            try {
                saleAndStorageBusiness.queryProductCount();//查询该公司有多少商品，数量超过上限时提示
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            needReload = true;
            if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || isAddPt || isBarginPrice){
                query();
            }
         }

        // The warehouse reply in handle sets the title bar warehouse mode and reloads the list,
        // which stamps the rows with that warehouse.
        if(this.getIntent().getBooleanExtra("ForMultiWarehouse", false)) {
            try {
                saleAndStorageBusiness.queryWareHouseDropDownList(MerchandiseSaleOrderSelectList.branchId,1,Integer.MAX_VALUE,UserLoginInfo.getInstances().getUserId(),"0");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        BaseListActivity.isRunReloadOnce = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    public boolean getIsBarginPrice() {
        return isBarginPrice;
    }

    public boolean getIsAddPt() {
        return isAddPt;
    }

    /**
     * Reads the mode extras and builds the title bar buttons, the more menu, sorting, search and
     * scan controls. It also sets the static titleBar and saveBtn that other methods use.
     */
    private void initViews(){
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        searchEdit=(EditText) findViewById(R.id.search_key);
        saveBtn=(Button) findViewById(R.id.btnSave);

        // The mode flags depend only on whether the extras are present; their values are ignored.
        isAddPt = false;
        if(getIntent().hasExtra("IsAddPT")){
            isAddPt = true;
        }
        if(getIntent().hasExtra("StartDate")){
            startDate = getIntent().getStringExtra("StartDate");
            endDate = getIntent().getStringExtra("EndDate");
        }
        if(getIntent().hasExtra("IsBarginPriceActivity")){
            isBarginPrice = true;
        }

        titleBar.setTitle("选择商品");

        // For product type 2 the hint lists the extra searchable fields.
        if(2 == BusiUtil.getProductType())
            searchEdit.setHint("商品名称、编号、条形码、规格、备注");

        saveBtn.setVisibility(View.VISIBLE);

        // The add button needs add/edit permission on menu 140101. It is hidden in the
        // group-purchase and bargain modes.
        if (BusiUtil.getPermByMenuId("140101",BusiUtil.PERM_ADD_EDIT) && !isBarginPrice && !isAddPt){

            titleBar.setBtnRightFirst(R.drawable.title_add_btn, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddMerchandise();
                }
            },"新增商品");
        }

        if(!isBarginPrice && !isAddPt){
            if (isSaleType) {
                titleBar.setTitle("选择商品(零售)");
            } else {
                titleBar.setTitle("选择商品(批发)");
            }
        }

        // Product type 51 gets no package entry in the more menu. A package result comes back as
        // request 1000 with result code 1.
        if(BusiUtil.getProductType() != 51){
            //商品套餐
            moreMenuActions.add(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    titleBar.popupWindow.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("Type","4");
                    // OweState is 1 when the screen is not for multi-warehouse, when negative
                    // stock is allowed, or when no warehouse is chosen. Otherwise it is 0.
                    intent.putExtra("OweState", !MerchandiseSaleOrderSelectList.this.getIntent().getBooleanExtra("ForMultiWarehouse", false)
                            || UserLoginInfo.getInstances().getIsAllowNegativeInventory()
                            || !StringUtil.isStringNotEmpty(titleBar.getWarehouseId()) ? 1 : 0);
					intent.putExtra("WarehouseName",titleBar.getWarehouseName());
					intent.putExtra("WarehouseId",titleBar.getWarehouseId());
                    intent.putExtra("IsOpenSaleDetailDiscount",openSaleDetailDiscount);
                    intent.setAction(WiseActions.MerchandisePackageSelectList_Action);
                    startActivityForResult(intent, 1000);
                }
            });
            moreMenuTitles.add("商品套餐");
        }

        //商品模板
        if (!isAddPt && !isBarginPrice){
            // A template result with result code 1 (request 1001) makes this screen finish at once
            // with result 1002.
            moreMenuActions.add(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("IsSaleType", isSaleType);
                    if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                        intent.putExtra("IsMultiWarehouse", true);
                    }
                    intent.setAction("com.obbedor.wise.seller.order.action.ProductModelSelectList");
                    startActivityForResult(intent,1001);
                }
            });
            moreMenuTitles.add("商品模板");
        }

        //按分类筛选
        moreMenuTitles.add("按分类筛选");
        // The class filter entry appears in every mode and sends the current classId so the filter
        // screen can show it.
        moreMenuActions.add(new OnClickListener() {
            @Override
            public void onClick(View v) {

                titleBar.popupWindow.dismiss();
                Intent intent = new Intent();
                intent.putExtra("ClassId",classId);
                intent.putExtra("ClassType",WiseActions.MerchandiseList_Action);
                intent.setAction(WiseActions.ProductClassList_Action);
                startActivityForResult(intent, requestCodeClassFilter);
            }
        });

        titleBar.setBtnRightThird(R.drawable.title_more_btn, moreMenuActions, moreMenuTitles, "更多");

        // Back clears the package cache and serial id cache and finishes without a result.
        // Selections stay in selectedDataList until onDestroy.
        titleBar.btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtil.hideSoftInputFromWindow(MerchandiseSaleOrderSelectList.this);

                //将之前的缓存数据置空
                MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
                BaseActivity.perSelectedSerialIds = null;
                finish();
            }
        });

        // The save, clear and scan buttons share onClick, which switches on the view id.
        saveBtn.setOnClickListener(MerchandiseSaleOrderSelectList.this);

        findViewById(R.id.btn_clear_search).setOnClickListener(MerchandiseSaleOrderSelectList.this);
        findViewById(R.id.btn_bar).setOnClickListener(MerchandiseSaleOrderSelectList.this);

        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setAddStatesFromChildren(true);

        selectRank = (SelectRank) findViewById(R.id.select_rank);
        // State slots 0 to 3 go to sortDesc, create date, product code and product name. query
        // reads those slots differently depending on product type.
        selectRank.setrank(new SelectRank.Rank() {
            @Override
            public void rankBy() {
                rankState = selectRank.getstate();
                sortDesc = rankState[0];
                sortByProductCode = rankState[2];
                sortByCreateDate = rankState[1];
                sortByProductName = rankState[3];

                needReload = true;
                reLoad();
            }
        });

        // Which rank buttons are hidden depends on product type and offline mode. The smart-sort
        // preference is stored per user under a key ending in the upper-cased user id.
        if (BusiUtil.getProductType() != 2) {

            if (!BusiUtil.isOnlinePattern()) {
                selectRank.setViewGone(0);
                selectRank.setViewGone(3);
            }

            selectRank.setIsIntelligentSort("SaleOrderSelectRank", BusiUtil.getSharedPreferencesValue(this, "SaleOrderSelectRank" + UserLoginInfo.getInstances().getUserId().toUpperCase(), 0));
        } else {
            if (!BusiUtil.isOnlinePattern())
                selectRank.setViewGone(2);
            selectRank.setViewGone(3);
        }
        // Swaps the rank bar for the search box and opens the keyboard. iv_rank does the reverse
        // and reloads.
        findViewById(R.id.ll_search_rank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRank.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                AndroidUtil.showSoftInputFromWindow(MerchandiseSaleOrderSelectList.this);
            }
        });
        findViewById(R.id.iv_rank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRank.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);

                needReload = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                reLoad();
            }
        });

        // Clearing the field resets searchKey but does not reload. Typing only shows the clear
        // button, and the search starts from the editor action.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(StringUtil.isStringEmpty(searchEdit.getText().toString())){
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    searchKey = "";
                }else{
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO)) {
                    needReload = true;
                    // isSearching blocks a second reload until handle clears it after a successful
                    // ACT_QueryProduct reply.
                    if (!isSearching) {
                        isSearching = true;
                        searchKey = searchEdit.getText().toString();
                        reLoad();
                    }
                }
                // Returning false lets the keyboard's own handling of the action go on.
                return false;
            }
        });

    }

    /**
     * The page size is set here, so the first query asks for PageMinSize rows.
     */
    private void initParams(){
        nowPageSize = APPConstants.PageMinSize;
        checkSalePriceType = getIntent().getIntExtra("IsCheckSalePrice", 0);
        branchId =  getIntent().getStringExtra("BranchId");

        // Default price source codes: "1" for retail and "2" for wholesale, the same as PriceType
        // in submitDataPerProduct.
        if(isSaleType)
            selectedPriceId = "1";
        else
            selectedPriceId = "2";
    }

    /**
     * Results are handled in this order: package (1000), template (1001), barcode result code 222,
     * then, when requestCode is not 0 or the result is not OK, class filter, unit (111) and price
     * selection. Only an OK result from request 0 reaches the scanner branch at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1000 && resultCode == 1){
            if (MerchandisePackageSelectListActivity.selectedSavePackgeDataList != null) {
                if (selectedDataList == null) {
                    selectedDataList = new ArrayList<Map<String, Object>>();
                } else {
                    // Entries that carry PTId are removed before the package list is added again,
                    // so choosing packages again replaces the old ones. i-- keeps the loop on the
                    // element that moved into the freed slot.
                    for(int i = 0; i<selectedDataList.size();i++){
                        if(selectedDataList.get(i).containsKey("PTId")){
                            selectedDataList.remove(i);
                            i--;
                        }
                    }
                }

                for (int i = 0; i < MerchandisePackageSelectListActivity.selectedSavePackgeDataList.size(); i++) {
                    selectedDataList.add(MerchandisePackageSelectListActivity.selectedSavePackgeDataList.get(i));
                }
                // selectedDataList is never null at this point, so the label always shows its
                // size: 3 entries give "确认选择(3种)".
                int selectedCount = selectedDataList == null ? 0 : selectedDataList.size();

                saveBtn.setText("确认选择" + "(" + selectedCount + "种)");
            }
        }else if(requestCode == 1001 && resultCode == 1){
            // Template choices finish this screen with 1002 and skip the data handling below.
            setResult(1002);
            finish();
            return;
        }

        if(data != null){
            // Result code 222 is checked before any request code, so any screen returning it with
            // data starts a barcode search.
            if(resultCode == 222){
                String barcode = data.getStringExtra("Barcode");
                searchEdit.setText(barcode);
                searchKey = searchEdit.getText().toString();
                reLoad();
            }else if (requestCode != 0 || resultCode != RESULT_OK)
    		{
				// A class filter result replaces classId, possibly with null, and reloads from the
				// first page.
				if(requestCode == requestCodeClassFilter)
				{
					classId = data.getStringExtra("ClassId");
					reLoad();
				}
				else if(111 == requestCode)
                {
                    //商品单位
                    String unitId = data.getStringExtra("UnitId");
                    String unitName = data.getStringExtra("UnitName");
                    String isDecimal = data.getStringExtra("IsDecimal");
                    String lowSalePrice = data.getStringExtra("LowerPrice");
                    //主单位为1
                    String unitRatio = "1";
                    //非主单位获取unitRatio的值
                    if(!"1".equals(data.getStringExtra("IsMainUnit")))
                    {
                        // A main unit (IsMainUnit "1") keeps ratio "1". Any other unit takes the
                        // UnitRatio extra.
                        unitRatio = data.getStringExtra("UnitRatio");
                    }

                    listData.get(position).put(MerchandiseSaleOrderSelectListAdapter.PARAM_OldSaleUnitName, unitName);
                    listData.get(position).put("ProductUnit", unitId);
                    listData.get(position).put("IsDecimal", isDecimal);
                    listData.get(position).put("LowSalePrice", lowSalePrice);
                    listData.get(position).put("UnitRatio", unitRatio);
                    listData.get(position).put("UpdateAmount", true);

                    String price = "";
                    String defaultPriceId = "1";
                    // disPrice prefers SpecialPrice and falls back to SalePrice. It becomes the
                    // entry's SpecialPrice unless it is empty.
                    String disPrice = data.hasExtra("SpecialPrice") ? data.getStringExtra("SpecialPrice")
                            : data.getStringExtra("SalePrice");

                    // Price choice: NearPrice wins and sets code "3". Otherwise the mode's list
                    // price is used only with the matching permission. Without permission, price
                    // stays "" and the code "1". Example: wholesale, no NearPrice, PF permission,
                    // PFPrice "20" gives price "20" and code "2".
                    if(data.hasExtra("NearPrice")){
                        price = data.getStringExtra("NearPrice");
                        defaultPriceId = "3";
                    }else{
                        if(isSaleType){//零售
                            if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
                                price = data.getStringExtra("SalePrice");
                            }
                        }else{//批发
                            if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
                                price = data.getStringExtra("PFPrice");
                                defaultPriceId = "2";
                            }
                        }
                    }

                    // oldPrice is the unit's list price for the mode, taken without checking
                    // permission, and becomes RefPrice.
                    String oldPrice = "";
                    if(isSaleType){//零售
                        oldPrice = data.getStringExtra("SalePrice");
                    }else{//批发
                        oldPrice =  data.getStringExtra("PFPrice");
                    }

                    selectedPriceId = defaultPriceId;

                    int selectSize = selectedDataList.size();
                    // Copies the new unit onto the matching entry in the current warehouse. With
                    // multi-warehouse on, every entry checked must hold WarehouseId.
                    for(int i=0;i<selectSize;i++){
                        Map<String,Object> map = selectedDataList.get(i);
                        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !map.get("WarehouseId").equals(titleBar.getWarehouseId()) ){
                            continue;
                        }

                        if(map.get("ProductId").toString().equals(listData.get(position).get("ProductId").toString())){
                            selectedDataList.get(i).put("ProductUnit", unitId);
                            selectedDataList.get(i).put("ProductUnitName", unitName);
                            selectedDataList.get(i).put("RefPrice", oldPrice);
                            break;
                        }
                    }

                    ((EditText)priceEditingView.findViewById(R.id.price)).setText(StringUtil.parseMoneyEdit(price,BaseActivity.MoneyDecimalDigits));
                    // priceEditingView must be set before the unit screen returns.
                    // updatePerProductFor then writes PriceType from the selectedPriceId chosen
                    // above.
                    updatePerProductFor(listData.get(position).get("ProductId").toString(),
                            StringUtil.parseMoneyEdit(price,BaseActivity.MoneyDecimalDigits), null, 0, true, oldPrice, disPrice);

                    adapter.notifyDataSetChanged();
                    return;
                }
                else if(requestCodeSelectPrice == requestCode && resultCode == 3 && priceEditingView != null) {

                    // SeletcedId is read under that exact key. In bargain mode the chosen price
                    // goes into old_price, and the bargain field supplies the special price.
                    selectedPriceId = data.getStringExtra("SeletcedId");
                    String selectePrice = data.getStringExtra("Price");
                    String oldPrice = data.getStringExtra("RefPrice");

                    EditText amountEdit = (EditText) priceEditingView.findViewById(R.id.amount);
                    EditText priceEdit = (EditText) priceEditingView.findViewById(R.id.price);
                    if(isBarginPrice){
                        priceEdit = (EditText) priceEditingView.findViewById(R.id.old_price);
                    }

                    priceEdit.setText(selectePrice);

                    String disPrice = ((EditText) priceEditingView.findViewById(R.id.bargin_price)).getText().toString();
                    updatePerProductFor(listData.get(position).get("ProductId").toString(),
                            priceEdit.getText().toString(), amountEdit.getText().toString(), 0, true, oldPrice,disPrice);
                    priceEditingView = null;
                }
            }
			else
            {
                // Result from the scanner started with request code 0. The scanned text becomes
                // the search key.
                String gunString = data.getStringExtra("SCAN_RESULT");
                searchEdit.setText(gunString);
                searchKey = searchEdit.getText().toString();
                reLoad();
            }
        }
    }

    @Override
    public void query() {
        // Without needReload this sends nothing and also skips super.query.
        if(needReload){
            try {
                String contactId = UserLoginInfo.getInstances().getContactId();
                String sobId = UserLoginInfo.getInstances().getSobId();

                String sortKey = "";
                String sortType = "";
                String clientName = "";
                if (getIntent().hasExtra("ClientName")){
                    clientName = getIntent().getStringExtra("ClientName");
                }
                // For product types other than 2, a non-empty sortDesc sends sortPFPrice "1" with
                // no sortKey. For type 2 the same three slots map to CreateDate, ProductCode and
                // ProductName. Example: type 2 with state ["", "asc", "", ""] sends sortKey
                // ProductCode and sortType "asc".
                String sortPFPrice = "0";
                if(BusiUtil.getProductType() != 2) {
                    if (StringUtil.isStringNotEmpty(sortDesc)) {
                        sortPFPrice = "1";
                    } else if (StringUtil.isStringNotEmpty(sortByCreateDate)) {
                        sortKey = "CreateDate";
                        sortType = sortByCreateDate;
                    } else if (StringUtil.isStringNotEmpty(sortByProductCode)) {
                        sortKey = "ProductCode";
                        sortType = sortByProductCode;
                    } else if (StringUtil.isStringNotEmpty(sortByProductName)) {
                        sortKey = "ProductName";
                        sortType = sortByProductName;
                    }
                } else {
                    if (StringUtil.isStringNotEmpty(sortDesc)) {
                        sortKey = "CreateDate";
                        sortType = sortDesc;
                    } else if (StringUtil.isStringNotEmpty(sortByCreateDate)) {
                        sortKey = "ProductCode";
                        sortType = sortByCreateDate;
                    } else if (StringUtil.isStringNotEmpty(sortByProductCode)) {
                        sortKey = "ProductName";
                        sortType = sortByProductCode;
                    }
                }
                // Sends the current page index, the trimmed key, the class filter and the title
                // bar warehouse id, which is empty when none is chosen.
                saleAndStorageBusiness.queryProduct(isAddPt, searchKey.trim(), classId, "0", contactId, sobId, curPageIndex, APPConstants.PageMinSize,titleBar.getWarehouseId(),sortKey,sortType,clientName,sortPFPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.query();
        }
    }

    /**
     * The gray-release layout has ll_no_product, which setNoData and the timeout retry show or
     * hide only in that mode.
     */
    @Override
    public int getLayout() {
        if(BusiUtil.isGrayReleased()) {
            return R.layout.gray_merchandise_list;
        } else {
            return R.layout.merchandise_list;
        }
    }

    /**
     * Stores the number in the reply's data field into the inherited state field.
     */
    public void getSOBState(BusinessData busiData) throws JSONException {
        state = busiData.getData().getInt(BusinessData.PARAM_DATA);
    }

    /**
     * Every business reply arrives here. Successful replies branch on action name. A failed
     * ACT_QueryProduct with the timeout code offers a retry. Other failures show the server
     * message. A JSONException from any branch is printed, and the rest of that branch is skipped.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void handle(Object busiObj, MessageType mesType) {

        try {
            if (busiObj instanceof BusinessData) {
                final BusinessData busiData = (BusinessData) busiObj;
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if ("SaleAndStorageBusiness.ACT_QueryProduct".equals(busiData.getActionName())) {
                        //查看商品分页查询事件
                        addData(busiData, "");
                        // Clearing isSearching lets the next editor action start a search. Moving
                        // focus to request_focus takes it away from the search field.
                        isSearching = false;
                        findViewById(R.id.request_focus).requestFocus();

                        // Each loaded page is stamped with the title bar warehouse, so rows added
                        // later carry the current WarehouseId.
                        if(getIntent().getBooleanExtra("ForMultiWarehouse", false)){
                            updateWarehouseInfo();
                        }
                    } else if (SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())) {
                        getSOBState(busiData);
                    }else if ("ACT_Bill_QueryProductCount".equals(busiData.getActionName())) {
                        handleProductCount(busiData);
                    }else if ("ACT_queryProductNearPriceAndUnitByClient".equals(busiData.getActionName())){//查询商品的最近售价
                        // The reply carries Position, ProductId and UnitList, and may carry Unit
                        // and Price. The updates below assume the product just added is the last
                        // entry of selectedDataList.
                        JSONObject tempJson = busiData.getData().getJSONObject("Data");
                        int pos = tempJson.getInt("Position");
                        String productId=tempJson.getString("ProductId");
                        // The view is built fresh from the adapter. In this branch it only decides
                        // whether prices are applied.
                        View view2=adapter.getView(pos, null, null);
                        JSONArray unitList=tempJson.getJSONArray("UnitList");
                        String nearPrice = "";
                        int size=selectedDataList.size();
                        int lastPosition=size-1;

                        // A client rank of 1, 2 or 3, with rank prices on and permission, sets
                        // code "99". A recent price below can change it to "3".
                        if(("1".equals(clientRank)||"2".equals(clientRank)||"3".equals(clientRank))
                                && UserLoginInfo.getInstances().isOpenClientRankPrice()
                                && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
                            selectedPriceId = "99";
                        }

                        String unitId="";
                        // With no Unit in the reply, only the unit list is stored, and only if the
                        // newest entry is this product.
                        if(!tempJson.has("Unit")){
                            if(selectedDataList.get(lastPosition).get("ProductId").toString().equals(productId))
                                selectedDataList.get(lastPosition).put("UnitList", unitList.toString());
                        }else{
                            //近期价格查询成功
                            unitId=tempJson.getString("Unit");
                            // A recent price counts only with Price present and at least one of
                            // the three price permissions.
                            if(tempJson.has("Price") && (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice) || BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)  || BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice))  ){
                                nearPrice = tempJson.getString("Price");
                                selectedPriceId = "3";
                            }
                            if(view2!=null){
                                if(StringUtil.isStringNotEmpty(nearPrice)){
                                    // 仅读取价格字段，缺少时抛出异常
                                    if(isSaleType){
                                        if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                                            tempJson.getString("SalePrice");
                                        }
                                    }else{
                                        if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                                            tempJson.getString("PFPrice");
                                        }
                                    }

                                    // Applies the recent price. RefPrice becomes that unit's list
                                    // price from findUnitPrice.
                                    updatePerProductFor(productId, StringUtil.parseMoneyEdit(nearPrice,BaseActivity.MoneyDecimalDigits), null, 0, true, findUnitPrice(unitList,unitId),"");
                                }else{
                                    // With no recent price, the list price for the mode is applied
                                    // when permitted. Otherwise "" is passed as the price.
                                    if(isSaleType){
                                        if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                                            nearPrice = tempJson.getString("SalePrice");
                                        }
                                    }else{
                                        if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                                            nearPrice = tempJson.getString("PFPrice");
                                        }
                                    }

                                    updatePerProductFor(productId,StringUtil.parseMoneyEdit(nearPrice,BaseActivity.MoneyDecimalDigits),null,0,true,findUnitPrice(unitList, unitId),"");
                                }

                            }
                        }

                        // Only multi-unit products outside bargain mode get the unit switch. The
                        // listData row takes the returned unit's name, floor and ratio. The newest
                        // entry, if it is this product, gets the unit, name and RefPrice.
                        if(unitList.length()>1 && !isBarginPrice){
                            if(StringUtil.isStringNotEmpty(unitId)){

                                Map newestSelection = selectedDataList.get(lastPosition);
                                if( newestSelection.get("ProductId").toString().toLowerCase().equals(productId.toLowerCase()) ){
                                    newestSelection.put("UnitList", unitList.toString());
                                }

                                int len=unitList.length();

                                for(int i=0;i<len;i++){
                                    if(unitId.toLowerCase().equals(unitList.getJSONObject(i).getString("UnitId").toLowerCase()))	{
                                        listData.get(pos).put("ProductUnit", unitId);
                                        listData.get(pos).put(MerchandiseSaleOrderSelectListAdapter.PARAM_OldSaleUnitName, unitList.getJSONObject(i).getString("UnitName"));
                                        listData.get(pos).put("LowSalePrice", unitList.getJSONObject(i).getString("LowerPrice"));
                                        listData.get(pos).put("UnitRatio", unitList.getJSONObject(i).getString("UnitRatio"));

                                        Map newestSelectionForUnit = selectedDataList.get(lastPosition);
                                        if( newestSelectionForUnit.get("ProductId").toString().toLowerCase().equals(productId.toLowerCase()) ){
                                            selectedDataList.get(lastPosition).put("ProductUnit", unitId);
                                            String pfPrice;
                                            // The wholesale price follows the client rank
                                            // (PFPrice1 to 3), and a recent price replaces it.
                                            // SalePrice takes this value in both modes. Example:
                                            // rank "2" with no recent price gives SalePrice equal
                                            // to the unit's PFPrice2.
                                            if("1".equals(clientRank)){
                                                pfPrice=unitList.getJSONObject(i).getString("PFPrice1");
                                            } else if("2".equals(clientRank)){
                                                pfPrice=unitList.getJSONObject(i).getString("PFPrice2");
                                            } else if("3".equals(clientRank)){
                                                pfPrice=unitList.getJSONObject(i).getString("PFPrice3");
                                            } else {
                                                pfPrice=unitList.getJSONObject(i).getString("PFPrice");
                                            }
                                            if(StringUtil.isStringNotEmpty(nearPrice)){
                                                pfPrice=nearPrice;
                                            }
                                            if(isSaleType)
                                                listData.get(pos).put("ProductSalePrice", unitList.getJSONObject(i).getString("SalePrice"));
                                            else
                                                listData.get(pos).put("PFPrice", unitList.getJSONObject(i).getString("PFPrice"));
                                            selectedDataList.get(lastPosition).put("ProductUnitName", unitList.getJSONObject(i).getString("UnitName"));
                                            selectedDataList.get(lastPosition).put("RefPrice",(isSaleType?unitList.getJSONObject(i).getString("SalePrice"):unitList.getJSONObject(i).getString("PFPrice")) );
                                            newestSelectionForUnit.put("SalePrice", pfPrice);
                                        }
                                        break;
                                    }
                                }
                            }
                            // The product is marked multi-unit even when no Unit came back.
                            productHasMoreUnit.put(productId, true);
                        }
                        adapter.notifyDataSetChanged();
                    } else if ("ACT_QueryNearSpecialPriceByProductId".equals(busiData.getActionName())){//查询商品的最近一次议价
                        // Last bargain price: the main unit's NearSpecialPrice if
                        // HasNearSpecialPrice is true, otherwise its SalePrice. It is shown in the
                        // bargain field of a freshly built row view.
                        JSONObject tempJson = busiData.getData().getJSONObject("Data");
                        int pos = tempJson.getInt("Position");
                        String nearPrice = "";
                        String productId=tempJson.getString("ProductId");
                        View view2=adapter.getView(pos, null, null);
                        JSONArray unitList=tempJson.getJSONArray("UnitList");

                        for(int i=0;i<unitList.length();i++){
                            if(unitList.getJSONObject(i).getString("IsMainUnit").equals("1")) {
                                if(unitList.getJSONObject(i).getBoolean("HasNearSpecialPrice"))
                                    nearPrice = unitList.getJSONObject(i).getString("NearSpecialPrice");
                                else
                                    nearPrice = unitList.getJSONObject(i).getString("SalePrice");
                            }
                        }
                        ((EditText) view2.findViewById(R.id.bargin_price)).setText(StringUtil.parseMoneyEdit(nearPrice, BaseActivity.MoneyDecimalDigits));

                        // Every entry with this ProductId, compared without case and across all
                        // warehouses, gets the special price and the unit list.
                        for(int i=0;i<selectedDataList.size();i++){
                            if(selectedDataList.get(i).get("ProductId").toString().toLowerCase().equals(productId.toLowerCase())){
                                selectedDataList.get(i).put("SpecialPrice", nearPrice);
                                selectedDataList.get(i).put("UnitList", unitList.toString());
                            }
                        }
                        if(unitList.length()>1){
                            productHasMoreUnit.put(productId, true);
                        }
                        adapter.notifyDataSetChanged();
                    } else if ("ACT_QueryCurrentActivityCount".equals(busiData.getActionName())) {
                        // Reply to the bargain-mode save. Products listed here are already in
                        // another bargain activity in the same period, per the toast.
                        JSONObject dataJSonObj = busiData.getData().getJSONObject("Data");
                        JSONArray productList = dataJSonObj.getJSONArray("ActivityProductList");

                        // An empty list means every entry goes over unchanged.
                        // BarginPriceAddOrderActivity.listData was already created by
                        // saveSelectedProducts before the request.
                        if(productList.length() <= 0){
                            if(BarginPriceAddOrderActivity.listData == null){
                                BarginPriceAddOrderActivity.listData = new ArrayList<Map<String,Object>>();
                            }
                            for(int i = 0; i < selectedDataList.size();i++){
                                BarginPriceAddOrderActivity.addProductInforToListData(selectedDataList.get(i));
                            }
                        }else{
                            // An entry is dropped only when both ProductId and ProductUnit match,
                            // ignoring case, so other units of the same product stay.
                            for(int i = 0;i<productList.length();i++){
                                String productId = productList.getJSONObject(i).get("ProductId").toString();
                                String productUnit = productList.getJSONObject(i).get("ProductUnit").toString();
                                for(int j = 0; j < selectedDataList.size();j++){
                                    if(selectedDataList.get(j).get("ProductId").toString().toLowerCase().equals(productId.toLowerCase()) &&
                                            selectedDataList.get(j).get("ProductUnit").toString().toLowerCase().equals(productUnit.toLowerCase())){
                                        selectedDataList.remove(j);
                                        AndroidUtil.showToastMessage(BaseActivity.baseAct, "已为您自动过滤参与了同一时段内其他特价活动的同一单位商品", Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            for(int i = 0; i < selectedDataList.size();i++){
                                BarginPriceAddOrderActivity.addProductInforToListData(selectedDataList.get(i));
                            }
                        }
                        // Like the other save paths, this clears the selection and finishes with
                        // result 1.
                        selectedDataList = null;
                        setResult(1);
                        finish();
                    }else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())){

                        // Each warehouse becomes a Name/ID row. A last "预订" row with an empty ID
                        // is always appended, so the picker always offers it.
                        JSONArray warehouseList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);

                        List<Map<String, Object>> wslistData = new ArrayList<>();
                        for(int i=0;i<warehouseList.length();i++){
                            JSONObject obj = warehouseList.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            map.put("Name", obj.getString("WarehouseName"));
                            map.put("ID", obj.getString("WarehouseId"));
                            map.put("isDestine", false);
                            wslistData.add(map);
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("Name", "预订");
                        map.put("ID", "");
                        map.put("isDestine", true);
                        wslistData.add(map);

                        // With no warehouses, "预订" with an empty id is preselected and the list
                        // reloads.
                        if(warehouseList.length() == 0){
                            titleBar.setWarehouseSelectMode(wslistData, "预订", "", new TitleBarView.WarehouseSelectListViewInterface() {
                                @Override
                                public void onItemClick() {
                                    // Choosing a real warehouse reloads from the server. Choosing
                                    // "预订" clears per-warehouse stock and stamps the rows locally
                                    // without a request.
                                    if(StringUtil.isStringNotEmpty(titleBar.getWarehouseId()))
                                        reLoad();
                                    else {
                                        for(Map<String, Object> temp:listData){
                                            temp.remove("SingleWarehouseStoreCount");
                                            temp.put("WarehouseName", "预订");
                                            temp.put("WarehouseId", "");
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }, "返回");
                            reLoad();
                        }else
                        if(warehouseList.getJSONObject(0).has("DefaultWarehouse"))    {
                            // The first element's DefaultWarehouse becomes the preselected
                            // warehouse, and the list then loads for it.
                            titleBar.setWarehouseSelectMode(wslistData
                                    , warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName")
                                    , warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId"), new TitleBarView.WarehouseSelectListViewInterface() {
                                                @Override
                                                public void onItemClick() {

                                                    if(StringUtil.isStringNotEmpty(titleBar.getWarehouseId()))
                                                        reLoad();
                                                    else {
                                                        for(Map<String, Object> temp:listData){
                                                            temp.remove("SingleWarehouseStoreCount");
                                                            temp.put("WarehouseName", "预订");
                                                            temp.put("WarehouseId", "");
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                    , "返回");
                            reLoad();
                        }
                    }
                } else if ("SaleAndStorageBusiness.ACT_QueryProduct".equals(busiData.getActionName())
                        && BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))) {
                    // Retry shows the list area again, hides the empty views, and refreshes
                    // through onRefresh.
                    confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPullDownView.setVisibility(View.VISIBLE);
                            llNoDataRoot.setVisibility(View.GONE);
                            if(BusiUtil.isGrayReleased()) {
                                findViewById(R.id.ll_no_product).setVisibility(View.GONE);
                            }
                            onRefresh();
                        }
                    }, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    // Any other failure shows the server's RP_Message in a dialog.
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the mode's list price (SalePrice or PFPrice) of the unit whose UnitId matches unitId
     * ignoring case, or "" when none matches. An element that fails to parse is printed and
     * skipped.
     */
    private String findUnitPrice(JSONArray unitList, String unitId) {
        int len = unitList.length();
        String price = "";
        for (int j = 0; j < len; j++) {
            try {
                JSONObject tmpJson = unitList.getJSONObject(j);
                if (BusiUtil.getValue(tmpJson, "UnitId").toLowerCase().equals(unitId.toLowerCase())) {
                    if (MerchandiseSaleOrderSelectList.isSaleType) {
                        price = BusiUtil.getValue(tmpJson, "SalePrice");//零售价
                    } else {
                        price = BusiUtil.getValue(tmpJson, "PFPrice");//批发价
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return price;
    }

    /**
     * Stamps every listed row with the title bar warehouse id and name.
     */
    private void updateWarehouseInfo() {
        for(Map<String, Object> temp:listData){
            if(StringUtil.isStringEmpty(titleBar.getWarehouseId())){
                if(temp.containsKey("SingleWarehouseStoreCount")){
                    temp.remove("SingleWarehouseStoreCount");
                }
            }else{
                // With a warehouse chosen, the row's CurStoreCount is copied as the
                // single-warehouse stock. Without one, that key is removed. Each row must hold
                // CurStoreCount.
                temp.put("SingleWarehouseStoreCount", temp.get("CurStoreCount").toString());
            }
            temp.put("WarehouseId", titleBar.getWarehouseId());
            temp.put("WarehouseName", titleBar.getWarehouseName());
        }
    }

    /**
     * Offline start-up step. Over the product limit, the list is not loaded and the user is
     * steered to search. Otherwise the list loads as in online mode, unless multi-warehouse is on,
     * where the warehouse reply reloads.
     */
    private void handleProductCount(BusinessData busiData) {
        try {
            if(busiData.getData().getInt("Data") > APPConstants.maxProductCount){
                findViewById(R.id.large_tip).setVisibility(View.VISIBLE);

                searchEdit.requestFocus();
                // Opens the keyboard 600 ms later from the timer thread. The task cancels its
                // timer after this single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) searchEdit.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(searchEdit, 0);
                        timer.cancel();
                    }
                }, 600);

                searchLayout.setVisibility(View.VISIBLE);
                selectRank.setVisibility(View.GONE);
            }else{
                needReload = true;
                if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                    query();
                }
            }

            // Multi-warehouse screens still ask for the warehouse list after the count check.
            if(this.getIntent().getBooleanExtra("ForMultiWarehouse", false)) {
                try {
                    saleAndStorageBusiness.queryWareHouseDropDownList(MerchandiseSaleOrderSelectList.branchId,1,Integer.MAX_VALUE,UserLoginInfo.getInstances().getUserId(),"0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * clientRank is set here from the ClientRank extra, and handle's rank pricing reads it later.
     * If the extra is absent it stays null, and the literal-first equals calls match no rank.
     */
    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {

        String contactName = this.getIntent().getStringExtra("ContactName");
        clientRank = this.getIntent().getStringExtra("ClientRank");

        return new MerchandiseSaleOrderSelectListAdapter(this, listData,contactName,clientRank,defaultDiscountRate,openSaleDetailDiscount);
    }

    /**
     * Field names registered with the base list for each product record. The price, unit, floor,
     * stock and shelf fields read in this class come from these keys.
     */
    @Override
    public void initListItemKey() {
        listItemKey.add("ProductId");
        listItemKey.add("ProductCode");
        listItemKey.add("ProductName");
        listItemKey.add("ProductUnit");
        listItemKey.add("ProductUnitName");
        listItemKey.add("CurStoreCount");
        listItemKey.add("ProductCostPrice");
        listItemKey.add("ProductSalePrice");
        listItemKey.add("ProductForm");
        listItemKey.add("StrPropertyValue");
        listItemKey.add("AvgCostPriceStr");
        listItemKey.add("InitStockAmt");
        listItemKey.add("InitStockCount");
        listItemKey.add("IsDecimal");
        listItemKey.add("LowSalePrice");
        listItemKey.add("LowStockCount");
        listItemKey.add("PropertyList");
        listItemKey.add("ProductImg");
        listItemKey.add("PFPrice");
        listItemKey.add("BarCode");
        listItemKey.add("ProductRemark");
        listItemKey.add("SNManage");
        listItemKey.add("LowerStock");
        listItemKey.add("HighStock");
        listItemKey.add("IsShelf");
        listItemKey.add("PFPrice1");
        listItemKey.add("PFPrice2");
        listItemKey.add("PFPrice3");
    }

    /**
     * large_tip is always hidden at the end, so a loaded result removes the over-limit hint.
     */
    @Override
    public void setNoData(boolean isNoData) {
        if(isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
            if(BusiUtil.isGrayReleased()) {
                findViewById(R.id.ll_no_product).setVisibility(View.VISIBLE);
            }
        }
        else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
            if(BusiUtil.isGrayReleased()) {
                findViewById(R.id.ll_no_product).setVisibility(View.GONE);
            }
        }


        if(findViewById(R.id.large_tip)!=null){
            findViewById(R.id.large_tip).setVisibility(View.GONE);
        }
    }

    private void startAddMerchandise(){
        Intent intent  = new Intent();
        // Product type 51 uses the commodity add screen. Other types start the add action without
        // waiting for a result.
        if(BusiUtil.getProductType() == 51){
            OrderCommodityInfoActivity.startActivityForAdd(MerchandiseSaleOrderSelectList.this);
        }else{
            intent.setAction(WiseActions.AddMerchandise_Action);
            startActivity(intent);
        }
    }

    /**
     * Checks that a selection exists and that every count is above 0. It then hands the entries to
     * the screen for the current mode. Multi-warehouse takes priority over the group-purchase and
     * bargain extras.
     */
    private void saveSelectedProducts() {
        if (selectedDataList == null || selectedDataList.size() <= 0){
            AndroidUtil.showToastMessage(this, "请选择商品", Toast.LENGTH_LONG);
            return;
        }

        // Only the first entry with a count of 0 or less is reported, in an alert. Nothing is
        // copied then.
        String checkProductCount = checkProdCount();
        if(!checkProductCount.equals("true")){//检查选择的商品数量值
            alert(checkProductCount);
        }else {
            if(this.getIntent().getBooleanExtra("ForMultiWarehouse", false)) {
                if (SaleOrderAddForMultiWarehouseActivity.listData == null) {
                    SaleOrderAddForMultiWarehouseActivity.listData = new ArrayList<Map<String, Object>>();
                }
                for (int i = 0; i < selectedDataList.size(); i++) {
                    SaleOrderAddForMultiWarehouseActivity.addProductInforToListData(selectedDataList.get(i));
                }
            }else{
                if (this.getIntent().hasExtra("IsAddPT")) {
                    if (AddPTActivity.listData == null) {
                        AddPTActivity.listData = new ArrayList<Map<String, Object>>();
                    }
                    for (int i = 0; i < selectedDataList.size(); i++) {
                        AddPTActivity.addProductInforToListData(selectedDataList.get(i));
                    }
                } else if(this.getIntent().hasExtra("IsBarginPriceActivity")) {

                    if(BarginPriceAddOrderActivity.listData == null){
                        BarginPriceAddOrderActivity.listData = new ArrayList<Map<String,Object>>();
                    }

                    String productId = "";
                    for(int i = 0; i < selectedDataList.size(); i++){
                        // Builds a quoted id list for the activity query. Ids A and B give
                        // "'A','B'" once the trailing comma is cut.
                        productId += "'" + selectedDataList.get(i).get("ProductId").toString() + "',";
                    }

                    if(StringUtil.isStringNotEmpty(productId)){
                        productId = productId.substring(0, productId.length() - 1);
                    }

                    try {
                        saleAndStorageBusiness.queryCurrentProductActivityCount(productId, startDate, endDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The bargain path returns here. The activity reply in handle filters, copies,
                    // clears and finishes.
                    return;
                } else {
                    if (SaleOrderAdd.listData == null) {
                        SaleOrderAdd.listData = new ArrayList<Map<String, Object>>();
                    }
                    for (int i = 0; i < selectedDataList.size(); i++) {
                        SaleOrderAdd.addProductInfoToListData(selectedDataList.get(i));
                    }
                }
            }
            // Cleared before finishing so the next screen starts with no selection.
            selectedDataList = null;
            setResult(1);
            finish();
        }
    }

    /**
     * Returns "true" when the list is empty or every SaleCount is above 0. Otherwise it returns
     * the message for the first failing entry, for example "苹果商品数量必须大于0" for a count of "0". Every
     * entry must hold ProductName and SaleCount.
     */
    public String checkProdCount() {

        if (selectedDataList == null || selectedDataList.size() == 0) {
            return "true";
        }

        String strRetMsg = "";

        for (int i = 0; i < selectedDataList.size(); i++) {
            Map<String, Object> m = selectedDataList.get(i);
            String productName = m.get("ProductName").toString();
            double saleCount = StringUtil
                    .strToDouble(m.get("SaleCount").toString());

            // A count of exactly 0 fails as well as a negative one.
            if (saleCount <= 0) {
                strRetMsg = productName + "商品" + "数量必须大于0";
                break;
            }
        }

        if (StringUtil.isStringEmpty(strRetMsg))
            return "true";
        else
            return strRetMsg;
    }
    @Override
    public void onDestroy() {
        selectedDataList = null;
        MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
        // Static views are nulled only when they belong to this instance, so a newer instance's
        // views stay in place.
        if (titleBar != null && titleBar.getContext() == this) {
            titleBar = null;
        }
        if (saveBtn != null && saveBtn.getContext() == this) {
            saveBtn = null;
        }
        if (priceEditingView != null && priceEditingView.getContext() == this) {
            priceEditingView = null;
        }
        super.onDestroy();
    }

    /**
     * Save, clear and scan share this handler. The scan starts with request code 0, and its result
     * reaches onActivityResult as a search.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnSave :
                saveSelectedProducts();
                break;
            // Clearing the search reloads with an empty key, using the current sort, class and
            // warehouse.
            case R.id.btn_clear_search:
                searchEdit.setText("");
                searchKey = "";
                reLoad();
                break;
            case R.id.btn_bar :
                // Searchkey asks the scanner for search use. The result comes back with result
                // code 222 or as SCAN_RESULT under request 0.
                Intent mIntent = new Intent(WiseActions.Scan_Action);
                mIntent.putExtra("Searchkey", true);
                mIntent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
                startActivityForResult(mIntent, 0);
                break;
            default:
                break;
        }
    }
}
