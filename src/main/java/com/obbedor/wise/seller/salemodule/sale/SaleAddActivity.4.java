package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.UnitListAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Product lines of the bill being entered. It is static, so every instance of this screen
     * shares the same list, and all checks below read it.
     */
    public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
    private String printIp;
    private String printDeviceName;    
    private JSONArray aggregatedProducts;
	private final String baseTitle;
    SaleAndStorageBusiness saleStorageBusiness;
    CommonBusiness commonBusiness;
    String textValue;
    boolean isEditMode;
    String branchName;
    Timer timer;
    TimerTask timerTask;
    Dialog dialog;
    Handler handler;
    private String menuId;
    private String customerId;
    private String customerCode;
    private String saleId;
    private String orderId;
    private boolean isSaving;
    private boolean isSaleSubmitting;
    private boolean statusFlag;
    private int currentMode;
    private double customerDeposit;
    private FormCanEditSaleSpinner clientSpinner;
    private String warehouseId;
	private DropDownView accountDropDown;
	private DropDownView salesmanDropDown;
	private String accountType;
	private FormEditText otherAmtEdit;
	private FormEditText discountEdit;
    private boolean isDiscountByRate; //是否按折扣率打折
	private FormEditText actualPayEdit;
    private boolean isDeductDepositEnabled ;
	/**
	 * Reads the saved print preferences and either opens a print screen for the saved sale or
	 * closes this screen. It closes when printing right after saving is off or the user lacks
	 * print permission for the menu.
	 */
	private void HandlePrintSetting(BusinessData busiData) throws JSONException{
    	String nowPrint = "0"; 
    	String widthType = "";
    	String topTitle = "";
    	String bottomTitle = "";
    	String enlargeFont = "0";

    	//加载打印首选项设置
		if (busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData")){
    		JSONObject settingData = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONObject("SettingData");
			nowPrint = settingData.getString("NowPrint");
			widthType = BusiUtil.getValue(settingData, "WidthType");
			// Saved titles store line breaks as the marker "%&&*", which is turned back into
			// newlines here.
			topTitle = BusiUtil.getValue(settingData, "TopTitle").replace("%&&*", "\n");
			bottomTitle = BusiUtil.getValue(settingData, "BottomTitle").replace("%&&*", "\n");
			enlargeFont = BusiUtil.getValue(settingData, "IsEnlargeFont");
		}
		
		if("1".equals(nowPrint) && BusiUtil.getPermByMenuId(saleMenuId,BusiUtil.PERM_PRINT)){
			Intent intent = null; 
			// Quick print goes straight to the printer: by IP when one is set, otherwise over
			// Bluetooth. Without quick print a preview screen opens instead.
			if(UserLoginInfo.getInstances().getIsOpenQuickPrint()){
            	if(StringUtil.isStringNotEmpty(printIp)){
                    intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
                    intent.putExtra("PrintIP", printIp);
                    intent.putExtra("DeviceName", printDeviceName);
            	}
            	else
            	{
            		intent = new Intent(WiseActions.Bluetooth_Action);
            	}
			}
			else{
                // Only width type "4" uses the preview that takes a custom header and footer.
                if(widthType.equals("4")){
                	intent = new Intent(baseContext,PrintPreviewAFActivity.class); 
                	intent.putExtra("header", topTitle); 
                	intent.putExtra("footer", bottomTitle); 
                }else {
                	intent = new Intent(baseContext,PrintPreviewActivity.class);
                }
                intent.putExtra("PrintIP", printIp);
                intent.putExtra("DeviceName", printDeviceName);
			}
			intent.putExtra("classType", "SaleDetailActivity");
			intent.putExtra("BusiId",saleId);
			intent.putExtra("Type", "1");
			intent.putExtra("FontSizeEnlarge", enlargeFont);
            intent.putExtra("IsMultiWarehouse", "0");
            
            // In edit mode the preview also gets a receivable total. Example: branchName 50,
            // discount field 100, actual pay 80, deducted deposit 10 gives 50 + (100 - 80 - 10) =
            // 60.
            if(isEditMode){

            	double totalRate = StringUtil.strToDouble(discountEdit.getText());
            	
            	double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
    			double actualPay = StringUtil.strToDouble(actualPayEdit.getText());
    			double oldReceiveAmt = StringUtil.strToDouble(branchName);
    			
    			double userReceiveAmt = oldReceiveAmt + (totalRate - actualPay - deductDeposit);
    			
            	intent.putExtra(SaleModifyDataAdapter.PARAM_TotalReceiveAmt, userReceiveAmt+"");
            	
            }
            
			intent.putExtra("AccountType", accountType);
			// Request code 90 identifies the print screen when its result comes back.
			startActivityForResult(intent, 90);
    	}
    	else{
    		finish();  
    		timer.cancel();
    	}
    }
	/**
	 * Validates the form in a fixed order and then starts payment. Any failed check shows a
	 * message and returns without saving. Exceptions are printed and swallowed, so the user gets
	 * no message for them.
	 */
	public void saveService() {
		isSaving = true;
		try {
			String actualPay = actualPayEdit.getText();
            String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();;
            String payId = accountDropDown.getSelectValue();
            String saleDate =((DropDownView)findViewById(R.id.saleDate)).getText();
            //业务单位
            if(StringUtil.isStringEmpty(clientSpinner.getText()) && !isSaleSubmitting)
            {
            	AndroidUtil.showToastMessage(baseContext, "请输入/选择客户", Toast.LENGTH_LONG);
            	return;
            }
            if(listData.size() == 0 && !isSaleSubmitting)
            {
            	alert("请选择商品");
            	return;
            }
            JSONArray array = new JSONArray(); 
            // The bill number must be entered only when not in online mode.
            if(!BusiUtil.isOnlinePattern()){
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "单号")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, billNo)
                .put(Validator.Param_FieldType, 4));
            }
            
            // Warehouse rules apply unless the product type is 2. With a single warehouse the
            // bill-level warehouse is required. With several warehouses each product line carries
            // its own warehouse.
            if(2 != BusiUtil.getProductType()){
                if(!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                    array.put(new JSONObject()
                    .put(Validator.Param_Tip, "出库仓库")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, warehouseId)
                    .put(Validator.Param_FieldType, 2)
                    );
                }
                else//开通多仓库
                {
                	if(StringUtil.isStringNotEmpty(orderId))//订单转销售
                	{
                		boolean flag = hasUnassignedWarehouse();//判断是否选择了仓库
                		if(flag)
                		{
                			AndroidUtil.showToastMessage(this, "请选择出库仓库", Toast.LENGTH_LONG);
                			return;
                		}
                	}
                	else
                	{
                		boolean flag = hasUnassignedWarehouse();
                		if(flag)
                		{
                			alert("请给所有商品指定仓库。");
                			return;
                		}
                	}
                }
            }
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "客户")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, clientSpinner.getText())
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "其他费用")
            .put(Validator.Param_MustInput, false)
            .put(Validator.Param_Value, otherAmtEdit.getText())
            .put(Validator.Param_Type, 10)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "业务时间")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, saleDate)
            .put(Validator.Param_FieldType, 2)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "结算账户")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, payId)
            .put(Validator.Param_FieldType, 2)
            );
            
            array.put(new JSONObject()
            .put(Validator.Param_Tip, "经手人")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, salesmanDropDown.getSelectValue())
            .put(Validator.Param_FieldType, 2));
            
            // An empty actual-pay field passes. Only a negative number is rejected.
            if(StringUtil.isStringNotEmpty(actualPay))
            {
                double actualPayDbl = StringUtil.strToDouble(actualPay);
                if(actualPayDbl < 0)
                {
                	AndroidUtil.showToast("实收金额不能小于0");
                	return;
                }
            }

            // The same field is validated as a rate (type 15) or as an amount (type 4), depending
            // on the discount mode.
            String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();;

            if(isDiscountByRate){
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "折扣率")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, discountRate)
                .put(Validator.Param_Type, 15));
            }else{
                array.put(new JSONObject()
                .put(Validator.Param_Tip, "折扣额")
                .put(Validator.Param_MustInput, true)
                .put(Validator.Param_Value, discountRate)
                .put(Validator.Param_Type, 4));
            }

            JSONObject jsonobj = Validator.validatorData(array);
            if(!jsonobj.getBoolean(Validator.Param_CanExecute)){
            	alert(jsonobj.getString(Validator.Param_ErrorMsg));
            	return;
            }
            
            // Serial-number counts are checked only after the generic field validation has passed.
            if(!isSnCountValid()){
    			alert(getString(R.string.sn_count_tip));  
            	return;
            }
            
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
           
            // Deposit deduction is checked only when an order is converted to a sale, the customer
            // has a deposit and deduction is enabled. The deduction may not exceed the deposit or
            // the amount payable.
            if(StringUtil.isStringNotEmpty(orderId) && customerDeposit > 0 && isDeductDepositEnabled){
            	double deductDeposit = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
            	if(customerDeposit < deductDeposit){
            		alert(getString(R.string.deduction_deposit_larger));  
            		return;
            	}
            	
            	if(deductDeposit > shouldPayAmt){
            		alert(getString(R.string.deduction_deposit_larger_tip1));  
            		return;
            	}
            }
            
			// Stock is checked only in mode 0. With several warehouses the stock query goes to the
			// server and this method returns here. handleStockCheckResult then repeats the
			// zero-price and overpay steps.
			if(currentMode == 0){
				if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                	saleStorageBusiness.queryProductListStock(buildProductJsonArray());
                	return;
                }else{
                    if(!checkProductStock()) //有商品库存不足
                    {
                    	return;
                    }
                }
    		}
			
        	// The zero-price prompt comes before the overpay prompt. Confirming it still runs the
        	// overpay check, through onZeroTipConfirm.
        	if(hasZeroSalePrice() && isZeroTipShown()){
        		
        		dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", 
        				"下次不再提醒","取消","确定",false,
                        view -> dismissZeroTipDialog(view),
                        view -> onZeroTipConfirm(actualPay, shouldPayAmt, view),
                        view -> toggleZeroTipPreference(view));
        		dialog.show();
        		// After the dialog is shown it is also reported to the GrowingIO agent when the
        		// agent recognises the call.
        		if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
        			VdsAgent.showDialog(dialog);
        		}
        		return; 
        	}
            
            // When actual pay exceeds the amount payable, payment starts only after the user
            // confirms.
            if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
                confirm(getString(R.string.actual_amt_larger), (di, which) -> onOverpayConfirm(di, which));
            }else{
                startPayment();
            }

			
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void dismissZeroTipDialog(View view) {
		dialog.dismiss();
	}

	private void onZeroTipConfirm(String actualPay, double shouldPayAmt, View view) {
		if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
			confirm(getString(R.string.actual_amt_larger), (di, which) -> onZeroTipOverpayConfirm(di, which));
		}else{
			startPayment();
		}
	}

	private void onZeroTipOverpayConfirm(DialogInterface di, int which) {
		startPayment();
	}

	private void toggleZeroTipPreference(View view) {
		// Flips the stored flag. The key is the lower-cased user id plus "ShowZeroTip", so each
		// user has their own setting.
		BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", !isZeroTipShown());
	}

	private void onOverpayConfirm(DialogInterface di, int which) {
		startPayment();
	}
	
	/**
	 * Returns true if any product line has no "WarehouseId" key or an empty value. With
	 * multi-warehouse on, it returns false at once.
	 */
	private boolean hasUnassignedWarehouse() {
		if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
			return false;
		}
		boolean flag = false;
		Iterator<Map<String,Object>> iterator = listData.iterator (); 
		while (iterator.hasNext ()) 
		{ 
			Map<String, Object> temp = iterator.next();
			if(!temp.containsKey("WarehouseId") || 
					StringUtil.isStringEmpty(temp.get("WarehouseId").toString()))
			{
				flag = true;
			}
			
		} 
		
		return flag;
	}
	
	/**
	 * Every product line must hold "SaleAmt". A value that converts to 0 counts as a zero price.
	 */
	private boolean hasZeroSalePrice() {
		Iterator<Map<String,Object>> iterator = listData.iterator (); 
		while (iterator.hasNext ()) 
		{ 
			if(StringUtil.strToDouble(iterator.next().get("SaleAmt").toString()) == 0)
				return true;
		} 
		
		return false;
	}
	
	/**
	 * The prompt shows by default until the user turns it off.
	 */
	private boolean isZeroTipShown(){	
		return BusiUtil.getSharedPreferencesValue(this, UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip", true);
	}
	/**
	 * Local stock check. Quantities are converted to base units and summed per product id,
	 * compared in lower case. Plain lines and package lines add to the same totals. Returns false
	 * after alerting which items are short. Any exception is printed and the check returns true.
	 */
	private boolean checkProductStock(){
    	try {
            aggregatedProducts = new JSONArray();
            int size = listData.size();
            for(int i=0; i<size;i++){
                Map<String,Object> salesProduct = listData.get(i);
                String productId;
                String unitRatio;
                String productName;
                Double saleCount = StringUtil.strToDouble(salesProduct.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
                if(!salesProduct.containsKey("PackageDetail")){
                    productId = salesProduct.get(SaleModifyDataAdapter.PARAM_ProductId).toString().toLowerCase();
                    unitRatio = BusiUtil.getValueFromMap(salesProduct, "UnitRatio").toString();
                    productName = salesProduct.get("ProductName").toString();
                    Double currentSockCount = StringUtil.strToDouble(salesProduct.get("CurStoreCount").toString());
                    // Example: unit ratio 12 and sale count 2 need 24 base units.
                    Double saleCountTemp = StringUtil.strToDouble(unitRatio) * saleCount;
                    int aggregatedProductSize = aggregatedProducts.length();
                    boolean exist = false;
                    for(int j=0; j<aggregatedProductSize;j++){
                        JSONObject aggregatedProduct = aggregatedProducts.getJSONObject(j); 
                        if(!aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase().equals(productId)) continue;
                        Double temp = StringUtil.strToDouble(aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_SaleCount));
                        // A product that appears on several lines is summed, so stock is compared
                        // against the total quantity.
                        aggregatedProducts.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, temp + saleCountTemp);
                        exist = true;
                        break;
                    }
                    if(!exist){
                        JSONObject aggregatedProduct = new JSONObject();
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductName, productName);
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_SaleCount, saleCountTemp);
                        aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductId, productId);
                        // The stock figure is taken from the first line that adds the product.
                        aggregatedProduct.put("CurStoreCount", currentSockCount);
                        aggregatedProducts.put(aggregatedProduct);
                    }
                }else{
                    JSONArray packageDetail = new JSONArray(salesProduct.get("PackageDetail").toString());
                    int detailSize = packageDetail.length();
                    for(int k=0; k<detailSize; k++){
                        JSONObject productDetail = packageDetail.getJSONObject(k);
                        productId = productDetail.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
                        String productUnitId = productDetail.getString(SaleModifyDataAdapter.PARAM_ProductUnit).toLowerCase();
                        String ptCount = productDetail.getString("PTCount");
                        // If the package item's unit is not in its unit list, the ratio stays 1.
                        unitRatio = "1";
                        int unitListSize = productDetail.getJSONArray("UnitList").length();
                        for(int n=0; n<unitListSize; n++){
                            JSONObject unit = productDetail.getJSONArray("UnitList").getJSONObject(n); 
                            if(productUnitId.equals(unit.getString(UnitListAdapter.PARAM_UnitId).toLowerCase())){
                                unitRatio = unit.getString("UnitRatio"); 
                                break;
                            }
                        }
                        productName = productDetail.getString("ProductName");
                        Double currentSockCount = StringUtil.strToDouble(productDetail.getString("CurStoreCount"));
                        // Package quantity is unit ratio x packages sold x item count per package.
                        // Example: ratio 1, 3 packages, PTCount 2 gives 6.
                        Double saleCountTemp = StringUtil.strToDouble(unitRatio) * saleCount * StringUtil.strToDouble(ptCount);
                        int aggregatedProductSize = aggregatedProducts.length();
                        boolean exist = false;
                        for(int j=0; j<aggregatedProductSize;j++){
                            JSONObject aggregatedProduct = aggregatedProducts.getJSONObject(j); 
                            if(!aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase().equals(productId)) continue;
                            Double temp = StringUtil.strToDouble(aggregatedProduct.getString(SaleModifyDataAdapter.PARAM_SaleCount));
                            aggregatedProducts.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, temp + saleCountTemp);
                            exist = true;
                            break;
                        }
                        if(!exist){
                            JSONObject aggregatedProduct = new JSONObject();
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductName, productName);
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_SaleCount, saleCountTemp);
                            aggregatedProduct.put(SaleModifyDataAdapter.PARAM_ProductId, productId);
                            aggregatedProduct.put("CurStoreCount", currentSockCount);
                            aggregatedProducts.put(aggregatedProduct);
                        }
                    }
                }
            }
            Set<String> idSet = new HashSet<String>();
            int size2 = aggregatedProducts.length();
            for(int m=0; m<size2;m++){
                JSONObject productItem = aggregatedProducts.getJSONObject(m);
                Double currentSockCount = StringUtil.strToDouble(productItem.getString("CurStoreCount"));
                Double saleCount = StringUtil.strToDouble(productItem.getString(SaleModifyDataAdapter.PARAM_SaleCount)); 
                if(saleCount > currentSockCount){
                    idSet.add(productItem.getString("ProductId"));
                }
            }
            if(idSet.size() != 0){
			    List<String> productList = new ArrayList<String>();
			    List<String> pTList = new ArrayList<String>();
			    String productName = "";
			    String pTName = "";
                //商品列表
                Iterator<Map<String,Object>> iterator = listData.iterator (); 
                while (iterator.hasNext ()) 
                { 
                    Map<String, Object> temp = iterator.next();
                    String name = temp.get("ProductName").toString();
                    if(temp.containsKey("PackageDetail")){
                        boolean exist = false;
                        JSONArray packageDetail = new JSONArray(temp.get("PackageDetail").toString());
                        for(int n=0; n<packageDetail.length(); n++){
                            JSONObject productDetail = packageDetail.getJSONObject(n);
                            String productId = productDetail.getString("ProductId").toLowerCase();
                            if(idSet.contains(productId)){
                                exist = true;
                                break;
                            }
                        }
						if(exist) pTList.add(name);
                    }else{
                        String productId = temp.get("ProductId").toString().toLowerCase();
                        if(idSet.contains(productId)){
                        	productList.add(name);
                        }
                    }
                } 
                for(String tmp: productList)
                {
                    if(StringUtil.isStringEmpty(productName)){
                    	productName = tmp;
                    }else{
                    	productName += "," + tmp;
                    }
                }
                for(String tmp: pTList)
                {
                    if(StringUtil.isStringEmpty(pTName)){
                    	pTName = tmp;
                    }else{
                    	pTName += "," + tmp;
                    }
                }
                if(StringUtil.isStringNotEmpty(productName) && StringUtil.isStringNotEmpty(pTName)){
                	alert("新增销售失败，{" + pTName + "}" + "中部分商品库存不足，{" + productName+ "}" + "库存不足；");
                }else if(StringUtil.isStringNotEmpty(productName)){
                	alert("新增销售失败,{" + productName+ "}" + "库存不足");
                }else if(StringUtil.isStringNotEmpty(pTName)){
                	alert("新增销售失败,{" + pTName+ "}" + "中部分商品库存不足");
                }
                return false;
            }else{
                return true;
            }
            
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
		return true;
	}
	
    /**
     * Handles the server's multi-warehouse stock answer. Stock is keyed by product id joined with
     * warehouse id. overStockMap must have an entry for every key built here, or unboxing the
     * missing Boolean throws.
     */
    private void handleStockCheckResult(BusinessData busiData) throws JSONException {    	
   		JSONArray array =  busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
        Map<String, Double> storeCountMap = buildStoreCountMap(array);
        Map<String, Double> saleCountMap = buildSaleQuantityMap();
        Map<String, Boolean> overStockMap = compareStoreCounts(saleCountMap, storeCountMap);
        boolean hasOverStock = false;
        boolean pTOverStock = false;
        for (Map<String, Object> map : listData) {
            if(map.containsKey("PTId") && map.containsKey("PackageDetail")){
                JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
                // The package line's flag is reset first. The loop then stops at the first item
                // that is short.
                map.put("IsOverStock", false);
                for(int n=0; n<packageDetail.length(); n++){
                    JSONObject detail = packageDetail.getJSONObject(n);
                    String detailKey = detail.getString("ProductId") + map.get("WarehouseId").toString();
                    boolean isOverStock = overStockMap.get(detailKey);
                    if( isOverStock){
                        pTOverStock = true;
                        break;
                   }
                }
            }else{
                String skLey = map.get("ProductId").toString() + map.get("WarehouseId").toString();
                if(overStockMap.get(skLey)){
                    hasOverStock = true;
                }
            }
        }
    	// If any line is short, the products label turns red and the sale is not saved. Otherwise
    	// the same zero-price and overpay steps as in saveService follow.
    	if(hasOverStock || pTOverStock){
            alert("已选商品标红，商品库存不足，无法继续结算"); 
    		((TextView)findViewById(R.id.product_txt)).setTextColor(getResources().getColor(R.color.red));
    	} else {
    		String actualPay = actualPayEdit.getText();
            
            double shouldPayAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
            
        	if(hasZeroSalePrice() && isZeroTipShown()){
        		
        		dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？", 
        				"下次不再提醒","取消","确定",false,
                        view -> dismissStockZeroTipDialog(view),
                        view -> onStockZeroTipConfirm(actualPay, shouldPayAmt, view),
                        view -> saveZeroTipPreference(view));
        		dialog.show();
        		if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
        			VdsAgent.showDialog(dialog);
        		}
        		return;  
        	}
            
            if(StringUtil.strToDouble(actualPay) > shouldPayAmt){
                confirm(getString(R.string.actual_amt_larger), (di, which) -> proceedPaymentCheck(di, which));
            }else{
                startPayment();
            }
    	} 
    }
 }
