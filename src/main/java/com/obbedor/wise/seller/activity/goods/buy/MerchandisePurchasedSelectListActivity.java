/*
 * Shows a paged product list from which the user picks items for a purchase bill or a sale-return
 * bill, and keeps the picks in the static selectedDataList. The list adapter calls the static
 * helpers for each row: submitDataPerProduct appends an entry, updatePerProductFor recomputes it,
 * removePerProductFor drops it and isProductChecked finds it. Entries are matched by ProductId
 * and, under multi-warehouse mode, by WarehouseId as well. The static className, taken from the
 * intent, decides whether entries use the Buy* keys with purchase tax or the Return* keys with
 * sale tax. Product queries go through SaleAndStorageBusiness and their answers arrive in handle,
 * which fills listData or patches units and prices. submitSelected copies the picks into the
 * calling screen's static listData and finishes, and onDestroy clears the shared list.
 */
package com.obbedor.wise.seller.activity.goods.buy;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.adapter.MerchandisePurchasedSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchandisePurchasedSelectListActivity extends BaseListActivity
{

			/**
			 * Static so the static helpers and query share one instance; initViews replaces it on
			 * each opening, and onCreate uses it offline before any list load.
			 */
			public static SaleAndStorageBusiness saleAndStorageBusiness = null;
			/**
			 * Fully qualified class name of the calling screen, from the "class" extra; every
			 * branch between purchase and sale-return handling compares against it.
			 */
			public static String className = "";
	/**
	 * Static search text, reset in onCreate; only an editor action, a scan, a barcode result or a
	 * barcode extra sets it, and query trims it.
	 */
	public static String SearchKey = "";
	/**
	 * Current warehouse; rows and selected entries compare their WarehouseId against it in
	 * multi-warehouse mode, and the warehouse picker overwrites it.
	 */
	public static String warehouseId = "";

	/**
	 * Its label is rewritten with the number of selected entries whenever that count changes
	 * outside the adapter.
	 */
	public static Button saveBtn = null; // 保存
	/**
	 * Null until the first pick; submitSelected and onDestroy reset it to null, and the package
	 * result can replace it wholesale.
	 */
	public static List<Map<String, Object>> selectedDataList = null;// 存放选中的数据
	public String billCodeSave = "";//报单单号
	public String product_state = "";
	public String warehouseName = "";
	public String branchName = "";
	CommonBusiness commonBusiness = null;
	/**
	 * Row product consulted by onRestart to undo a sale-return pick when serial editing returns
	 * nothing; cleared there after use.
	 */
	public static String productId = "";
	/**
	 * Row view that was open for serial editing; the title-bar buttons null it so a later
	 * onRestart does not act on a stale row.
	 */
	public static View editingView = null;
	/**
	 * Index into listData of the row being edited; onActivityResult and onRestart read listData at
	 * this index.
	 */
	public static int position; // 正在编辑的商品的所在位置
	/**
	 * buyAmt is overwritten by each submit or update call, so it only holds the last computed
	 * amount.
	 */
	public static String buyCount, buyPrice, buyAmt;
	private String logTag = "MerchandisePurchasedSelectListActivity";
	/**
	 * Any value other than 1 is treated as ordinary sale; 1 selects wholesale prices and PriceType
	 * "2".
	 */
	public static int saleType = 0;//销售类型，0 - 普通销售，1 - 批发销售 
	/**
	 * Written into an entry's PriceType only when a price is chosen from the price picker;
	 * initViews sets "3" for non-return callers, "1" or "2" for returns.
	 */
	public static String selectedPriceId = "1"; // 用于保存选择价格的id
	/**
	 * Row whose price picker or unit picker is open; the results for request codes 101 and 111
	 * read their fields from it.
	 */
	public static View priceEditingView = null;
	/**
	 * Set when serial-number editing starts; onRestart applies the returned serials once and
	 * resets it.
	 */
	public static boolean isEditSn = false;
	/**
	 * Menu id passed to the permission check that decides whether the add-product button is shown.
	 */
	private String menuId = "140101";
	/**
	 * Default "desc" makes the first branch in query win, so the first load sorts by CreateDate
	 * descending.
	 */
	private String sortOrder = "desc";//降序
	private String sortCode ;
	private String sortName;
	private String sortPrice;
	/**
	 * Product class filter, empty for all classes; set from the class-picker result and sent with
	 * each query.
	 */
	private String classId = "";
	private TitleBarView titleBar = null;
	
	private LinearLayout searchLayout;
	public EditText et_key;
	private SelectRank rankView;
	/**
	 * Filled from the rank view: index 0 feeds sortOrder, 1 sortCode, 2 sortName, 3 sortPrice.
	 */
	private String [] rankStates ;
	/**
	 * query loads nothing while this is false; nothing in this class sets it back to false once
	 * true.
	 */
	private boolean needReload = false;
	/**
	 * Passed unchanged to the adapter.
	 */
	private double maxRate = 100.0;
	/**
	 * Static and overwritten only when the intent carries BranchId, so otherwise a value from an
	 * earlier opening remains.
	 */
	public static String branchId = "";

	/**
	 * ProductId to true for products whose supplier unit list has more than one unit; set in
	 * handle and never removed here.
	 */
	public static Map<String, Boolean> productHasMoreUnit = new HashMap<String, Boolean>();
	
	
	/**
	 * 如果当前商品是带序列号商品，点击商品添加序列号后，返回时，进行该商品数量操作时，会影响所添加的序列号顺序，此处保存的是上次的打开序列号的商品的索引的顺序
	 */
	private static int lastSelectedIndex = 0;

	/**
	 * Read from the intent before base setup and passed to the adapter and to the package picker.
	 */
	private boolean openSaleDetailDiscount = false;
	
	/**
     * 批量选择商品(商品单一仓库适用)
     * 
     * @param position
     * @param pirce
     * @param count
     * @param prodData
     */
    public static void submitDataPerProduct(int position, String pirce,
	    String count, Map<String, Object> prodData) {
	// Each of these adapter keys must be present in prodData, because toString on a missing value
	// throws NullPointerException.
	String sn_manage = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_SN_MANAGE).toString();
	String product_unit = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnit).toString();
	String product_code = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductCode).toString();
	String product_name = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductName).toString();
	String id = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductId).toString();
	String product_unit_name = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnitName).toString();
	String isDecimal = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_IsDecimal).toString();
	String curCount = prodData.get(MerchandisePurchasedSelectListAdapter.PARAM_CurStoreCount).toString();
	String wareHourseId = BusiUtil.getValueFromMap(prodData, "WarehouseId");
	String wareHourseName = BusiUtil.getValueFromMap(prodData, "WarehouseName");
	String productForm = BusiUtil.getValueFromMap(prodData,MerchandisePurchasedSelectListAdapter.PARAM_ProductForm).toString();
	String salePrice = "";
	String propertyList = BusiUtil.getValueFromMap(prodData,"PropertyList").toString();
	String taxRate = "0";
	String taxAmt = "0";
	String afterTaxAmt = "";
	String priceType = BusiUtil.getValueFromMap(prodData, "PriceType");	
	String discountRate = BusiUtil.getValueFromMap(prodData, "DiscountRate");	
	// Line amount is unit price times count, then formatted to MoneyDecimalDigits; price "12.5"
	// and count "4" give total 50.0.
	double total = StringUtil.strToDouble(pirce)* StringUtil.strToDouble(count);
	buyAmt = StringUtil.parseMoneyEdit(total+"", MoneyDecimalDigits);
	// Sale returns use the sale tax switch and also record a reference sale price; every other
	// caller uses the purchase tax switch.
	if(SaleReturnAddActivity.class.getName().equals(className))
	{	
    	if(isOpenSaleTaxRate == 1){ //启用销售税率
    		taxRate = defaultSaleTaxRate;
    		// taxAmt uses the formatted buyAmt and afterTaxAmt the unrounded total; at rate "13"
    		// and total 50 they come to 6.5 and 56.5.
    		taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
    		afterTaxAmt = StringUtil.parseMoneyEdit((total+(StringUtil.strToDouble(taxRate)*total)/100)+"",MoneyDecimalDigits);
    	}else{
    		// With tax off, taxRate and taxAmt keep their initial "0" and the tax-inclusive amount
    		// equals the line amount.
    		afterTaxAmt = buyAmt;
    	}
    	
		// Ordinary sale takes the product sale price as reference; wholesale (saleType 1) takes
		// the wholesale price key instead.
		if (saleType != 1) {
			salePrice = BusiUtil.getValueFromMap(prodData,MerchandiseSaleSelectListAdapter.PARAM_ProductSalePrice);
		} else {
			/**
			 * 批发价（多套价格）
			 */
			salePrice = BusiUtil.getValueFromMap(prodData,MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
		}
	}else{
    	if(isOpenPurchaseTaxRate ==1){//启用进货税率
    		taxRate = defaultPurchaseTaxRate;
    		taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
    		afterTaxAmt = StringUtil.parseMoneyEdit((total+(StringUtil.strToDouble(taxRate)*total)/100)+"",MoneyDecimalDigits);
    	}else{
    		afterTaxAmt = buyAmt;
    	}
    }
	
	Map<String, Object> purchaseProductInfo = null;
	
	// Lazily created so the first pick after a reset has a list to append to.
	if(selectedDataList == null)
	    selectedDataList = new ArrayList<Map<String, Object>>();
	
	// Purchase add and purchase detail callers get a purchase-shaped entry, sale returns a
	// return-shaped one; any other caller appends nothing.
	if(PurchasedAddActivity.class.getName().equals(className) || PurchasedDetailActivity.class.getName().equals(className))
	{
		purchaseProductInfo = setPurchasedMap(curCount, sn_manage, taxRate, taxAmt, afterTaxAmt, product_code, product_unit, product_name, id, buyAmt, pirce, count, product_unit_name, isDecimal, productForm, propertyList);
		selectedDataList.add(purchaseProductInfo);
	}else if(SaleReturnAddActivity.class.getName().equals(className)){
			    purchaseProductInfo = fullfillSaleReturnMap(salePrice, sn_manage, taxRate, taxAmt, afterTaxAmt, product_code, product_unit, product_name, id, buyAmt, pirce, count, product_unit_name, isDecimal, curCount, wareHourseId, wareHourseName,productForm,propertyList,priceType,discountRate);
			    selectedDataList.add(purchaseProductInfo);
	}
	// Points at the entry just appended; saveSnListToSelected and the supplier price branch of
	// handle both patch the last entry, so the newest pick must be at the end.
	lastSelectedIndex = selectedDataList.size() - 1;
    }
    /**
     * Builds a purchase entry with the key names that updatePerProductFor, checkAllSnAndProdCount
     * and the unit-change result later read and rewrite.
     */
    public static Map<String, Object> setPurchasedMap(String curCount,String sn_manage,String taxRate,String taxAmt,String afterTaxAmt,String product_code,String product_unit,String product_name,String id,String buyAmt2,String buyPrice2,String buyCount2,String product_unit_name,String isDecimal,String productForm, String propertyList)
    {
    	Map<String, Object> purchaseInfo = new HashMap<String, Object>();
    	purchaseInfo.put("SNManage", sn_manage);
    	purchaseInfo.put("TaxRate", taxRate);
    	purchaseInfo.put("TaxAmt", taxAmt);
    	purchaseInfo.put("AfterTaxAmt", afterTaxAmt);
		purchaseInfo.put("ProductCode", product_code);
		
		purchaseInfo.put("ProductUnitName", product_unit_name);
		purchaseInfo.put("ProductUnit", product_unit);
		purchaseInfo.put("ProductName", product_name);
		purchaseInfo.put("ProductId", id);
		purchaseInfo.put("BuyAmt", buyAmt2);
		purchaseInfo.put("BuyPrice", buyPrice2);//进货价
		// Every new entry starts in the base unit with ratio "1" and PriceType "1"; the
		// unit-change result and the supplier price response rewrite these.
		purchaseInfo.put("UnitRatio", "1");
		purchaseInfo.put("BuyCount", buyCount2);
		purchaseInfo.put("IsDecimal", isDecimal);
		purchaseInfo.put("CurStoreCount", curCount);
		purchaseInfo.put("PriceType", "1");
		purchaseInfo.put("PropertyList", propertyList);
		purchaseInfo.put("ProductForm", productForm);
    	return purchaseInfo;
    }
   /**
    * 返回退货需要用到的Map中所有的key
    */
    public static Map<String,Object> fullfillSaleReturnMap(String salePrice,String sn_manage,String taxRate,String taxAmt,String afterTaxAmt,String product_code,String product_unit,String product_name,String id,String buyAmt2,String buyPrice2,String buyCount2,String product_unit_name,String isDecimal,String curCount,String wareHourseId,String wareHourseName,String productForm,String propertyList,String pricetype,String discountRate)
    {
    	Map<String, Object> salereturnInfo = new HashMap<String, Object>();
    	// RefPrice carries the retail or wholesale sale price chosen by the caller; the amount,
    	// price and count go under Return* keys rather than Buy* keys.
    	salereturnInfo.put("RefPrice", salePrice);
    	salereturnInfo.put("SNManage", sn_manage);
    	salereturnInfo.put("TaxRate", taxRate);
    	salereturnInfo.put("TaxAmt", taxAmt);
    	salereturnInfo.put("AfterTaxAmt", afterTaxAmt);
    	salereturnInfo.put("ProductCode", product_code);
		salereturnInfo.put("ProductUnitName", product_unit_name);
		salereturnInfo.put("ProductUnit", product_unit);
		salereturnInfo.put("ProductName", product_name);
		salereturnInfo.put("ProductId", id);
		salereturnInfo.put("ReturnAmt", buyAmt2);
		salereturnInfo.put("ReturnPrice", buyPrice2);
		salereturnInfo.put("ReturnCount", buyCount2);
		salereturnInfo.put("IsDecimal", isDecimal);
		salereturnInfo.put("CurStoreCount", curCount);
		salereturnInfo.put("UnitRatio", "1");
		// SaleId starts empty and the creating user is the logged-in user at the time the entry is
		// built.
		salereturnInfo.put("SaleId", "");
		salereturnInfo.put("CreateUserId", UserLoginInfo.getInstances().getUserId());
		salereturnInfo.put("ReturnRemark", "");
		salereturnInfo.put("WarehouseId", wareHourseId);
		salereturnInfo.put("WarehouseName", wareHourseName);
		salereturnInfo.put("ProductForm", productForm);
		salereturnInfo.put("PropertyList", propertyList);
		salereturnInfo.put("DiscountRate", discountRate);
		// An empty incoming price type falls back on saleType: "1" for ordinary sale, "2" for
		// wholesale; a non-empty one is kept as given.
		if(StringUtil.isStringEmpty(pricetype)){
			
			if(saleType != 1)
				salereturnInfo.put("PriceType", "1");//零售
			else 
				salereturnInfo.put("PriceType", "2");//批发
		}
		else{
			salereturnInfo.put("PriceType", pricetype);
		}
		
    	return salereturnInfo;
    }
    /**
     * 取消批量所对应的选中的商品(商品单一仓库适用)
     * 
     * @param currentObjectId
     */
    public static void removePerProductFor(String currentObjectId) {
	// A null list means nothing was picked, so the loop is skipped.
	boolean couldrunRemove = false;
	int size = 0;
	if (selectedDataList != null) {
	    size = selectedDataList.size();
	    couldrunRemove = true;
	}
	if (couldrunRemove) {
	    Map<String, Object> temp = null;
	    // At most one entry is removed and the loop stops right after, so shifting indices never
	    // skip an element.
	    for (int i = 0; i < size; i++) {
		temp = selectedDataList.get(i);
		if (temp.get("ProductId").toString().equals(currentObjectId)) {
		    //多仓库启用 判断当前点击位置的仓库ID和 选中仓库ID是否一致
		    if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || !selectedDataList.get(i).containsKey("WarehouseId") || selectedDataList.get(i).get("WarehouseId").toString().equals(warehouseId)){
			    selectedDataList.remove(temp);
				break;
		    }
		}
	    }
	}
    }
    /**
     * 更新dataLists中的对应数据
     * 
     */
    public static void updatePerProductFor(String currentObjectId, String count, String price, int flag,boolean isChange) {
	// couldrunUpdata guards against a null list; only the first matching entry is changed.
	boolean couldrunUpdata = false;
	boolean isSaleReturn;
	int size = 0;
	String taxRate;
	String taxAmt ;
	String afterTaxAmt;
	if (selectedDataList != null) {
	    size = selectedDataList.size();
	    couldrunUpdata = true;
	}
	if (couldrunUpdata) {
	    for (int i = 0; i < size; i++) {
		if (selectedDataList.get(i).get("ProductId").toString().equals(currentObjectId)) {
		    if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || !selectedDataList.get(i).containsKey("WarehouseId") || warehouseId.equals(selectedDataList.get(i).get("WarehouseId").toString())) {
		    // flag 0 stores the new price, flag 1 the new count; any other flag changes neither
		    // and only recomputes amount and tax.
		    if (flag == 0) {
				// 说明点击的是price 改变的是价格，数量不变
				isSaleReturn = SaleReturnAddActivity.class.getName().equals(className);
			    if(isSaleReturn)//退货单时
			    {	
		    		selectedDataList.get(i).put("ReturnPrice", price);
			    }
			    else//其他单时
			    { 
			    	selectedDataList.get(i).put("BuyPrice", price);
			    }
		    }
			 else if (flag == 1) { // 说明点击的是数量改变的是数量 金额 价格不变
				
				isSaleReturn = SaleReturnAddActivity.class.getName().equals(className);
			    if(isSaleReturn)
			    {	
		    		selectedDataList.get(i).put("ReturnCount", count);
			    }
			    else
			    { 
			    	selectedDataList.get(i).put("BuyCount", count);
			    }
			}
			
			// Here the amount is kept unformatted; count "3" at price "2.5" stores "7.5" under
			// ReturnAmt or BuyAmt.
			double total = StringUtil.strToDouble(count)* StringUtil.strToDouble(price);
			buyAmt = total+"";
			
			isSaleReturn = SaleReturnAddActivity.class.getName().equals(className);
			
		    if(isSaleReturn)
		    {	
		    	selectedDataList.get(i).put("ReturnAmt", buyAmt);
		    }
		    else
		    { 
		    	selectedDataList.get(i).put("BuyAmt", buyAmt);
		    }
		    
		    // Tax is recomputed from the new amount with the same formulas as
		    // submitDataPerProduct; with tax off, rate and tax amount become empty strings rather
		    // than "0".
		    if(isSaleReturn){
		    	if(isOpenSaleTaxRate ==1){//启用销售税率
		    		taxRate = defaultSaleTaxRate;
		    		taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
		    		afterTaxAmt = StringUtil.parseMoneyEdit((total+(StringUtil.strToDouble(taxRate)*total)/100)+"",MoneyDecimalDigits);
		    	}else{
		    		afterTaxAmt = buyAmt;
		    		taxRate = "";
		    		taxAmt = "";
		    	}
		    }else{
		    	if(isOpenPurchaseTaxRate ==1){//启用进货税率
		    		taxRate = defaultPurchaseTaxRate;
		    		taxAmt = StringUtil.parseMoneyEdit(StringUtil.strToDouble(buyAmt)*StringUtil.strToDouble(taxRate)/100+"",MoneyDecimalDigits);
		    		afterTaxAmt = StringUtil.parseMoneyEdit((total+(StringUtil.strToDouble(taxRate)*total)/100)+"",MoneyDecimalDigits);
		    	}else{
		    		afterTaxAmt = buyAmt;
		    		taxRate = "";
		    		taxAmt = "";
		    	}
		    }
		    selectedDataList.get(i).put("TaxRate", taxRate);// 税率
		    selectedDataList.get(i).put("TaxAmt", taxAmt);// 税额
		    selectedDataList.get(i).put("AfterTaxAmt", afterTaxAmt);// 价税合计
		    // isChange is true only from the price-picker result, so only a picked price rewrites
		    // PriceType.
		    if(isChange){
		    	selectedDataList.get(i).put("PriceType", selectedPriceId);
		    }
		    break;
		}
		    }
	    }
	}
    }

    /**
     * 完善提交执行方法 用于 ：提交时统一验证 根据flag判断是验证数量还是验证价格
     */
    public static String submitDataCheck(String obj, int arg1, String price,
	    String count, int flag, View view, int pos, Map<String, Object> data) {
	// Builds one validation rule for the price (flag 0) or one or two for the count (flag 1) and
	// lets Validator decide; any other flag sends an empty rule list.
	try {
	    JSONArray arr = new JSONArray();
	    if (flag == 0) {
		arr.put((new JSONObject()).put(Validator.Param_Tip, "\u5355\u4ef7")
			.put(Validator.Param_MustInput, true)
			.put(Validator.Param_Value, price)
			.put(Validator.Param_Type, 4));
	    }
	    if (flag == 1) {
		arr.put((new JSONObject()).put(Validator.Param_Tip, "\u6570\u91cf")
				.put(Validator.Param_MustInput, true)
				.put(Validator.Param_Value, count)
				.put(Validator.Param_Type, 16));

		//商品不允许小数时，数量必须为整数
		if("0".equals(data.get(MerchandisePurchasedSelectListAdapter.PARAM_IsDecimal).toString())) {
		    // A second count rule of type 6 with its own message is added only when the product
		    // disallows decimals, that is when IsDecimal is "0".
		    arr.put((new JSONObject())
				    .put(Validator.Param_Tip, "\u6570\u91cf")
				    .put(Validator.Param_MustInput, true)
				    .put(Validator.Param_Value, count)
				    .put(Validator.Param_Type, 6)
				    .put(Validator.Param_Msg,
						    "\u8be5\u5546\u54c1\u6570\u91cf\u5fc5\u987b\u8f93\u5165\u6574\u6570"));
		}
	    }
	    // Returns the validator's error text when it refuses, otherwise the string "true", which
	    // callers compare against.
	    JSONObject checkData = Validator.validatorData(arr);
	    if (!checkData.getBoolean(Validator.Param_CanExecute)) {
		return checkData.getString(Validator.Param_ErrorMsg);
	    } else {
		return "true";
	    }
	} catch (Exception e) {
	}
	// Any exception while building or reading the rules, including a missing IsDecimal value, ends
	// here and is reported as "true".
	return "true";
    }

    /**
     * 点击checkBox时 判断当前选中的商品是否已经做过 选择
     * 
     */
    public static Map<String, Object> isProductChecked(String currentProductId) {
	// Returns the stored entry itself, not a copy, so callers edit the selection in place; null
	// when nothing is selected or nothing matches.
	int size = 0;
	if (selectedDataList != null) {
	    size = selectedDataList.size();
	}
	for (int i = 0; i < size; i++) {
	    // ProductId is compared ignoring case here, while removePerProductFor and
	    // updatePerProductFor compare exactly.
	    if (selectedDataList.get(i).get("ProductId").toString().toLowerCase().equals(currentProductId.toLowerCase())){
	    	if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || !selectedDataList.get(i).containsKey("WarehouseId") || selectedDataList.get(i).get("WarehouseId").toString().equals(warehouseId)) {
			    return selectedDataList.get(i);
			}
	    }
	}
	return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
	// Read before super.onCreate; getListDataAdapter hands this flag to the adapter.
	openSaleDetailDiscount = getIntent().getBooleanExtra("IsOpenSaleDetailDiscount", false);
	super.onCreate(savedInstanceState);
	// Static, so it is cleared on each opening and a search from a previous visit does not carry
	// over.
	SearchKey = "";
	initViews();
	// Offline, only a product count is requested first; the list loads once something sets
	// needReload, such as the count branch in handle. Online the list loads at once.
	if(!BusiUtil.isOnlinePattern()){
		try {
			saleAndStorageBusiness.queryProductCount();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}else{
		needReload = true;
		this.reLoad();
	}
    // Multi-warehouse callers also get the warehouse picker, which may switch warehouseId and
    // query again.
    if(getIntent().getBooleanExtra("IsMultiWarehouse",false))
    	initWarehouseSelect();
    }
    @Override
    public void onRestart() {
	// Applies the result of serial-number editing once when this screen comes back into view.
	if(isEditSn)
	{
	    // With no serials returned, a sale-return pick started for productId is undone: the row is
	    // unchecked and collapsed, the entry removed and the button count refreshed.
	    if(snJSONArrayPerMerchandise == null || snJSONArrayPerMerchandise.length() == 0 || listData.size()==0){
	    	if (className.equals(SaleReturnAddActivity.class.getName())&&listData.size()!=0&&StringUtil.isStringNotEmpty(productId)&&editingView!=null) {
	    	    ImageView checkBox =(ImageView) editingView.findViewById(R.id.check_icon);
	    	    LinearLayout more_info = (LinearLayout)editingView.findViewById(R.id.more_info);
	    	    more_info.setVisibility(View.GONE);
	    	    checkBox.setImageResource(R.drawable.class_uncheck);
	    	    removePerProductFor(productId);
	    	    int selectedCount = selectedDataList == null ? 0 : selectedDataList
	    		    .size();
	    	    saveBtn.setText("确认选择(" + selectedCount + "种)");
	    	    productId="";
	    	}
	    }
	    else {
	    	// Otherwise, for a serial-managed row the count becomes the number of serials, the
	    	// entry is recomputed as a count change, and the serials are stored on the last picked
	    	// entry; editingView must still be set here.
	    	EditText et_count = (EditText) editingView.findViewById(R.id.amount);
	    	EditText et_price = (EditText) editingView.findViewById(R.id.price);
	    	if(StringUtil.StringToInt(listData.get(position).get(MerchandisePurchasedSelectListAdapter.PARAM_SN_MANAGE)+"")!=0){
	    		et_count.setText(snJSONArrayPerMerchandise.length()+"");
	    		updatePerProductFor(listData.get(position).get(MerchandisePurchasedSelectListAdapter.PARAM_ProductId).toString(), et_count.getText().toString(), et_price.getText().toString(), 1,false);
	    		saveSnListToSelected();
				    }
	    	}
		isEditSn = false;
	}
	super.onRestart();
    }

    /**
     * Copies each returned serial object into a new array, stores it as SNList on the entry at
     * lastSelectedIndex, then clears the shared array so a later onRestart does not apply it
     * twice.
     */
    private void saveSnListToSelected(){
		JSONArray snList = new JSONArray();
		if(snJSONArrayPerMerchandise!=null){
			try {
				for(int i = 0;i<snJSONArrayPerMerchandise.length();i++) {
                    snList.put(snJSONArrayPerMerchandise.getJSONObject(i));
                }
				// selectedDataList must be non-null and lastSelectedIndex within its range here.
				selectedDataList.get(lastSelectedIndex).put("SNList", snList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			snJSONArrayPerMerchandise =  null;
		}
	}
    private void initViews() {

	// Pages use the small page size, matching the size sent in query.
	nowPageSize = APPConstants.PageMinSize;

	saleAndStorageBusiness = new SaleAndStorageBusiness(this);
	commonBusiness = new CommonBusiness(this);

	titleBar = (TitleBarView)findViewById(R.id.titleBar);
	titleBar.setTitle("选择商品");
	// branchId changes only when the extra is present.
	if(getIntent().hasExtra("BranchId"))
		branchId = getIntent().getStringExtra("BranchId");
	// The "class" extra must be present, because className.equals is called on it a few lines
	// below.
	className = getIntent().getStringExtra("class");
	warehouseId = getIntent().getStringExtra("WarehouseId");
	warehouseName = getIntent().getStringExtra("WarehouseName");
	branchName = getIntent().getStringExtra("BranchName");
	
	if(getIntent().hasExtra("SaleType"))
	    saleType = getIntent().getIntExtra("SaleType", 0);
	// Non-return callers get the add-product button when permitted, and price choice starts at
	// "3"; return callers start at retail "1" or wholesale "2" by saleType.
	if(!className.equals(SaleReturnAddActivity.class.getName()))
	{
		if(BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)){
			titleBar.setBtnRightFirst(R.drawable.title_add_btn,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				openAddMerchandise();
				//editingView用于点击item进入addthis，这里是new，需要清null
                editingView=null;
				}
			},"新增商品");	
		}
		selectedPriceId = "3";
	}else{
	    if(saleType != 1){
			selectedPriceId = "1"; // 默认是零售价格
		}
		else{
			selectedPriceId = "2"; // 默认是批发价格
		}
	}
	
	// Opens the class picker with request code 1; its result sets classId and reloads.
	titleBar.setBtnRightSecond(R.drawable.classes,new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		Intent intent = new Intent();
		intent.putExtra("ClassId", classId);
		intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
		intent.setAction(WiseActions.ProductClassList_Action);
		startActivityForResult(intent, 1);
        //editingView用于点击item进入addthis，这里是new，需要清null
        editingView=null;
		}
	},"商品搜索");
	// The package picker is offered only to sale returns, and not for product types 2 and 51; its
	// result comes back as request code 1000.
	if(className.equals(SaleReturnAddActivity.class.getName()) && 2 != BusiUtil.getProductType() && BusiUtil.getProductType() != 51){
		titleBar.setBtnRightThird(R.drawable.title_product_package_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.putExtra("Type", "2");
			    intent.putExtra("WarehouseId", warehouseId);
				intent.putExtra("WarehouseName", warehouseName);
				intent.putExtra("IsOpenSaleDetailDiscount", openSaleDetailDiscount);
				intent.setAction(WiseActions.MerchandisePackageSelectList_Action);
				startActivityForResult(intent, 1000); 
				}
			},"选择商品套餐");
	}

    // Leaving by the title bar clears the package picks and pending serials so they do not leak
    // into the next opening.
    titleBar.btnLeft.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
			//snJSONArrayPerMerchandise置空
           	snJSONArrayPerMerchandise =  null;
			finish();
		}
	});
	
	String product_state_str = getIntent().getStringExtra("product_state");
	// A missing product_state extra becomes an empty string so the query gets no null.
	product_state = product_state_str==null?"":product_state_str;
	
	et_key = (EditText)findViewById(R.id.search_key);
		String barCodeStr = getIntent().getStringExtra("barCode");
		if (2 == BusiUtil.getProductType()) {
			et_key.setHint("商品名称、编号、条形码、规格、备注");
		}

		// A barcode passed in by the caller pre-fills the search and shows the search button
		// before the first load.
		if(StringUtil.isStringNotEmpty(barCodeStr)){
			et_key.setText(barCodeStr);
			SearchKey = barCodeStr;
			findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
		}		

		searchLayout = (LinearLayout)findViewById(R.id.ll_search);
		searchLayout.setAddStatesFromChildren(true);
		rankView = (SelectRank)findViewById(R.id.select_rank);
		// Any change in the rank view copies its four sort states and forces a reload.
		rankView.setrank(new SelectRank.Rank() {
		public void rankBy() {
			rankStates = rankView.getstate();
			sortOrder = rankStates[0];
			sortName = rankStates[2];
			sortCode = rankStates[1];
			sortPrice = rankStates[3];
			needReload = true;
			reLoad();
		}
		});
		//判断如果是从退货页面打开的选择商品列表 开启智能排序
		if(className.equals(SaleReturnAddForMultiWarehouseActivity.class.getName())
				|| className.equals(SaleReturnAddActivity.class.getName())) {
			if (BusiUtil.getProductType() == 2) {
				if(!BusiUtil.isOnlinePattern())
					rankView.setViewGone(2);
				rankView.setViewGone(3);
			}else{
				rankView.setIsIntelligentSort("SaleReturnSelectRank",
						BusiUtil.getSharedPreferencesValue(this, "SaleReturnSelectRank" + UserLoginInfo.getInstances().getUserId().toUpperCase(), 0));
			if(!BusiUtil.isOnlinePattern()) {
				rankView.setViewGone(0);
				rankView.setViewGone(3);
			}
		}
		}else {
			if(!BusiUtil.isOnlinePattern())
				rankView.setViewGone(2);
			rankView.setViewGone(3);
		}

		// Tapping the rank bar swaps it for the search box and raises the keyboard.
		findViewById(R.id.ll_search_rank).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			rankView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			et_key.setFocusable(true);
			et_key.setFocusableInTouchMode(true);
			et_key.requestFocus();
			AndroidUtil.showSoftInputFromWindow(MerchandisePurchasedSelectListActivity.this);
			}
		});
		// Switching back to the rank view hides the keyboard and reloads with the current sort.
		findViewById(R.id.iv_rank).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				rankView.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
				needReload = true;
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    manager.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
			    reLoad();
			}
		});	
		// Clearing the text resets SearchKey and hides the clear button; typing alone does not
		// change SearchKey.
		et_key.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(StringUtil.isStringEmpty(et_key.getText().toString())){
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					SearchKey = "";
				}else{
					findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		// Enter, Search and Go all start a search; isSearching blocks a second one until handle
		// resets it. Returning false leaves default key handling in place.
		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
			switch(i) {
			case EditorInfo.IME_NULL:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_GO:
			    if(!isSearching) {
				needReload = true;
				isSearching = true;
				SearchKey = et_key.getText().toString();
				reLoad();
			    }
			}
			return false;
		    }
		});
		
		saveBtn = (Button) this.findViewById(R.id.btnSave);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSelected();
			}
		});
		
		// Clearing empties both the box and SearchKey, then reloads the unfiltered list.
		findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				et_key.setText("");
				SearchKey = "";
				reLoad();
			}
		});
		
		// Starts the scanner with request code 0; a RESULT_OK answer fills the search box and
		// reloads.
		findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent = new Intent(WiseActions.Scan_Action);
				intent.putExtra("ScanHint","请扫描商品 条形码/商品编号");
				intent.putExtra("Searchkey",true);
				startActivityForResult(intent, 0);
			}
		});
    }

    @Override
    public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
	// Package picker result: the shared selection becomes the package list itself and the button
	// shows its size.
	if(RequestCode == 1000 && ResultCode == 1)
    {
    	if (MerchandisePackageSelectListActivity.selectedSavePackgeDataList != null) {
    	selectedDataList = MerchandisePackageSelectListActivity.selectedSavePackgeDataList;
    	if (selectedDataList == null)
    		selectedDataList = new ArrayList<Map<String, Object>>();
    			
    		int selectedCount = selectedDataList == null ? 0 : selectedDataList.size();
    			saveBtn.setText("确认选择(" + selectedCount + "种)");
    		}
    }
	else if(data != null && ResultCode == 222){
	    String codeString = data.getStringExtra("Barcode");
	    et_key.setText(codeString);
	    SearchKey = et_key.getText().toString();
	    reLoad();
	}
	else if (data != null && RequestCode == 0) {
	    if (ResultCode == RESULT_OK) {
		String contents = data.getStringExtra("SCAN_RESULT");
		et_key.setText(contents);
		SearchKey = et_key.getText().toString();
		reLoad();
	    }
	}
	else if (data != null && RequestCode == 1) {
	
	    classId = data.getStringExtra("ClassId");
	    reLoad();
	}
	else if(data!=null && RequestCode==101 && ResultCode ==3)
	{
	    if(priceEditingView != null){
		selectedPriceId = data.getStringExtra("SeletcedId");
		String selectedItemPrice = data.getStringExtra("Price");
		EditText et_count = (EditText) priceEditingView.findViewById(R.id.amount);
		EditText et_price = (EditText) priceEditingView.findViewById(R.id.price);
		et_price.setText(selectedItemPrice);
		updatePerProductFor(listData.get(position).get(MerchandisePurchasedSelectListAdapter.PARAM_ProductId).toString(),et_count.getText().toString(),et_price.getText().toString(),0,true);
		priceEditingView = null;
	    }
	}
	else if(data!=null && RequestCode == 12 && ResultCode == 12)
	{
	    onRestart();
	}
	else if(data != null && 111 == RequestCode ){//修改单位成功
		String productUnitName = data.getStringExtra("UnitName");
		String productUnitID = data.getStringExtra("UnitId");
		String productIsDecimal = data.getStringExtra("IsDecimal");
		String newPrice = data.getStringExtra("BuyPrice");
		String IsMainUnits = data.getStringExtra("IsMainUnit");
		String newRatio = "1";
		String buyPriceType = "1";
		String referPrice = newPrice;
		if(data.hasExtra("NearPrice")){
			newPrice = data.getStringExtra("NearPrice");
			buyPriceType = "3";
		}
		// A non-main unit takes its ratio from the result; the main unit keeps "1".
		if(!"1".equals(IsMainUnits)){
			newRatio = data.getStringExtra("UnitRatio");
		}
		listData.get(position).put(MerchandisePurchasedSelectListAdapter.PARAM_OldSaleUnitName, productUnitName);
		listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit, productUnitID);
		listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_IsDecimal, productIsDecimal);
		listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio, newRatio);
		// selectedDataList must be non-null here; only the first entry with the row's ProductId
		// (ignoring case) is updated, whatever its warehouse.
		int selectDatasize = selectedDataList.size();
		for (int i = 0; i <selectDatasize; i++) {
			if (selectedDataList.get(i).get("ProductId").toString().toLowerCase().equals(listData.get(position).get(MerchandiseSaleSelectListAdapter.PARAM_ProductId).toString().toLowerCase())){
		    	selectedDataList.get(i).put("ProductUnit",productUnitID);
		    	selectedDataList.get(i).put("ProductUnitName",productUnitName);
		    	selectedDataList.get(i).put("UnitRatio",newRatio);
		    	selectedDataList.get(i).put("IsDecimal",productIsDecimal);
		    	selectedDataList.get(i).put("BuyPrice",newPrice);
		    	selectedDataList.get(i).put("PriceType",buyPriceType);
		    	break;
		    }
		}
		// priceEditingView must still point at the row whose unit was changed.
		EditText et_price = (EditText) priceEditingView.findViewById(R.id.price);
		TextView et_referPrice = (TextView) priceEditingView.findViewById(R.id.refer_price);
		et_price.setText(StringUtil.parseMoneyEdit(newPrice, MoneyDecimalDigits));
		et_referPrice.setText(StringUtil.parseMoneyEdit(referPrice, MoneyDecimalDigits));
		EditText et_count = (EditText) priceEditingView.findViewById(R.id.amount);
		// Recomputes amount and tax as a price change without touching PriceType, which was set
		// just above.
		updatePerProductFor(listData.get(position).get(MerchandiseSaleSelectListAdapter.PARAM_ProductId).toString(),et_count.getText().toString(),newPrice,0,false);
		adapter.notifyDataSetChanged();
	}
    }

    @Override
    public void query() {
    	
    	// Nothing is sent and super.query is not called until needReload has been set.
    	if(needReload)
		{
		try {
			String opratorId = UserLoginInfo.getInstances().getContactId();
			String sobId = UserLoginInfo.getInstances().getSobId();
			String sortField="";
			String sortType="";
			String haveRate = "0";
			
			String clientName="";
			if(getIntent().hasExtra("ClientName"))
				clientName=getIntent().getStringExtra("ClientName");
		
			// Sale-return callers with smart sorting map the four rank states onto shifted fields:
			// the first state sends haveRate "1" with no sort field, the next ones sort by
			// CreateDate, ProductCode and ProductName.
			if(SaleReturnAddActivity.class.getName().equals(className) || SaleReturnAddForMultiWarehouseActivity.class.getName().equals(className)){ //退货单
				if(BusiUtil.getProductType() == 2) {
					if (StringUtil.isStringNotEmpty(sortOrder)) {
						sortField = "CreateDate";
						sortType = sortOrder;
					} else if (StringUtil.isStringNotEmpty(sortCode)) {
						sortField = "ProductCode";
						sortType = sortCode;
					} else if (StringUtil.isStringNotEmpty(sortName)) {
						sortField = "ProductName";
						sortType = sortName;
					} else if (StringUtil.isStringNotEmpty(sortPrice)) {
						sortField = "BuyPrice";
						sortType = sortPrice;
					}
				}else{//退货单智能排序规则
					if (StringUtil.isStringNotEmpty(sortOrder)) {
						haveRate = "1";
					} else if (StringUtil.isStringNotEmpty(sortCode)) {
						sortField = "CreateDate";
						sortType = sortCode;
					} else if (StringUtil.isStringNotEmpty(sortName)) {
						sortField = "ProductCode";
						sortType = sortName;
					} else if (StringUtil.isStringNotEmpty(sortPrice)) {
						sortField = "ProductName";
						sortType = sortPrice;
					}
				}
			}else{
				
				// The first non-empty state wins in the order date, code, name, price; with the
				// default sortOrder "desc" the list sorts by CreateDate descending.
				if (StringUtil.isStringNotEmpty(sortOrder)) {
					sortField = "CreateDate";
					sortType = sortOrder;
				} else if (StringUtil.isStringNotEmpty(sortCode)) {
					sortField = "ProductCode";
					sortType = sortCode;
				} else if (StringUtil.isStringNotEmpty(sortName)) {
					sortField = "ProductName";
					sortType = sortName;
				} else if (StringUtil.isStringNotEmpty(sortPrice)) {
					sortField = "BuyPrice";
					sortType = sortPrice;
				}
			}
			// Queries the current page at the small page size for the current warehouse, with the
			// sort, client name and haveRate flag chosen above.
			saleAndStorageBusiness.queryProduct(false, SearchKey.trim(), classId,product_state,opratorId,sobId,curPageIndex,APPConstants.PageMinSize,warehouseId,sortField,sortType,clientName,haveRate);//按仓库查商品
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    super.query();
		}
    }
    @Override
    public int getLayout() {
	return R.layout.merchandise_list;
    }
    
    /**
     * Stores the integer under the data key into the inherited state field.
     */
    public void getSOBState(BusinessData data)throws JSONException{
		JSONObject json = data.getData();
		state = json.getInt(BusinessData.PARAM_DATA);
	}
	@Override
	public void handle(Object o, MessageType what) {
		try{
			// Only BusinessData answers are handled; a failed answer goes to the else branch
			// below.
			if(o instanceof BusinessData)
			{
				BusinessData data = (BusinessData)o;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					// A list page is added through addData and the search lock released; in
					// multi-warehouse mode every row is stamped with the current warehouse so
					// later entries built from rows carry a WarehouseId to match on.
					if("SaleAndStorageBusiness.ACT_QueryProduct".equals(data.getActionName()))
					{
						addData(data, "");
						isSearching = false;
						if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
							for(Map<String, Object> map : listData){
								map.put("WarehouseName",warehouseName);
								map.put("WarehouseId",warehouseId);
							}
						}
					}
				else if("ACT_RemoveMerchandise".equals(data.getActionName()))
				{
				    sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				    reLoad();
				}
				else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName()))
				{
					getSOBState(data);
				}
				else if("ACT_Bill_QueryProductCount".equals(data.getActionName())){
					//商品数量大于最大商品数量时，提示用户使用查询查找商品
					if(data.getData().getInt("Data")>APPConstants.maxProductCount){
						findViewById(R.id.large_tip).setVisibility(View.VISIBLE);
						et_key.requestFocus();
						Timer timer = new Timer();
						//显示输入法，因为显示查询提示的时候，让输入框获得焦点
						timer.schedule(new TimerTask() {
							public void run() {
								InputMethodManager inputManager = (InputMethodManager) et_key.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(et_key,0);
							}
						}, 600);
						searchLayout.setVisibility(View.VISIBLE);
						rankView.setVisibility(View.GONE);
					}else{
						// At or below the maximum, the list is loaded in full.
						needReload = true;
						reLoad();
					}
					if(getIntent().getBooleanExtra("IsMultiWarehouse",false))
						initWarehouseSelect();		
				}
				else if("ACT_queryProductNearPriceAndUnitBySupplier".equals(data.getActionName())){
					JSONObject dataJSON= data.getData().getJSONObject("Data");
					int position = dataJSON.getInt("Position");
					String ProductId = dataJSON.getString("ProductId");
					View view = adapter.getView(position, null, null);// 得到对应位置的view
					String newPrice = "";
					String priceType = "1";
					JSONArray UnitList = dataJSON.getJSONArray("UnitList");
					EditText et_price = (EditText) view.findViewById(R.id.price);
					String UnitId = "";
					//报价成功时，修改listData和selectDataList(用于表单提交)中的该商品的单位、单位比例、报价、单位列表、
					//有ProductId判断是那个商品
					int lastEntryIndex = selectedDataList.size() - 1;
					
					if(dataJSON.has("Unit")){
						// priceType holds the PriceType value. "3" means the
						// supplier's recent price was found, "1" means it fell back to BuyPrice;
						// the mapping follows the comment on PriceType below.
						UnitId = dataJSON.getString("Unit");
						if(dataJSON.has("Price")){
							newPrice = dataJSON.getString("Price");
							if(selectedDataList.get(lastEntryIndex).get("ProductId").toString().equals(ProductId))
								selectedDataList.get(lastEntryIndex).put("PriceType", "3");//1是零售价，2是批发价，3是最近成交价
							priceType = "3";
						}
						else if(dataJSON.has("BuyPrice")){
							newPrice = dataJSON.getString("BuyPrice");
							if(selectedDataList.get(lastEntryIndex).get("ProductId").toString().equals(ProductId))
								selectedDataList.get(lastEntryIndex).put("PriceType", "1");//1是零售价，2是批发价，3是最近成交价
							priceType = "1";
						}
						et_price.setText(StringUtil.parseMoneyEdit(newPrice,MoneyDecimalDigits));
					}
					else{
						if(selectedDataList.get(lastEntryIndex).get("ProductId").toString().equals(ProductId))
							selectedDataList.get(lastEntryIndex).put("UnitList", UnitList.toString());
					}
					// With several units, the row and the last entry take the unit whose UnitId
					// matches ignoring case, with its name, ratio, the price found above and its
					// price type; the product is also marked as multi-unit.
					if(UnitList.length() > 1){
						if(StringUtil.isStringNotEmpty(UnitId)){
							int size = UnitList.length();
							for (int k = 0; k < size; k++) {
								if(UnitId.toLowerCase().equals(UnitList.getJSONObject(k).getString("UnitId").toLowerCase())){
									listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_ProductUnit, UnitId);
									listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_OldSaleUnitName, UnitList.getJSONObject(k).getString("UnitName"));
									listData.get(position).put(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio, UnitList.getJSONObject(k).getString("UnitRatio")); 
									Map<String ,Object> map = selectedDataList.get(lastEntryIndex);
									if(map.get("ProductId").toString().equals(ProductId)){
										map.put("UnitList", UnitList.toString());
										map.put("ProductUnit", UnitId);
										map.put("ProductUnitName", UnitList.getJSONObject(k).getString("UnitName"));
										map.put("UnitRatio", UnitList.getJSONObject(k).getString("UnitRatio"));
										//参考价格来源：
										map.put("PriceType", priceType);
										map.put("BuyPrice", newPrice);
									}
									break;
								}
							}
						}
						productHasMoreUnit.put(ProductId, true);//用于修改和新增保存商品判断当前商品是否有多个单位
					}
					adapter.notifyDataSetChanged();
				}
			}
		else{
		    isSearching = false;
		    // A timed-out list query asks whether to retry; confirming shows the list again and
		    // refreshes.
		    if("SaleAndStorageBusiness.ACT_QueryProduct".equals(data.getActionName()) && BusinessData.TimeOutCode.equals(data.getData().getString(BusinessData.RequstState))){
	    	confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPullDownView.setVisibility(View.VISIBLE);
					llNoDataRoot.setVisibility(View.GONE);
					onRefresh();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});	 
	    }else{
	    	// Other failures show the server message, except a failed unit-list lookup, which
	    	// stays silent.
	    	if(!"ACT_queryUnitListByProductId".equals(data.getActionName()))
	    		sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
	    }
		}
	}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	//初始化仓库选在列表
	private void initWarehouseSelect(){
		try {
			// Parses the WarehouseList extra into picker items with Name, ID and isDestine false.
			JSONArray wareHouseList = new JSONArray(getIntent().getStringExtra("WarehouseList"));
			List<Map<String,Object>> warehouseItems = new ArrayList<Map<String, Object>>();
			for(int i =0 ;i<wareHouseList.length();i++){
				JSONObject dataJSON = wareHouseList.getJSONObject(i);
	    		Map<String,Object> map = new HashMap<String, Object>();
	    		map.put("Name", dataJSON.getString("WarehouseName"));
	    		map.put("ID", dataJSON.getString("WarehouseId"));
	    		map.put("isDestine", false);
	    		warehouseItems.add(map);
			}
			// A default warehouse on the first element turns on the picker with that warehouse
			// selected; without one no picker is set. An empty array makes getJSONObject(0) throw,
			// which ends in the catch.
			if(wareHouseList.getJSONObject(0).has("DefaultWarehouse")){//说明有默认仓库。则设为默认
				titleBar.setWarehouseSelectMode(warehouseItems, wareHouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName"), wareHouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId"), new TitleBarView.WarehouseSelectListViewInterface() {
				
				public void onItemClick() {
					// Picking a warehouse switches warehouseId and warehouseName and queries
					// again; an empty pick is ignored.
					if(StringUtil.isStringNotEmpty(titleBar.getWarehouseId())){
						warehouseId = titleBar.getWarehouseId();
						warehouseName = titleBar.getWarehouseName();
						query();
					}	
				}
			}, "返回");	
				// Takes the picker's initial warehouse at once; query loads only if needReload is
				// already set.
				warehouseId = titleBar.getWarehouseId();
				warehouseName = titleBar.getWarehouseName();
				query();
			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	}
	
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// A missing client rank becomes "0" before it reaches the adapter.
		String contactName = getIntent().getStringExtra("ContactName");
		String rank = getIntent().getStringExtra("ClientRank");
		if(StringUtil.isStringEmpty(rank))
			rank = "0";
    return new com.obbedor.wise.seller.adapter.MerchandisePurchasedSelectListAdapter(this,
    		listData,this.isOpenSn,contactName,rank,maxRate,openSaleDetailDiscount);
	}
	/**
	 * Registers the row keys the list expects, including the three wholesale price sets.
	 */
	public void initListItemKey() {
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductId);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductCode);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductName);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnit);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductUnitName);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_CurStoreCount);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductCostPrice);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductSalePrice);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_StoreWarnning);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductForm);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ClassName);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_StrPropertyValue);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_AvgCostPriceStr);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_InitStockAmt);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_InitStockCount);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_LowerStock);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_HighStock);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_PropertyList);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_BarCode);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductRemark);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_ProductImg);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_SNManage);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_IsDecimal);
	listItemKey.add(MerchandisePurchasedSelectListAdapter.PARAM_PFPrice);
	listItemKey.add("PFPrice1");//第一套批发价
	listItemKey.add("PFPrice2");//第二套批发价
	listItemKey.add("PFPrice3");//第三套批发价
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key also drops pending serials, as the title-bar back button does.
	    if(keyCode== KeyEvent.KEYCODE_BACK)
		snJSONArrayPerMerchandise =  null;
	    return super.onKeyDown(keyCode, event);
	}
    public void setNoData(boolean hasNoData) {
		// Toggles between the list and the empty view, and always hides the large-list tip.
		if (hasNoData) {
		    mPullDownView.setVisibility(View.GONE);
		    llNoDataRoot.setVisibility(View.VISIBLE);
		} else {
		    mPullDownView.setVisibility(View.VISIBLE);
		    llNoDataRoot.setVisibility(View.GONE);
		}
		if(findViewById(R.id.large_tip)!=null)
			findViewById(R.id.large_tip).setVisibility(View.GONE);
    }

	private void openAddMerchandise() {
	Intent intent = new Intent();
		// Product type 51 adds products through the order commodity screen; other types start the
		// add screen without waiting for a result.
		if (BusiUtil.getProductType() == 51) {
			OrderCommodityInfoActivity.startActivityForAdd(this);
		} else {
			intent.setAction(WiseActions.AddMerchandise_Action);
			startActivity(intent);
		}
	}
	private void submitSelected() {
		// With nothing selected only a toast is shown and the screen stays open.
		if(selectedDataList != null && selectedDataList.size() > 0){
			// Any entry with a count of zero or less stops submission with its message.
			String check = checkAllSnAndProdCount();
			if(!check.equals("true")){
				alert(check);
			}else{
				// Each entry is added to the caller's static list through its own add method; a
				// purchase-detail caller gets nothing copied here, only the result code.
				if(PurchasedAddActivity.class.getName().equals(className)){
					if(PurchasedAddActivity.listData == null)
						PurchasedAddActivity.listData = new ArrayList<Map<String,Object>>();
					
					for(int i=0;i<selectedDataList.size();i++)
					    PurchasedAddActivity.addProductInforToListData(selectedDataList.get(i));
				}else if(SaleReturnAddActivity.class.getName().equals(className)){
					// Sale returns go to the multi-warehouse screen's list when IsMultiWarehouse
					// is set, otherwise to the single-warehouse screen's list.
					if(getIntent().getBooleanExtra("IsMultiWarehouse",false)){
						if(SaleReturnAddForMultiWarehouseActivity.listData == null){
							SaleReturnAddForMultiWarehouseActivity.listData = new ArrayList<Map<String,Object>>();
						}
						for(int i=0;i<selectedDataList.size();i++)
							SaleReturnAddForMultiWarehouseActivity.addProductInforToListData(selectedDataList.get(i));
					}else{
						if(SaleReturnAddActivity.listData == null){
							SaleReturnAddActivity.listData = new ArrayList<Map<String,Object>>();
						}
						for(int i=0;i<selectedDataList.size();i++)
							SaleReturnAddActivity.addProductInforToListData(selectedDataList.get(i));
					}
				}
				// The shared selection is cleared before returning result code 1, so a later
				// opening starts empty.
				selectedDataList = null;
				setResult(1);
				finish();
			}
		}else
		    AndroidUtil.showToastMessage(this, "请选择商品", Toast.LENGTH_LONG);
	
	}

	    /**
	     * 根据全局变量selectedDataList判断是否需要点击 确定选择 之后，不能在返回也返回到列表页面时，若需要，单独处理编辑序列的默认数量
	     * @return "true"表示不用处理；非true表示需要弹出对应的提示信息
	     */
	public String checkAllSnAndProdCount()
	{
	    // Returns the message for the first entry whose count is zero or less, otherwise "true";
	    // an empty or null selection is "true".
	    if(selectedDataList != null && selectedDataList.size() != 0)
	    {
		String sn_manage,product_name, product_count;
		for(int i=0;i<selectedDataList.size();i++)
		{
		    product_name = selectedDataList.get(i).get("ProductName").toString();
		    sn_manage = selectedDataList.get(i).get("SNManage").toString();
		    // Sale returns read ReturnCount, every other caller BuyCount, matching the keys the
		    // entry builders use.
		    product_count = SaleReturnAddActivity.class.getName().equals(className) ? selectedDataList.get(i).get("ReturnCount").toString() : selectedDataList.get(i).get("BuyCount").toString();
		    // A serial-managed entry with "0" asks for serials, since its count follows the number
		    // of serials; other entries say the count must be above zero.
		    if(StringUtil.strToDouble(product_count) <=0)
			return "1".equals(sn_manage) ? "请添加 "+product_name+" 商品序列号" : product_name + " 商品数量必须大于0";
		}
	    } 
	    return "true";
	}
	
	public void onDestroy()
	{
		// Static selections are cleared so the next opening of this screen or the package picker
		// does not see them.
		selectedDataList = null;
		MerchandisePackageSelectListActivity.selectedSavePackgeDataList = null;
	    super.onDestroy();
	}
	
	/**
	 * Sets the discount rate on the first entry with this ProductId, whatever its warehouse; the
	 * match uses equals, so the stored id must equal the given string exactly.
	 */
	public void updateDiscountDate(String productId, String discountRate) {
		if(selectedDataList != null) {
			for (Map<String, Object> map : selectedDataList) {
				if(map.get("ProductId").equals(productId)) {
					map.put("DiscountRate", discountRate);
					break;
				}
	    	}
		}
	}
	
	/**
	 * selectedDataList must be non-null here; with no match a new empty map is returned, never
	 * null, and changes to it are not stored.
	 */
	public Map<String, Object> getMapBy(String productId) {
		for (Map<String, Object> map : selectedDataList) {
			if(map.get("ProductId").equals(productId)) {
				return map;
			}
    	}
		
		return new HashMap<String, Object>();
	}
}
