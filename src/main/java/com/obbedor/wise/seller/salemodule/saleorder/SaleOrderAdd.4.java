package com.obbedor.wise.seller.salemodule.saleorder;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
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
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.print.PrintPreviewAFActivity;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {
 	public static String taxRateStr = "";
 	/**
 	 * Static, so the line list is shared by every instance of this activity and outlives it.
 	 */
 	public static List<Map<String, Object>> listData = new ArrayList<>();
 	private String accountId;
 	private String printDeviceName;
 	private JSONArray clientRankArray;
 	private String branchId;
 	private String sendDate;
 	private String clientLink;
 	private String clientTel;
 	private String receAddress;
 	private final String presetKey;
 	private final String presetValue;
 	ClientBusiUserUtil clientBusiUserUtil;
 	private String accountKey;
	private FormEditText otherAmtEdit;//其他费用
	private DropDownView saleUserView;
 	private FormCanEditSaleSpinner clientSpinner;
 	private String clientId;
 	private String clientName;
 	private String originalAmount;
 	private JSONObject currentSaleJson;
 	private String clientBusiUserId;
 	private boolean isDiscountByRate;
 	private boolean isRetail;
 	private int priceCheckMode;
 	private JSONObject detailJson;
 	private String saleId;
 	private String billStatus;
 	private boolean hasDeliveryInfo;
 	private boolean allowEmptyOrder;
 	private String payTypeId;
 	private boolean isDeadlineWarned;
 	private boolean isNewClient;
 	Handler handler;
 	private int saleType;
 	private String printIp;
 	private String billNoText;
 	private String busiFileName;
 	private boolean isDiscountDetailOpen;
 	private String clientLink2;
 	private String clientTel2;
 	private String clientAddress;
 	private String clientCreditLimit;
 	private JSONArray productArray;//仓库下拉列表
 	private String warehouseId;
 	private String warehouseName;
 	private boolean isAdminSelected;
 	private int blankWarehouseCount;
 	private String printHeader;
 	private String printBottomTitle;
 	private String printTemplateType;//打印模板类型

 	/**
 	 * Collects each distinct product and warehouse pair into clientRankArray, expanding packages
 	 * into their component products and skipping rows without a warehouse. The pair order follows
 	 * HashMap and HashSet iteration, and buildCurStoreCountMap depends on that order.
 	 */
 	private void buildProductWarehouseList() {
		Map<String,Set<String>> mapSet = new HashMap<String,Set<String>>();
		for(Map<String,Object> map : listData) {
			if(!StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(map, "WarehouseId")))
				continue;
			if(map.containsKey("PTId")&&map.containsKey("PackageDetail")) {
				try {
					// If PackageDetail fails to parse, or a component lacks ProductId, the rest of
					// that package is skipped and its pairs are not queried.
					JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
					for(int i=0;i<packageDetail.length();i++){
						final JSONObject detail = packageDetail.getJSONObject(i);
						String itemKey = detail.getString("ProductId");
						if(mapSet.containsKey(itemKey)) {
							Set<String> set = mapSet.get(itemKey);
							set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
						}
						else{
							Set<String> set = new HashSet<String>();
							set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
							mapSet.put(itemKey, set);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				String itemKey = map.get("ProductId").toString();
				if(mapSet.containsKey(itemKey)) {
					Set<String> set = mapSet.get(itemKey);
					set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
				}
				else{
					Set<String> set = new HashSet<String>();
					set.add(BusiUtil.getValueFromMap(map, "WarehouseId"));
					mapSet.put(itemKey, set);
				}
			}
		}
			
		clientRankArray = new JSONArray();
		for(String key : mapSet.keySet()) {
			for(String warehouseId : mapSet.get(key)) {
                JSONObject obj = new JSONObject();
                try {
					obj.put("ProductId", key);
					obj.put("WarehouseId", warehouseId);
					clientRankArray.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void submitSaleOrder() {
		String billID = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
		String name = clientSpinner.getText();
		String date = ((DropDownView)findViewById(R.id.saleDate)).getText();
		String amount = originalAmount;
		String discountRate = getDiscountRate();
		String totalAmount = getActualAmount();
		String discountAmount = getDiscountMoney();
		String remark = ((TextView)findViewById(R.id.saleRemark)).getText().toString();
		String saleUserId = saleUserView.getSelectValue();
		String shouldAmt = ((FormEditText)findViewById(R.id.sale_shouldPayAmt)).getText();
		String otherAmt = otherAmtEdit.getText();
		String packageMoney = ((FormEditText)findViewById(R.id.fet_order_amt)).getText();
		String commissionAmount = StringUtil.filterYJF(((TextView)findViewById(R.id.fet_fraction_amt)).getText().toString());
		String rateAmt = "0";
		if(isOpenSaleTaxRate == 1) {//开启了销售的税率
			rateAmt = ((FormEditText)findViewById(R.id.rateAmt)).getText();
		}
			
		// An empty rate, as returned in amount mode with an empty field, is sent as 100, meaning
		// no discount.
		if(discountRate.equals(""))
			discountRate = "100";
		
		// computeTotalAmount rewrites SalePrice in listData in place, so it must run only once per
		// submitted list; a second pass divides the already raised price again.
		double commission = computeTotalAmount(totalAmount);

		// A credit limit of 0 is sent as blank.
		if("0".equals(clientCreditLimit))
			clientCreditLimit = "";
		
		sendDate = ((TextView)findViewById(R.id.send_date)).getText().toString();

		// Without delivery info, the delivery fields are blanked so no delivery values are sent.
		if(!hasDeliveryInfo) {
			sendDate = "";
			clientLink = "";
			clientTel = "";
			receAddress = "";
		}

		//校验是否重复提交，如果重复提交，则不提交后台
		if(allowEmptyOrder || isNewClient) {
            AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
            return;
        }
		allowEmptyOrder = true;
        
		SaleOrderBusiness saleOrderBus = new SaleOrderBusiness(SaleOrderAdd.this);
		try {
			if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				saleOrderBus.saveSaleOrderForMultiWarehouse(branchId, saleId,payTypeId,rateAmt,isOpenSaleTaxRate + "", billID, name.trim(), date, 
						amount, discountRate, discountAmount, remark, 
						saleUserId, isRetail, isDiscountByRate, totalAmount, otherAmt, shouldAmt, listData,
						sendDate,clientCreditLimit,clientLink,clientTel,receAddress,packageMoney,accountId,saleType,commissionAmount,billNoText,busiFileName,commission);
			} else {
				saleOrderBus.saveSaleOrder(branchId, saleId,payTypeId,rateAmt,isOpenSaleTaxRate + "", billID, name.trim(), date, 
						amount, discountRate, discountAmount, remark, 
						saleUserId, isRetail, isDiscountByRate, totalAmount, otherAmt, shouldAmt, listData,
						sendDate,clientCreditLimit,clientLink,clientTel,receAddress,packageMoney,accountId,saleType,commissionAmount,billNoText,busiFileName,commission);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With per-line discounts on, SalePrice becomes SalePrice ÷ (DiscountRate/100) and
	 * DiscountPrice keeps the entered price. The result is the sum of (SalePrice − DiscountPrice)
	 * × SaleCount plus amount. Example: SalePrice 90, DiscountRate 90 and SaleCount 2 give
	 * SalePrice 100, DiscountPrice 90 and add 20. A rate of 0 sets SalePrice to 0. With per-line
	 * discounts off, the discount keys are removed so they are not sent.
	 */
	private double computeTotalAmount(String amount) {
		double commission = 0.0d;
		for(Map<String,Object> map : listData) {
			if(isDiscountDetailOpen) {
				map.put("DiscountPrice", map.get("SalePrice"));
				
				double salePrice = BusiUtil.getValueFromMap(map, "SalePrice", 0.0d);
				double discountRate = BusiUtil.getValueFromMap(map, "DiscountRate", 100.0d);
				if(discountRate==0.0d)
					map.put("SalePrice", DoubleUtil.getPriceStr(0.0d, UserLoginInfo.getInstances().getPriceDecimalDigits()));
				else
					map.put("SalePrice", DoubleUtil.getPriceStr(DoubleUtil.div(salePrice, DoubleUtil.div(discountRate, 100.0d)), UserLoginInfo.getInstances().getPriceDecimalDigits()));
				
				commission += DoubleUtil.mul(Double.toString(DoubleUtil.sub(map.get("SalePrice").toString(), map.get("DiscountPrice").toString())),map.get("SaleCount").toString());
			} else { 
				map.remove("DiscountPrice");
				map.remove("DiscountRate");
			}
		}
		
		commission = DoubleUtil.add(Double.toString(commission), amount);
		
		return commission;
	}

	private String getDiscountRate() {
		String discountRate = "";
		String amount = originalAmount;
		if(isDiscountByRate) {
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			// Rate mode accepts input with or without a percent sign; an empty field means 100.
			if(discountRate.contains("%"))
				discountRate = discountRate.replace("%", "");

			if(StringUtil.isStringEmpty(discountRate))
				discountRate = "100";
		} else {
			String discountMoney = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountMoney)) {
				double amount_double = StringUtil.strToDouble(amount);
				double discountMoney_double = StringUtil.strToDouble(discountMoney);
				// Amount mode turns the entered after-discount amount into a percentage with four
				// decimals: amount 200 and entered 150 give 75. A zero amount would divide by
				// zero, so it counts as no discount.
				if(amount_double != 0D)
					discountRate = StringUtil.doubleToString4((amount_double - discountMoney_double) / amount_double * 100);
				else
					discountRate = "100";
			}
				
		}
		return discountRate;
	}
	
	private String getActualAmount() {
		String actualAmount = "";
		String amount = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());
		if(isDiscountByRate) {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountRate)) {
				actualAmount = StringUtil.doubleToString4(StringUtil.strToDouble(amount)*(1-StringUtil.strToDouble(discountRate)/100));
			}
		} else {
			actualAmount = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		}
		// An empty result is sent as 0.
		if(StringUtil.isStringEmpty(actualAmount))
			actualAmount = "0";
		return actualAmount;
	}

	private String getDiscountMoney() {
		String amount = originalAmount;
		double amount_double = StringUtil.strToDouble(amount);
		String discountMoney = amount;
		if(isDiscountByRate) {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountRate))
				discountMoney = StringUtil.parseMoneyEdit((amount_double*(StringUtil.strToDouble(discountRate)/100))+"", MoneyDecimalDigits);
		} else {
			String discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			discountMoney = amount_double-StringUtil.strToDouble(discountRate) + "";
			discountMoney = StringUtil.parseMoneyEdit(discountMoney, MoneyDecimalDigits);
		}
		return discountMoney;
	}
	 
	@Override
	public void handle(Object msg, MessageType messageType) {
		try {
		if(msg instanceof BusinessData) {
			BusinessData data = (BusinessData)msg;
			// Success responses are routed by action name; any failure shows the server message in
			// a dialog.
			if(data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
				if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName())) {
					getSOBState(data);
				} else if("URL_QueryNearSaleTypeByClientId".equals(data.getActionName())) {//查询最近交易的客户的销售类型
					JSONObject json = data.getData();
					boolean hasRetail = json.getJSONObject("Data").getBoolean("HasSale");
					if(hasRetail) {
						// Retail only when the client's most recent bill has BillType "0"; a
						// client with no history is not retail.
						isRetail = json.getJSONObject("Data").getString("BillType").equals("0");
					} else {
						isRetail = false;
					}
					validateClientAndProceed();
				} else if("CustomBusiness.QueryCustomDetail".equals(data.getActionName())) {
					JSONObject dataJson = data.getData().getJSONObject("Data");
					clientLink2 = BusiUtil.getValue(dataJson,"ClientLink");
					clientTel2 = BusiUtil.getValue(dataJson,"ClientTel");
					clientAddress = BusiUtil.getValue(dataJson,"ClientAddress");
				} else if("SystemConfig.SysConfigValue".equals(data.getActionName())) {
					priceCheckMode = data.getData().getJSONObject("Data").getInt("ConfigValue");
				} else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(data.getActionName())) {
					setClientList(data);						
				} else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(data.getActionName())) {
					setSaleNo(data);
				} else if("ACT_WareHouse_QueryWareHouseDropDownList".equals(data.getActionName())) {
					productArray = data.getData().getJSONArray(BusinessData.PARAM_DATA);
					// With multiple warehouses enabled but none returned, lines go to a blank
					// warehouse named 预订.
					if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && productArray.length() == 0) {
						warehouseId = "";
						warehouseName = "预订";
					}
				} else if("ACT_querySystemAllDefault".equals(data.getActionName())) {
					applyDefaultData(data.getData().getJSONObject("Data"));
				} else if("ACT__SaleOrder_SaveSaleOrder".equals(data.getActionName())) {
					isNewClient = true;
					JSONObject json = data.getData();
					String msgtip = json.getString(BusinessData.RP_Message);
					// When the client has been closed, the client field is cleared so another one
					// must be chosen.
					if(msgtip.equals(getString(R.string.client_stop_tip))) {//客户已关闭
						clientSpinner.setText("","");
					}
					
					if(BusiUtil.getProductType() == 51) {
						msgtip = msgtip.replace("销售订单", "门店订单");
					}
					
					Toast toast = Toast.makeText(this, msgtip, Toast.LENGTH_LONG);
					toast.show();
					if(VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
						VdsAgent.showToast(toast);
					}
					saveSaleTypePref();
					
					// Remembers, per account and bill status, whether discounts were entered as a
					// rate.
					getSharedPreferences(APPConstants.SharedPreferences_URL,MODE_PRIVATE).edit().putBoolean(accountKey+billStatus,isDiscountByRate).commit();
					
					allowEmptyOrder = false;
					BaseListActivity.isRunReloadOnce = true;
					
					// Keeps the saved order's id before backReload.
					saleId = json.getString("Data");
					backReload();
				} else if("ACT_Config_TaxRate_Sale".equals(data.getActionName())) {
					JSONObject json = data.getData();
					isOpenSaleTaxRate = json.getJSONObject("Data").getInt("ConfigValue");
					if(isOpenSaleTaxRate == 1) {
						defaultSaleTaxRate = json.getJSONObject("Data").getString("TaxRate");
						taxRateStr = defaultSaleTaxRate;

					} else {
						defaultSaleTaxRate = "0";
					}
					
					// The book state is requested only after the tax rate setting is known.
					querySOBState();
				} else if("ACT_QueryMerchandiseByBarCode".equals(data.getActionName())) {
					currentSaleJson = data.getData();
					onProductScanned(currentSaleJson);
				} else if("ACT_getSettingByUserIdAndType".equals(data.getActionName())) {
					handlePrintSettings(data);
		        } else if ("ACT_queryProductStock".equals(data.getActionName())) {
		        	checkStock(data);
				} else if ("ACT_getDefaultPrintDeviceByUserId".equals(data.getActionName())) {
					JSONObject data2 = data.getData();
		        	JSONObject json = data2.getJSONObject("Data");
		        	boolean hasData = json.getBoolean("HasData");
		        	if(hasData) {
		        		printIp = json.getString("PrintIP");
		        		printDeviceName = json.getString("PrintName");
		        	} else {
		        		printIp = "";
		        	}
					
					// Printing runs only when the screen was opened with PrintLastBusi, using
					// LastSaleId as the bill.
					if(getIntent().hasExtra("PrintLastBusi")) {
						String tmpBusiId = getIntent().getStringExtra("LastSaleId");
						Intent intent;
						// Quick print goes straight to the network printer when an IP is known,
						// otherwise to Bluetooth.
						if(UserLoginInfo.getInstances().getIsOpenQuickPrint()) {
							if(StringUtil.isStringNotEmpty(printIp)) {
								intent = new Intent("com.obbedor.wise.seller.order.action.PrintImmediatelyActivity");
								intent.putExtra("PrintIP", printIp);
								intent.putExtra("DeviceName", printDeviceName);
							} else {
								intent = new Intent(WiseActions.Bluetooth_Action);
							}
						} else {
							// printTemplateType must be set before this response arrives when
							// quick print is off. Template "4" uses the AF preview with header and
							// footer.
							if(printTemplateType.equals("4")) {
								intent = new Intent(this,PrintPreviewAFActivity.class);
								intent.putExtra("header", printHeader);
								intent.putExtra("footer", printBottomTitle);
							} else {
								intent = new Intent(this,PrintPreviewActivity.class);
							}
							
							intent.putExtra("PrintIP", printIp);
							intent.putExtra("DeviceName", printDeviceName);
						}
						
						intent.putExtra("classType", "SaleOrderDetail");
						intent.putExtra("BusiId", tmpBusiId);
						intent.putExtra("Type", "9");
						startActivity(intent);
					}
				} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(data.getActionName())) {
					JSONObject json = data.getData();
					JSONArray permJsonArr = json.getJSONArray("Data");

					boolean hasAllPerm = hasAllWarehousePerm(permJsonArr);
					// Second phase: checks the selected handler's warehouse permissions. If the
					// handler lacks any warehouse and the product type is not 2, users with
					// Perm_LookOtherClient get the handler cleared, and others become the handler
					// themselves.
					if(isAdminSelected) {
						if(!hasAllPerm) {
							if(BusiUtil.getProductType() != 2)
								if(BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
									showToastMessage("该客户关联的业务员不可作为本单经手人");
									saleUserView.setText("", "");										
									this.clientBusiUserId = "";//清除
								} else {
									this.clientBusiUserId = UserLoginInfo.getInstances().getUserId();
									saleUserView.setText(this.clientBusiUserId,UserLoginInfo.getInstances().getUserName());
								}
							else {
								saleUserView.setText("", "");
								this.clientBusiUserId = "";//清除
							}
						} else {
							if(clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(saleUserView.getText())) {
								this.clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
								saleUserView.setText(this.clientBusiUserId,clientBusiUserUtil.getClientBusiUserName());
							}
						}
						// Reset so the next permission response is handled as a first phase again.
						isAdminSelected = false;
					} else {
						// First phase: drops warehouses the current user has no permission for.
						// Then, if another user is the handler, it requests that user's
						// permissions and treats the reply as the second phase.
						for(Map<String,Object> map : listData) {
							clearNoPermWarehouse(map,permJsonArr);
						}
						
						// The count is raised by clearNoPermWarehouse; the layout is refreshed
						// only when some line lost its warehouse.
						if(blankWarehouseCount>0) {
							AndroidUtil.showToastMessage(SaleOrderAdd.this,"无权限仓库已经帮您过滤，请重新选择出库仓库",Toast.LENGTH_LONG);
							refreshLayout();
						}
						
						if(!UserLoginInfo.getInstances().getUserId().equals(saleUserView.getSelectValue())) {
							isAdminSelected = true;
							requestWarehousePerm(saleUserView.getSelectValue());
						}
					}
				}

			} else {
				// A failed save resets the submit flags so the user can submit again.
				if("ACT__SaleOrder_SaveSaleOrder".equals(data.getActionName())) {
					allowEmptyOrder = false;
					isDeadlineWarned = false;
				}
				String actionName = data.getData().getString(BusinessData.RP_Message);
				
				sendMessageToActivity(actionName, MessageType.SHOW_DIALOG);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void checkStock(BusinessData data) throws JSONException {
		boolean hasInsufficient = false;
		Map<String,Double> requiredCount = buildRequiredCountMap();
		Map<String,Double> curStoreCount = buildCurStoreCountMap(data.getData().getJSONArray(BusinessData.PARAM_DATA));

		for(int t=0;t<listData.size();t++){
			Map<String,Object> map = listData.get(t);
			// Rows without a warehouse were left out of clientRankArray, so they must be skipped
			// here as well.
			if(!StringUtil.isStringNotEmpty(map.get("WarehouseId").toString()))
				continue;
			if(map.containsKey("PTId") && map.containsKey("PackageDetail")) {
				final JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
				String houseId = map.get("WarehouseId").toString();
				for(int i=0;i<packageDetail.length();i++){
					final JSONObject detail = packageDetail.getJSONObject(i);
					String sum = detail.getString("ProductId")+houseId;
					// Both lookups unbox a Double, so every ProductId+WarehouseId key from a row
					// with a warehouse must exist in both curStoreCount and requiredCount. A
					// missing key throws, and handle catches only JSONException.
					if(curStoreCount.get(sum) < requiredCount.get(sum)) {
						hasInsufficient = true;
						// Leaves only this package's loop; the flag is already set, so later rows
						// cannot clear it.
						break;
					}
				}
			} else {
				String sum = map.get("ProductId").toString()+map.get("WarehouseId").toString();
				if(curStoreCount.get(sum) < requiredCount.get(sum)) {
					hasInsufficient = true;
				}
			}
		}

		if(hasInsufficient) {
			alert("商品库存不足，请选择预订。");
		} else {
			submitSaleOrder();
		}
	}

	private Map<String, Double> buildCurStoreCountMap(JSONArray data) throws JSONException {
		Map<String,Double> curStoreCount = new HashMap<String,Double>();
		for(int i=0;i<clientRankArray.length();i++) {
			JSONObject obj = clientRankArray.getJSONObject(i);
			// Pairs each clientRankArray entry with the response row at the same index. The stock
			// query must therefore return one row per entry, in the same order, and
			// clientRankArray must not be rebuilt before the response arrives.
			curStoreCount.put(obj.getString("ProductId")+obj.getString("WarehouseId"),data.getJSONObject(i).getDouble("CurStoreCount"));
		}
		return curStoreCount;
	}

	/**
	 * Sums the required quantities in base units per ProductId+WarehouseId key. A product sold on
	 * its own and inside a package in the same warehouse is therefore checked as one total. A
	 * package component needs PTCount × SaleCount; for example, PTCount 2 and SaleCount 3 give 6
	 * of the component's unit before conversion.
	 */
	private Map<String, Double> buildRequiredCountMap() throws JSONException {
		Map<String,Double> mapSet = new HashMap<String,Double>();
		double sum;
		for(Map<String,Object> map : listData) {
			if(map.containsKey("PTId")&&map.containsKey("PackageDetail")) {
				final JSONArray packageDetail = new JSONArray(map.get("PackageDetail").toString());
				double amount = StringUtil.strToDouble(map.get("SaleCount").toString());
				String houseId = map.get("WarehouseId").toString();
				for(int i=0;i<packageDetail.length();i++){
					final JSONObject detail = packageDetail.getJSONObject(i);
					String itemKey = detail.getString("ProductId")+houseId;
					double saleCount = convertToBaseUnit(StringUtil.mul(detail.getDouble("PTCount"), amount), detail.get("ProductUnit").toString(), BusiUtil.getValue(detail,"UnitList"));
					if(mapSet.containsKey(itemKey)) {
						sum = mapSet.get(itemKey);
						mapSet.put(itemKey,sum+saleCount);
					} else {
						mapSet.put(itemKey,saleCount);
					}
				}
			}else {
				String itemKey = map.get("ProductId").toString()+BusiUtil.getValueFromMap(map, "WarehouseId").toString();
				double saleCount = convertToBaseUnit(StringUtil.strToDouble(map.get("SaleCount").toString()), map.get("ProductUnit").toString(), BusiUtil.getValueFromMap(map, "UnitList"));
				if(mapSet.containsKey(itemKey)) {
					sum = mapSet.get(itemKey);
					mapSet.put(itemKey,sum+saleCount);
				} else {
					mapSet.put(itemKey,saleCount);
				}
			}
		}
		return mapSet;
	}

	/**
	 * Multiplies by the UnitRatio of the entry whose UnitId matches productUnit, ignoring case.
	 * With no list, a single-entry list or no match, the ratio stays 1. Example: 3 of a unit with
	 * ratio 12 gives 36. If several entries match, the last one wins.
	 */
	private double convertToBaseUnit(double saleCount, String productUnit,String unitListStr) throws JSONException {
        double rawSaleCount = saleCount;
        double unitRatio = 1d;
        if(StringUtil.isStringNotEmpty(unitListStr)){
            JSONArray unitList = new JSONArray(unitListStr);
            if(unitList.length()>1){
                for (int j=0;j<unitList.length();j++){
                    try {
                        JSONObject unitObj = unitList.getJSONObject(j);
                        if(productUnit.toLowerCase().equals(unitObj.getString("UnitId").toLowerCase())){
                            unitRatio = unitObj.getDouble("UnitRatio");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return StringUtil.mul(rawSaleCount, unitRatio);
    }

}
