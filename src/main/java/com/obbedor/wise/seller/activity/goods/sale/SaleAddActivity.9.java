package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener{

	private TitleBarView titleBarView;
	Timer timer;//定时器
	private int checkSalePriceState;
	private String saleId;//销售单ID
	private String saleOrderId;//销售订单SaleOrderId
	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;
	boolean isAccountPeriodQueried;
	String branchId;
	//选择客户
	AutoCompleteTextView clientAutoComplete;

	private FormEditText otherAmtText;
	
	private FormEditText clientEdit;
	
	private String saleUserId;//销售员Id
	private String saleTypeKey;
	private String discountKeyPrefix;//折扣类型的本地存储key
	private boolean isDiscountRate;//折扣类型，true为折扣率，false为折扣额
	
	
	private String clientRank;//客户等级
	private static final int ResultCode_Select_Sn = 21;
	
	
	private boolean hasScanned;
	private JSONObject currentProduct;//当前添加的商品
	private boolean isBaseDataShown;//基础信息是否已经显示
	private String contactPhone;
	private String currentUserId;//当前登录用户Id
	private String afterTaxAmtStr;//含税金额
	private boolean isWholesale;
	private boolean isDiscountEnabled;
	private String warehouseId;//仓库Id
	private String warehouseName;//仓库名称
	private String branchName;
	private String accountId;//结算账户Id
	private String accountType;//结算账户类型
	private boolean canSelectBranch;
	
	private DropDownView warehouseView;
	private DropDownView saleUserView;
	private DropDownView accountView;
	private FormCanEditSaleSpinner clientSpinner;
	/**
	 * Static, so the product rows outlive this activity instance and are shared with any other
	 * code reading SaleAddActivity.listData.
	 */
	public static List<Map<String, Object>> listData =  new ArrayList<Map<String, Object>>();
	
	/**
	 * Static and overwritten with defaultSaleTaxRate on every add or update.
	 */
	public static String taxRateStr = "";//当前商品税率
	
	private boolean isRealTimeIo;
	
	private JSONObject extraJson;
	private boolean hasDeletedProduct;
	private boolean hasDisabledProduct;
	private boolean hasDisabledCombo;
	/**
	 * Fills branch, warehouse, client and account from the first entry of each default list,
	 * leaving values already chosen in place. Parse errors are only logged.
	 */
	private void applyDefaultData(JSONObject jsonData)
	{
		try{
			if(StringUtil.isStringEmpty(branchId))
			{
				branchId = UserLoginInfo.getInstances().getBranchId();
				branchName = UserLoginInfo.getInstances().getBranchName();
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
					
			}
			
			if(jsonData.has("DefaulstWarehouseList"))
			{
				JSONArray warehouseList = jsonData.getJSONArray("DefaulstWarehouseList");
				// Only the first default warehouse is used, and only if none is chosen yet. Its
				// branch replaces the login branch set above.
				if(warehouseList.length() > 0 && StringUtil.isStringEmpty(warehouseId))
				{
					JSONObject warehouse = warehouseList.getJSONObject(0);
					warehouseId = BusiUtil.getValue(warehouse,"WarehouseId");
					warehouseName = BusiUtil.getValue(warehouse,"WarehouseName");
					
					branchName = BusiUtil.getValue(warehouse,"BranchName");
					branchId = BusiUtil.getValue(warehouse,"BranchId");
					
					warehouseView.setText(warehouseId, BusiUtil.getNowVersionStr(branchName,warehouseName));
					
					clientSpinner.setWarehouseId(warehouseId);
					saleUserId = saleUserView.getSelectValue();
					// When converting a sale order, the new warehouse is checked against the
					// salesperson's permissions and stock is queried again for it.
					if(StringUtil.isStringNotEmpty(saleOrderId))
					{
						if(StringUtil.isStringNotEmpty(saleUserId)){
							SaleOrderBusiness business = new SaleOrderBusiness(this);
							try {
								business.isUserHasWarehousePerm(saleUserId, warehouseId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						extraJson.put("WarehouseId", warehouseId);
						saleBusiness.queryProductStockByWarehouseId(extraJson);
					}
				}
			}
			
			if(StringUtil.isStringEmpty(saleOrderId))
			{
				//设置客户，如果在客户详情中新建销售单的情况
				if(getIntent().hasExtra("CustomId"))		
				{
					BaseTabListActivity.isRunReloadOnce = true;
					String customId = getIntent().getStringExtra("CustomId");
					String customName = getIntent().getStringExtra("CustomName");
					String linkLink = getIntent().getStringExtra("ClientLink");
					String linkTel = getIntent().getStringExtra("ClientTel");
					String linkAddress = getIntent().getStringExtra("ClientAddress");
					// saleTypeKey holds the client's branch from the intent. It is compared with
					// branchId below to clear a client from another branch.
					saleTypeKey = getIntent().getStringExtra("BranchId");
					if(getIntent().hasExtra("ClientRank"))
						clientRank = getIntent().getStringExtra("ClientRank");
					
					isRealTimeIo = getIntent().getBooleanExtra("IsShare", false);
						
					FormEditText link = (FormEditText)this.findViewById(R.id.link_man);
					FormEditText tel = (FormEditText)this.findViewById(R.id.link_tel);
					FormRemarkEditText address = (FormRemarkEditText)this.findViewById(R.id.send_address);
					address.setMaxLength(100);
					link.setText(linkLink);
					tel.setText(linkTel);
					address.setText(linkAddress);
					
					clientSpinner.setText(customId, customName);
					commonBusiness.queryIsOverdueByClientName(customName);
																					
					// The branch stays selectable only for product type 1 when the client is
					// shared or the user is in the system branch.
					if(BusiUtil.getProductType() != 1
							|| (BusiUtil.getProductType() == 1 && !isRealTimeIo && !UserLoginInfo.getInstances().getIsSysBranch())){
						canSelectBranch = false;
					}
					//清除选择的客户，如果客户的销售类型与当前的不一致
					if(BusiUtil.getProductType() == 1 && StringUtil.isStringNotEmpty(warehouseView.getText())
									&& !isRealTimeIo
									&& UserLoginInfo.getInstances().getIsSysBranch() 
									&&  (!branchId.equals(saleTypeKey) ))
					{
							clientSpinner.setText("", "");
					}
				}
				else{
					// A client can be chosen only once a warehouse exists. Without one the client
					// is cleared and the input cannot take focus.
					if(StringUtil.isStringNotEmpty(warehouseId)){
						
						//有仓库时可点击选择客户
						clientSpinner.setClickable(true);
						clientAutoComplete.setFocusable(true);
						clientAutoComplete.setFocusableInTouchMode(true);
						
						if(jsonData.has("DefaulstClientList"))
						{
							JSONArray warehouseList = jsonData.getJSONArray("DefaulstClientList");
							if(warehouseList.length() > 0 ){
								
								// Only the first default client is used. Its contact, phone,
								// address and rank fill the form.
								JSONObject curClient = warehouseList.getJSONObject(0);
								clientSpinner.setText(curClient.getString("ClientId"), curClient.getString("ClientName"));
								commonBusiness.queryIsOverdueByClientName(curClient.getString("ClientName"));
								
								String linkLink = BusiUtil.getValue(curClient,"ClientLink");
								String linkTel = BusiUtil.getValue(curClient,"ClientTel");
								String linkAddress = BusiUtil.getValue(curClient,"ClientAddress");
								clientRank = BusiUtil.getValue(curClient,"ClientRank");
								
								FormEditText link = (FormEditText)this.findViewById(R.id.link_man);
								FormEditText tel = (FormEditText)this.findViewById(R.id.link_tel);
								FormRemarkEditText address = (FormRemarkEditText)this.findViewById(R.id.send_address);
								address.setMaxLength(100);
								link.setText(linkLink);
								tel.setText(linkTel);
								address.setText(linkAddress);
							}
							else{
								clientSpinner.setText("", "");
							}
						}
						else{
							clientSpinner.setText("", "");
						}
					}
					else
					{
						clientSpinner.setText("", "");
						clientAutoComplete.setFocusable(false);
						clientAutoComplete.setFocusableInTouchMode(false);
					}
					
				}	
					
			}
			
			if(StringUtil.isStringNotEmpty(branchId))
			{
				if(jsonData.has("DefaulstAccountList"))
				{
					JSONArray warehouseList = jsonData.getJSONArray("DefaulstAccountList");
					
					if(warehouseList.length() > 0)
					{
						accountId = warehouseList.getJSONObject(0).getString("AccountId");
						accountType = warehouseList.getJSONObject(0).getString("AccountType");
						
						accountView.setText(accountId,warehouseList.getJSONObject(0).getString("AccountName"));
						// This overwrites branchId a third time: login branch, then warehouse
						// branch, now account branch. The preference key below uses this last
						// value.
						branchId = warehouseList.getJSONObject(0).getString("BranchId");
						
						SharedPreferences pre=this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
						
						FormEditText text = (FormEditText)this.findViewById(R.id.discountRate);

						// The discount-type preference is keyed by prefix, user and the branchId
						// just taken from the default account. It is ignored when converting a
						// sale order, so the order keeps its own discount type. Switching type
						// resets the field to 100 (rate) or 0.00 (amount).
						if(pre.contains(discountKeyPrefix+currentUserId+branchId)
							&& !getIntent().hasExtra("SaleOrderId"))		
						{
							isDiscountRate = pre.getBoolean(discountKeyPrefix+currentUserId+branchId, true);
							
							ImageView img = (ImageView)this.findViewById(R.id.discount_type_img);
							if(isDiscountRate)
							{
								img.setImageResource(R.drawable.icon_discount_rate);
								text.setLabel("折扣率（%）");
								text.setText("100");
							}
							else
							{
								img.setImageResource(R.drawable.icon_discount_amt);
								text.setLabel("折扣额（元）");
								text.setText("0.00");
							}
						}
												
					}
					else{
						accountId = "";
						accountView.setText(accountId,"");
					}
				}
				else{
					accountId = "";
					accountView.setText(accountId,"");
				}
			}
			else{
				accountId = "";
				accountView.setText(accountId,"");
			}
	}
		
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Handles a barcode lookup. HasData false is reported as "not scanned".
	 */
	private void onScanProductResult(JSONObject jsonData)
	{
		try {
			currentProduct =  jsonData.getJSONObject(BusinessData.PARAM_DATA);
			if(currentProduct.getBoolean("HasData"))
			{
				int snManage = currentProduct.getInt("SNManage");
				String productId = currentProduct.getString("ProductId");
				String CurStoreCount = currentProduct.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);
				
				// Serial numbers must be picked before the item is added, but only when SN is on,
				// the product is SN-managed and IsOpenIO is 0. currentProduct is kept for the
				// picker result. Numbers already used by other rows go along as OtherSelectedSn.
				if(isOpenSn && snManage != 0 && IsOpenIO == 0)
				{
					Intent it = new Intent();
					it.setAction(WiseActions.SelectSn_Action);
					it.putExtra("CurStoreCount", CurStoreCount);
					it.putExtra("ProductId",productId );
					it.putExtra("UnitName",  currentProduct.getString(SaleModifyDataAdapter.PARAM_UnitName));
					it.putExtra("classType","addSaleScanProduct");
					it.putExtra("WarehouseId",warehouseId);
					JSONArray snList = filterSn(productId,null);
					
					if(snList != null)
						it.putExtra("OtherSelectedSn",snList.toString());
					startActivityForResult(it, ResultCode_Select_Sn);
				}
				else{
					
					// A plain scan adds one unit, and currentProduct is cleared since no picker
					// result will follow.
					increaseProductCount(currentProduct, 1,productId);
					currentProduct = null;
				}
			}
			else{
				//当作未扫描到处理
				AndroidUtil.showToastMessage(baseContext, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Adds count to an existing row of the same product and unit, recomputing its amount and
	 * merging serial numbers.
	 */
	private void increaseProductCount(JSONObject product,double count,String productId)
	{
		boolean hasFound = false;//是否已有此商品记录
		int index = 0;//列表中的索引
		
		//如果已有此商品记录
		if(listData != null && listData.size() != 0)
		{
			//查找商品
			String unitId = "";
			try {
				unitId = product.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int i=0,listSize = listData.size();i<listSize;i++)
			{
				String pId = listData.get(i).get("ProductId").toString();
				String pUnit = listData.get(i).get("ProductUnit").toString();
				if(pId.equals(productId)&& unitId.equals(pUnit)){
					index = i;
					hasFound = true;
					break;
				}
			}
			
			// Only an existing product+unit row is updated. With no match, or an empty list,
			// nothing is added and the view is just refreshed.
			if(hasFound)//已有此商品，增量加
			{
				Map<String,Object> curItem = listData.get(index);
				
				String productSalePrice = curItem.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
				double countd = StringUtil.strToDouble(curItem.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
				countd = StringUtil.add(countd, count);
				double amtValue = StringUtil.strToDouble(productSalePrice) * countd;

				listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleCount, StringUtil.doubleToStringForCount(countd,UserLoginInfo.getInstances().getCountDecimalDigits()));
				listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleAmt, StringUtil.parseMoneyEdit(amtValue+"",MoneyDecimalDigits));
				
				String SNManage = curItem.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
				if(isOpenSn && IsOpenIO == 0 && !SNManage.equals("0"))
				{
					JSONArray snList = mergeSnList(product,curItem);//合并多个Json
					listData.get(index).put("SNList", snList);
				}
			}
		}
		refreshProductView();
	}
	
	/**
	 * Returns the row's serial numbers followed by those of newJson. A missing or null list counts
	 * as empty.
	 */
	private JSONArray mergeSnList(JSONObject newJson, Map<String, Object> listoriItem) {
		JSONArray mergeArray;
		if (listoriItem.containsKey("SNList")) {
			// The array stored in the row is appended to in place, so the row's own SNList changes
			// even before the caller puts it back. Duplicates are not removed.
			mergeArray = (JSONArray) listoriItem.get("SNList");
			if(mergeArray == null)
			{
				mergeArray = new JSONArray();
			}
		} else {
			mergeArray = new JSONArray();
		}

		if (newJson.has("SNList")) {
			try {
				JSONArray temp = newJson.getJSONArray("SNList");
				if(temp != null)
				{
					for (int i = 0; i < temp.length(); i++) {
						mergeArray.put(temp.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return mergeArray;
	}


	/**
	 * Adds count of a product at price, or merges into a row with the same product, unit and
	 * price. An empty price is treated as 0.00. Every row gets the default sale tax rate.
	 */
	private void addOrUpdateProduct(JSONObject product,double count,String price,double RefPrice,String PriceType){
		if(listData == null)
			listData =  new ArrayList<Map<String,Object>>();
		
		try {
			if(StringUtil.isStringEmpty(price))
				price = "0.00";
			
			String productId = product.getString("ProductId");
			String unitId = product.getString("UnitId");
			// Rows are matched by product, unit and price, so the same product at a different
			// price becomes its own row. increaseProductCount matches by product and unit only.
			int index = findListDataIndex(productId,unitId,price);
			
			if(index != -1)//此为重复的产品销售单价
			{
				Map<String,Object> saleData = listData.get(index);
				double countTemp = StringUtil.strToDouble(saleData.get("SaleCount").toString());
				countTemp = StringUtil.add(countTemp, count);
				saleData.put("SaleCount", StringUtil.doubleToStringForCount(countTemp,UserLoginInfo.getInstances().getCountDecimalDigits()));
				
				double SaleAmtTemp2 = StringUtil.mul(countTemp, StringUtil.strToDouble(price));
				
				taxRateStr = defaultSaleTaxRate;
				// Tax = amount * rate / 100. For example, 3 at 10.00 with rate 13 gives amount
				// 30.00, tax 3.90 and after-tax 33.90.
				double taxAmt = StringUtil.mul(SaleAmtTemp2
						, StringUtil.div(
								StringUtil.strToDouble(taxRateStr), 100));	
				contactPhone = StringUtil.parseMoneyEdit(taxAmt+"",BaseActivity.MoneyDecimalDigits);
				saleData.put("TaxAmt", contactPhone);
				
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmt+SaleAmtTemp2)+"",BaseActivity.MoneyDecimalDigits);
				
				saleData.put("AfterTaxAmt", afterTaxAmtStr);
				saleData.put("SaleAmt", StringUtil.parseMoneyEdit(SaleAmtTemp2+"",MoneyDecimalDigits));
				
				
				if(saleData.get("SNManage").equals("1")
						&& saleData.containsKey("SNList")
						)
				{
					// getJSONArray throws when the product has no SNList. Count and amounts were
					// already written, so the row keeps the new count without the new serial
					// numbers.
					JSONArray snArray = product.getJSONArray("SNList");
					JSONArray addSnArray = (JSONArray)saleData.get("SNList");
					
					for(int i = 0;i<snArray.length();i++){
						addSnArray.put(snArray.get(i));
					}
					addSnList(snArray,productId);
				}
			}
			else{
				Map<String, Object> saleData = new HashMap<String, Object>();
				double SaleAmtTemp = StringUtil.mul(count, StringUtil.strToDouble(price));
				
				int isCheckState = product.getInt("SNManage");//序列号状态
				String productCode = product.getString("ProductCode");//商品编号
				String name = product.getString("ProductName");//商品名称
				String salePriceLimit = product.getString("LowerPrice");//最低销售价，用于监测销售单价
				double salePriceLimitd = StringUtil.strToDouble(salePriceLimit);
				String pfPrice = product.getString("PFPrice");
				String ProductForm = product.getString("ProductForm");
				
				String bCode = "";
				String unitName = "";
				String UnitRatio = "";
				if("0".equals(BusiUtil.getValue(product,"IsMain")))
				{
					bCode = product.getString("curBarCode");
					unitName = product.getString("curUnitName");
					UnitRatio = product.getString("curUnitRatio");
					// For a non-main unit (IsMain "0") the row stores curUnitId as ProductUnit,
					// while the lookup above used UnitId.
					unitId = product.getString("curUnitId");
				}
				else{
					bCode = product.getString("BarCode");
					unitName = product.getString("UnitName");
					UnitRatio = product.getString("UnitRatio");
				}
					
				if(StringUtil.isStringEmpty(price))//销售价为空时默认0.00
					price = "0.00";
				
				String isDecimal = product.getString("IsDecimal");
					
				String userSellerId = UserLoginInfo.getInstances().getContactId();
				String curSobId = UserLoginInfo.getInstances().getSobId();
				String curInvtCount = product.getString("CurStoreCount");
				
				double priceVal = StringUtil.strToDouble(price);
				//销售时也计算本次售卖的税额
				double taxAmtTempDouble = StringUtil.strToDouble(defaultSaleTaxRate)
						* SaleAmtTemp / 100;
				contactPhone = StringUtil.parseMoneyEdit(taxAmtTempDouble+"",BaseActivity.MoneyDecimalDigits);
			
				afterTaxAmtStr = StringUtil.parseMoneyEdit((taxAmtTempDouble+SaleAmtTemp)+"",BaseActivity.MoneyDecimalDigits);
				
				saleData.put("SNManage", isCheckState+"");			
				taxRateStr = defaultSaleTaxRate;
				saleData.put("TaxRate", taxRateStr);
				saleData.put("TaxAmt", contactPhone);
				saleData.put("AfterTaxAmt", afterTaxAmtStr);
				
				saleData.put("ProductCode", productCode);
				saleData.put("ProductUnit", unitId);
				
				saleData.put("BarCode", bCode);
				saleData.put("PFPrice", pfPrice);
				saleData.put("ProductName", name);
				if(StringUtil.isStringNotEmpty(PriceType))
					saleData.put("PriceType", PriceType);
				
				saleData.put("ProductForm", ProductForm);
				//销售时可以替换单位了
				saleData.put("ProductUnitName", unitName);
				saleData.put("UnitRatio", UnitRatio);
				
				saleData.put("ProductId", productId);
				saleData.put("SaleAmt", StringUtil.parseMoneyEdit(SaleAmtTemp+"",MoneyDecimalDigits));
				saleData.put("SalePrice", StringUtil.parseMoneyEdit(price , MoneyDecimalDigits));
				saleData.put("SaleCount", StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));
				saleData.put("ContactId", userSellerId);
				saleData.put("IsDecimal",isDecimal);
				saleData.put("CurStoreCount", curInvtCount);
				
				saleData.put("LowSalePrice", salePriceLimit);
				// The discount rate is measured against LSPrice for wholesale and NormalPFPrice
				// otherwise. RefPrice below uses the same choice.
				if(isDiscountEnabled)
				{
					if(isWholesale)
						saleData.put("DiscountRate", ProductUtils.computeDiscountRate (product.getString("LSPrice"), price));
					else{
						saleData.put("DiscountRate", ProductUtils.computeDiscountRate (product.getString("NormalPFPrice"), price));
					}
				}
				if(product.has("SNList"))
				{
					saleData.put("SNList", product.getJSONArray("SNList"));
					addSnList(product.getJSONArray("SNList"),productId);
				}
					
				saleData.put("SOBId", curSobId);
				
				if(isWholesale)
					saleData.put("RefPrice", product.getString("LSPrice"));	
				else
					saleData.put("RefPrice", product.getString("NormalPFPrice"));	
					
				// A price below LowerPrice only warns when checking is on. The row is still added.
				if(this.checkSalePriceState ==1
						&& priceVal < salePriceLimitd
						){
					AndroidUtil.showToastMessage(baseContext, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
				}
			
				listData.add(saleData);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
       
	}
	@Override
	protected void onRestart() {
		// The first restart only sets the flag. Later restarts redraw the product list.
		if(hasScanned){
			refreshProductView();
		}
		else{
			hasScanned = true;
		}
			
		super.onRestart();
	}
	
	/**
	 * Shows or hides the list area by row count, recomputes totals when rows exist, and keeps the
	 * keyboard hidden either way.
	 */
	private void refreshProductView()
	{
		if(listData.size() > 0)
		{
			
			this.findViewById(R.id.listView).setVisibility(View.VISIBLE);
			this.findViewById(R.id.info).setVisibility(View.VISIBLE);
			this.findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			
			if(StringUtil.isStringEmpty(saleOrderId))
			{
				((TextView)this.findViewById(R.id.txt_product_tip)).setText("已选" + listData.size() + "种");
				// The base-info section collapses only once, on the first product added to a new
				// sale.
				if(!isBaseDataShown)
				{
					this.findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
					this.findViewById(R.id.sale_type_line).setVisibility(View.GONE);
					
					this.findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
					if(warehouseView!=null)
						warehouseView.setFirstLineVisiable(true);
					
					this.findViewById(R.id.base_info).setVisibility(View.GONE);
					isBaseDataShown = true;
				}
			}
			//隐藏键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			refreshProductList();
			
			calculateMoney();//计算商品列表金额
			this.findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			titleBarView.setBtnRightFirst(true);
		}else {
			
			this.findViewById(R.id.listView).setVisibility(View.GONE);
			this.findViewById(R.id.info).setVisibility(View.GONE);
			this.findViewById(R.id.llBtn).setVisibility(View.GONE);
			//解决关闭键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
				
			this.findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBarView.setBtnRightFirst(false);
			((TextView)this.findViewById(R.id.txt_product_tip)).setText("");
			
		}
		// Filter notices apply only when editing a sale or converting an order. The flags are
		// reset so each notice shows once.
		if(StringUtil.isStringNotEmpty(saleId)||StringUtil.isStringNotEmpty(saleOrderId)){
			if(hasDisabledProduct||hasDeletedProduct){
				if(hasDisabledCombo){
					AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
				}else {
					AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
				}
			
			}
			else if(hasDisabledCombo){
				AndroidUtil.showToastMessage(baseContext, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
			}
			hasDisabledProduct=false;
			hasDeletedProduct=false;
			hasDisabledCombo=false;
		}
		
	}
}
