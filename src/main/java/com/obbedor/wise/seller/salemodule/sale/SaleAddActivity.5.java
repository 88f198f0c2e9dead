package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Static, so the rows outlive a single activity instance and every method here reads the same
	 * list.
	 */
	public static List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();
    
	SaleAndStorageBusiness saleStorageBusiness;
	CommonBusiness commonBusiness;
    
	private String orderId;
	
	private boolean hasSendInfo;
	private SharedPreferences payPreferences;
	  private String receAddress;
    private boolean hasOverdue;
    private String clientLink;
    private String clientTel;
	private boolean hasBillPreference;
	private String accountPeriodDate;
	private String creditLimit;
	private boolean isSaving;
	private Map<String,Double> pendingStockMap;
	private boolean hasOverdueFlag;
	private String sendDate;
	private String accountType;
	private boolean isDeductDepositEnabled;
	private double customerDeposit;
	private String memberCardNo;
	String branchId;
	boolean isEditMode = false;
	boolean hasSavedState = false;
	String clientDebtAmt;
	JSONObject saleJson;
	Timer timer;
	TimerTask timerTask;
	Handler handler;
	private FormEditText shouldAmtEdit;
	private FormCanEditSaleSpinner clientSpinner;
	private FormEditText otherAmtEdit;
	private FormEditText actualPayEdit;
	private DropDownView salesmanDropDown;
	private DropDownView accountDropDown;
	
	Dialog dialog;
	
	private String warehouseId;
	
	private boolean isSaleSubmitting = false;
	private String dataType;
	private boolean isDiscountByRate;
    private String customerId;
    private String customerCode;
    AutoCompleteTextView clientNameView;
	private boolean isRetail = false;

	private String busiFilePath;
	private String busiFileName;
	private String saleId;
	private String menuId;

	private void dismissCreditDialog(View v) {this.dialog.dismiss();}

	/**
	 * Asks for confirmation when the actual amount exceeds f. Either way the flow continues into
	 * the account-period checks.
	 */
	private void checkActualAmount(String t,double f,View v)
	{
		if(StringUtil.strToDouble(t) > f){
			confirm(getString(R.string.actual_amt_larger), (dialogInterface, i) -> onActualAmtConfirmed(dialogInterface, i));
		}else
		{
			checkAccountPeriodAndPay();
		}
	}

	private void onActualAmtConfirmed(DialogInterface dialogInterface, int i) {
		checkAccountPeriodAndPay();
	}

	/**
	 * Stores the opposite of the current setting under the lower-cased user id plus "ShowZeroTip".
	 */
	private void saveZeroTipPreference(View v) {BusiUtil.setSharedPreferencesValue(this,UserLoginInfo.getInstances().getUserId().toLowerCase()+"ShowZeroTip",!isZeroTipShown());}

	private void onProceedConfirmed(DialogInterface dialogInterface, int i) {
		checkAccountPeriodAndPay();
	}

	/**
	 * The result has one entry per pendingCounts key, true only when the current count is strictly
	 * greater, so equal counts give false. Every pendingCounts key must exist in currentCounts,
	 * since the looked-up value is unboxed.
	 */
	private Map<String,Boolean> compareStoreCounts(Map<String, Double> currentCounts, Map<String, Double> pendingCounts) {
		Map<String,Boolean> result = new HashMap<>();
		for(String key : pendingCounts.keySet()){
			double c = pendingCounts.get(key);
			result.put(key, currentCounts.get(key) > c);
		}
		return result;
	}

	/**
	 * Keys are ProductId and WarehouseId concatenated, the same form as the pendingStockMap keys.
	 * Any pending quantity for the same key is added, so CurStoreCount "10" with 3 pending gives
	 * 13.
	 */
	private Map<String,Double> buildStoreCountMap(JSONArray storeCountJson) throws JSONException {
		Map<String, Double> currentCounts = new HashMap<>();
		for(int i = 0; i < storeCountJson.length(); i++){
			JSONObject obj = storeCountJson.getJSONObject(i);
			String storeKey = obj.getString("ProductId")+obj.getString("WarehouseId");
			double count = StringUtil.strToDouble(obj.getString("CurStoreCount"));
			if(pendingStockMap.containsKey(storeKey))
				count += pendingStockMap.get(storeKey);
			currentCounts.put(storeKey, count);
		}
		return currentCounts;
	}

	/**
	 * Adds this bill's quantities, in base units, onto whatever pendingStockMap already holds. The
	 * map is never cleared here, so calling this twice doubles the totals. A package row adds
	 * OriginalCount × PTCount for each component: 2 packages of 3 boxes at ratio 6 give 36. Any
	 * other row adds SaleCount × UnitRatio. Rows with an empty WarehouseId are skipped.
	 */
	private void accumulatePendingStock() {
		for(Map<String, Object> sd : listData){
			if(sd.containsKey("PTId") && sd.containsKey("PackageDetail")){
				double saleCount = StringUtil.strToDouble(sd.get("OriginalCount").toString());
				String warehouseId = sd.get("WarehouseId").toString();
				if(StringUtil.isStringEmpty(warehouseId))
					continue;
				JSONArray detailArray = (JSONArray) sd.get("PackageDetail");
				for(int j = 0; j < detailArray.length(); j++){
					try {
						JSONObject detail = detailArray.getJSONObject(j);
						String productId = detail.getString("ProductId");
						double count =  detail.getDouble("PTCount");
						String productUnit = BusiUtil.getValue(detail,"ProductUnit");
						JSONArray productList = detail.getJSONArray("UnitList");
						count = convertToBaseUnit(productUnit, count, productList);
						String storeKey = productId + warehouseId;
						if(pendingStockMap.containsKey(storeKey)){
							double v = pendingStockMap.get(storeKey);
							pendingStockMap.put(storeKey, StringUtil.add(v, StringUtil.mul(saleCount, count)));
						}else{
							pendingStockMap.put(storeKey,StringUtil.mul(saleCount, count));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				String productId = sd.get("ProductId").toString();
				String warehouseId = sd.get("WarehouseId").toString();
				double saleCount = StringUtil.strToDouble(sd.get("SaleCount").toString());
				if(StringUtil.isStringEmpty(warehouseId))
					continue;
				double ratio = Double.parseDouble(sd.get("UnitRatio").toString());
				saleCount = DoubleUtil.mul(saleCount, ratio);
				String storeKey = productId + warehouseId;
				if(pendingStockMap.containsKey(storeKey)){
					double v = pendingStockMap.get(storeKey);
					pendingStockMap.put(storeKey, StringUtil.add(v, saleCount));
				}else{
					pendingStockMap.put(storeKey,saleCount);
				}
			}
		}
	}
	
	/**
	 * Totals this bill's quantities per ProductId+WarehouseId key in base units, merging rows that
	 * share a key. Unlike accumulatePendingStock, package rows use SaleCount here: SaleCount 2 ×
	 * PTCount 3 in a unit of ratio 4 gives 24.
	 */
	private Map<String,Double> buildSaleQuantityMap() throws JSONException {
		Map<String,Double> countData = new HashMap<>();
		for(Map<String, Object> sd : listData){
			String storeKey;
			double saleCount;
			if(sd.containsKey("PTId") && sd.containsKey("PackageDetail")){
				JSONArray detailArray = new JSONArray(sd.get("PackageDetail").toString());
				for(int j = 0; j < detailArray.length(); j++){
					JSONObject jsonData = detailArray.getJSONObject(j);
					storeKey = jsonData.getString("ProductId") + sd.get("WarehouseId").toString();	
					double a = StringUtil.strToDouble(sd.get("SaleCount").toString());
            		double b = StringUtil.strToDouble(jsonData.getString("PTCount"));
            		saleCount = a * b;
            		String productUnit = BusiUtil.getValue(jsonData,"ProductUnit");
            		JSONArray productList = jsonData.getJSONArray("UnitList");
					saleCount = convertToBaseUnit(productUnit, saleCount, productList);
				    if(countData.containsKey(storeKey))
				    	countData.put(storeKey, countData.get(storeKey)+saleCount);
				    else
				    	countData.put(storeKey, saleCount);

				}
			}
			else{
				storeKey = sd.get("ProductId").toString() + sd.get("WarehouseId").toString();
				saleCount = StringUtil.strToDouble(sd.get("SaleCount").toString());
				
				double a = saleCount;
				double b = StringUtil.strToDouble(sd.get("UnitRatio").toString());
				saleCount = StringUtil.mul(a, b);
				
				if(countData.containsKey(storeKey))
					countData.put(storeKey, countData.get(storeKey)+saleCount);
				else
					countData.put(storeKey, saleCount);
			}
		}
		return countData;
	}

	// Converts a count in the given unit to the base unit using the matching UnitRatio
	private double convertToBaseUnit(String productUnit, double count, JSONArray productList) throws JSONException {
		// A null or empty unit list leaves the count unchanged, and an unmatched unit uses ratio
		// 1. UnitId is compared case-insensitively; 3 in a unit of ratio 12 gives 36.
		if(productList == null || productList.length() == 0)
			return count;
		double ratio = 1;
		for(int k = 0; k < productList.length(); k++){
			 JSONObject unit = productList.getJSONObject(k);
			 if(BusiUtil.getValue(unit,"UnitId").toLowerCase().equals(productUnit.toLowerCase())){
				 ratio = BusiUtil.getValue(unit,"UnitRatio",1d);
				 break;
			}
		}
		return DoubleUtil.mul(count, ratio);
	}

	private void checkAccountPeriodAndPay(){
		// The dialog checkboxes flip these flags, so they are reset to false on every pass and
		// each dialog starts unchecked.
		hasBillPreference = false;
		hasOverdueFlag = false;
		//判断是否账期，仅用于账期操作
		String actualAmt = actualPayEdit.getText();
		double shouldAmt = StringUtil.strToDouble(((FormEditText)findViewById(R.id.txt_shouldPayAmt)).getText().toString());
        // This is the debt after this bill. For example, 500 owed + 300 due − 100 paid = 700, and
        // with a credit limit of 600 the warning shows.
        double needDebtAmt = StringUtil.strToDouble(clientDebtAmt) + shouldAmt - StringUtil.strToDouble(actualAmt);
		if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate) &&
			    UserLoginInfo.getInstances().getIsOpenAccountPeriod() &&
			    !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId() + clientSpinner.getText() + accountPeriodDate, false)
				&& needDebtAmt > 0 && needDebtAmt > StringUtil.strToDouble(creditLimit))
		{
		    this.dialog = initDialogLocation("友情提醒","客户\""+clientSpinner.getText()+"\"欠款已超出其信用额度，是否继续开单？","当前账期不再提醒","取消","继续开单",false, v->dismissOverdueDialog(v), v->confirmMobilePayAndDismiss(v),v->toggleCheckboxOne(v));
		    Dialog shownDialog = this.dialog;
		    shownDialog.show();
		    // Reports the shown dialog to the GrowingIO agent.
		    if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
		        VdsAgent.showDialog(shownDialog);
		    }
		}else{

			// This is checked only when the credit-limit warning did not show. Its suppression key
			// adds "_HasOverdue".
			if(hasOverdue && UserLoginInfo.getInstances().getIsOpenAccountPeriod()
					&& StringUtil.isStringNotEmpty(accountPeriodDate)
					&& !BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate+"_HasOverdue", false)
					)
			{
                this.dialog = initDialogLocation("友情提醒","客户\""+clientSpinner.getText()+"\"往期欠款逾期未还，是否继续开单？？","当前账期不再提醒","取消","继续开单",false, v->dismissPromptDialog(v), v->confirmMobilePayOverdue(v),v->toggleCheckboxTwo(v));
                Dialog shownDialog = this.dialog;
                shownDialog.show();
                if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(shownDialog);
                }
			}else{
				// Types 1 and 2 take the mobile-payment checks. Each early return clears isSaving
				// so the user can try to save again.
				if((accountType.equals("1") || accountType.equals("2"))){
					if(!JoyinWiseApplication.isServer_can_connection()){
						alert(getString(R.string.internet_error_mobile_payment));
						isSaving = false;
						return;
					}
					if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
						AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
						this.dialog.dismiss();
						isSaving = false;
						return;
					}
					// This catches amounts above zero that still begin with "0.00", such as
					// "0.004".
					if(actualPayEdit.getText().startsWith("0.00")){
						 alert(getString(R.string.can_not_use_mobile_pay));
						 isSaving = false;
						 return;
					}
					// With a stored payment record the save goes straight to the account-set
					// check; otherwise the payment popup comes first.
					if(payPreferences.getBoolean("HasPayRecore", false)){
						querySOBState();
					}else{
						showPaymentPopup();
					}
				}else{
					
                querySOBState();//验证帐套是否锁定，并执行提交操作
				}
					}
		}
	}

	private void dismissOverdueDialog(View v) {this.dialog.dismiss();}

	/**
	 * Repeats the payment checks that follow the warnings. The dialog is dismissed only when no
	 * check returns early, so a failed check leaves it open.
	 */
	private void confirmMobilePayAndDismiss(View v) {
		if((accountType.equals("1") || accountType.equals("2"))){
			if(!JoyinWiseApplication.isServer_can_connection()){
				alert(getString(R.string.internet_error_mobile_payment));
				isSaving = false;
				return;
			}
			if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
				AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
				isSaving = false;
				return;
			}
			if(actualPayEdit.getText().startsWith("0.00")){
				alert(getString(R.string.can_not_use_mobile_pay));
				isSaving = false;
				return;
			}
			if(payPreferences.getBoolean("HasPayRecore", false)){
				querySOBState();
			}else{
				showPaymentPopup();
			}
		}else{
			querySOBState();//验证帐套是否锁定，并执行提交操作
		}
		this.dialog.dismiss();
	}

	private void toggleCheckboxOne(View v) {this.hasBillPreference = !this.hasBillPreference;}

	private void dismissPromptDialog(View v) {this.dialog.dismiss();}

	/**
	 * Runs the same steps as confirmMobilePayAndDismiss, but from the overdue warning.
	 */
	private void confirmMobilePayOverdue(View v) {
		if((accountType.equals("1") || accountType.equals("2"))){
			if(!JoyinWiseApplication.isServer_can_connection()){
				alert(getString(R.string.internet_error_mobile_payment));
				isSaving = false;
				return;
			}
			if(StringUtil.strToDouble(actualPayEdit.getText()) <= 0){
				AndroidUtil.showToastMessage(baseContext,getString(R.string.actual_amt_tip), 1);
				isSaving = false;
				return;
			}
			if(actualPayEdit.getText().startsWith("0.00")){
				alert(getString(R.string.can_not_use_mobile_pay));
				isSaving = false;
				return;
			}
			if(payPreferences.getBoolean("HasPayRecore", false)){
				querySOBState();
			}else{
				showPaymentPopup();
			}
		}else{
			querySOBState();//验证帐套是否锁定，并执行提交操作
		}
		this.dialog.dismiss();
	}

	private void toggleCheckboxTwo(View v) {this.hasOverdueFlag = !this.hasOverdueFlag;}

	/**
	 * When a save is in progress, the response gates submission. Otherwise state selects the
	 * screen: 0 builds the views only when canChangeStore() is false, 2 and 3 end the activity (3
	 * may offer the unlock screen), and any other value builds the views.
	 */
	public void getSOBState(BusinessData businessData) throws JSONException {
		state = businessData.getData().getInt(BusinessData.PARAM_DATA);
		if(isSaving){
			if(canChangeStore(this,true)){
				String billNo = ((FormEditText)findViewById(R.id.BillNo)).getText().toString();
				String clientName = clientSpinner.getText();
				String saleDate = ((DropDownView)findViewById(R.id.saleDate)).getText();
				String dataType = this.dataType;
				String rawDiscountRate = computeDiscountRate();
				String discountedPrice = computeDiscountedPrice();
				String discountAmt = computeDiscountDeduction();
				String actualAmt = actualPayEdit.getText();
				String busiDesc = ((TextView)findViewById(R.id.saleRemark)).getText().toString();
				String linkMan = salesmanDropDown.getSelectValue();
				String shouldAmt = ((FormEditText)findViewById(R.id.sale_shouldPayAmt)).getText();
				String fRecGid = accountDropDown.getSelectValue();
				String otherAmt = otherAmtEdit.getText();
				String fraction_amt = ((TextView) findViewById(R.id.fet_fraction_amt)).getText().toString();
				String ra = isOpenSaleTaxRate == 1 ? ((FormEditText)findViewById(R.id.rateAmt)).getText() : "0";
				// An empty rate means no discount and is sent as 100.
				String discountRate = rawDiscountRate.equals("") ? "100" : rawDiscountRate;
				// A deposit deduction is sent only for bills from an order, with a positive
				// deposit and deduction enabled; otherwise the value is empty.
				String deductDepositAmt = StringUtil.isStringNotEmpty(orderId) && this.customerDeposit > 0 && isDeductDepositEnabled
						? ((FormEditText)findViewById(R.id.fet_deductDeposit)).getText() : "";
				//memberCardNo 等于0 传空字符串
				if("0".equals(memberCardNo)){
					memberCardNo = "";
				}
				
				int saleMode = 0;
        		// Editing an existing sale or converting an order sends mode 1; a new sale sends
        		// 0.
        		if(StringUtil.isStringNotEmpty(saleId) || StringUtil.isStringNotEmpty(orderId)){
        			saleMode = 1;
				}

        		SharedPreferences sp_url = this.getSharedPreferences(APPConstants.SharedPreferences_URL,0);
				
				// A final copy is needed because saleMode is reassigned above, and the confirm
				// lambda can only capture effectively final locals.
				final int saleMode2 = saleMode;
				//是否暂存本地判断
	        	if(!StringUtil.isStringNotEmpty(sendDate) && !StringUtil.isStringNotEmpty(clientLink) && !StringUtil.isStringNotEmpty(clientTel) &&
	        		!StringUtil.isStringNotEmpty(receAddress))
	        	{
	        		sp_url.edit().putBoolean("IsOpenSendKey"+UserLoginInfo.getInstances().getContactId(), false).commit();
	        	}else{
	        		sp_url.edit().putBoolean("IsOpenSendKey"+UserLoginInfo.getInstances().getContactId(), true).commit();
	        	}
				
				sendDate = ((TextView)findViewById(R.id.send_date)).getText().toString();
				//没有勾选是否填写客户配送信息，其值设为""
				if(!hasSendInfo){
					sendDate  = "";
					clientLink = "";
					clientTel = "";
					receAddress = "";
				}

				// An empty actual amount with a positive debt for this bill needs confirmation
				// before saving.
				if(StringUtil.isStringEmpty(actualPayEdit.getText()) && StringUtil.strToDouble(StringUtil.filterYJF(((TextView)findViewById(R.id.debt_this_time)).getText().toString()))>0){
					confirm("未填写实收金额，本单产生欠款，是否确认保存？","确认","取消",(dialogInterface, i) -> submitSaleRecord(discountedPrice, ra, billNo, clientName, saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan, otherAmt, fRecGid, shouldAmt, saleMode2, deductDepositAmt, fraction_amt, dialogInterface, i) ,(dialogInterface, i) -> onEmptyDialogClick(dialogInterface, i));
				}else {
					// Guards against sending the same bill twice; a second tap shows the
					// same-submit tip instead.
					if(!isSaleSubmitting){
						isSaleSubmitting = true;
						double pendingPayment = calcTotalAmount(discountedPrice);
						try {
							saleStorageBusiness.saveSale(orderId,ra,branchId,isOpenSaleTaxRate+"",billNo, clientName, warehouseId, IsOpenIO+"", saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan,isRetail,isDiscountByRate,discountedPrice,otherAmt,fRecGid,shouldAmt,listData,sendDate,memberCardNo,clientLink,clientTel,receAddress,saleMode,accountType,deductDepositAmt,(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())?"1":"0",fraction_amt,busiFilePath, busiFileName,pendingPayment);
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						AndroidUtil.showToastMessage(this,getResources().getString(R.string.same_submit_tip),1);
					}
				}
			}
			return;
		}
		if(state == 0) {
			if(!canChangeStore()){
				initViews();
			}
		} else if(state == 2) {
			alert(getString(R.string.sob_can_not_edit),(dialog, which) -> exitOnEditBlocked(dialog,which));
		} else if(3 == state) {
			if(BusiUtil.getInventoryPerm()){
				confirm(getString(R.string.sob_lock_tip_unlock), "去解锁", "取消",(dialog, which) -> openInventoryCountsAndExit(dialog,which),(dialog, which) -> exitSale(dialog,which));
			}else{ 
				alert(getString(R.string.sob_lock_tip),(dialog, which) -> exitSaleAfterLock(dialog,which));
			}
		}
		else
			initViews();
	}

	private void submitSaleRecord(String discountedPrice, String ra, String billNo, String clientName, String saleDate, String dataType, String discountRate, String discountAmt, String actualAmt, String busiDesc, String linkMan, String otherAmt, String fRecGid, String shouldAmt, int saleMode2, String deductDepositAmt, String fraction_amt, DialogInterface dialog, int which) {
		// Same duplicate guard as the direct save path.
		if (!isSaleSubmitting) {
			isSaleSubmitting = true;
			double pendingPayment = calcTotalAmount(discountedPrice);
			try {
				saleStorageBusiness.saveSale(orderId, ra, branchId, isOpenSaleTaxRate + "", billNo, clientName, warehouseId, IsOpenIO + "", saleDate, dataType, discountRate, discountAmt, actualAmt, busiDesc, linkMan, isRetail, isDiscountByRate, discountedPrice, otherAmt, fRecGid, shouldAmt, listData, sendDate, memberCardNo, clientLink, clientTel, receAddress, saleMode2, accountType, deductDepositAmt, (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) ? "1" : "0", fraction_amt, busiFilePath, busiFileName,pendingPayment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			AndroidUtil.showToastMessage(this, getResources().getString(R.string.same_submit_tip), 1);
		}
	}

	private void exitOnEditBlocked(DialogInterface dialog, int which) {
		// The timer is cancelled along with finish() so it does not keep running once the activity
		// closes.
		finish();
		this.timer.cancel();
	}

	private void openInventoryCountsAndExit(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(WiseActions.InventoryCountsList_Action);
		startActivity(intent);
		finish();
		this.timer.cancel();
	}

	private void exitSale(DialogInterface dialog, int which) {
		finish();
		this.timer.cancel();
	}

	private void exitSaleAfterLock(DialogInterface dialog, int which) {
		finish();
		this.timer.cancel();
	}

	/**
	 * Returns a percentage. In rate mode "%" is stripped and an empty field means 100. In amount
	 * mode the rate is (sale − discount) / sale × 100, so 200 and 50 give 75. A zero sale gives
	 * 100, and an empty field returns "" for the caller to default.
	 */
	private String computeDiscountRate()
	{
		String discountRate = "";
		String saleAmt = StringUtil.filterYJF(((TextView)findViewById(R.id.saleAmt)).getText().toString());
		if(isDiscountByRate)		
		{
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(discountRate.contains("%"))
				discountRate = discountRate.replace("%", "");
			if(StringUtil.isStringEmpty(discountRate)){
				discountRate = "100";
			}
		}else{
			String discountAmt = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(discountAmt)){
				double a = StringUtil.strToDouble(saleAmt);
				double b = StringUtil.strToDouble(discountAmt);
				if(a!=0)
					discountRate = StringUtil.doubleToString4((a-b)/a*100);
				else
					discountRate = "100";
			}
		}
		return discountRate;
	}

	/**
	 * In rate mode this is the amount taken off: dataType 200 at rate 90 gives 20. In amount mode
	 * the field value is returned as is. An empty result becomes "0".
	 */
	private String computeDiscountedPrice()
	{
		String discountRate = "";
		String dataType = this.dataType;
		if(isDiscountByRate)
		{
			String ds = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(ds))
				discountRate = StringUtil.doubleToString4(StringUtil.strToDouble(dataType) * (1 - StringUtil.strToDouble(ds)/100));
		}else
			discountRate = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
		if(StringUtil.isStringEmpty(discountRate))
			discountRate = "0";
		return discountRate;
	}

	/**
	 * Returns the amount left after discount, rounded to MoneyDecimalDigits. dataType 200 at rate
	 * 90 gives 180, and 200 minus an amount of 20 also gives 180. An empty field in rate mode
	 * returns dataType unchanged.
	 */
	private String computeDiscountDeduction()
	{
		String discountedPrice = dataType;
		double dataTypeDouble = StringUtil.strToDouble(discountedPrice);
		if(isDiscountByRate)
		{
			String d = ((FormEditText)findViewById(R.id.discountRate)).getText().toString();
			if(StringUtil.isStringNotEmpty(d))
				discountedPrice = StringUtil.parseMoneyEdit(dataTypeDouble * (StringUtil.strToDouble(d)/100)+"",BaseActivity.MoneyDecimalDigits);
		}else
			discountedPrice = StringUtil.parseMoneyEdit((dataTypeDouble  - StringUtil.strToDouble(((FormEditText)findViewById(R.id.discountRate)).getText().toString()))+"",BaseActivity.MoneyDecimalDigits);
		
		return discountedPrice;
	}


}
