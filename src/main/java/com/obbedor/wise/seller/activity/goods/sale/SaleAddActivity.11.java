package com.obbedor.wise.seller.activity.goods.sale;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Static, so the item list outlives this activity and must be cleared on leaving.
	 */
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private double defaultDiscountRate;
	private SelectPaymentPopup paymentPopup;
	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;
	String extraValue;
	AutoCompleteTextView autoCompleteTextView;
	JSONObject saleJson;
	private FormEditText otherAmtText;
	private boolean isDiscountRate;
    private TitleBarView titleBarView;
	private FormCanEditSaleSpinner clientSpinner;
	private DropDownView warehouseView;
	private DropDownView accountView;
	private DropDownView saleUserView;
	private FormEditText billNoText;
	private FormEditText amountEdit;
	private FormEditText clientEdit;
	private String billStatus;
	private String productIdStr;
	private String clientName;
	private String clientRank;
	private boolean isWholesale;
	private String warehouseId;
	private boolean autoFillPaid;
	private String accountType;
	private boolean isOpenSn;
	private boolean isRealPayEdited ;//是否修改了实付金额
	private boolean isBackCalculated;
	private double deductDepositAmt;
	private boolean isDiscountChanged;
	private boolean isDiscountUpdating;
	private boolean isDiscountEnabled;
	private int saleItemCount;
	private boolean isDiscountEditing;

	private void calcShouldPay() {
		String tmpDiscountRate = ((FormEditText)findViewById(R.id.discountRate)).getText();
		double shouldAmt = 0;
		double discountAmt = 0;
		
		if(isDiscountRate){ // 按折扣率
			// In rate mode the field is a percentage. For example, 95 and billStatus 200 give 190.
			discountAmt = (StringUtil.strToDouble(tmpDiscountRate) * StringUtil.strToDouble(billStatus)) / 100;
		}else{ // 按金额
			double discountRate ;
			// A zero productIdStr would divide by zero, so the factor falls back to 1 (no
			// discount).
			if (StringUtil.strToDouble(productIdStr).doubleValue() == 0) {
				discountRate = 1;
			} else {
				// On the first call that is not an edit, this only marks the discount as changed.
				// The amount is then taken from the field as typed, and back-calculation starts on
				// later calls.
				if (!isDiscountChanged && !isDiscountEditing) {
					isDiscountChanged = true;
				} else if (isBackCalculated && !isDiscountEditing) {
					int hasReturn = 0;
					int totCount = 0;
					double disTot = 0.0;
					for (Map<String, Object> listMap : listData) {
						double saleCount = Double.parseDouble(listMap.get("SaleCount").toString());
						totCount += saleCount;
						double totalCount = (double)listMap.get("OriginalCount");
						if(saleCount != totalCount){
							if(saleCount < totalCount){
								hasReturn = 1;
								double singleDisAmt = (double)listMap.get("SingleDisAmt");
								double allCanReturnCount = (double)listMap.get("OriginalNoReturnCount");
								double returnCount = 0.0;
								// A reduced line keeps its per-unit discount only for units not
								// yet returned. For example, SingleDisAmt 2.5, SaleCount 3 and
								// OriginalNoReturnCount 4 add 7.5.
								returnCount = Math.min(saleCount,allCanReturnCount);
								disTot = StringUtil.add(disTot,StringUtil.mul(singleDisAmt,returnCount));
							}else{
								hasReturn = 1;
								disTot = StringUtil.add(disTot,(double)listMap.get("DisAmt"));
							}
						}else{
							disTot = StringUtil.add(disTot,(double)listMap.get("DisAmt"));
						}
					}
					// With no changed counts and a total matching saleItemCount, the stored
					// defaultDiscountRate is restored. Otherwise the rebuilt per-line sum disTot
					// is used.
					double oldDiscountAmt = (hasReturn == 0 && saleItemCount == totCount) ? defaultDiscountRate : disTot;
					tmpDiscountRate = DoubleUtil.getPriceStr(oldDiscountAmt, UserLoginInfo.getInstances().getPriceDecimalDigits());
					// isDiscountUpdating is false only while this setText runs and is always true
					// afterwards, whatever it was before.
					isDiscountUpdating = false;
					((FormEditText)findViewById(R.id.discountRate)).setText(tmpDiscountRate);
					isDiscountUpdating = true;
				}
				// This gives a factor from productIdStr and the entered discount. For example, 200
				// and 30 give (200 - 30) / 200 = 0.85, and the line below multiplies billStatus by
				// it.
				discountRate = StringUtil.div(StringUtil.sub(StringUtil.strToDouble(productIdStr).doubleValue(),StringUtil.strToDouble(tmpDiscountRate).doubleValue()),StringUtil.strToDouble(productIdStr).doubleValue());
			}
			
			// A factor outside 0..1 means the discount is negative or exceeds productIdStr. The
			// field is reset to 0.00 and the factor to 1.
			if(discountRate > 1 || discountRate < 0){
                ((FormEditText)findViewById(R.id.discountRate)).setText("0.00");
                showToastMessage("折扣额不能大于合计金额");
				discountRate = 1;
			}
			discountAmt = StringUtil.mul(StringUtil.strToDouble(billStatus),discountRate);
		}
		
		shouldAmt = discountAmt;
		
		// The other amount is added before rounding to MoneyDecimalDigits, so the odd handling
		// below sees the full total.
		String sh = StringUtil.parseMoneyEdit(""+(shouldAmt + StringUtil.strToDouble(otherAmtText.getText())), BaseActivity.MoneyDecimalDigits);
		// With odd handling on, the payable and clientEdit get the processed part, and the
		// leftover is shown in fet_fraction_amt.
		if(UserLoginInfo.getInstances().getOddProcess() != 0) // 尾数处理
		{
			String[] val = splitOddAmount(sh);
			FormEditText fraction_amt = (FormEditText)findViewById(R.id.fet_fraction_amt);

			fraction_amt.setText(val[1]);
			fraction_amt.setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(val[0]);
			
			clientEdit.setText(val[0]);
		}else{
			clientEdit.setText(sh);
			((FormEditText)findViewById(R.id.txt_shouldPayAmt)).setText(sh);
		}
	}

	/**
	 * 刷新客户已付信息
	 */
	private void refreshPaidAmount() {
		String amount = clientEdit.getText();
		
		//从应付金额中抵扣定金
		if(deductDepositAmt > 0){
			double sub = StringUtil.strToDouble(amount) - deductDepositAmt;
			// When the deposit covers the whole non-negative amount, only the amount is shown as
			// deducted and the paid amount becomes zero. For example, 80 against a deposit of 100
			// shows 80 and leaves 0.00; 150 shows 100 and leaves 50.00.
			if(sub >= 0 || StringUtil.strToDouble(amount) < 0){
				amount = StringUtil.parseMoneyEdit(StringUtil.doubleToString(sub), BaseActivity.MoneyDecimalDigits);
				((FormEditText)findViewById(R.id.fet_deductDeposit)).setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(deductDepositAmt),BaseActivity.MoneyDecimalDigits));
			}else{
				((FormEditText)findViewById(R.id.fet_deductDeposit)).setText(amount);
				amount = StringUtil.parseMoneyEdit("0",BaseActivity.MoneyDecimalDigits);
			}
		}
		
		// For account types "1" and "2" the paid amount always equals the payable and is locked.
		// Otherwise it stays editable.
		if("1".equals(accountType) || "2".equals(accountType))
		{
			amountEdit.setText(amount);			
			amountEdit.setState(false, true);
		}else{
			// A user-edited paid amount is kept as typed. Otherwise autoFillPaid decides between
			// the payable and blank.
			if(!isRealPayEdited){
				if(autoFillPaid) //设置是否自动填入应付金额
				    amountEdit.setText(amount);
				else amountEdit.setText("");
			}else{
				amountEdit.setText(amountEdit.getText());
			}
			amountEdit.setState(true, true);
		}
		
		amountEdit.getText();
	}
	
	/**
	 * val[0] is the amount after the odd-process rule and val[1] is amount minus val[0]. If val[0]
	 * is 12.00 for 12.56, val[1] is 0.56. Modes 1 and 3 pass 1 to eraseOdd and round, modes 2 and
	 * 4 pass 0.
	 */
	private String[] splitOddAmount(String amount)
	{
		String[] val = new String[2];
		int oddProcess = UserLoginInfo.getInstances().getOddProcess();

		if(oddProcess == 0) // 不处理
		{
			val[0] =  amount;
			val[1] = DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits());
		}else
		{
			if(oddProcess == 1)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 2)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 3)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}else if(oddProcess == 4)
			{
				val[0] = DoubleUtil.getPriceStr(DoubleUtil.round(amount, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());
			}
			val[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(amount, val[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
		}
		
		return val;
	}
	
	Timer timer;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is always consumed. It closes the payment popup first, restoring the background
		// alpha, before any exit prompt.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(paymentPopup != null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f); //恢复背景
				paymentPopup.dismiss();
			}else{
				if(isOpenSn){
					confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？",new DialogInterface.OnClickListener() {

						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							finish();
						}
					});
				}else{
					confirmExit(false);
				}
			}
			return true;
		}
		else 
			return super.onKeyDown(keyCode, event);
	}

	private void confirmExit(final boolean goToList)
	{
		String str = "确定离开?";
		// With no items, the activity exits without asking.
		if(listData.size() <= 0)
		{
			finish();
			listData.clear();
		}
		else
			confirm("您的数据未保存，"+str, "确定","取消",
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
							// Going to the list keeps listData. Only a plain exit clears the items
							// and allSnMap and asks the list to reload once.
							if(goToList){
								openSaleList();
							}else{
								listData.clear();
								allSnMap = null;
								finish();
								BaseListActivity.isRunReloadOnce = true;
							}
						}
					}, 
					new DialogInterface.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(DialogInterface dialog, int which) {
							VdsAgent.onClick(this, dialog, which);
						}
					});
	}
	
	private boolean validateSaleInput(){
		boolean validated = true;
		// Only one problem is reported per call. The client is checked only when a warehouse is
		// set. With product type 2 an empty warehouse takes the default and the call passes, even
		// if the client is empty.
		if(!(StringUtil.isStringNotEmpty(warehouseId) && StringUtil.isStringNotEmpty(clientSpinner.getText())))
		{
			if(StringUtil.isStringEmpty(warehouseId))
			{
				//没有仓库信息时，产品类型为2则使用默认仓库
				if(2 == BusiUtil.getProductType()){
					warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
				}else{
					Toast toast = Toast.makeText(baseAct, "请先选择出库仓库", Toast.LENGTH_LONG);
					if(!(toast instanceof Toast))
						toast.show();
					else
						VdsAgent.showToast(toast);
					validated = false;
				}
			}
			else
			{
				Toast toast = Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG);
				if(!(toast instanceof Toast))
					toast.show();
				else
					VdsAgent.showToast(toast);
				validated = false;
			}
		}
		return validated;
	}

	/**
	 * 根据 经销商等级，销售方式(零售，批发) ，判断单位售价类型（近期售价，等级售价，零售售价，批发售价）
	 */
	private void updateItemPrices()
	{
		if(listData == null || listData.size() <= 0) //如果销售商品列表为空，则不用操作
			return;
		int count = listData.size(); //数量
		for(int loop = 0 ; loop < count ; loop++){
			Map<String, Object> productMap = listData.get(loop); //获取商品信息
			// Lines with a non-empty PTId keep their prices.
			if(productMap.containsKey("PTId") && StringUtil.isStringNotEmpty(productMap.get("PTId").toString())){
				continue;
			}
			String strSaleCount = BusiUtil.getValueFromMap(productMap,"SaleCount");
			double saleCount = StringUtil.strToDouble(strSaleCount);  //当前数量
			double salePrice;
			
			int priceType = 1; 

			// Priority: near price when the selected client is the loaded one (type 3), then the
			// rank 1-3 tier price (99), then retail or wholesale price falling back to RefPrice (1
			// or 2).
			if(productMap.containsKey("NearPrice") && clientName.equals(clientSpinner.getText()))
			{
				String strNearPrice = BusiUtil.getValueFromMap(productMap,"NearPrice");
				salePrice =  StringUtil.strToDouble(strNearPrice);
				priceType = 3;
			}
			else if(clientRank.equals("1") && productMap.containsKey("PFPrice1") && StringUtil.isStringNotEmpty("PFPrice1"))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice1");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}
			else if(clientRank.equals("2") && productMap.containsKey("PFPrice2") && StringUtil.isStringNotEmpty("PFPrice2"))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice2");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}
			else if(clientRank.equals("3") && productMap.containsKey("PFPrice3") && StringUtil.isStringNotEmpty("PFPrice3"))
			{
				String strSalePrice1 = BusiUtil.getValueFromMap(productMap,"PFPrice3");
				salePrice   = StringUtil.strToDouble(strSalePrice1);
				priceType = 99;
			}			
			else if(isWholesale) //零售
			{
				if(productMap.containsKey("ProductSalePrice")){
					String productSalePrice = BusiUtil.getValueFromMap(productMap,"ProductSalePrice");
					salePrice = StringUtil.strToDouble(productSalePrice);
					priceType = 1;
				}else{
					String strRefPrice = BusiUtil.getValueFromMap(productMap,"RefPrice");
					salePrice = StringUtil.strToDouble(strRefPrice);
					priceType = 1;
				}
				
	
			}
			else  //批发
			{
				if(productMap.containsKey("PFPrice")){
					String strSalePrice = BusiUtil.getValueFromMap(productMap,"PFPrice");
					salePrice = StringUtil.strToDouble(strSalePrice);
					priceType = 2;
				}else{
					String strRefPrice = BusiUtil.getValueFromMap(productMap,"RefPrice");
					salePrice = StringUtil.strToDouble(strRefPrice);
					priceType = 2;
				}
				
			}
			String oriSalePrice;//原始售价
			if(isWholesale){
				oriSalePrice = BusiUtil.getValueFromMap(productMap,"ProductSalePrice");
			}else{
				oriSalePrice = BusiUtil.getValueFromMap(productMap,"PFPrice");
			}
			
				// Tax is a percentage of the line amount. For example, 3 × 10.00 = 30.00 at rate
				// 13 gives 3.90 tax and 33.90 after tax.
				double saleAmt = StringUtil.mul(saleCount, salePrice); // 设置金额
				double taxRate = StringUtil.strToDouble(BusiUtil.getValueFromMap(productMap,"TaxRate")); // 税率
				double taxAmt = StringUtil.mul(saleAmt,StringUtil.div(taxRate,100)); // 设置税额
				double afterTaxAmt = StringUtil.add(saleAmt,taxAmt); // 设置含税金额
				
				productMap.put("PriceType",priceType+""); //设置价格类型
				if(isDiscountEnabled){
					if(StringUtil.strToDouble(oriSalePrice) == 0.0){
						productMap.put("DiscountRate","100.00");
					}else{
						// The discount rate is the sale price over the original price as a
						// percentage. For example, 8 over 10 gives 80.00; a zero original price
						// gives 100.00.
						productMap.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice,StringUtil.strToDouble(oriSalePrice)),100),2));
					}
				}
				productMap.put("SalePrice",""+salePrice); //设置销售价格

				// RefPrice is overwritten with the original price, so later calls fall back to
				// that value.
				productMap.put("RefPrice",oriSalePrice + ""); //设置参考价格

				productMap.put("SaleAmt",  saleAmt + "");
				productMap.put("TaxAmt", taxAmt + "" ); //设置税额

				productMap.put("AfterTaxAmt", afterTaxAmt+"");  //设置含税金额

		}
	}

	private void initViewState(){
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		//是否多仓库
		if (getIntent().hasExtra("SaleDetail")) {
			// In a loaded sale with several warehouses, the warehouse view is disabled and made
			// clickable. Otherwise it is enabled and not clickable.
			if (BusiUtil.getValue(saleJson, "IsMultiWarehouse", 0) == 1) {
				warehouseView.setDisable(true);
				warehouseView.setClickable(true);
			} else {
				warehouseView.setDisable(false);
				warehouseView.setClickable(false);
			}
		} else {// 是否多仓库
			warehouseView.setDisable(false);
			warehouseView.setClickable(false);
		}
		clientSpinner.showLine(true);
		billNoText.setState(false, false);
		billNoText.setVisibility(View.VISIBLE);//显示
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);//显示
        findViewById(R.id.sale_type_img).setVisibility(View.GONE);
		TextView sale_type_str = (TextView) findViewById(R.id.sale_type_str);
		findViewById(R.id.sale_type_str_ll).setVisibility(View.VISIBLE);
		sale_type_str.setVisibility(View.VISIBLE);
		TextView sale_type = (TextView) findViewById(R.id.sale_type);
		sale_type_str.setTextColor(getResources().getColor(R.color.detail_content));
		sale_type.setTextColor(getResources().getColor(R.color.detail_label));
		if (isWholesale) { // isWholesale 为True零售 false代表批发
			sale_type_str.setText("零售");

		} else {
            sale_type_str.setText("批发");
		}
	}
}
