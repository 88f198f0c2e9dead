/*
 * Lets the user pick a product template from a paged, searchable list and turns each product line
 * of the chosen template into an order line in a sales order's static line list, then closes with
 * result code 1. onCreate reads the IsSaleType extra first. With the IsMultiWarehouse extra it
 * requests the warehouse list, and handleWarehouseList builds a title-bar warehouse picker and
 * then runs the template query; without it, the template query runs at once. Server replies come
 * back through handle(), which dispatches on the action name. The fields warehouseId and
 * warehouseName are shared: they are sent with each query and written into every order line. The
 * static isSaleType chooses between the PTPrice/SalePrice and PFPrice price fields.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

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

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseModelSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductModelSelectList extends BaseListActivity implements
		View.OnClickListener {

	/**
	 * Search text. It is cleared when the box empties, but query() reads the box again anyway, so
	 * this value mostly carries the submitted keyword between the editor callbacks.
	 */
	private String keyword = "";

	/**
	 * True only until the first setNoData call, so an empty first load shows the no-templates-yet
	 * tips instead of the plain no-data image.
	 */
	private boolean isFirstLoad = true;

	/**
	 * Empty until a default or picked warehouse is known. While empty, onItemClick skips the stock
	 * check and order lines get an empty WarehouseId.
	 */
	private String warehouseId = "";
	private String warehouseName = "";
	/**
	 * Static, so its value outlives this screen and is also read by the static-free paths here
	 * (price field, PriceType, discount base price). True selects retail pricing and PriceType 1;
	 * false selects PFPrice and PriceType 2.
	 */
	public static boolean isSaleType = true;

	private TitleBarView titleBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initSaleType();
		
		// The multi-warehouse path holds back the template query until the warehouse reply
		// arrives, so the first query can already carry the default warehouse id.
		if(getIntent().hasExtra("IsMultiWarehouse")){
			SaleAndStorageBusiness saleBusiness = new SaleAndStorageBusiness(this);
			try {
				// Page 1 with Integer.MAX_VALUE as page size fetches every warehouse in a single
				// page.
				saleBusiness.queryWareHouseDropDownList(UserLoginInfo.getInstances().getBranchId(), 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId(), "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			query();
	}


	@Override
	public void onRestart(){
		super.onRestart();
	}
	
	private void initView() {

		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		final EditText searchKeyView = (EditText)findViewById(R.id.search_key);
		
		titleBar.setTitle("选择模板");
		titleBar.btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_clear_search).setOnClickListener(this);
		// This watcher only toggles the clear button and empties keyword. Typing never starts a
		// search; only the editor action below does.
		searchKeyView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(StringUtil.isStringEmpty(searchKeyView.getText().toString())){
					findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
					keyword = "";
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
		searchKeyView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The isSearching guard keeps a second reload from starting while one is pending.
				// handle() resets it on both the success and failure paths. Returning false lets
				// the editor still do its default action handling.
				if((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED  || actionId == EditorInfo.IME_ACTION_GO)
						&& !isSearching)
				{
					isSearching = true;
					keyword = searchKeyView.getText().toString();
					reLoad();
				}
				return false;
			}
		});
	}
	
	private void initSaleType(){
		isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
	}


	/**
	 * 重新刷新页面
	 */
	@Override
	public void query() {
		
		try {
			// The keyword is re-read from the box on every query, so paging and refresh use
			// whatever text the box currently holds, trimmed.
			keyword = ((EditText)findViewById(R.id.search_key)).getText()
					.toString();
			SaleAndStorageBusiness businessObj = new SaleAndStorageBusiness(this);
			// Requests one page of templates for the current warehouse. An empty warehouseId is
			// sent as is.
			businessObj.queryProductPackage(keyword.trim(), warehouseId, "2", curPageIndex, APPConstants.PageBigSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		super.query();
	}
	

	@Override
	public int getLayout() {
		return R.layout.merchandise_package_list;
	}

	@Override
	public void handle(Object data, MessageType messsageType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				
				// On failure, isSearching is cleared first. A timeout on the template query offers
				// a retry dialog. Every other failure shows the server's RP_Message in a dialog.
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					
					if ("SaleAndStorageBusiness.ACT_QueryProductPackage"
							.equals(busiData.getActionName())) {
						
						// The default discount is applied after addData, so it overwrites
						// DiscountRate on every row in listData, including rows from earlier
						// pages. Requesting focus on request_focus moves focus away from the
						// search box.
						addData(busiData,"");
						applyDefaultDiscount();

						isSearching = false;
						findViewById(R.id.request_focus).requestFocus();
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())){
						JSONArray warehouses = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						handleWarehouseList(warehouses);
					}

				} else {
					isSearching = false;
					if ("SaleAndStorageBusiness.ACT_QueryProductPackage"
							.equals(busiData.getActionName())) {
						if (BusinessData.TimeOutCode.equals(busiData
								.getData().getString(
										BusinessData.RequstState))) {
							
							// Retry makes the list visible again, hides the empty view and
							// refreshes; Cancel does nothing. The return skips the generic message
							// dialog below.
							confirm(getResources().getString(
									R.string.time_out_tip), "确定", "取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mPullDownView.setVisibility(View.VISIBLE);
											llNoDataRoot.setVisibility(View.GONE);
											onRefresh();
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							return;
						}
					}
					sendMessageToActivity(busiData.getData().getString(
							BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only when sale-detail discount is on. Each row's DiscountRate is replaced with the integer
	 * 100, whatever the server sent.
	 */
	private void applyDefaultDiscount(){
		boolean isOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount();
		if(isOpenSaleDetailDiscount){
			for (Map<String, Object> map : listData) {
				map.put("DiscountRate", 100);
			}

		}
	}
	

	/**
	 * Maps each warehouse to Name/ID/isDestine entries and always appends a last reservation entry
	 * with an empty ID and isDestine true. The default comes only from the first element's
	 * DefaultWarehouse object. If the array is empty or that key is missing, no picker is set up
	 * and warehouseId stays empty. Either way, the template query runs at the end.
	 */
	private void handleWarehouseList(JSONArray warenouses) throws JSONException{
		List<Map<String,Object>> wlist = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < warenouses.length(); i++) {
			JSONObject warehouse = warenouses.getJSONObject(i);
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("Name", warehouse.getString("WarehouseName"));
			map.put("ID", warehouse.getString("WarehouseId"));
			map.put("isDestine",false);
			wlist.add(map);
		}
		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("Name", "预订");
		map.put("ID", "");
		map.put("isDestine", true);
		wlist.add(map);
		
		if (warenouses.length() > 0 && warenouses.getJSONObject(0).has("DefaultWarehouse")){
			titleBar.setWarehouseSelectMode(wlist, warenouses.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName"),warenouses.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId"),
					new TitleBarView.WarehouseSelectListViewInterface() {
				
				@Override
				public void onItemClick() {
					// Picking a warehouse copies the title bar's selection into the shared fields
					// and re-queries the templates for it.
					warehouseId = titleBar.getWarehouseId();
					warehouseName = titleBar.getWarehouseName();
					query();
				}
			},"选择模板");
			// These fields are set before the query call at the end of this method, so the first
			// template page is fetched for the default warehouse.
			warehouseId = warenouses.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
			warehouseName = warenouses.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
		}
		
		query();
	}

	/**
	 * Adds every detail line with no stock check. A line that fails to parse is logged and skipped
	 * while the rest are still added. The activity finishes only when the detail array exists; a
	 * null array adds nothing and leaves the screen open.
	 */
	private void addPackageDetails(Map<String,Object> map) {
		JSONArray packageDetail = (JSONArray) map.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);

		if(packageDetail != null){
			for(int i=0;i<packageDetail.length();i++){
				try{
					JSONObject productObj = packageDetail.getJSONObject(i);
					addProductToOrder(productObj);
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			finishWithResult(); 
			return;
		}
	}

	/**
	 * Returns result code 1 to the caller before closing. The caller reads the added lines from
	 * its own static list.
	 */
	private void finishWithResult(){
		setResult(1);
		finish();
	}



	
	/**
	 * Builds one order-line map from a template detail object and appends it to
	 * SaleOrderAddForMultiWarehouseActivity.listData when the IsMultiWarehouse extra is present,
	 * otherwise to SaleOrderAdd.listData. It always returns true. UnitRatio is read from
	 * productObj, so addPackageIfStockEnough writes it there before calling this method.
	 */
	private boolean addProductToOrder(JSONObject productObj){
		String contactId = UserLoginInfo.getInstances().getContactId();
		String sobId = UserLoginInfo.getInstances().getSobId();
		String productCode = BusiUtil.getValue(productObj, "ProductCode");
		String snManage = BusiUtil.getValue(productObj, "SNManage");
		String productImg = BusiUtil.getValue(productObj, "ProductImg");
		String productUnit = BusiUtil.getValue(productObj, MerchandisePackageSelectListAdapter.PARAM_ProductUnit);
		String productName = BusiUtil.getValue(productObj, MerchandiseListAdapter.PARAM_ProductName);
		String productForm = BusiUtil.getValue(productObj, "ProductForm");
		String propertyList = BusiUtil.getValue(productObj, "PropertyList");
		String salePrice;
		if(isSaleType)
			salePrice = BusiUtil.getValue(productObj, MerchandisePackageSelectListAdapter.PARAM_PTPrice);
		else
			salePrice = BusiUtil.getValue(productObj, "PFPrice");
		String productId = BusiUtil.getValue(productObj, MerchandiseListAdapter.PARAM_ProductId);
		String saleCount = BusiUtil.getValue(productObj, MerchandisePackageSelectListAdapter.PARAM_PTCount);
		String unitName = BusiUtil.getValue(productObj, "UnitName");
		unitName = StringUtil.replaceNullStr(unitName, "");
		String lowSalePrice = BusiUtil.getValue(productObj,MerchandiseSaleSelectListAdapter.PARAM_LowSalePrice);
		String iDecimal = StringUtil.replaceNullStr(BusiUtil.getValue(productObj,MerchandiseSaleSelectListAdapter.PARAM_IsDecimal),"0");
		String taxAmt = "";
		String afterTaxAmt = "";
		double salePriceDouble = StringUtil.strToDouble(salePrice);
		double saleCountDouble = StringUtil.strToDouble(saleCount);
		// Line amount is count times price, for example 3 × 12.5 = 37.5.
		double saleAmt = StringUtil.mul(saleCountDouble, salePriceDouble);
		String sSaleAmt = StringUtil.doubleToString(saleAmt);

		String saleTaxRateS = ProductModelSelectList.defaultSaleTaxRate;
		double saleTaxRateD = StringUtil.strToDouble(saleTaxRateS);
		// Tax fields are filled only when isOpenSaleTaxRate is 1; otherwise they stay empty
		// strings. With amount 37.5 and rate "13", tax is 37.5 × 0.13 = 4.875 and the after-tax
		// amount is 42.375, each formatted to MoneyDecimalDigits places. The after-tax figure is
		// computed from the unrounded tax.
		if(isOpenSaleTaxRate == 1){
			taxAmt = "" + StringUtil.mul(saleAmt, StringUtil.div(saleTaxRateD, 100.0));	
			taxAmt = StringUtil.parseMoneyEdit(taxAmt, BaseActivity.MoneyDecimalDigits);
			 
			afterTaxAmt = "" + StringUtil.add(saleAmt, StringUtil.mul(saleAmt, StringUtil.div(saleTaxRateD, 100.0)));
			afterTaxAmt = StringUtil.parseMoneyEdit(afterTaxAmt, BaseActivity.MoneyDecimalDigits);
		}
		// An empty PTId marks this as a single-product line. The stock check relies on this: it
		// counts such lines by ProductId and WarehouseId.
		String PTId = "";
		// The discount rate compares this line's price with the list price of the same unit.
		String discountedRate = getDiscountRate(salePrice,productObj,productUnit);
		
		Map<String, Object> orderMap = new HashMap<String, Object>();
		// 获取商品信息添加到订单商品列表
		orderMap.put("ProductImg", productImg);
		orderMap.put("DiscountRate", discountedRate) ;
		orderMap.put("SNManage", snManage);
		orderMap.put("RefPrice", salePrice);
		orderMap.put("TaxRate", saleTaxRateS);
		orderMap.put("TaxAmt", taxAmt );
		orderMap.put("AfterTaxAmt",afterTaxAmt );
		orderMap.put("ProductCode", productCode);
		orderMap.put("ProductUnitName", unitName);
		orderMap.put("ProductUnit", productUnit);
		orderMap.put("UnitRatio", StringUtil.replaceNullStr(BusiUtil.getValue(productObj, "UnitRatio"), ""));
		orderMap.put("ProductName", productName);
		orderMap.put("ProductForm", productForm);
		orderMap.put("PropertyList", propertyList);
		orderMap.put("ProductId", productId);
		orderMap.put("PTId", PTId);
		orderMap.put("SaleAmt", sSaleAmt);
		orderMap.put("SalePrice", salePrice);
		orderMap.put("SaleCount",saleCount);
		orderMap.put("IsDecimal", iDecimal);
		// 联系人ID
		orderMap.put("ContactId", contactId);
		// 帐套ID
		orderMap.put("SOBId", sobId);

		// The warehouse is stamped when the line is added, so switching warehouses later does not
		// change lines that are already in the order.
		orderMap.put("WarehouseId", warehouseId);
		orderMap.put("WarehouseName", warehouseName);

		if(isSaleType){
			orderMap.put("PriceType", "1");
		}else{
			orderMap.put("PriceType", "2");
		}

		// 下限价
		orderMap.put("LowSalePrice", lowSalePrice);

		if(getIntent().hasExtra("IsMultiWarehouse"))
			SaleOrderAddForMultiWarehouseActivity.listData.add(orderMap);
		else
			SaleOrderAdd.listData.add(orderMap);
		
		return true;
	}

	@Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new MerchandiseModelSelectListAdapter(this,listData);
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
	public void setNoData(boolean noData) {
		// On the very first empty load the search bar is hidden and setup tips are shown, since
		// there are no templates at all. Later empty results, such as after a search, keep the
		// search bar visible so the keyword can be changed.
		if (noData) {
			if(isFirstLoad){
				//首次进入，还没有商品模板信息
				llNoDataRoot.setImageResource(R.drawable.no_package_data_img);
				findViewById(R.id.ll_search).setVisibility(View.GONE);
				findViewById(R.id.no_data_tips).setVisibility(View.VISIBLE);

				TextView txt = (TextView) findViewById(R.id.tips_text_1);
				txt.setText("您还没有任何商品模板");
				
				txt = (TextView) findViewById(R.id.tips_text_2);
				txt.setText("1、通过商品模板可以快速选择一组商品。");

				txt = (TextView) findViewById(R.id.tips_text_3);
				txt.setText("2、您可以在网页版软件管理商品模板。");
				
			}else{
				llNoDataRoot.setImageResource(R.drawable.no_data_img);
				findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
				findViewById(R.id.no_data_tips).setVisibility(View.GONE);
			}

			mPullDownView.setVisibility(View.GONE);
			llNoDataRoot.setVisibility(View.VISIBLE);
		}else{
			mPullDownView.setVisibility(View.VISIBLE);
			llNoDataRoot.setVisibility(View.GONE);
		}
		
		if(isFirstLoad)isFirstLoad = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickView,int position, long id) {

		// A PTState of 1 blocks the whole template with a toast. A non-numeric PTState makes
		// Integer.parseInt throw.
		if (1 == Integer.parseInt(listData.get(position).get(
				MerchandiseModelSelectListAdapter.PARAM_PTState).toString())) {
			AndroidUtil.showToastMessage(this, "对不起，该模板中部分商品已停用。暂不能使用。", android.widget.Toast.LENGTH_LONG);
		} else {

			// The stock check runs only when the login has multi-warehouse on and a warehouse is
			// selected. Otherwise every detail line is added unchecked.
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringNotEmpty(warehouseId)){
				addPackageIfStockEnough(listData.get(position),true);
			}

			else   addPackageDetails(listData.get(position));


			// The base handler runs after the add, which may already have called finish.
			super.onItemClick(parent, clickView, position, id);
		}

	}
	
	/**
	 * For each detail line it resolves the unit ratio, sums the base-unit quantity of that product
	 * and warehouse already in the order, adds this line and any later same-product lines in other
	 * units, and compares the total with CurStoreCount. It returns true if any product was short,
	 * false otherwise. A null detail array adds nothing, returns false and leaves the screen open.
	 */
	private boolean addPackageIfStockEnough(Map<String,Object> map,boolean showDialog){
		boolean HasNoStockProduct = false;
		JSONArray packageDetail = (JSONArray) map.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);

		if(packageDetail != null){
			for(int i=0;i<packageDetail.length();i++){
				try{
					JSONObject productObj = packageDetail.getJSONObject(i);
					String productId = BusiUtil.getValue(productObj, "ProductId");
					String productUnit = BusiUtil.getValue(productObj, "ProductUnit");
					BusiUtil.getValue(productObj,"ProductName");
					BusiUtil.getValue(productObj,"UnitName");
					String packageProductCount = BusiUtil.getValue(productObj,"PTCount");
					String ttlCurStoreCount = BusiUtil.getValue(productObj,"CurStoreCount");
					JSONArray unitArray = productObj.getJSONArray("UnitList");

					// 根据参数找到本产品对应参数的信息
					String ratio = "";
					// Writes MainUnitName and the matching unit's UnitRatio into productObj, so
					// addProductToOrder later stores that ratio on the order line. If no unit
					// matches, ratio stays empty.
					if (unitArray != null) {
						for (int j = 0; j < unitArray.length(); j++) {
							JSONObject dataObj = unitArray.getJSONObject(j);
							String isMainUnit = BusiUtil.getValue(dataObj,
									"IsMainUnit");
							String unit = BusiUtil.getValue(dataObj, "UnitId");
							if (isMainUnit.equals("1")) {
								productObj.put("MainUnitName", BusiUtil.getValue(dataObj, "UnitName"));
								BusiUtil.getValue(dataObj, "IsDecimal");    //是否是小数
							}

							if (unit.equals(productUnit)) {
								ratio = BusiUtil.getValue(dataObj, "UnitRatio");
								productObj.put("UnitRatio", ratio);
							}
						}
					}

					double totalCount = 0;
					double lockTotalCount = 0;

					List<Map<String,Object>> data;
					// The existing order lines are chosen by the login's multi-warehouse flag.
					if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())   data = SaleOrderAddForMultiWarehouseActivity.listData;
					else data = SaleOrderAdd.listData;

					if(data!=null){
						for(int p=0;p < data.size();p++){
							Map<String,Object> pMap = data.get(p);
							String innerPTId = BusiUtil.getValueFromMap(pMap, "PTId");
							String currentCount = BusiUtil.getValueFromMap(pMap, "SaleCount");
							// For a single-product line, the quantity is SaleCount × UnitRatio,
							// with an empty ratio counted as 1. For example, 2 boxes at ratio 12
							// count as 24 base units.
							if(StringUtil.isStringEmpty(innerPTId))
							{
								String innerPId = BusiUtil.getValueFromMap(pMap, "ProductId");
								String innerWId = BusiUtil.getValueFromMap(pMap, "WarehouseId");
								if(innerPId.equals(productId) && innerWId.equals(warehouseId))	//如果订单详情有对应的这个单个商品
								{
									currentCount = BusiUtil.getValueFromMap(pMap, "SaleCount");
									String currentRatio = BusiUtil.getValueFromMap(pMap, "UnitRatio");

									if(StringUtil.isStringEmpty(currentRatio))currentRatio = "1";
									double ratioDouble = StringUtil.strToDouble(currentRatio);
									double currentCountDouble = StringUtil.strToDouble(currentCount);
									double lineBaseCount = StringUtil.mul(currentCountDouble, ratioDouble);
									totalCount = StringUtil.add(lineBaseCount, totalCount);
								}
							}
							else
							{
								// For a template line, the loop finds the first matching product
								// in that line's detail. It then adds this template's PTCount ×
								// ratio × the line's SaleCount, for example 2 × 6 × 3 = 36.
								JSONArray currentList = (JSONArray) pMap.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);

								if(currentList != null){
									for(int n=0;n < currentList.length();n++){
										JSONObject freeProductObj = currentList.getJSONObject(n);
										String innerPId = BusiUtil.getValue(freeProductObj, "ProductId");
										String innerWId = BusiUtil.getValue(freeProductObj, "WarehouseId");
										if(innerPId.equals(productId) && innerWId.equals(warehouseId))	//如果订单详情有map的数据中的这个商品
										{
											double templateBaseCount = StringUtil.mul(StringUtil.strToDouble(packageProductCount), StringUtil.strToDouble(ratio));
											templateBaseCount = StringUtil.mul(templateBaseCount, StringUtil.strToDouble(currentCount));
											totalCount = StringUtil.add(templateBaseCount, totalCount);
											break;
										}
									}
								}
							}
						}
					}

					//本次添加的商品也要算上
					double thisCount = StringUtil.mul(StringUtil.strToDouble(packageProductCount), StringUtil.strToDouble(StringUtil.isStringEmpty(ratio)?"1":ratio));
					totalCount = StringUtil.add(totalCount, thisCount);

					// The same product can appear twice in one template under different units.
					// Later sibling lines are converted with their own unit ratio and added (earlier
					// ones are already in the order), so the template as a whole is checked against stock.
					for(int count=i+1;count < packageDetail.length();count++){
						JSONObject anObj = packageDetail.getJSONObject(count);
						String innerPid = BusiUtil.getValue(anObj, "ProductId");
						String innerUnitId = BusiUtil.getValue(anObj, "ProductUnit");
						String innerWarehouseId = BusiUtil.getValue(anObj, "WarehouseId");
						if(innerPid.equals(productId) && !innerUnitId.equals(productUnit) && innerWarehouseId.equals(warehouseId)){
							String innerCount = BusiUtil.getValue(anObj, "PTCount");
							String innerRatio = "";
							// The sibling's ratio is looked up in the current product's UnitList.
							// If it is not found, it defaults to 1.
							if (unitArray != null) {
								for (int j = 0; j < unitArray.length(); j++) {
									JSONObject unitObj = unitArray.getJSONObject(j);
									String listUnitId = BusiUtil.getValue(unitObj, "UnitId");
									if (listUnitId.equals(innerUnitId)) {
										innerRatio = BusiUtil.getValue(unitObj, "UnitRatio");
									}
								}
							}
							double innerCountValue = StringUtil.strToDouble(innerCount);
							double innerRatioValue = StringUtil.strToDouble(StringUtil.isStringEmpty(innerRatio)?"1":innerRatio);
							double innerBaseCount = StringUtil.mul(innerCountValue, innerRatioValue);
							totalCount = StringUtil.add(innerBaseCount, totalCount);
						}
					}

					// When stock is short the flag is set, and the line is added only if negative
					// inventory is allowed. Otherwise it is skipped and the remaining lines are
					// still processed.
					double canUse = StringUtil.strToDouble(ttlCurStoreCount);

					if(canUse<totalCount+lockTotalCount){
						HasNoStockProduct = true;
						// 允许负库存时仍然添加
						if(isAllowNegativeInventory)
							addProductToOrder(productObj);
					}
					else
						addProductToOrder(productObj);
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			// On a shortage with showDialog set, the screen closes from the tip dialog's button
			// when negative stock is disallowed, or closes at once when it is allowed; either way
			// the method returns true. Without a shortage it finishes and returns false.
			if(HasNoStockProduct && showDialog){
				if(!isAllowNegativeInventory){
					AndroidUtil.initDialog(baseAct, "该商品模板中部分商品库存不足，无法添加全部商品。", "友情提示","知道了" , null, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishWithResult(); 
						}
					}, null, true).show();
				}

				else
					finishWithResult(); 
				return true;
			}
			
			finishWithResult(); 
			return HasNoStockProduct;
		}
		
		return HasNoStockProduct;
	}

	/**
	 * Splits a base-unit count into whole main units plus a remainder in small units. For example,
	 * ratio 12 and count 30 give mainCount 2 and remainder 6, so the result is "2" + mainUnit +
	 * "6" + smallUnit. A ratio of 0 skips the division and keeps the count truncated to an int.
	 */
	public static String showProductCountView(String ratio,String mainUnit,String smallUnit, String currentCount,String isDecimal){
		String result = "";

		double dRatio = StringUtil.strToDouble(ratio);
		double canExchange = StringUtil.strToDouble(currentCount);
		double currentCountDouble = StringUtil.strToDouble(currentCount);

		int mainCount = (int) currentCountDouble;
		if(dRatio != 0)mainCount = (int) (canExchange/dRatio); 

		double smallCount = StringUtil.sub(currentCountDouble, StringUtil.mul(mainCount, dRatio));

		// With no remainder, only the main part is shown. The isDecimal value "1" formats it with
		// doubleStrToStr; any other value uses parseCountView.
		if(0 < smallCount)
		{
			String strMainCount = StringUtil.roundReturnString(mainCount,2);
			String strSmallCount = StringUtil.parseCountView(StringUtil.roundReturnString(smallCount,2));
			result = strMainCount + mainUnit + strSmallCount + smallUnit;
		}else {
			String strMainCount = StringUtil.roundReturnString(mainCount,2);
			if("1".equals(isDecimal)) result = StringUtil.doubleStrToStr("" + strMainCount) + mainUnit;
			else result = StringUtil.parseCountView("" + strMainCount) + mainUnit;
		}
		return result;
	}
	
	/**
	 * Returns salePrice ÷ the unit's list price × 100, to two decimals; for example, 8 ÷ 10 gives
	 * 80.00. The unit is matched by UnitId, ignoring case, and isSaleType picks SalePrice or
	 * PFPrice. With no matching unit the divisor stays "1". Any exception, such as a missing
	 * UnitList, leaves "100.00".
	 */
	public String getDiscountRate(String salePrice,JSONObject objDataOld,String fromUnit){
		String discountRate = "100.00";
		try{
		JSONArray unitList = objDataOld.getJSONArray("UnitList");
		String toProductPrice = "1";//产品价格
		for (int i = 0; i < unitList.length(); i++) {
			JSONObject obj = unitList.getJSONObject(i);
            if(obj.getString("UnitId").toLowerCase().equals(fromUnit.toLowerCase())){
            	if(isSaleType)
            		toProductPrice = obj.getString("SalePrice");
            	else
            		toProductPrice = obj.getString("PFPrice");
            	break;
            }
		}
		discountRate = DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice,toProductPrice),100.0),2);
		}catch(Exception e){
		}
		return discountRate;
	}

	@Override
	public void onClick(View view) {
		// Clearing empties the box and keyword, then reloads the list without a filter.
		switch(view.getId()){
			case R.id.btn_clear_search:
				((EditText)findViewById(R.id.search_key)).setText("");
				keyword = "";
				reLoad();
			break;
		}
	}
}
