package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售新增（多仓库版）
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Static, so the product rows are shared by every instance of this screen and survive it.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String,Object>>();

	private SelectPaymentPopup paymentPopup;
	
	private String defaultWarehouseId;// 仓库默认值id
	private String defaultWarehouseName;// 仓库默认值名称
	
	SaleAndStorageBusiness saleAndStorageBusiness;
	
	CommonBusiness commonBusiness;
	
	String extraInfo;
	
	AutoCompleteTextView clientInput;
	
	JSONObject saleData;
	
	Timer timer;
	TimerTask refreshTask;
	
	private FormEditText amountInput;
	private FormEditText receiveAmtEdit;// 实收金额
	
	private DropDownView warehouseDropDown;
	
	private DropDownView saleUserDropDown;
	
	private DropDownView accountDropDown;// 结算账号
	
	private FormCanEditSaleSpinner clientSpinner;
	
	private TitleBarView titleBar;
	
	private FormEditText billNoView;
	
	private String warehouseId;// 仓库id
	
	private String accountId;// 结算账号ID
	private String accountType;// 结算账号类型
	
	private String clientId2;// 经手人ID
	
	private boolean isSaleType;
	
	private int oweState;
	
	private int checkSalePrice;
	
	private JSONObject currentProduct;
	
	private String saleId;
	private String saleNo;
	
	private boolean hasScanned;
	
	private BusiContinueScanProductDialog continueScanDialog;
	
	private boolean hasWarehouseList;
	
	private boolean hasMobilePay;
	
	private SharedPreferences payRecordPrefs;
	
	private SalePayBusiness salePayBusiness;
	
	private boolean isCheckSalePrice;
	
	private boolean isAdminSelected;
	
	private String clientRank;
	
	private int roundMode;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared on every result; only the scan return (request 12, result 20) sets it again.
		hasScanned = false;
		if(requestCode ==9 && resultCode == 999){
			String authResult = data.getStringExtra("SCAN_RESULT");
			
			if(StringUtil.isStringNotEmpty(authResult)){
				try {
					isCheckSalePrice = true;
					findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);//显示轮询界面
					String receiveAmount = StringUtil.parsePayAmountToIntStr(receiveAmtEdit.getText());
					// Account type "1" is sent as alipay and every other type as wxpay; the amount
					// is converted with parsePayAmountToIntStr first.
					salePayBusiness.barCodeSign(JoyinWiseApplication.sale_pay_url, receiveAmount, saleId, "1".equals(accountType)? "alipay":"wxpay", "1", authResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
				backReload(false);
			}
		}else{
			// Results 221 and 1002 refresh the product list and return whatever the request code
			// was, so none of the handling below runs for them.
			if(resultCode == 221) {
				updateProductView();
				return;
			} else if (resultCode == 1002) {
				updateProductView();
				return;
			} else if(requestCode == 80 && resultCode == 1){
				continueScanDialog.setWarehouseName(data.getStringExtra("Name"), data.getStringExtra("Id"), true);
				try {
					saleAndStorageBusiness.queryMerchandiseById(data.getStringExtra("Id"), BusiUtil.getValue(currentProduct, "ProductId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 81 && resultCode == 1){
				String id = data.getStringExtra("Id");
				String name = data.getStringExtra("Name");
				selectWarehouse(id, name);
				
			}else if(requestCode == 90){
				finish();
			}else if(9 == requestCode && 99 == resultCode) {

				// CodeType 2 and 1 reopen a payment screen with request 9, so their results come
				// back here; any other value is treated as a finished payment.
				int PayCodeType = data.getIntExtra("CodeType", 0);
				if(2 == PayCodeType){
					Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
					intent.putExtra("AccountType", accountType);
					intent.putExtra("SaleId", saleId);
					startActivityForResult(intent, 9);
				}else if (1 == PayCodeType) {// 扫码支付
					Intent PayCodeIntent = new Intent();
					PayCodeIntent.setAction(WiseActions.SalePayCode_Action);
					PayCodeIntent.putExtra("SaleId", saleId);
					PayCodeIntent.putExtra("AccountType", accountType);
					PayCodeIntent.putExtra("BusinessType", "1");

					// Unlike the barcode path, the amount is passed as the raw field text.
					PayCodeIntent.putExtra("Amount", receiveAmtEdit.getText());
					startActivityForResult(PayCodeIntent, 9);
				}else {
					boolean isPaySuccess = false;
					if(data.hasExtra("IsPaySuccess")){
						isPaySuccess = data.getBooleanExtra("IsPaySuccess", false);
					}
					
					//记录支付方式
					
					if(isPaySuccess){
						try {
							saleAndStorageBusiness.updateSalePayState(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						AndroidUtil.showToastMessage(baseContext, "支付成功", 1);
						
						// The payment choice is recorded when no popup was shown or its remember
						// box is checked; type 2 means mobile pay, 1 otherwise.
						if((paymentPopup != null && paymentPopup.getIsRemember()) || paymentPopup == null){
							payRecordPrefs.edit().putBoolean("HasPayRecore", true).commit();
							payRecordPrefs.edit().putInt("PayRecordType", hasMobilePay?2:1).commit();
						}
					}
					else
						AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
					backReload(isPaySuccess);
					
				} 
			}
		}
		
		// This chain runs after the one above for any result that did not return early.
		if(4 == requestCode && resultCode == 1){
			isAdminSelected = true;
				try {
					checkWarehousePerm(saleUserDropDown.getSelectValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 150 && resultCode !=1){
				isAdminSelected = true;
				try {
					checkWarehousePerm(saleUserDropDown.getSelectValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(requestCode == 1000 && resultCode == 1){
				updateProductView();
				return;
			}else if(requestCode == 150 && resultCode == 1){
				finish();
				timer.cancel();
			}else if(requestCode == 151){
				if(resultCode == 2){
					finish();
				}else{
					updateProductView();
				}
			}
			
		// Every branch below reads the returned Intent, so nothing more is done without one.
		if(null == data)
			return;
		if (12 == requestCode && 20 == resultCode) {// 扫描返回
			hasScanned = true;
			// Products chosen by serial list are added before the scanned product is shown in the
			// dialog.
			if(data.hasExtra("HasSelectedProductBySerialList")){
				try {
					String HasSelectedProductBySerialListStr = data.getStringExtra("HasSelectedProductBySerialList");
					if(StringUtil.isStringNotEmpty(HasSelectedProductBySerialListStr)){
						JSONArray sns = new JSONArray(HasSelectedProductBySerialListStr);
						addProductsBySerialList(sns);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String newOrderProduct = data.getStringExtra("ProInfo");
			String rSNCode = data.getStringExtra("BarCode");
			
			// The dialog is built once and reused for later scans; the default warehouse is only
			// set here on creation.
			if(continueScanDialog == null){
				continueScanDialog = BusiContinueScanProductDialog.createDialog(this);
				continueScanDialog.initAllViews(checkSalePrice, false,false);
				continueScanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseId, false);
			}
				
			if(StringUtil.isStringNotEmpty(newOrderProduct)){
				try {
					currentProduct = new JSONObject(newOrderProduct);
					continueScanDialog.setAllText(currentProduct, isSaleType, rSNCode, "", "", clientRank);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The listeners are set again on every scan return, replacing those from the previous
			// scan.
			Button btn = (Button) continueScanDialog.findViewById(R.id.btn_continue_scan);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					if(!validateCustomer())
						return;
					if(!validateProducts(true))
						return;
					addScannedProduct();
					continueScanDialog.dismiss();
					// With IsOpenIO off the no-warehouse scan screen is used; both paths reopen
					// with request 12, so scanning continues in a loop until Done is pressed.
					if(BaseActivity.IsOpenIO != 0){ 
						Intent intent = new Intent(WiseActions.Scan_Action);
						intent.putExtra("IsBusiContinuousScan", true);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BillType", 1);
						intent.putExtra("SaleType", isSaleType?0:1);
						intent.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(intent, 12);
					}else{
						Intent intent = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
						intent.putExtra("IsBusiContinuousScan", true);
						intent.putExtra("IsNoWarehouseScan", true);
						intent.putExtra("isSaleType", isSaleType);
						intent.putExtra("IsCheckSalePrice", checkSalePrice);
						intent.putExtra("WarehouseId", warehouseId);
						intent.putExtra("BillType", 1);
						intent.putExtra("SaleType", isSaleType?0:1);
						intent.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(intent, 12);
					}
					
					// The dialog's warehouse goes back to the default after each add, so the next
					// scanned product starts from it.
					continueScanDialog.setWarehouseName(defaultWarehouseName, defaultWarehouseId, false);
				}
				
			});
			
			Button btnDone = (Button)continueScanDialog.findViewById(R.id.btn_done);
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					if(!validateProducts(false))
						return;
					addScannedProduct();
					continueScanDialog.dismiss();
				}
			});
			
			Button sn_btn = (Button) continueScanDialog.findViewById(R.id.sn_btn);
			sn_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					Intent intent = new Intent();
					intent.setAction(WiseActions.SelectSn_Action);
					String curStoreCount = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_CurStoreCount);
					String productId = BusiUtil.getValue(currentProduct, MerchandiseListAdapter.PARAM_ProductId);
					intent.putExtra("CurStoreCount", curStoreCount);
					intent.putExtra("ProductId", productId);
					intent.putExtra("UnitName", BusiUtil.getValue(currentProduct, SaleModifyDataAdapter.PARAM_UnitName));
					intent.putExtra("classType", "addSaleScanProduct");
					intent.putExtra("WarehouseId", continueScanDialog.getSelectedWarehouseId());
					JSONArray otherSelectedSn = filterSn(productId, null);

					if (otherSelectedSn != null)
						intent.putExtra("OtherSelectedSn", otherSelectedSn.toString());
					if (currentProduct.has("SNList")) {
						JSONArray SNList = null;
						try {
							SNList = currentProduct.getJSONArray("SNList");
							if (SNList != null)
								intent.putExtra("SNList", SNList.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The chosen serial numbers come back through the request 21 branch at the
					// end, which stores them on currentProduct.
					startActivityForResult(intent, 21);
				}
			});
			continueScanDialog.show();
		} else if (12 == requestCode && 21 == resultCode) {
			//选完串号退出
			try {
				String HasSelectedProductBySerialListStr = data
						.getStringExtra("HasSelectedProductBySerialList");
				if(StringUtil.isStringNotEmpty(HasSelectedProductBySerialListStr))
				{
					JSONArray sns = new JSONArray(HasSelectedProductBySerialListStr);
					addProductsBySerialList(sns);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else  if (10 == requestCode) {
			if (resultCode == 2){
				if (data.getBooleanExtra("IsFromSearchButton", false)) {
					clientSpinner.postDelayed(new Runnable() {
						@Override
						public void run() {
							clientSpinner.getValueView().requestFocus();
							Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getValueView().getText().toString().length());
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);  
							
							clientSpinner.setText(clientSpinner.getText());
							Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().length());
						}
					}, 100);
				}
			}else{
				if(data.hasExtra("RelateId")){
					// Focus is dropped while the text is set so that the change does not open the
					// suggestion list, then restored.
					clientInput.setFocusable(false);
					clientInput.setFocusableInTouchMode(false);
					clientSpinner.setText(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					
					String clientName = clientSpinner.getText();
					try {
						commonBusiness.queryIsOverdueByClientName(clientName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String link = data.getStringExtra("ClientLink");
					String phone = data.getStringExtra("ClientTel");
					String address = data.getStringExtra("ReceAddress");
					// Without a ClientRank extra the previous rank stays and is still used for
					// scanned prices.
					if(data.hasExtra("ClientRank"))
						clientRank = (data.getStringExtra("ClientRank"));
					
					FormEditText linkView = (FormEditText) findViewById(R.id.link_man);
					FormEditText phoneView = (FormEditText) findViewById(R.id.link_tel);
					FormRemarkEditText addressView = (FormRemarkEditText) findViewById(R.id.send_address);
					addressView.setMaxLength(100);
					
					linkView.setText(link);
					phoneView.setText(phone);
					addressView.setText(address);
					
					if (data.getBooleanExtra("IsFromSearchButton", false)) {
						clientSpinner.postDelayed(new Runnable() {
							@Override
							public void run() {
								clientSpinner.getValueView().requestFocus();
								Selection.setSelection(clientSpinner.getValueView().getText(), clientSpinner.getText().toString().length());
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
								imm.showSoftInput(clientSpinner.getValueView(), InputMethodManager.SHOW_FORCED);
							}
						}, 100);
					}
				}
			}
		}else if (2 == requestCode) {
			accountId = data.getStringExtra("Id");
			accountType = data.getStringExtra("AccountType");
			accountDropDown.setText(accountId, data.getStringExtra("Name"));
			
			// For account types 1 and 2 the received amount is recalculated; other types go to
			// receiveAmtEdit.setState(true, true) instead.
			if("1".equals(accountType) || "2".equals(accountType)){
				calculateReceive();
			}else{
				receiveAmtEdit.setState(true, true);
			}
		} else if (3 == requestCode) {
			clientId2 = data.getStringExtra("Id");
			// A missing IsEmployee extra counts as an employee.
			hasWarehouseList = data.getBooleanExtra("IsEmployee", true);

			String salename = data.getStringExtra("Name");

			// The role suffix is added only when the product type is not 2.
			if (2 != BusiUtil.getProductType()) {
				if (hasWarehouseList) {
					salename += "（员工）";
				} else {
					salename += "（导购员）";
				}
			}
			saleUserDropDown.setText(clientId2, salename);
		} else if (21 == requestCode && 1 == resultCode && data != null
				&& data.hasExtra("SNList")) {
			JSONArray SNArray = null;
			String SNListStr = data.getStringExtra("SNList");
			if (StringUtil.isStringNotEmpty(SNListStr)) {
				try {
					SNArray = new JSONArray(SNListStr);
					currentProduct.put("SNList", SNArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// An empty list still replaces SNList on currentProduct, but the dialog count is only
			// changed when at least one serial number came back.
			if (!(SNArray == null || SNArray.length() == 0)) {
				continueScanDialog.setCount("" + SNArray.length());
			}
		}
	}
	
	private void selectWarehouse(String id, String name){
		try {
			// The serial numbers of products in other warehouses are cleared before the new
			// warehouse is applied; after applyWarehouseToAll every product matches the new id, so
			// doing this later would clear nothing.
			if(isOpenSn) //多仓库去掉原来的串号
				clearSnForOtherWarehouses(id);
			
			applyWarehouseToAll(id, name);
			
			// Stock is re-queried only when oweState is 0, and roundMode is set to 1 before the
			// query is sent.
			if(oweState == 0){
				roundMode = 1;
				saleAndStorageBusiness.queryProductListStock(buildProductJson());
			}
			
			clientId2 = saleUserDropDown.getSelectValue();
			isAdminSelected = true;
			checkWarehousePerm(clientId2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONArray buildProductJson(){
		JSONArray currentOrderProductArray = new JSONArray();
		for (Map currentPdt: listData) {
			// A package product is sent as its child items, each tagged with the parent's
			// warehouse, because stock is looked up per child product.
			if(currentPdt.containsKey("PTId")&&currentPdt.containsKey("PackageDetail")){ //查询组合商品子商品库存需要子商品的id字段
				try{
					// PackageDetail is parsed from its string form, so the WarehouseId put below
					// goes onto parsed copies and leaves the maps in listData untouched.
					JSONArray packageProduct = new JSONArray(currentPdt.get("PackageDetail").toString());
					for (int i =0 ;i<packageProduct.length();i++){
						JSONObject singlePro = packageProduct.getJSONObject(i);
						singlePro.put("WarehouseId", BusiUtil.getValueFromMap(currentPdt,"WarehouseId"));
						currentOrderProductArray.put(singlePro);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				JSONObject obj = new JSONObject(currentPdt);
				currentOrderProductArray.put(obj);
			}

		}

		return currentOrderProductArray;
	}

	//多仓库去掉原来串号
	private void clearSnForOtherWarehouses(String warehouseId){
		for (Map currentPdt: listData) {
			if(currentPdt.containsKey("SNList")){
				// Only products that carry an SNList and sit in a different warehouse get an empty
				// list; products already in the chosen warehouse keep theirs.
				if(!currentPdt.get("WarehouseId").toString().equals(warehouseId))
					currentPdt.put("SNList", new JSONArray());
			}
		}
	}
	
	/**
	 * 应用所选仓库到所有商品上
	 */
	private void applyWarehouseToAll(String warehouseId, String warehouseName){
		//所有商品都填该仓库
		for(int i=0; i < listData.size(); i++){
			Map<String, Object> currentPdt = listData.get(i);
				currentPdt.put("WarehouseName", warehouseName);
				currentPdt.put("WarehouseId", warehouseId);
				if(currentPdt.containsKey("PTId")&&currentPdt.containsKey("PackageDetail")){//组合商品除主产品外，子商品也要保存该信息
					// PackageDetail is read here as a JSONArray and its children are updated in
					// place, so the package's items follow the product's warehouse.
					JSONArray packageProduct = (JSONArray) currentPdt.get("PackageDetail");
					for (int j=0; j<packageProduct.length(); j++){
						try {
							JSONObject singlePro = packageProduct.getJSONObject(j);
							singlePro.put("WarehouseName", warehouseName);
							singlePro.put("WarehouseId", warehouseId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		}
	}
	
}
