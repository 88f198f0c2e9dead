package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static, so every instance of this activity shares one list of line items, and the list
	 * outlives the activity. Each map is one sale line, keyed by the adapter's PARAM_* names.
	 */
	public static List<Map<String, Object>>  listData = new ArrayList<Map<String, Object>>();
	/**
	 * Static as well. Every add overwrites it with defaultSaleTaxRate, so it holds the rate used
	 * by the last line that was added or merged.
	 */
	public static String taxRateStr = "";
    SaleAndStorageBusiness saleAndStorageBusiness;
    CommonBusiness commonBusiness;
    String branchId;
    JSONObject saleData;
    private DropDownView warehouseDropDown;
    private DropDownView saleUserDropDown;
    private TitleBarView titleBar;
    private String taxAmount;
    private String afterTaxAmount;
    private String warehouseId;
	private boolean isSaleType;
    private int checkSalePrice;
	private JSONObject currentProduct;
    private String saleId;
    private boolean baseDataShown;
    private boolean hasScanned;
    private String billId;
    private boolean hasDeletedFilter;
    private boolean hasPackageItem;
    private boolean hasDeletedProduct;
	private boolean discountEnabled = false;

    // 二维码扫描业务
	private void handleScanResult(JSONObject jsonObject) {
		// A missing or malformed field is only logged. The scan then has no effect and shows no
		// toast.
		try {
			currentProduct = jsonObject.getJSONObject(BusinessData.PARAM_DATA);
			boolean hasData = currentProduct.getBoolean("HasData");
	    	if(hasData)
	    	{
                int sn = currentProduct.getInt("SNManage");
                String ProductId = currentProduct.getString("ProductId");
                String CurStoreCount = currentProduct.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount);

                // Serial numbers are picked on a separate screen only when serial tracking is on,
                // the product has SNManage not 0, and IsOpenIO is 0. Otherwise the scan adds one
                // unit directly.
                if(isOpenSn && sn != 0 && IsOpenIO == 0) {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.SelectSn_Action);
                    intent.putExtra("CurStoreCount", CurStoreCount);
                    intent.putExtra("ProductId", ProductId);
                    intent.putExtra("UnitName", currentProduct.getString(SaleModifyDataAdapter.PARAM_UnitName));
                    intent.putExtra("classType", "addSaleScanProduct");
                    intent.putExtra("WarehouseId", warehouseId);
					JSONArray OtherSelectedSn = filterSn(ProductId, null);
                    if (OtherSelectedSn != null) {
                        intent.putExtra("OtherSelectedSn", OtherSelectedSn.toString());
                    }
                    // Request code 21 marks the result as coming from a scan. currentProduct stays
                    // set so the result can refer to it.
                    startActivityForResult(intent, 21);
                }else {
                    increaseProductCount(currentProduct, 1, ProductId);
                    // No result is pending here, so the scanned product is dropped.
                    currentProduct = null;
                }
	    	}
	    	else
	    	{
	    		AndroidUtil.showToastMessage(this, "未扫描到商品", 1);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only raises the count of a line that already exists with the same ProductId and UnitId. If
	 * the list is empty or nothing matches, no line is added and the view is just refreshed.
	 */
	private void increaseProductCount(JSONObject product, double addCount, String ProductId) {
		boolean found = false;
		int index = 0;

        if(listData == null || listData.size() == 0) {
        } else {
            String UnitId = "";
            try {
                // If UnitId is missing it stays "", so no line can match.
                UnitId = product.getString("UnitId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int listDataSize = listData.size();
            for (int i = 0; i < listDataSize; i++) {
                String pid = listData.get(i).get("ProductId").toString();
                String unitId = listData.get(i).get("ProductUnit").toString();//商品单位

                if (pid.equals(ProductId) && UnitId.equals(unitId)) {
                    found = true;
                    index = i;
                    break;
                }
            }

            if (found) {
                // Amount is recomputed from the new count, not added to. Example: price 12.50,
                // count 2, plus 1 gives count 3 and amount 37.50.
                Map<String, Object> dataMap = listData.get(index);
                String salePrice = dataMap.get(SaleModifyDataAdapter.PARAM_SalePrice).toString();
                String saleCount = dataMap.get(SaleModifyDataAdapter.PARAM_SaleCount).toString();
                //计算增加后的数量
                double doubleCount = StringUtil.add(StringUtil.strToDouble(saleCount),
                        addCount);
                //计算商品金额
                double doubleMoney = StringUtil.strToDouble(salePrice)
                        * doubleCount;
                //修改已有数据中的数量
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleCount,
                        StringUtil.doubleToStringForCount(doubleCount,
                                UserLoginInfo.getInstances().getCountDecimalDigits()));
                //修改商品金额
                listData.get(index).put(SaleModifyDataAdapter.PARAM_SaleAmt,
                        StringUtil.parseMoneyEdit(doubleMoney + "", MoneyDecimalDigits));

                String sn = dataMap.get(SaleModifyDataAdapter.PARAM_SNManage).toString();
                // Same serial-number condition as the scan check, tested here on the line's own
                // SNManage.
                if(isOpenSn && IsOpenIO == 0 && !sn.equals("0"))
                {
                    JSONArray mergeSn = mergeSnList(product, dataMap);
                    listData.get(index).put("SNList",mergeSn);
                }
            }
        }
		
		updateProductView();
	}

    /**
     * Appends the product's serials to the line's existing array. When that array exists, it is
     * the same object that is returned, so the line is changed in place. A missing or null array
     * starts a new one. Duplicates are not removed.
     */
    private JSONArray mergeSnList(JSONObject product,Map<String, Object> dataMap){
        JSONArray oldSnList;
        JSONArray newSnList = null;
        if(dataMap.containsKey("SNList")){
             oldSnList = (JSONArray) dataMap.get("SNList");
             if(oldSnList == null)
                 oldSnList = new JSONArray();
        }else{
            oldSnList = new JSONArray();
        }

        if(product.has("SNList")){
            try {
                newSnList = product.getJSONArray("SNList");
                if(newSnList != null){
                    for(int j=0; j< newSnList.length() ;j++)
                        oldSnList.put(newSnList.get(j));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return oldSnList;
    }

	/**
	 * If findProductIndex returns a line, the count is merged and price and tax recomputed.
	 * Otherwise a new line is built from the product fields.
	 */
	private void addProductToList(JSONObject product, double count,
			String productPrice, double disassemblywarePrice, String previousPriceType, String warehouseId, String warehouseName) {
        if(listData == null) listData = new ArrayList<Map<String,Object>>();
        try {
            // An empty price becomes "0.00" before the lookup and all later arithmetic.
            productPrice = StringUtil.isStringEmpty(productPrice) ? "0.00" : productPrice;
            String ProductId = product.getString("ProductId");
            String UnitId = product.getString("UnitId");
			int index = findProductIndex(ProductId, UnitId, productPrice, warehouseId);
			
			if (index != -1) {
				Map<String, Object> dataMap = listData.get(index);
				String saleCount = (String) dataMap.get("SaleCount");
				// 更新销售数量
				double tempCount = StringUtil.add(StringUtil.strToDouble(saleCount), count);

				dataMap.put(
						"SaleCount",
						StringUtil.doubleToStringForCount(tempCount,UserLoginInfo.getInstances().getCountDecimalDigits()));

				
				// 更新商品金额
				double eveSaleAmt = StringUtil.mul(tempCount, StringUtil.strToDouble(productPrice));
				//计算税额
				taxRateStr = defaultSaleTaxRate;
				// Tax is amount times rate / 100. Example: count 3 at 10.00 gives 30.00; a rate of
				// "13" gives tax 3.90 and after-tax 33.90. The new-line branch below uses the same
				// formula in a different order.
				double afterTaxRate = StringUtil.div(StringUtil.strToDouble(taxRateStr), 100.0);
				double taxAmt = StringUtil.mul(eveSaleAmt, afterTaxRate);
				taxAmount = StringUtil.parseMoneyEdit("" + taxAmt, MoneyDecimalDigits);
				dataMap.put("TaxAmt", taxAmount);
				afterTaxAmount = StringUtil.parseMoneyEdit("" + (taxAmt + eveSaleAmt), MoneyDecimalDigits);
				dataMap.put("AfterTaxAmt", afterTaxAmount);
					
				dataMap.put("SaleAmt", StringUtil.parseMoneyEdit("" + eveSaleAmt, MoneyDecimalDigits));


                // Serials are appended only when the line already has an SNList. If the product
                // has no SNList, getJSONArray throws. The exception is caught below, after the
                // count and amounts have already been written.
                if (dataMap.get("SNManage").equals("1") && dataMap.containsKey("SNList")) {
                    JSONArray snList = product.getJSONArray("SNList");

                    JSONArray mergeSnList = (JSONArray)dataMap.get("SNList");

                    for(int j=0;j<snList.length();j++)
                    {
                        mergeSnList.put(snList.get(j));
                    }

                    addSnList(snList,ProductId);
                }

			} else {
				Map<String, Object> product2 = new HashMap<String, Object>();
				// 处理商品金额
				double eveSaleAmt = StringUtil.mul(count, StringUtil.strToDouble(productPrice));

				// 处理商品固定信息 最低销售价 商品计量单位 商品条形码 条形码
				int SNManage = product.getInt("SNManage");
				String ProductCode = product.getString("ProductCode");
				String ProductName = product.getString("ProductName");
				String LowSalePrice = product.getString("LowerPrice");
				double doubleLowerPrice = StringUtil.strToDouble(LowSalePrice);
				// 商品批发价
				String PFPrice = product.getString("PFPrice");
				String ProductForm = product.getString("ProductForm");
				String barCode;
				String ProductUnitName;
				String UnitRatio = "";

                // IsMain "0" means a secondary unit was chosen. Its barcode, name and ratio are
                // used, and UnitId is replaced, so ProductUnit stores curUnitId.
                if("0".equals(BusiUtil.getValue(product, "IsMain"))) {
                    barCode = product.getString("curBarCode");
                    ProductUnitName = product.getString("curUnitName");
                    UnitRatio = product.getString("curUnitRatio");
                    UnitId = product.getString("curUnitId");
                } else {
                    barCode = product.getString("BarCode");
                    ProductUnitName = product.getString("UnitName");
                    UnitRatio = product.getString("UnitRatio");
                }
                if (StringUtil.isStringEmpty(productPrice)) {
                    productPrice = "0.00";
                }
				String isDecimal = product.getString("IsDecimal");

				String ContactId = UserLoginInfo.getInstances().getContactId();
				// SOBId
				String SOBId = UserLoginInfo.getInstances().getSobId();
				
				String CurStoreCount = product.getString("CurStoreCount");
				
				double doubleSalePrice = StringUtil.strToDouble(productPrice);
				taxRateStr = defaultSaleTaxRate;
				double afterTaxRate = StringUtil.strToDouble(taxRateStr);
				double taxAmt = afterTaxRate * eveSaleAmt / 100.0;
			
				taxAmount = StringUtil.parseMoneyEdit(taxAmt + "", MoneyDecimalDigits);
				afterTaxAmount = StringUtil.parseMoneyEdit((taxAmt + eveSaleAmt) + "", MoneyDecimalDigits);
		
				product2.put("SNManage", SNManage+"");
				product2.put("TaxRate", taxRateStr);
				product2.put("TaxAmt", taxAmount);
				product2.put("AfterTaxAmt", afterTaxAmount);
				product2.put("ProductCode", ProductCode);
				product2.put("ProductUnit", UnitId);
				product2.put("BarCode", barCode);
				product2.put("PFPrice", PFPrice);
				product2.put("ProductName", ProductName);

                if(StringUtil.isStringNotEmpty(previousPriceType))
                    product2.put("PriceType", previousPriceType);

				product2.put("ProductForm", ProductForm);
				product2.put("ProductUnitName", ProductUnitName);
				product2.put("UnitRatio", UnitRatio);
				product2.put("ProductId", ProductId);

				product2.put("SaleAmt",
						StringUtil.parseMoneyEdit("" + eveSaleAmt, MoneyDecimalDigits));
				product2.put("SalePrice", StringUtil.parseMoneyEdit(productPrice,
						MoneyDecimalDigits));
				product2.put("SaleCount", StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits()));

				product2.put("ContactId", ContactId);
				product2.put("IsDecimal", isDecimal);
				product2.put("CurStoreCount", CurStoreCount);
				product2.put("LowSalePrice", LowSalePrice);
                product2.put("WarehouseId", warehouseId);
                product2.put("WarehouseName", warehouseName);
     
                if(product.has("SNList")){
                    product2.put("SNList",product.getJSONArray("SNList"));
                    addSnList(product.getJSONArray("SNList") ,ProductId);
                }
                
                // The discount is measured against the retail price (LSPrice) for sale type and
                // against NormalPFPrice otherwise. RefPrice below follows the same rule.
                if(discountEnabled){
                	if(isSaleType == true){
                		String disRate =  ProductUtils.computeDiscountRate(product.getString("LSPrice"), productPrice);
                        product2.put("DiscountRate", disRate);
                    }else{
                    	 String disRate =  ProductUtils.computeDiscountRate(product.getString("NormalPFPrice"), productPrice);
                         product2.put("DiscountRate", disRate);
                    }
                }
				product2.put("SOBId", SOBId);

				if(isSaleType)
					product2.put("RefPrice", product.getString("LSPrice"));
				else
					product2.put("RefPrice", product.getString("NormalPFPrice"));

				// A price below the lowest sale price only shows a warning. The line is still
				// added.
				if(checkSalePrice == 1 && doubleSalePrice < doubleLowerPrice){
					AndroidUtil.showToastMessage(this, "当前商品单价低于最低销售价", 1);
				}
				listData.add(product2);				// 添加至列表
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRestart() {
        // The first restart only sets the flag. Every later restart redraws the list, for example
        // after returning from another screen.
        if (this.hasScanned) {
            updateProductView();
        } else {
            hasScanned = true;
        }
		super.onRestart();
	}

    private void updateProductView() {
        // Filter notices appear only for lines loaded from an existing sale or bill. The flags are
        // cleared afterwards, so each notice shows once.
        if (StringUtil.isStringNotEmpty(this.saleId) || StringUtil.isStringNotEmpty(this.billId)) {
            if (this.hasDeletedFilter || this.hasDeletedProduct) {
                if (this.hasPackageItem) {
                    AndroidUtil.showToastMessage(this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", 1);
                } else {
                    AndroidUtil.showToastMessage(this, "已为您过滤原单据中删除/停用的商品。", 1);
                }
            } else if (this.hasPackageItem) {
                AndroidUtil.showToastMessage(this, "已为您过滤原单据中包含停用商品的套餐。", 1);
            }
            this.hasDeletedProduct = false;
            this.hasDeletedFilter = false;
            this.hasPackageItem = false;
        }
        if (listData.size() > 0) {
            findViewById(R.id.listView).setVisibility(View.VISIBLE);
            findViewById(R.id.info).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.ddv_warehouse).setVisibility(View.VISIBLE);
            // For a bill the count tip and the base-info collapse are skipped. baseDataShown keeps
            // the collapse to the first time items appear.
            if (StringUtil.isStringEmpty(this.billId)) {
                ((TextView) findViewById(R.id.txt_product_tip)).setText("已选" + listData.size()
                        + "种");
                if (!this.baseDataShown) {
                    findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
                    findViewById(R.id.sale_type_line).setVisibility(View.GONE);
                    findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
                    if (warehouseDropDown != null) {
                        warehouseDropDown.setFirstLineVisiable(true);
                    }
                    findViewById(R.id.base_info).setVisibility(View.GONE);
                    this.baseDataShown = true;
                }
            }
            // Keeps the soft keyboard hidden whenever the list is redrawn.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            refreshProductList();
            calculateMoney();//计算商品总数，总额
            findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
            this.titleBar.setBtnRightFirst(true);
        } else {
            // With no lines, the list, totals and buttons are hidden, and the title bar's first
            // right button is turned off.
            findViewById(R.id.listView).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((TextView) findViewById(R.id.txt_product_tip)).setText("");
            findViewById(R.id.has_product_line).setVisibility(View.GONE);
            this.titleBar.setBtnRightFirst(false);
        }
    }
}
