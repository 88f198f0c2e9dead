package com.obbedor.wise.seller.activity.goods.sale;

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
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SalePayBusiness;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches server responses by action name and builds the save request from form fields;
 * taxRateStr and listData are static, so every instance and other classes share the same values.
 */
@SuppressWarnings("unchecked")
public class SaleAddActivity extends BaseActivity implements View.OnClickListener{
	
	public static List<Map<String, Object>> listData = new ArrayList<>();
	public static String taxRateStr = "";
	private SelectPaymentPopup paymentPopup;
	private final String isOpenSendKey;
	//业务对象
	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;
	String branchId;
	boolean isAccountPeriodQueried;
	String historyDebt;
	AutoCompleteTextView clientAutoComplete;
	Timer timer;
	private String saleMode;
	private String discountKeyPrefix;
	private String warehouseName;
	private boolean isModified;
	private FormEditText clientEdit;
	private  FormEditText otherAmtText;
	private FormEditText amountEdit;
	private DropDownView saleUserView;
	private DropDownView accountView;
	private FormCanEditSaleSpinner clientSpinner;
	private FormEditText billNoText;
	private String billNo;
	private JSONObject merchandiseData;
	private String warehouseId;
	private String accountType;
	private boolean isDiscountRate;
	private boolean isWholesale;
	private int oweState;
	private int checkSalePriceState;
	private String saleId;
	private String billNoTip;
	private String freightAmount;
	private boolean isClientChanged;
	private String currentUserId;
	private boolean isSendEnabled;
	private boolean autoFillPaid;
	private boolean hasPresetItems;
	private String saleOrderId;
	private String printIp;
	private SharedPreferences payPreferences;
	private SalePayBusiness salePayBusiness;
	private boolean isPaying;
	private boolean hasOverdue;
	private String accountPeriodDate;
	private String creditLimit;
	private double deductDepositAmt;
	private boolean isLoaded;
	private boolean isOverdueRemember;

	/**
	 * Runs when the account-set state arrives. If isModified is set, this is the save flow;
	 * otherwise it decides whether the form may open.
	 */
	public void getSOBState(BusinessData data) throws JSONException{
		state = data.getData().getInt(BusinessData.PARAM_DATA);
		if(isModified)
		{
			// canChangeStore(this,true) must pass before anything is sent.
			if(canChangeStore(this,true)){
				String BillNo = (((FormEditText)findViewById(R.id.BillNo))).getText().toString();
				String Client = clientSpinner.getText();
				String SaleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();
				String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
				String DiscountRate = getDiscountRate();
				String DiscountAmt = getDiscountAmt();
				String DiscountMoney = getDiscountMoney ();
				String discMony = amountEdit.getText();//优惠后金额
				String Remark = ((FormRemarkEditText)findViewById(R.id.saleRemark)).getText().toString();
				String SaleUser = saleUserView.getSelectValue();
				String ShouldPayAmt=((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText();
				final String AcId=accountView.getSelectValue();
				final String OtherAmt=otherAmtText.getText();
				String feeAmtTextStr=((FormEditText)findViewById(R.id.fet_fraction_amt)).getText();
				// Runs before saveSale, so listData is passed after this call has run on it.
				applyDiscountPrices();
				String rateAmtStr = "0";
				if (isOpenSaleTaxRate==1) {
					rateAmtStr=((FormEditText)findViewById(R.id.rateAmt)).getText();
				}
				String BillDate ="";
				String DeliveryAddress="";
				String LinkMan="";
				String LinkTel="";
				String LogisticsCompany="";
				String deductDeposit = "";

				// An empty rate is sent as "100", which means no discount.
				if(DiscountRate.equals(""))
					DiscountRate = "100";

				// The deposit deduction is sent only for a sale created from a sale order that has
				// a positive deposit; otherwise it stays "".
				if(StringUtil.isStringNotEmpty(saleOrderId) && deductDepositAmt > 0)
					deductDeposit = ((FormEditText)findViewById(R.id.fet_deductDeposit)).getText();

				if (isSendEnabled) {
					BillDate = ((DropDownView)(findViewById(R.id.send_date))).getText();
					String syncToClientInfo =  ((DropDownView)(findViewById(R.id.sync_to_client_info))).getSelectValue();
					// A selected value of "0" is sent as an empty logistics value.
					if ("0".equals(syncToClientInfo)){
						syncToClientInfo = "";
					}
					LogisticsCompany = syncToClientInfo;
					LinkMan = ((FormEditText)(findViewById(R.id.link_man))).getText();
					LinkTel = ((FormEditText)(findViewById(R.id.link_tel))).getText();
					DeliveryAddress = ((FormRemarkEditText)(findViewById(R.id.send_address))).getText();
				}

				int IsBill = 0;

				// IsBill is 1 when editing an existing sale or saving from a sale order.
				if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(saleOrderId))
					IsBill = 1;
				
				// Guards against a double submit. The flag is cleared again in handle when the
				// save or print-setting request fails, so the user can retry.
				if(!this.hasPresetItems) {
					this.hasPresetItems = true;
					saleBusiness.saveSale(saleOrderId,rateAmtStr, branchId,isOpenSaleTaxRate+"",BillNo, Client,warehouseId,IsOpenIO+"",
							SaleDate, SaleAmt, DiscountRate,DiscountMoney,discMony, Remark, SaleUser, isWholesale, isDiscountRate, DiscountAmt,OtherAmt,AcId,ShouldPayAmt,
							listData, BillDate, LogisticsCompany, LinkMan, LinkTel, DeliveryAddress,IsBill,accountType,deductDeposit,"0",feeAmtTextStr);
				} else {
					AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),1);
				}
			}

		}else{
			// With state 0, the views are initialised only when canChangeStore() returns false.
			if(state == (0)) {
				if(!canChangeStore()){
					initViews();
				}
			}
			else if(state == 2){
				// States 2 and 3 close the screen once the dialog is answered and stop the timer.
				// Any other state opens the form.
				alert("当前账套为封账状态，不能使用该功能", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
						timer.cancel();
					}
				});
			}
			else if(3 == state){
				if (BusiUtil.getInventoryPerm()) {
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(WiseActions.InventoryCountsList_Action);
							startActivity(intent);
							finish();
							timer.cancel();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							timer.cancel();
						}
					});
				} else {
					alert("当前账套为锁定状态，不能进行该操作", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
							timer.cancel();
						}
					});
				}
			}else{
				initViews();
			}
		}
	}
	
	/**
	 * Returns the discount as a percentage without "%". In amount mode it is derived: sale 200 and
	 * discount 50 give (200-50)/200*100 = 75.
	 */
	private String getDiscountRate(){
		String DiscountRate;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		if(isDiscountRate){
			DiscountRate = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(DiscountRate.contains("%"))
			{
				DiscountRate = DiscountRate.replace("%", "");
			}
			// A rate field left empty or holding only "%" counts as 100.
			if(StringUtil.isStringEmpty(DiscountRate))
				DiscountRate = "100";
		}
		else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(StringUtil.isStringNotEmpty(discountAmt)){
				double saleAmt = StringUtil.strToDouble(SaleAmt),
						disAmt = StringUtil.strToDouble(discountAmt);
				// A zero sale amount returns "100" instead of dividing by zero.
				if(saleAmt != 0)
					DiscountRate = StringUtil.doubleToString4(((saleAmt - disAmt)/saleAmt)*100);
				else
					DiscountRate = "100";
			}
			else DiscountRate = "";
		}
		return DiscountRate;
	}
	
	/**
	 * Returns the discount as money. In rate mode, rate 80 on sale 200 gives (1-0.8)*200 = 40. An
	 * empty result becomes "0".
	 */
	private String getDiscountAmt(){
		String DiscountAmt;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		if(isDiscountRate){
			String DiscountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(DiscountRate)){
				double saleAmt = StringUtil.strToDouble(SaleAmt);
				DiscountAmt = StringUtil.
						doubleToString4((1-StringUtil.strToDouble(DiscountRate)/100)*saleAmt);
			}
			else DiscountAmt = "";
		}else{
			DiscountAmt = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		}
		if(StringUtil.isStringEmpty(DiscountAmt))
			DiscountAmt = "0";
		return DiscountAmt;
	}
	
	/**
	 * Returns the amount after discount. Rate 80 on sale 200 gives 160, and an empty rate leaves
	 * the sale amount unchanged.
	 */
	private String getDiscountMoney(){
		String DiscountMoney;
		String SaleAmt = ((FormEditText)findViewById(R.id.saleAmt)).getText();
		double saleAmt = StringUtil.strToDouble(SaleAmt);
		if(isDiscountRate){
			String DiscountRate = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			if(StringUtil.isStringNotEmpty(DiscountRate)){
				DiscountMoney = StringUtil.parseMoneyEdit("" + StringUtil.strToDouble(DiscountRate)/100*saleAmt , BaseActivity.MoneyDecimalDigits);
			}
			else DiscountMoney = SaleAmt;
		}
		else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate))
					.getText().toString();
			DiscountMoney = StringUtil.parseMoneyEdit("" + ((saleAmt - StringUtil.strToDouble(discountAmt))), MoneyDecimalDigits);
		}
		return DiscountMoney;
	}

	@Override
	public void handle(Object businessObj, MessageType reason)
	{
		// A JSONException is only printed, so the rest of that response is skipped.
		try
		{
			if(businessObj instanceof BusinessData)
			{
				BusinessData data = (BusinessData)businessObj;
				if(data.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(data.getActionName()))
					{
						getSOBState(data);
					}else if("SystemConfig.SysConfig".equals(data.getActionName()))
					{
						JSONObject jsb = data.getData();
						// The same ConfigValue sets both oweState and isAllowNegativeInventory.
						oweState = jsb.getJSONObject("Data").getInt("ConfigValue");
						isAllowNegativeInventory = jsb.getJSONObject("Data").getInt("ConfigValue") ==1;
					}else if("SystemConfig.SysConfigValue".equals(data.getActionName()))
					{
						checkSalePriceState = (data.getData().getJSONObject("Data").getInt("ConfigValue"));
						PdaScanActivity.IsCheckSalePriceForPda = checkSalePriceState;
					}else if(SaleAndStorageBusiness.ACT_QueryCustomerList.equals(
							data.getActionName()))
					{
						initClient(data);
					}else if(SaleAndStorageBusiness.ACT_QueryBillNoByType.equals(
							data.getActionName()))
					{
						initSaleNo(data);
					}else if("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(
							data.getActionName()))
					{
						int autoFillInfo = data.getData().getJSONObject("Data").getInt("ConfigValue");
						autoFillPaid = (1 == autoFillInfo);
					}else if("ACT_querySystemAllDefault".equals(
							data.getActionName())){
						applyDefaultData(data.getData().getJSONObject("Data"));
					}else if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(data.getActionName()))
					{
						// This is checked before saveId is replaced at the Data line below, so the
						// record is written only for a newly created sale.
						if(StringUtil.isStringEmpty(saleId)) {
							commonBusiness.saveBuriedPointRecord(1012
									,inPageTime,DateUtil.formatDateTime(new Date()), BusiUtil.getOperateDescByModuleId(1012));
						}
						JSONObject objResp = data.getData();
						String message = objResp.getString(BusinessData.RP_Message);
						if (message.equals("当前客户已经停用，请重新维护客户信息")) {
							clientSpinner.setText("","");
						}
						Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show();
						if(isLoaded)
						{
							// Marks the reminder as seen for this account set, client and period
							// date.
							String value = UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate;
							BusiUtil.setSharedPreferencesValue(baseContext,value,true);
						}

						if(isOverdueRemember)
						{
							String value = UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate + "_HasOverdue";
							BusiUtil.setSharedPreferencesValue(baseContext,value,true);
						}
						if(allSnMap != null)
							allSnMap.clear();
						// The server returns the saved sale id in Data, and the payment calls
						// below use it.
						saleId = objResp.getString("Data");
						saveRetailFlag();
						SharedPreferences sharedPreferences = getSharedPreferences(
								APPConstants.SharedPreferences_URL, MODE_PRIVATE);
						LogUtil.d("保存时的",branchId);
						// Stores the discount input mode per user and branch. The prefix comes
						// from discountKeyPrefix.
						sharedPreferences.edit().putBoolean(discountKeyPrefix + currentUserId+branchId,isDiscountRate).commit();

						// accountType 1 pays with alipay and 2 with wxpay. Any other type returns
						// to the list straight away.
						if("1".equals(accountType) || "2".equals(accountType)){
							salePayBusiness.newOrder(JoyinWiseApplication.sale_pay_url,
									amountEdit.getText(),saleId,"1",
									"1".equals(accountType)?"alipay":"wxpay");
							startPay();
						}else{
							backReload(true);
						}
						MainWithFragmentsActivity.needQueryLastMoneyRecord = true;
					}else if("ACT_Config_TaxRate_Sale".equals(data.getActionName())) {
						JSONObject objResp = data.getData();
						isOpenSaleTaxRate = objResp.getJSONObject("Data").getInt("ConfigValue");
						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = objResp.getJSONObject("Data").getString("TaxRate");
							taxRateStr = defaultSaleTaxRate;
						} else {
							defaultSaleTaxRate = "0";
						}
					}else if("ACT_Config_Sn".equals(data.getActionName())) {
						JSONObject objResp = data.getData();
						int sysConfigValue = objResp.getJSONObject("Data").getInt("ConfigValue");
						if (sysConfigValue == 0) {
							isOpenSn = false;
						} else if (sysConfigValue == 1) {
							isOpenSn = true;
						}
					}else if("ACT_QueryMerchandiseByBarCode".equals(data.getActionName())){
						merchandiseData = data.getData();
						onScanProductResult(merchandiseData);
					}
					else if("ACT_RealTime_IO".equals(data.getActionName())){
						JSONArray jsonArray = data.getData().getJSONArray("Data");
						if(jsonArray.length() > 0) {
							int len = jsonArray.length();
							JSONObject jsonO;
							for (int i = 0; i < len; i++) {
								jsonO = jsonArray.getJSONObject(i);
								if(jsonO.getString("ConfigCode").equals("IsOpenIO")){
									// IsOpenIO must be set before querySOBState, because the save
									// request built from the state response sends IsOpenIO.
									IsOpenIO =  jsonO.getInt("ConfigValue");
								}
							}
						}
						querySOBState();
					} else if("ACT_getSettingByUserIdAndType".equals(data.getActionName())) {
						handlePrintSetting(data);
					} else if("ACT_SaleOder_isUserHasWarehousePerm".equals(data.getActionName())) {
						handleSaleUserCheck(data);
					}  else if("ACT_getDefaultPrintDeviceByUserId".equals(data.getActionName())) {
						JSONObject objResp = data.getData().getJSONObject("Data");
						if(objResp.getBoolean("HasData")){
							printIp = (objResp.getString("PrintIP"));
						}else{
							printIp = "";
						}
					}else if(SalePayBusiness.ACT_BarCodeSalePay.equals(data.getActionName()))
					{
						JSONObject objResp = data.getData().getJSONObject("Data");
						isPaying = false;
						(findViewById(R.id.rl_wating_page)).setVisibility(View.GONE);
						// A missing TradeStatus or a TradeStatus of 2 opens the waiting page
						// (request code 9). A TradeStatus of -1 means the payment failed, and any
						// other value counts as paid.
						if(objResp.has("TradeStatus") && 2 != objResp.getInt("TradeStatus")){

							if(-1 != objResp.getInt("TradeStatus")) {
								saleBusiness.updateSalePayState(saleId, objResp.getString("TradeNo"), objResp.getString("TradeTime"));
								AndroidUtil.showToastMessage(baseContext, "支付成功", 1);

								// The payment type is remembered when no popup was used or its
								// remember option was checked.
								if(paymentPopup != null && paymentPopup.getIsRemember() || paymentPopup == null){
									payPreferences.edit().putBoolean("HasPayRecore",true).commit();
									payPreferences.edit().putInt("PayRecordType",2).commit();
								}

							}else {
								AndroidUtil.showToastMessage(baseContext, "支付失败", 1);
							}

							backReload(true);
						}else {
							String waitUrl = objResp.getString("WaitUrl");

							Intent intent = new Intent();
							intent.setAction(WiseActions.SalePayCode_Action);
							intent.putExtra("WaitUrl",waitUrl);

							startActivityForResult(intent,9);

						}
					}else if(CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(data.getActionName())){
						JSONObject objResp = data.getData().getJSONObject("Data");
						if(objResp.has("ReceiveAmt"))
						{
							historyDebt = objResp.getString("ReceiveAmt");
						}
						//是否查询到帐期接口的数据
						isAccountPeriodQueried = true;
						if(objResp.has("AccountPeriodDate"))
						{
							accountPeriodDate = objResp.getString("AccountPeriodDate");
						}
						if(objResp.has("HasOverdue"))
						{
							hasOverdue = objResp.getBoolean("HasOverdue");
						}

						if(objResp.has("CreditLimit"))
							creditLimit = objResp.getString("CreditLimit");

						if(objResp.has("LastAccountPeriodAmt"))
							freightAmount = objResp.getString("LastAccountPeriodAmt");
						TextView debtTv = (TextView)findViewById(R.id.debt_history);

						// Shown debt = client total - received - deposit deducted + history debt.
						// For example, 500 - 300 - 50 + 100 = 250. The deposit is read from the
						// screen field, not from the deductDepositAmt member.
						if(StringUtil.isInputNumberAllowNegative(amountEdit.getText()))
						{
							double totalDebt = StringUtil.strToDouble(clientEdit.getText());
							double deductDepositAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
							debtTv.setText(StringUtil.parseMoneyView("" + (totalDebt - StringUtil.strToDouble(amountEdit.getText()) - deductDepositAmt
									+ StringUtil.strToDouble(historyDebt)), MoneyDecimalDigits));
						}
						else
							debtTv.setText(StringUtil.parseMoneyView("" + (historyDebt), MoneyDecimalDigits));
						isClientChanged = false;
						clientAutoComplete.clearFocus();
						amountEdit.requestLayout();

					}
					else if("ACT_queryProductStockByWarehouseId".equals(data.getActionName()))
					{
						Map<String,String> hm =	buildStoreCountMap(data.getData().getJSONArray(BusinessData.PARAM_DATA));
						// For package rows (PTId set), each PackageDetail entry is updated. Other
						// rows are updated directly. Products missing from the map keep their old
						// count.
						for(Map m:listData){
							if(StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(m,"PTId"))){
								JSONArray tempjsb = (JSONArray) m.get("PackageDetail");
								for(int j=0;j<tempjsb.length();j++ ){
									JSONObject obj = tempjsb.getJSONObject(j);
									String pId = BusiUtil.getValue(obj,"ProductId");
									if(hm.containsKey(pId)){
										obj.put("CurStoreCount",hm.get(pId));
									}
								}
							}else {
								String pId = BusiUtil.getValueFromMap(m,"ProductId");
								if(hm.containsKey(pId)){
									m.put("CurStoreCount",hm.get(pId));
								}
							}
						}
					}
				}else
				{
					// Clears the submit guard so the user can save again.
					if("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(data.getActionName())||
					"ACT_getSettingByUserIdAndType".equals(data.getActionName()))
					{
						this.hasPresetItems = false;
					} else if(SalePayBusiness.ACT_BarCodeSalePay.equals(data.getActionName()))
					{
						isPaying = false;
						(findViewById(R.id.rl_wating_page)).setVisibility(View.GONE);
						alert(data.getData().getString(BusinessData.RP_Message), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								backReload(false);
							}
						});
						// Returns early so the generic error dialog below is not shown as well.
						return;
					}
					// These background queries fail silently. Every other failure shows its
					// message in a dialog.
					if(!SaleAndStorageBusiness.ACT_QueryCustomerList.equals(
							data.getActionName())
							&& !CommonBusiness.ACT_AccountPeriod_QueryIsOverdueByClient.equals(
							data.getActionName())
							&& !"ACT_queryProductStockByWarehouseId".equals(data.getActionName()
					)&& !CommonBusiness.ACT_SaveBuriedPointRecord.equals(data.getActionName())
							)
					{
						sendMessageToActivity(data.getData().getString(BusinessData.RP_Message),
								MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
}
