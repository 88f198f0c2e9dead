package com.obbedor.wise.seller.salemodule.sale;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.common.CommonSelectDialog;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售单据添加界面
 * 
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Static, so the line items are shared by every instance of this screen and outlive it; the
	 * stock reply below writes into these maps in place.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>(); 
	public static String taxRateStr = "";
	
	SaleAndStorageBusiness saleStorageBusiness;
	CommonBusiness commonBusiness;
	boolean isEditMode;
	private boolean isLoaded;
	private String printIp;
	private boolean isAutoCompleteReceAmt;
	private boolean isSaleSubmitting;
	private boolean isLockChecked;
	private boolean isAmountCalculated;
	private boolean isBarPay;
	String branchName;
	String branchId;
	AutoCompleteTextView clientNameView;
	Timer timer;
	
	boolean hasSavedState;
	private boolean isAllAccountQuery, hasBillPreference;
	private String lastAccountPeriodAmt;
	private String accountPeriodDate;
	private String creditLimit;
	private String clientKey;
	private boolean isDiscountByRate;

	private String warehouseName;
	private ClientBusiUserUtil clientBusiUserUtil;
	private String clientAddress;
	private String clientLink2;
	private String branchText;
	private String customerCode;
	private String customerId;
	private String warehouseId;
	
	private int currentMode;
	private int isCheckSalePrice;
	private String salesmanId;
	private DropDownView salesmanDropDown;
	private DropDownView warehouseDropDown;
	
	// 零售还是批发
	private boolean isRetail;
	
	private String billNo;
	private String orderId;
	private FormEditText discountEdit;
	private FormEditText otherAmtEdit;
	private FormEditText actualPayEdit;
	
	// 客户下拉对象
	private FormCanEditSaleSpinner clientSpinner;
	private String accountType;
	private String saleId;
	private boolean hasOverdueFlag;
	private boolean hasOverdue;
	private CommonSelectDialog selectDialog;
	private SharedPreferences payPreferences;
	private SalePayBusiness salePayBusiness;
	// 选择付款方式弹出框
	private SelectPaymentPopup paymentPopup;

	private JSONArray itemsArray;
	private String printDeviceName;
	private TitleBarView titleBar;

	/**
	 * Routes each server reply by its action name. Replies that report success update state or the
	 * form; failures go to the else branch below. A JSONException from any branch is only printed,
	 * so a reply missing a key leaves the rest of that branch undone.
	 */
	@Override
	public void handle(Object result, MessageType msgType) {
		try {
			if (result instanceof BusinessData) {
				BusinessData bData = (BusinessData) result;
				boolean isSuccess = bData.getData().getBoolean(BusinessData.RP_IsSuccess);
				if (isSuccess) {			
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(bData.getActionName())){
						getSOBState(bData);
					}else if("URL_QueryNearSaleTypeByClientId".equals(bData.getActionName())){
						// A client with an earlier sale reuses that sale's type, where BillType
						// "0" means retail. A client with no earlier sale defaults to wholesale.
						JSONObject jsonObject = bData.getData();
						if(jsonObject.getJSONObject("Data").getBoolean("HasSale"))
							isRetail = (jsonObject.getJSONObject("Data").getString("BillType").equals("0"));
						else
							isRetail = false;
						applySaleTypeAndPrices();
					}else if(SalePayBusiness.ACT_GetPayEndDate.equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						payEndDate = jsonObject.getString("PayEndDate");
						payEndState = jsonObject.getInt("PayEndState");
						// State 3 turns on querying all accounts. The state is then saved under a
						// key made of the SOB id plus "PayEndDate".
						if(payEndState == 3) {
							isAllAccountQuery = true;
						}
						BusiUtil.setSharedPreferencesValue(this, UserLoginInfo.getInstances().getSobId()+"PayEndDate", payEndState);
					}else if("CustomBusiness.QueryCustomDetail".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						clientLink2 = BusiUtil.getValue(jsonObject, "ClientLink");
						branchText = BusiUtil.getValue(jsonObject, "ClientTel");
						clientAddress = BusiUtil.getValue(jsonObject, "ClientAddress");
					}else if("ACT_WareHouse_UpdateWarehouseLockState".equals(bData.getActionName())){
						// Writes the new lock state into the selected dialog row, then clicks that
						// row again so the selection logic runs on the updated value.
						Map infoMap = (Map) selectDialog.getListData().get(selectDialog.getRecPosition());
						infoMap.put("IsLocked", isLockChecked?"1":"0");
						selectDialog.getListView().performItemClick(null, selectDialog.getRecPosition(), 0L);
					}else if("SystemConfig.SysConfig".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData();
						this.currentMode = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						// The same ConfigValue sets currentMode, and a value of 1 also allows
						// negative inventory.
						UserLoginInfo.getInstances().setIsAllowNegativeInventory(jsonObject.getJSONObject("Data").getInt("ConfigValue") == 1);
					}else if("SystemConfig.SysConfigValue".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData();
						this.isCheckSalePrice = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						UserLoginInfo.getInstances().setIsCheckSalePrice(isCheckSalePrice==1);
					}else if("ACT_queryProductStock".equals(bData.getActionName())){
						handleStockCheckResult(bData);
					}else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(bData.getActionName())){
						initClient(bData);
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(bData.getActionName())){
						initSaleNo(bData);
					}else if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(bData.getActionName())){
						//是否自动补全销售单收款金额（1是，0否）
						isAutoCompleteReceAmt = 1==bData.getData().getJSONObject("Data")
								.getInt("ConfigValue");
								
					}else if("ACT_querySystemAllDefault".equals(bData.getActionName())){		
						JSONObject data = bData.getData();
						initDefaultConfig(data.getJSONObject("Data")) ;
					}else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(bData.getActionName())){
						itemsArray = bData.getData().getJSONArray(BusinessData.PARAM_DATA);
						if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){	
							if(itemsArray.length()==0){
								//如果没有仓库，直接终止
								alert("您无任何仓库的权限，请配置权限后继续该操作", "确认", (d,w)-> {
									closeActivity(d, w);
								});
							}
							
							// Multi-warehouse is already on here, so the default warehouse is
							// taken only when exactly one warehouse comes back. With zero
							// warehouses the length test fails first, so index 0 is never read.
							if ((!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() || itemsArray.length() == 1) 
									&& itemsArray.getJSONObject(0).has("DefaultWarehouse")) {
								warehouseId = itemsArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseId");
								warehouseName = itemsArray.getJSONObject(0).getJSONObject("DefaultWarehouse").getString("WarehouseName");
							}

							// Collects the names of locked warehouses, each followed by a comma;
							// the alert strips the last comma, so "A,B," is shown as "A,B".
							String lockedWarehouses = "";
							for (int i = 0; i < itemsArray.length(); i++) {
								JSONObject jsonObject = itemsArray.getJSONObject(i);
								if(BusiUtil.getValue(jsonObject, "IsLocked").equals("1")){
									lockedWarehouses = lockedWarehouses.concat(jsonObject.getString("WarehouseName") + ",");
								}
							}

							if (StringUtil.isStringNotEmpty(lockedWarehouses)) {
								// With an orderId the screen closes without a message; otherwise
								// it closes after the user confirms the alert.
								if (StringUtil.isStringNotEmpty(orderId)) {
									finish();
								} else {
									alert("仓库" + lockedWarehouses.substring(0,
											lockedWarehouses.length() - 1)
											+ "正在盘点，请解锁仓库后再进行此操作", "知道了", new DialogInterface.OnClickListener() {

										@Override
										@Instrumented
										public void onClick(DialogInterface dialog,int which) {
											VdsAgent.onClick(this, dialog, which);
											finish();
										}
									});
								}
							}
						}else{
							//修改下单状态不查询所有仓库
							if (StringUtil.isStringNotEmpty(saleId)) {
								return;
							}
							if(itemsArray.length()==0){
								warehouseId = "";
								warehouseName = "";
							}else{						
								JSONObject jsonObject = itemsArray.getJSONObject(0);
								// Here IsLocked is read as an int, while the loop above compares
								// it as the string "1".
								if(jsonObject.getInt("IsLocked") ==1){
									//已锁定的仓库不应该作为当前选择的仓库
									warehouseId = "";
									warehouseName = "";
								}else{
									if(jsonObject.getString("DefaultOption").equals("1")){
										warehouseId = jsonObject.getString("WarehouseId");
										warehouseName = jsonObject.getString("WarehouseName");
									}else{
										//没有设置默认仓库且只有一个仓库时，默认选这个仓库
										if(itemsArray.length() == 1){
											warehouseId = jsonObject.getString("WarehouseId");
											warehouseName = jsonObject.getString("WarehouseName");
										}else{
											warehouseId = "";
											warehouseName = "";
										}
										
									}
								}
							}
							warehouseDropDown = (DropDownView) findViewById(R.id.warehouse);
							warehouseDropDown.setText(warehouseId, warehouseName);
						}
					}else if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(bData.getActionName())){
						// The tracking record 1012 is sent only when saving a new sale, because
						// saleId is still empty at that point.
						if(StringUtil.isStringEmpty(saleId))
							commonBusiness.saveBuriedPointRecord(1012,inPageTime,DateUtil.formatDateTime(new Date()),BusiUtil.getOperateDescByModuleId(1012));
						JSONObject jsonObject = bData.getData();
						String message = jsonObject.getString(BusinessData.RP_Message);
						// If the server says the client is stopped, the client field is cleared.
						if(message.equals(getString(R.string.client_stop_tip))){
							clientSpinner.setText("", "");
						}
						Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show();
						
						// These preference keys are built from SOB id, client text and
						// accountPeriodDate; the overdue flag adds the suffix "_HasOverdue".
						if(hasBillPreference){
							BusiUtil.setSharedPreferencesValue(baseContext, 
									UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate, true);
						}
						if(hasOverdueFlag){
							BusiUtil.setSharedPreferencesValue(baseContext, 
									UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+
									accountPeriodDate+"_HasOverdue", true);
						}
						if(allSnMap!=null)
							allSnMap.clear();
						
						// saleId must be set from the reply before newOrder and startPayment,
						// which both send it. Once set, later warehouse replies in
						// single-warehouse mode return early.
						saleId = jsonObject.getString("Data");
						savePreferenceFlag();	
						SharedPreferences sp = this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
						LogUtil.d("保存时的", branchId);
						sp.edit().putBoolean(customerCode+clientKey+branchId, isDiscountByRate).commit();
						// Account type "1" starts an Alipay order and "2" a WeChat Pay order, then
						// opens the payment screen. Any other type reloads right away.
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url, actualPayEdit.getText(), saleId, "1", "1".equals(accountType) ? "alipay":"wxpay");
							startPayment();
						}else{
							backReload(true);
						}
						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;
					}else if("ACT_Config_TaxRate_Sale".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData();
						isOpenSaleTaxRate = jsonObject.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenSaleTaxRate == 1){
							defaultSaleTaxRate = jsonObject.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						}
						else {
							defaultSaleTaxRate = "0";
						}
					}else if("ACT_Config_Sn".equals(bData.getActionName())){
						//获取是否开启序列号
						int SnFlag = bData.getData().getJSONObject("Data").getInt("ConfigValue");
						// A ConfigValue other than 0 or 1 leaves isOpenSn as it was.
						if(SnFlag == 0 )
						{
							isOpenSn = false;
						}else if(SnFlag == 1)
						{
							isOpenSn = true;
						}	
					}else if("ACT_RealTime_IO".equals(bData.getActionName())){
						JSONArray paramArray = bData.getData().getJSONArray("Data");	
						if(paramArray.length()> 0)
						{
							int length = paramArray.length();
							for (int i = 0; i < length; i++){
								JSONObject jsonObject = paramArray.getJSONObject(i);
								if(jsonObject.getString("ConfigCode").equals("IsOpenIO"))
								{
									IsOpenIO = jsonObject.getInt("ConfigValue");
								}
							}
							
						}
						
						// The SOB state is queried only after the IO config reply has been
						// handled.
						querySOBState();
					}else if("ACT_getSettingByUserIdAndType".equals(bData.getActionName())){
						handlePrintSetting(bData);
					}else if("ACT_SaleOder_isUserHasWarehousePerm".equals(bData.getActionName())){
						applySalesmanPerm(bData);
					}else if("ACT_getDefaultPrintDeviceByUserId".equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						// With no default device, printIp is cleared but printDeviceName keeps its
						// earlier value.
						if(jsonObject.getBoolean("HasData")){
							this.printIp = jsonObject.getString("PrintIP");
							this.printDeviceName = jsonObject.getString("PrintName");
						}else{
							this.printIp = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						isLoaded = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
						// A missing TradeStatus or a value of 2 means the payment is still
						// pending, so the wait screen opens with request code 9. A value of -1 is
						// a failure, and any other value is a success.
						if(jsonObject.has("TradeStatus") && 2 != jsonObject.getInt("TradeStatus")){
							if(-1 != jsonObject.getInt("TradeStatus")){
								//支付成功
								saleStorageBusiness.updateSalePayState(saleId, jsonObject.getString("TradeNo"), jsonObject.getString("TradeTime"));
								AndroidUtil.showToastMessage(baseContext, "支付成功", Toast.LENGTH_LONG);
								// The bar-code method is remembered as pay record type 2 when
								// there was no popup or the user asked to remember it.
								if(paymentPopup != null && paymentPopup.getIsRemember() || paymentPopup == null){
									payPreferences.edit().putBoolean("HasPayRecore", true).commit();
									payPreferences.edit().putInt("PayRecordType", 2).commit();
								}
							}else{
								AndroidUtil.showToastMessage(baseContext, "支付失败", Toast.LENGTH_LONG);
							}
							backReload(true);
						}else{
							//查询支付状态（当查询不是成功或者失败的时候）
							String waitUrl = jsonObject.getString("WaitUrl");
							Intent intent = new Intent();
							intent.setAction(WiseActions.SalePayCode_Action);
							intent.putExtra("WaitUrl", waitUrl);
							startActivityForResult(intent, 9);
						}
					}else if(CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bData.getActionName())){
						JSONObject jsonObject = bData.getData().getJSONObject("Data");
						if(jsonObject.has("ReceiveAmt")){
							// The client's outstanding receivable is kept in branchName and used
							// for the debt shown below.
							this.branchName = jsonObject.getString("ReceiveAmt");
						}
						this.isEditMode=true;
						if(jsonObject.has("AccountPeriodDate"))
							this.accountPeriodDate = jsonObject.getString("AccountPeriodDate");
						if(jsonObject.has("HasOverdue"))
							this.hasOverdue = jsonObject.getBoolean("HasOverdue");
						if(jsonObject.has("CreditLimit"))
							this.creditLimit = jsonObject.getString("CreditLimit");
						if(jsonObject.has("LastAccountPeriodAmt"))
							this.lastAccountPeriodAmt = jsonObject.getString("LastAccountPeriodAmt");
						TextView receAmtText = (TextView)findViewById(R.id.debt_history);
						// Debt = receivable + (discountEdit − actualPayEdit − deposit deduction).
						// For example, 100 + (500 − 300 − 50) = 250. If the paid amount is not a
						// number, the receivable alone is shown.
						if(StringUtil.isInputNumberAllowNegative(actualPayEdit.getText())) {
							double amountOfTheSale = StringUtil.strToDouble(discountEdit.getText());
							double wiiCurrentUsedAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
							double actualReceAmt = StringUtil.strToDouble(actualPayEdit.getText());
							double debt = StringUtil.strToDouble(branchName) + (amountOfTheSale - actualReceAmt - wiiCurrentUsedAmt) ;
							receAmtText.setText(StringUtil.parseMoneyView(debt+"", MoneyDecimalDigits));
						} else {
							receAmtText.setText(StringUtil.parseMoneyView(branchName+"", MoneyDecimalDigits));
						}
						
						isAmountCalculated = false;
						clientNameView.clearFocus();
						actualPayEdit.requestLayout();
					}else if("ACT_queryProductStockByWarehouseId".equals(bData.getActionName())) {
						JSONArray paramArray = bData.getData().getJSONArray(BusinessData.PARAM_DATA);
						Map<String, String> storeMap = parseStoreCountMap(paramArray);
						// For a package (PTId not empty), the stock of each component in
						// PackageDetail is updated instead of the line itself. Products missing
						// from the reply keep their old count.
						for (Map<String, Object> map : listData) {
							if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "PTId"))){
								//套餐中每个组合商品的库存
								JSONArray otherArray = (JSONArray)map.get("PackageDetail");
								for(int j=0;j<otherArray.length();j++){
									JSONObject otherJson = otherArray.getJSONObject(j);
									String otherProductId = BusiUtil.getValue(otherJson, "ProductId");
									if(storeMap.containsKey(otherProductId)){
										//更新商品的库存信息
										otherJson.put("CurStoreCount", storeMap.get(otherProductId));
									}
								}
							}else{
								String productId = BusiUtil.getValueFromMap(map, "ProductId");
								if(storeMap.containsKey(productId)){
									//更新商品的库存信息
									map.put("CurStoreCount", storeMap.get(productId));
								}
							}
						}
					}
				} else {
					// Clears the submitting flag after a failed save or print-setting lookup, so
					// the user can submit again.
					if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(bData.getActionName()) || "ACT_getSettingByUserIdAndType".equals(bData.getActionName())){
						isSaleSubmitting = false;
					}
					// A failed bar-code payment hides the wait page and reloads without refresh
					// once the alert closes. The return skips the generic error dialog below.
					if(SalePayBusiness.ACT_BarCodeSalePay.equals(bData.getActionName())){
						isLoaded = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
						alert(bData.getData().getString(BusinessData.RP_Message), (d,w) -> {
							reloadOnCancel(d,w);
						});
						return;
					}

					// Failures of these background queries are not shown to the user.
					if (!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(bData.getActionName()) && !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(bData.getActionName())
							&& !"ACT_queryProductStockByWarehouseId".equals(bData.getActionName())
								&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(bData.getActionName())){
						sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void closeActivity(DialogInterface d, int w) {
		finish();
	}

	private void reloadOnCancel(DialogInterface d, int w){
		backReload(false);
	}
	
	/**
	 * 构造商品ID到库存数量的map
	 * @param paramArray
	 * @return
	 * @throws JSONException
	 */
	private Map<String, String> parseStoreCountMap(JSONArray paramArray) throws JSONException {
		// If a ProductId appears twice, the later entry wins.
		Map<String,String> storeMap = new HashMap<String, String>();
		for (int i = 0; i < paramArray.length(); i++) {
			JSONObject jsonObject = paramArray.getJSONObject(i);
			storeMap.put(jsonObject.getString("ProductId"), BusiUtil.getValue(jsonObject, "CurStoreCount"));
		}
		return storeMap;
	}

	/**
	 * Uses the remembered pay record when there is one. Type 1, which is also the default when
	 * none was stored, opens the pay-code screen; any other type opens mobile pay. With no record,
	 * isBarPay chooses between them. Every path uses request code 9.
	 */
	private void startPayment() {
		if(payPreferences.getBoolean("HasPayRecore", false)){
			if(1 == payPreferences.getInt("PayRecordType", 1)){
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
				intent.putExtra("BusinessType", "1");
				intent.putExtra("Amount", actualPayEdit.getText());
				startActivityForResult(intent, 9);
			}else{
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent, 9);
			}
		}else{
			if(isBarPay){
				Intent intent = new Intent("com.obbedor.wise.seller.order.action.MobilePayAction");
				intent.putExtra("AccountType", "" + accountType);
				intent.putExtra("SaleId", saleId);
				startActivityForResult(intent, 9);
			}else{
				Intent intent = new Intent();
				intent.setAction(WiseActions.SalePayCode_Action);
				intent.putExtra("SaleId", saleId);
				intent.putExtra("AccountType", accountType);
				intent.putExtra("BusinessType", "1");
				intent.putExtra("Amount", actualPayEdit.getText());
				startActivityForResult(intent, 9);
			}
		}
	}
	
	//检测业务员
	private void applySalesmanPerm(BusinessData bData) throws JSONException {
		JSONObject jsonObject = bData.getData();
		
		boolean hasPerm = false;
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
			hasPerm = hasAllPerm(bData.getData().getJSONArray("Data"));
		} else {	
			hasPerm = jsonObject.getBoolean("Data");
		}
		if(!hasPerm){
			if(BusiUtil.getProductType() == 2){
				salesmanDropDown.setText("", "");
				salesmanId = "";
			}else{
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)){
					showToastMessage("该客户关联的业务员不可作为本单经手人");
					salesmanDropDown.setText("", "");
					salesmanId = "";
				}else{
					salesmanId = UserLoginInfo.getInstances().getUserId();
					salesmanDropDown.setText(salesmanId, UserLoginInfo.getInstances().getUserName());
				}
			} 
		}else if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(salesmanDropDown.getText())){
			salesmanId = clientBusiUserUtil.getClientBusiUserId();
			salesmanDropDown.setText(salesmanId, clientBusiUserUtil.getClientBusiUserName());
		}
	}
	
	//判断用户是否拥有全部所选仓库权限
	private boolean hasAllPerm(JSONArray paramArray) throws JSONException {
		// An empty array counts as having every permission.
		for (int i = 0; i < paramArray.length(); i++) {
			JSONObject jsonObject = paramArray.getJSONObject(i);
			if (!jsonObject.getBoolean("Perm")) {
				return false;
			}
		}
		return true;
	}
	
	private void savePreferenceFlag() {
		SharedPreferences sp = this.getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE);
		// Stores isRetail under the key customerId + clientKey.
		sp.edit().putBoolean(customerId+clientKey, isRetail).commit();
	}
}
