package com.obbedor.wise.seller.activity.goods.sale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener {

	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	private FormEditText amountInput;

	JSONObject saleData;
	SaleAndStorageBusiness saleAndStorageBusiness;
	private String saleOrderId;
	AutoCompleteTextView clientInput;
	private FormEditText receiveAmtEdit;
	boolean accountPeriodQueried = false;

	String historyDebt;
	private DropDownView warehouseDropDown;
	private boolean hasWarehouseList;

	private String accountType;

	private SelectPaymentPopup paymentPopup;
	private SharedPreferences payRecordPrefs;
	private boolean hasMobilePay;
	
	private void checkWarehousePerm(String action) throws JSONException {
		// Without a warehouse list there is nothing to check, so the product view is refreshed at
		// once.
		if (!hasWarehouseList) {
			this.updateProductView();
			return;
		}
		// 获取所有仓库ID
		// 检测是否有所有仓库权限
		
		Set<String> warehousListIds = new HashSet<String>();
		if (listData.size() <= 0) {
			this.updateProductView();
		} else {
			for (Map<String, Object> objMap : listData) {
				// Every row must hold a non-null WarehouseId, since toString() is called on it
				// directly.
				String warehouseId = objMap.get("WarehouseId").toString();
				if(StringUtil.isStringNotEmpty(warehouseId)){
					warehousListIds.add(warehouseId);
				}
			}
		}

		Iterator<String> itWarehouse = warehousListIds.iterator();
		JSONArray warehouseIds = new JSONArray();
		while (itWarehouse.hasNext()) {
			String warehouseId = itWarehouse.next();
			JSONObject wObj = new JSONObject();
			wObj.put("WarehouseId", warehouseId);
			warehouseIds.put(wObj);
		}
		// With no rows or only empty IDs, no permission request is made.
		if (warehouseIds.length() > 0) {
			SaleOrderBusiness saleOrderBusiness = new SaleOrderBusiness(this);
			saleOrderBusiness.isUserHasWarehousePerm(action, warehouseIds);
		}
	}

	private void refreshDebtView() {
		double moneyAmt = StringUtil
				.strToDouble(amountInput.getText());

		double useCustomerAmt = StringUtil
				.strToDouble(((FormEditText) findViewById(R.id.fet_deductDeposit))
						.getText());

		double receiveAmt = StringUtil.strToDouble(receiveAmtEdit.getText());

		TextView view_debt_this_time = (TextView) findViewById(R.id.debt_this_time);
		TextView view_debt_history = (TextView) findViewById(R.id.debt_history);

		// This is history debt plus this sale's unpaid part. For example, amount 100, received 60
		// and deposit 10 give 30 this time; with history debt 50 the total is 80.
		double totalDept = StringUtil.strToDouble(historyDebt)
				+ (moneyAmt - receiveAmt - useCustomerAmt);
		String strTemp = moneyAmt - receiveAmt - useCustomerAmt + "";
		view_debt_this_time
				.setText(StringUtil.parseMoneyView(strTemp, MoneyDecimalDigits));
		view_debt_history.setText(StringUtil.parseMoneyView(totalDept + "",
				MoneyDecimalDigits));
	}
	
	private void showPaymentPopup() {
		paymentPopup = new SelectPaymentPopup(SaleAddForMultiWarehouseActivity.this, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				switch (v.getId()) {
					case R.id.iv_close:
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						break;
					case R.id.ll_remember:
						paymentPopup.rememberToggle();
						break;
					case R.id.ll_qr:
						if(!JoyinWiseApplication.isServer_can_connection()){
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
							// When the server cannot be reached, break leaves the popup open so
							// another payment method can be picked.
							break;
						}
						// hasMobilePay is set before querySOBState() and before the remembered
						// record type is derived from it.
						hasMobilePay = false;
						querySOBState();
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						if(paymentPopup.getIsRemember()){
							payRecordPrefs.edit().putBoolean("HasPayRecore",true).commit();
							// Choosing ll_qr saves record type 1 and ll_bar saves type 2, because
							// hasMobilePay is set just above in each branch.
							payRecordPrefs.edit().putInt("PayRecordType",hasMobilePay ? 2 : 1).commit();
						}
						break;
					case R.id.ll_bar:
						if(!JoyinWiseApplication.isServer_can_connection()){
							alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
							break;
						}
						hasMobilePay = true;
						querySOBState();
						paymentPopup.dismiss();
						setBackgroundAlpha(1f);
						if(paymentPopup.getIsRemember()){
							payRecordPrefs.edit().putBoolean("HasPayRecore",true).commit();
							payRecordPrefs.edit().putInt("PayRecordType",hasMobilePay ? 2 : 1).commit();
						}
						break;
					default:
						break;
				}
			}
		},accountType,receiveAmtEdit.getText());

		// 显示窗口
		SelectPaymentPopup popup = paymentPopup;
		View mainView = findViewById(R.id.rl_main);
		if (!(popup instanceof PopupWindow)) {
			popup.showAtLocation(mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		} else {
			VdsAgent.showAtLocation((PopupWindow) popup, mainView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		}

		// The background stays dimmed until a close or payment choice sets it back to 1.
		setBackgroundAlpha(0.5f);
	}

	private void loadDefaultPrintDevice(){
		try {
			saleAndStorageBusiness.getDefaultPrintDeviceByUserId();
		} catch (JSONException e) {

		}
	}

	private void openSaleList() {
		// listData is static and shared by every instance, so it is cleared before leaving for the
		// sale list.
		listData.clear();
		Intent intent = new Intent();
		intent.setAction(WiseActions.SaleList_Action);
		startActivity(intent);
	}
}
