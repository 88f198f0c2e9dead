package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the sale entry for several warehouses, where every line in listData carries its own
 * WarehouseId. handle dispatches each server reply by action name.
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Being static, this list is shared by the whole process, not by one activity instance. Save,
	 * the stock check and the permission filter all read it.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<>();
	public static String taxRateStr = "";
	private SelectPaymentPopup paymentPopup;
	private JSONArray warehouseList;
	private String defaultWarehouseId;
	private String defaultWarehouseName;
	private int oweState;
	SaleAndStorageBusiness saleAndStorageBusiness;
	private String warehouseName;
	private String warehouseId;
	private String accountType ;// 1：支付宝 2：微信
	private final String activityTag;
	private String accountPeriodDate;
	private boolean isAdminSelected = false;
	private SalePayBusiness salePayBusiness;
	private String creditLimit;
	private int decimalMode;
	private boolean autoCompleteReceAmt;
	private FormCanEditSaleSpinner clientSpinner;
	private DropDownView warehouseDropDown;
	private int checkSalePrice;
	private TitleBarView titleBar;
	boolean accountPeriodQueried = false;
	private int roundMode;
	boolean saleFlag;
	JSONObject saleData;
	private FormEditText amountInput;
	private FormEditText extraAmountEdit;
	private boolean hasOverdue;
	private boolean isOpenCash;
	private boolean autoSaveReceFlag;
	String branchId;
	private FormEditText receiveAmtEdit;
	private boolean isClientChanged= false;
	String historyDebt;
	private boolean isFinishSaveRequested = false;
	CommonBusiness commonBusiness ;
	private boolean isCheckSalePrice = false;
	private DropDownView saleUserDropDown;
	AutoCompleteTextView clientInput;
	Dialog dialog;
	private JSONObject barCodeData;
	private JSONObject currentProduct;
	private String saleId;
	private String arrearsAmt;
	private BusiContinueScanProductDialog continueScanDialog;
	private boolean isPointEnabled;
	private String pointAmount;
	private SharedPreferences payRecordPrefs;

	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName()))
						getSOBState(busiData);
					if ("SystemConfig.SysConfig".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData();
						// Both fields come from the same ConfigValue. A value of 1 allows selling
						// below zero stock.
						oweState = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						isAllowNegativeInventory = jsonObject.getJSONObject("Data").getInt("ConfigValue")==1?true:false;//判断是否允许负库存销售
					}
					if ("SystemConfig.SysConfigValue".equals(busiData.getActionName())){
						JSONObject jsonObject = busiData.getData();
						checkSalePrice = jsonObject.getJSONObject("Data").getInt("ConfigValue");
					}
					if (SaleAndStorageBusiness.ACT_QueryCustomerList.equals(busiData.getActionName())){
						initClient(busiData);
					}
					if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(busiData.getActionName())){
						initSaleNo(busiData);
					}

					if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(busiData.getActionName())) {
						JSONObject jsObj = busiData.getData();
						autoCompleteReceAmt = (1 == (jsObj.getJSONObject("Data").getInt("ConfigValue")));
					}

					if("ACT_querySystemAllDefault".equals(busiData.getActionName())){
						JSONObject obj  = busiData.getData().getJSONObject("Data");
						applyDefaultData(obj);
					}
					if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(busiData
							.getActionName())) {
						if(StringUtil.isStringEmpty(saleId)){
							commonBusiness.saveBuriedPointRecord(1012,inPageTime, DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1012));
						}

						JSONObject responseJson = busiData.getData();
						String msg = responseJson.getString(BusinessData.RP_Message);
						if (msg.equals("当前客户已经停用，请重新维护客户信息")){
							clientSpinner.setText("", "");
						}
						Toast.makeText(SaleAddForMultiWarehouseActivity.this, msg,
								Toast.LENGTH_LONG).show();

						// The key joins sob id, the client text and the period date, so the flag
						// is kept per client and per period. The overdue flag adds the
						// "_HasOverdue" suffix to the same key.
						if(autoSaveReceFlag) {
							BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate,true);
						}

						if (isOpenCash)
							BusiUtil.setSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate+"_HasOverdue",true);

						if(allSnMap!=null){
							allSnMap.clear();
						}

						// The new id is what newOrder and updateSalePayState send for the payment.
						saleId = responseJson.getString("Data");

						saveZeroTipState();

						// Per the field comment, "1" is Alipay and "2" is WeChat. Those open an
						// online order and payment, while any other type just reloads.
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url,receiveAmtEdit.getText(),saleId,"1", "1".equals(accountType)?"alipay":"wxpay");
							startPay();
						}else{
							backReload(true);
						}

						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;

					}else if ("ACT_Config_TaxRate_Sale".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData();
						isOpenSaleTaxRate = jsonObject.getJSONObject("Data").getInt("ConfigValue");//销售是否开启启税率功能

						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = jsonObject.getJSONObject("Data").getString("TaxRate");
							// This is written only when sale tax rate is on, so otherwise it keeps
							// its last value.
							taxRateStr = defaultSaleTaxRate;

						} else {
							defaultSaleTaxRate = "0";
						}
					} else if ("ACT_Config_Sn".equals(busiData.getActionName())){
						JSONObject js = busiData.getData();
						int res = js.getJSONObject("Data").getInt("ConfigValue");
						if(res==0){
							// Only 0 and 1 change isOpenSn. Any other value leaves it as it was.
							isOpenSn = false;
						}else if(res==1){
							isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(busiData.getActionName())){
						barCodeData = busiData.getData();
						handleScanResult(barCodeData);
					}else if("ACT_RealTime_IO".equals(busiData.getActionName())){
						JSONArray result = busiData.getData().getJSONArray("Data");
						if(result.length()>0){
							int len = result.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = result.getJSONObject(i);
								switch (obj.getString("ConfigCode")){
									case "IsOpenIO":
										IsOpenIO = obj.getInt("ConfigValue");
										break;
								}
							}
						}
						// The SOB state is queried only after the IO config reply has been read.
						querySOBState();
					}else if ("ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
						applyUserSetting(busiData);
					} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(busiData.getActionName())){
						if (busiData.getData().get("Data") instanceof JSONArray){
							JSONArray result = busiData.getData().getJSONArray("Data");

							// This is the second pass, for the sale user chosen at 230. If any
							// warehouse lacks Perm, that user is cleared. The flag is reset and
							// the method returns, so items are not filtered again.
							if (isAdminSelected){
								for (int i = 0; i < result.length(); i++) {
									JSONObject obj = result.getJSONObject(i);
									if (!obj.getBoolean("Perm")){
										saleUserDropDown.setText("", "");
										break;
									}
								}
								updateProductView();
								isAdminSelected = false;
								return;
							}

							for (Map<String, Object> item : listData){
								markUnavailableWarehouse(item, result);
							}
							if (decimalMode > 0){
								AndroidUtil.showToastMessage(this, "无权限仓库已经帮您过滤，请重新选择出库仓库", Toast.LENGTH_LONG);
								updateProductView();
							}

							// When the chosen sale user is not the logged-in user, permissions are
							// queried again for that user. The answer comes back into the
							// isAdminSelected branch above.
							if (!UserLoginInfo.getInstances().getUserId().equals(saleUserDropDown.getSelectValue())){
								//查询本次销售备注人选中的员工账号有没有选中仓库的权限
								isAdminSelected = true;
								checkWarehousePerm(saleUserDropDown.getSelectValue());
							}
						}else {
							clearSaleUserIfInvalid(busiData);
						}
					} else if ("ACT_getDefaultPrintDeviceByUserId".equals(busiData.getActionName())) {
						JSONObject jsonObject = busiData.getData().getJSONObject("Data");
						if (jsonObject.getBoolean("HasData")) {
							pointAmount = jsonObject.getString("PrintIP");
						} else {
							pointAmount = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(busiData.getActionName())){//扫码收款
						JSONObject responseJson = busiData.getData().getJSONObject("Data");
						isCheckSalePrice = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);

						// A missing TradeStatus or a TradeStatus of 2 means the payment is still
						// pending, so the wait page opens with request code 9. A value of -1 means
						// failure, and any other value counts as success.
						if(!responseJson.has("TradeStatus") || (2 == responseJson.getInt("TradeStatus"))){
							String waitUrl = responseJson.getString("WaitUrl");
							Intent toScanSaleAmt = new Intent();
							toScanSaleAmt.setAction(WiseActions.SalePayCode_Action);
							toScanSaleAmt.putExtra("WaitUrl", waitUrl);
							startActivityForResult(toScanSaleAmt,9);
						}else{
							boolean isPaySuccess = (-1)!=responseJson.getInt("TradeStatus");//-1支付失败
							if(isPaySuccess){
								//更新销售单中交易号
								saleAndStorageBusiness.updateSalePayState(saleId, responseJson.getString("TradeNo"), responseJson.getString("TradeTime"));

								AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);

								// The pay record is stored when there is no popup or when the
								// popup's remember option is set. The two values are committed
								// separately.
								if(((paymentPopup!=null) && (paymentPopup.getIsRemember())) || (paymentPopup==null)){
									payRecordPrefs.edit().putBoolean("HasPayRecore", true).commit();
									payRecordPrefs.edit().putInt("PayRecordType", 2).commit();
								}

							}else{
								AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
							}

							backReload(true);
						}
					} else if (CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName())) {
						JSONObject jsObj = busiData.getData();
						JSONObject dataObj = jsObj.getJSONObject("Data");
						if (dataObj.has("ReceiveAmt"))
							historyDebt = dataObj.getString("ReceiveAmt");

						accountPeriodQueried = true;

						if (dataObj.has("AccountPeriodDate"))
							accountPeriodDate = dataObj.getString("AccountPeriodDate");

						if (dataObj.has("HasOverdue"))
							hasOverdue = dataObj.getBoolean("HasOverdue");

						if (dataObj.has("CreditLimit"))
							creditLimit = dataObj.getString("CreditLimit");

						if (dataObj.has("LastAccountPeriodAmt"))
							arrearsAmt = dataObj.getString("LastAccountPeriodAmt");

						TextView atyHisDebt = (TextView) findViewById(R.id.debt_history);
						// The shown debt is amount minus received minus deposit plus history debt.
						// For example, 100 - 30 - 10 + 50 gives 110. If the received field is not
						// a number, only the history debt is shown.
						if (StringUtil.isInputNumberAllowNegative(receiveAmtEdit.getText())){
							String recWrite = "" +
									(StringUtil.strToDouble(amountInput.getText())
											- StringUtil.strToDouble(receiveAmtEdit.getText())
											- StringUtil.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit)).getText())
											+ StringUtil.strToDouble(historyDebt)
									);

							atyHisDebt.setText(StringUtil.parseMoneyView(recWrite, MoneyDecimalDigits));
						}else {
							atyHisDebt.setText(StringUtil.parseMoneyView("" + historyDebt, MoneyDecimalDigits));
						}
						isClientChanged = false;
						clientInput.clearFocus();
						receiveAmtEdit.requestLayout();
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(busiData.getActionName())){
						warehouseList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
						if (warehouseList.length() == 0){
							alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
						// The first entry's DefaultWarehouse sets both the current and the default
						// warehouse.
						if (warehouseList.getJSONObject(0).has("DefaultWarehouse")){
							warehouseId = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
							defaultWarehouseId = warehouseId;
							warehouseName = warehouseList.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
							defaultWarehouseName = warehouseName;
						}

						// This collects warehouses whose IsLocked is "1". The substring below
						// drops the trailing comma, so "A,B," becomes "A,B".
						String unLockNames = "";
						for (int i = 0; i < warehouseList.length(); i++) {
							JSONObject warehouse = warehouseList.getJSONObject(i);
							if (BusiUtil.getValue(warehouse, "IsLocked").equals("1")){
								unLockNames += warehouse.getString("WarehouseName") + ",";
							}
						}
						if (StringUtil.isStringNotEmpty(unLockNames)){
							// Dismissing either alert closes the activity.
							alert("仓库" + unLockNames.substring(0, unLockNames.length() - 1) + "正在盘点，请解锁仓库后再进行此操作", "知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					}else if("ACT_queryProductStock".equals(busiData.getActionName())){
						checkStockAndSave(busiData);
					}else if ("ACT_QueryMerchandiseById".equals(busiData.getActionName())){
						continueScanDialog.setStockCount(busiData.getData().getJSONObject("Data").getString("CurStoreCount"));
						// The fresh stock count goes both to the scan dialog and to the product
						// being scanned.
						currentProduct.put(MerchandiseListAdapter.PARAM_CurStoreCount, busiData.getData().getJSONObject("Data").getString("CurStoreCount"));
					}
				} else {
					// If saving the sale or reading the user setting fails, isPointEnabled is
					// turned off.
					if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(busiData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(busiData.getActionName())) {
						isPointEnabled = false;
					}
					// A failed scan payment hides the wait page and returns after the alert. The
					// reload runs with false only when the alert is dismissed.
					if(SalePayBusiness.ACT_BarCodeSalePay.equals(busiData.getActionName())){//扫码收款
						isCheckSalePrice = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);

						alert(busiData.getData().getString(BusinessData.RP_Message),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								backReload(false);
							}
						});
						return;
					} else if (!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(busiData.getActionName()) && !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(busiData.getActionName()) && !"ACT_queryProductStockByWarehouseId".equals(busiData.getActionName()))
						sendMessageToActivity(busiData.getData().getString(
								BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops handling of this reply. Fields already set by that point stay
			// set.
			e.printStackTrace();
		}
	}

	// 校验所选仓库的库存，库存充足时继续保存
	private void checkStockAndSave(BusinessData busiData) throws JSONException {
		JSONArray productList = busiData.getData().getJSONArray(BusinessData.PARAM_DATA);
		// The counts just fetched are compared with the quantities being sold, and the result is
		// one over-stock flag per product and warehouse.
		Map<String, Double> newProStoreCountMap = loadCurStoreCounts(productList);
		Map<String, Double> oldProStoreCountMap = getSaleCountMap();
		Map<String, Boolean> isOverStockMap = compareCounts(oldProStoreCountMap, newProStoreCountMap);

		boolean isProblemProduct = false;
		String problemProduct = "";
		boolean isProblemPackageProduct = false;
		String problemPackageProduct = "";

		for (Map<String, Object> stringObjectMap : listData){
			// Package lines start as not over stock. The first component short of stock marks the
			// whole package, and break lists the package name only once.
			if (stringObjectMap.containsKey("PTId") && stringObjectMap.containsKey("PackageDetail")){//里面含有套餐商品
				JSONArray constantProductJsonArray = new JSONArray(stringObjectMap.get("PackageDetail").toString());
				stringObjectMap.put("IsOverStock", false);
				for (int j = 0; j < constantProductJsonArray.length(); j++) {
					JSONObject itemObj = constantProductJsonArray.getJSONObject(j);
					// The stock map key is ProductId followed directly by WarehouseId, so the same
					// product in two warehouses is checked separately.
					if (isOverStockMap.get(itemObj.getString("ProductId") + stringObjectMap.get("WarehouseId").toString())){
						stringObjectMap.put("IsOverStock", true);
						problemPackageProduct += (isProblemPackageProduct ? "," : "") + stringObjectMap.get("ProductName").toString();
						isProblemPackageProduct = true;
						break;
					}
				}
			}else{
				if (isOverStockMap.get(stringObjectMap.get("ProductId").toString() + stringObjectMap.get("WarehouseId").toString())){
					stringObjectMap.put("IsOverStock", true);
					problemProduct += (isProblemProduct ? "," : "") + stringObjectMap.get("ProductName").toString();
					isProblemProduct = true;
				} else {
					stringObjectMap.put("IsOverStock", false);
				}
			}
		}

		// In mode 1, only plain products block the sale, with a warning, and nothing is saved. In
		// mode 2, the save goes on only when neither plain nor package products are short. Any
		// other mode does nothing.
		switch (roundMode){
			case 1:
				if (isProblemProduct){
					updateProductView();
					alert("标红商品库存不足，请选择调整仓库后，继续该操作。");
				}
				break;
			case 2:
				if (!isProblemProduct && !isProblemPackageProduct){
					// Both amounts are captured before any dialog opens, so the later comparison
					// uses the values from check time.
					final String finalReceiveAmtEdit = receiveAmtEdit.getText();
					final double preOrderAmt = StringUtil.strToDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());
					if (hasZeroSaleAmt() && isShowZeroTip()) {
						dialog = initDialogLocation("友情提醒", "部分商品单价为0，是否确认保存？"
								, "下次不再提醒", "取消", "确定", false, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// When the received amount is above the should-pay total,
										// an extra confirm is needed. Otherwise it goes straight
										// to the credit check.
										if (StringUtil.strToDouble(finalReceiveAmtEdit) > preOrderAmt){//实收金额大于总计金额
											//弹出提示框
											confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													checkCreditBeforeSave();
												}
											});
										} else {
											checkCreditBeforeSave();
										}
									}
								},
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// "Do not remind again" flips the stored per-user flag,
										// whose key is the lowercased user id plus "ShowZeroTip".
										BusiUtil.setSharedPreferencesValue(SaleAddForMultiWarehouseActivity.this, UserLoginInfo.getInstances().getUserId().toLowerCase() + "ShowZeroTip", !isShowZeroTip());
									}
								});
						dialog.show();
					}else{
						if (StringUtil.strToDouble(finalReceiveAmtEdit) > preOrderAmt){//实收金额大于总计金额
							//弹出提示框
							confirm("实收金额已大于总计金额,确认保存?", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkCreditBeforeSave();
								}
							});
						} else {
							checkCreditBeforeSave();
						}
					}
				} else {
					if (StringUtil.isStringNotEmpty(problemProduct) && StringUtil.isStringNotEmpty(problemPackageProduct)){
						alert("新增销售失败,{" + problemPackageProduct + "}中部分商品库存不足," +
								"{" + problemProduct + "}库存不足");
					}else if (StringUtil.isStringNotEmpty(problemProduct)){
						alert("新增销售失败,{" + problemProduct + "}库存不足");
					}else{
						alert("新增销售失败,{" + problemPackageProduct + "}中部分商品库存不足");
					}
				}
				break;
		}
	}
}
