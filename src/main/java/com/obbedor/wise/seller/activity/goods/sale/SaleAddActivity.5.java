package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.adapter.UnitListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新增销售订单
 *
 */
public class SaleAddActivity extends BaseActivity implements View.OnClickListener {
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	String branchId;
	boolean isAccountPeriodQueried;
	Timer timer;
	Dialog dialog;
	private boolean isModified;
	private FormEditText otherAmtText;
	private FormEditText amountEdit;
	private FormCanEditSaleSpinner clientSpinner;
	private String accountType;//设置结算账户类型
	Handler handler;
	private String remark;
	private String freightAmount;
	private SharedPreferences payPreferences;//支付账户设置记录 数据
	private boolean hasOverdue;
	private String accountPeriodDate;//用信日期
	private String creditLimit;//用信额度
	private JSONArray productArray;
	private boolean isLoaded;
	private boolean isOverdueRemember;

	/**
	 * Returns false and alerts only when some product's total demand in base units exceeds its
	 * stock. Demand is summed per product over plain lines and package components, so one product
	 * spread across several lines is checked once. Example: 3 boxes at unit ratio 12 plus 5
	 * packages holding 2 pieces each at ratio 1 gives 36 + 10 = 46, compared with CurStoreCount.
	 */
	private boolean checkStoreCount(){
		try {
			// Rebuilt on every call, so totals never carry over from an earlier check.
			productArray = new JSONArray();
			int len = listData.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> sm = listData.get(i);
				Double saleCount = StringUtil.strToDouble(sm.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
				if(!sm.containsKey(MerchandisePackageSelectListAdapter.PARAM_PackageDetail)){
					// Ids are lowercased here and in every later comparison, so ids differing only
					// in case count as one product.
					String ProductId = sm.get(SaleModifyDataAdapter.PARAM_ProductId).toString().toLowerCase();

					Double unitratio = StringUtil.strToDouble(sm.get(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio).toString());
					String ProductName = sm.get(MerchandiseSaleSelectListAdapter.PARAM_ProductName).toString();

					Double CurStoreCount = StringUtil.strToDouble(sm.get(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount).toString());

					boolean flag = false;
					int arrayLen = productArray.length();
					for (int j = 0; j < arrayLen; j++) {
						JSONObject jo = productArray.getJSONObject(j);
						String cmp_id = jo.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
						if(cmp_id.equals(ProductId)){
							flag = true;
							Double count = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));
							productArray.getJSONObject(j).put(SaleModifyDataAdapter.PARAM_SaleCount, count + unitratio * saleCount);
							break;
						}
					}
					if(!flag){
						JSONObject jo = new JSONObject();
						jo.put(SaleModifyDataAdapter.PARAM_ProductName, ProductName);
						jo.put(SaleModifyDataAdapter.PARAM_SaleCount, unitratio * saleCount);
						jo.put(SaleModifyDataAdapter.PARAM_ProductId, ProductId);
						// Stock is recorded from the first line that adds this product; later
						// lines only add to SaleCount.
						jo.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, CurStoreCount);
						productArray.put(jo);
					}
				}else{
					JSONArray ptdetail = new JSONArray(sm.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail).toString());
					int arr_len = ptdetail.length();
					for (int j = 0; j < arr_len; j++) {
						JSONObject tmp = ptdetail.getJSONObject(j);

						String ProductId = tmp.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
						String mainUnitId = tmp.getString(SaleModifyDataAdapter.PARAM_ProductUnit).toLowerCase();
						Double ptcount = StringUtil.strToDouble(tmp.getString(MerchandisePackageSelectListAdapter.PARAM_PTCount));

						// Falls back to 1 when the component's unit is not found in its UnitList,
						// so its count is taken as already in base units.
						Double unitratio = 1d;
						int ulen = tmp.getJSONArray("UnitList").length();
						for (int k = 0; k < ulen; k++) {
							JSONObject unitjo = tmp.getJSONArray("UnitList").getJSONObject(k);
							if(mainUnitId.equals(unitjo.getString(UnitListAdapter.PARAM_UnitId).toLowerCase())){
								unitratio = StringUtil.strToDouble(unitjo.getString(MerchandiseSaleSelectListAdapter.PARAM_UnitRatio));
								break;
							}
						}

						String ProductName = tmp.getString(MerchandiseSaleSelectListAdapter.PARAM_ProductName);

						Double CurStoreCount = StringUtil.strToDouble(tmp.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));
						boolean flag = false;
						int arrayLen = productArray.length();
						for (int k = 0; k < arrayLen; k++) {
							JSONObject jo = productArray.getJSONObject(k);
							String cmp_id = jo.getString(SaleModifyDataAdapter.PARAM_ProductId).toLowerCase();
							if(cmp_id.equals(ProductId)){
								flag = true;
								Double count = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));
								// A component's quantity is line count times count per package
								// times unit ratio: 4 packages of 3 at ratio 2 add 24.
								productArray.getJSONObject(k).put(SaleModifyDataAdapter.PARAM_SaleCount, count + unitratio * saleCount * ptcount);
								break;
							}
						}
						if(!flag){
							JSONObject jo = new JSONObject();
							jo.put(SaleModifyDataAdapter.PARAM_ProductName, ProductName);
							jo.put(SaleModifyDataAdapter.PARAM_SaleCount, unitratio * saleCount * ptcount );
							jo.put(SaleModifyDataAdapter.PARAM_ProductId, ProductId);
							jo.put(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount, CurStoreCount);
							productArray.put(jo);
						}
					}
				}
			}

			// Holds lowercased ids of short products; a product short on several lines is stored
			// once.
			Set<String> pids = new HashSet<String>(); //使用set来处理是否重复
			int arr_len = productArray.length();

			for (int i = 0; i < arr_len; i++) {
				JSONObject jo = productArray.getJSONObject(i);
				Double CurStoreCount = StringUtil.strToDouble(jo.getString(MerchandiseSaleSelectListAdapter.PARAM_CurStoreCount));
				Double SaleCount = StringUtil.strToDouble(jo.getString(SaleModifyDataAdapter.PARAM_SaleCount));

				if(SaleCount > CurStoreCount)
					pids.add(jo.getString("ProductId"));
			}

			if(pids.size() == 0)
				return true;

			List<String> productNameList = new ArrayList<String>();
			List<String> pkNameList = new ArrayList<String>();

			// Names are taken from the order lines so the alert shows what the user picked. A
			// package is listed once even when several of its components are short; a plain
			// product on two lines is listed twice.
			for (Map<String, Object> map : listData) {
				String proName = map.get("ProductName").toString();
				if(map.containsKey("PackageDetail")){
					JSONArray ptdlist = new JSONArray(map.get("PackageDetail").toString());
					for (int i = 0; i < ptdlist.length(); i++) {
						JSONObject jo = ptdlist.getJSONObject(i);
						if(pids.contains(jo.getString("ProductId").toLowerCase())){
							pkNameList.add(proName);
							break;
						}
					}
				}else{
					if(pids.contains(map.get("ProductId").toString().toLowerCase())){
						productNameList.add(proName);
					}
				}
			}


			String productName = "";
			for (String pn : productNameList) {
				if(!StringUtil.isStringEmpty(productName))
					productName = productName + "," + pn;
				else
					productName = pn;

			}

			String packageProductName = "";
			for (String pn : pkNameList) {
				if(!StringUtil.isStringEmpty(packageProductName))
					packageProductName = packageProductName + "," + pn;
				else
					packageProductName = pn;

			}

			if(StringUtil.isStringNotEmpty(productName) && StringUtil.isStringNotEmpty(packageProductName))
				alert("新增销售失败，{"+packageProductName+"}中部分商品库存不足，{"+productName+"}库存不足；");
			else if(StringUtil.isStringNotEmpty(productName))
				alert("新增销售失败,{" + productName + "}库存不足");
			else if(StringUtil.isStringNotEmpty(packageProductName))
				alert("新增销售失败,{" + packageProductName + "}中部分商品库存不足");

			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Resets both "don't remind" flags, then shows at most one reminder. The credit-limit reminder
	 * wins over the overdue one. With neither, it goes straight to the payment checks.
	 */
	private void checkPayAndSubmit() {
		isLoaded = false;
		isOverdueRemember = false;
		String amount= amountEdit.getText();
		String paidAmt= ((FormEditText) findViewById(com.obbedor.wise.seller.R.id.txt_shouldPayAmt)).getText().toString();
		String otherAmt= freightAmount;
		// Owed money is paid plus other amount minus actual amount: 100 + 10 - 30 = 80.
		double owedMoney= StringUtil.strToDouble(paidAmt) + StringUtil.strToDouble(otherAmt)-StringUtil.strToDouble(amount);
		//如果 余欠款 超过用信额度，还是要提示用户账期超
		if(StringUtil.isStringNotEmpty(creditLimit) && StringUtil.isStringNotEmpty(accountPeriodDate)
				&& UserLoginInfo.getInstances().getIsOpenAccountPeriod()&& BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate,false)==false
				&& owedMoney>0&&owedMoney > StringUtil.strToDouble(creditLimit)){
			dialog = initDialogLocation("友情提醒","客户\"" + clientSpinner.getText() + "\"欠款已超出其信用额度，是否继续开单？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Both reminder buttons repeat the payment checks below; accountType
							// must be non-null here.
							if(accountType.equals("1")||accountType.equals("2")) {
								if(JoyinWiseApplication.isServer_can_connection()){
									if(StringUtil.strToDouble(amountEdit.getText())>0){
										if(!amountEdit.getText().startsWith("0.00")) {
											if(!payPreferences.getBoolean("HasPayRecore", false)){
												showPaymentPopup();

											}else{
												querySOBState();
											}
										}else{
											// Returning before dismiss leaves the reminder open so
											// the user can change the settlement account.
											alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
											isModified= false;
											return;
										}
									}else{
										AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
										isModified= false;
										return;
									}
								}else{
									alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
									isModified= false;
									return;
								}
							}else{
								querySOBState();
							}
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Toggled by the "当前账期不再提醒" option; starts false on every call.
							isLoaded = !isLoaded;
						}
					}
			);
			Dialog shownDialog = dialog;
			if (!(shownDialog instanceof Dialog)) {
				shownDialog.show();
			} else {
				VdsAgent.showDialog((Dialog) shownDialog);
			}
		}else if(owedMoney>0&&hasOverdue&& UserLoginInfo.getInstances().getIsOpenAccountPeriod() && StringUtil.isStringNotEmpty(accountPeriodDate)&& BusiUtil.getSharedPreferencesValue(baseContext,UserLoginInfo.getInstances().getSobId()+clientSpinner.getText()+accountPeriodDate+"_HasOverdue",false)==false){
			dialog = initDialogLocation("友情提醒","客户\"" + clientSpinner.getText() + "\"往期欠款逾期未还，是否继续开单？？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							if(accountType.equals("1")||accountType.equals("2")) {
								if(JoyinWiseApplication.isServer_can_connection()){
									if(StringUtil.strToDouble(amountEdit.getText())>0){
										if(!amountEdit.getText().startsWith("0.00")) {
											if(!payPreferences.getBoolean("HasPayRecore", false)){
												showPaymentPopup();
											}else{
												querySOBState();
											}
										}else{
											alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
											isModified= false;
											return;
										}
									}else{
										AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
										isModified= false;
										return;
									}
								}else{
									alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
									isModified= false;
									return;
								}
							}else{
								querySOBState();
							}
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							isOverdueRemember = !isOverdueRemember;
						}
					}
			);
			Dialog shownDialog = dialog;
			if (!(shownDialog instanceof Dialog)) {
				shownDialog.show();
			} else {
				VdsAgent.showDialog((Dialog) shownDialog);
			}
		}else{
			// Types "1" and "2" are the WeChat/Alipay accounts named in the toast below. They need
			// a server connection and a positive amount.
			if(accountType.equals("1")||accountType.equals("2")){
				if(JoyinWiseApplication.isServer_can_connection()){
					if(StringUtil.strToDouble(amountEdit.getText())>0){
						// An amount above zero that still starts with "0.00", such as 0.004,
						// becomes 0.00 at two decimals, so mobile payment is refused.
						if(!amountEdit.getText().startsWith("0.00")) {
							// Without a stored "HasPayRecore" the payment account popup is shown
							// first; otherwise the account set state is queried directly.
							if(!payPreferences.getBoolean("HasPayRecore", false)){
								showPaymentPopup();
							}else{
								querySOBState();
							}
						}else{
							alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
							isModified= false;
						}
					}else{
						AndroidUtil.showToastMessage(BaseActivity.baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
						isModified= false;
					}

				}else{
					alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
					isModified= false;
				}
			}else{
				querySOBState();
			}
		}


	}


}
