package com.obbedor.wise.seller.salemodule.saleorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.bill.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener {

	public static List<Map<String, Object>> listData = new ArrayList<>();

	private FormEditText otherAmtEdit;

	private final String loginUserId;
	private final String presetText;
	private String branchId;
	private String warehouseId;
	private AutoCompleteTextView clientAutoComplete;

	private FormCanEditSaleSpinner clientSpinner;
	private String accountKey;

	private boolean isEmployee;

	private boolean isRetail;
    private int saleType;

	private boolean isDiscountByRate;

	private boolean isClientSelected;

	private String billNo; //订单金额

	private boolean isPrintEnabled;
	public static String taxRateStr = "";
	private boolean isDiscountDetailOpen;

	private String originalAmount;//商品金额合计
	private double discountAmt;

	private String clientRank;

	private String warehouseName;
	private String branchName;

	private JSONArray productArray;
	private String productIdText;
	ClientBusiUserUtil clientBusiUserUtil;

	private int priceCheckMode;
    private JSONObject currentProduct;
	private boolean hasStopPt;
	private boolean hasInvalidProduct;
	private boolean hasDeletedProduct;

	private DropDownView saleUserView;
	private DropDownView branchDropDown;
	private String saleId;
	private String clientBusiUserId;
	Handler handler;

	private String afterTaxTotal;

	@Override
	protected void onRestart() {
		// selectOperator clears isPrintEnabled, so the restart after returning from the operator
		// picker skips one refresh and then re-arms it.
		if(isPrintEnabled)
		{
			refreshLayout();
		}else{
			isPrintEnabled = true;
		}
		super.onRestart();
	}

	private void refreshLayout() {
		TitleBarView topBar = (TitleBarView)findViewById(R.id.titleBar);
		// Once products exist, the sale type can no longer be edited and the branch dropdown is
		// locked, keeping all rows tied to one branch.
		if(listData.size()>0)
		{
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.sale_type_str_detail).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_sale_type_edit).setVisibility(View.GONE);
			findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
			findViewById(R.id.ll_selected_product).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_client_top).setVisibility(View.VISIBLE);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			calculateMoney();

			// The base-data section collapses only for the first product. After that
			// isClientSelected stays true.
			if(!isClientSelected)
			{
				findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
				findViewById(R.id.sale_type_line).setVisibility(View.GONE);
				findViewById(R.id.base_info).setVisibility(View.GONE);
				isClientSelected = true;

			}

			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);

			if(isRetail)
			{
				((TextView)findViewById(R.id.sale_type_str)).setText("零售");
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("零售");
			}else{
				((TextView)findViewById(R.id.sale_type_str)).setText("批发");
				((TextView)findViewById(R.id.sale_type_str_detail)).setText("批发");
			}

			branchDropDown.setState(false,false);
			branchDropDown.setArrawVisible(false);
			branchDropDown.setFirstLineVisiable(true);
			branchDropDown.setEnabled(false);
		}
		else
		{
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			((TextView)findViewById(R.id.txt_product_tip)).setText("");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);

			findViewById(R.id.ll_selected_product).setVisibility(View.GONE);
			findViewById(R.id.add_product_btn_ll).setVisibility(View.VISIBLE);
			// The branch can be picked again only by admins or system-branch users.
			if(UserLoginInfo.getInstances().getIsAdmin()||UserLoginInfo.getInstances().getIsSysBranch())
			{
				branchDropDown.setOnClickListener(this);
				branchDropDown.setArrawVisible(true);
			}
		}

		// An invalid or deleted product takes priority; the stop-product tip is shown only when
		// neither happened.
		if(hasInvalidProduct || hasDeletedProduct){
			if(hasStopPt){
			
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip), 1);
			}else{
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_product_tip1), 1);
			}
		}else if(hasStopPt){
			if(BusiUtil.getProductType() == 51){
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip_for_order), 1);
			}else{
				AndroidUtil.showToastMessage(this, getString(R.string.filter_stop_pt_tip), 1);
			}
		}
	}

	private void calculateDiscountAmt() {
		// The tax amount shown follows the same discount as the payable amount. For a 100.00 row
		// at 13%, tax is 13.00; a 90% rate gives 11.70, and an amount discount of 20 on a 200.00
		// goods total gives a scale of 0.9, also 11.70.
		if (1 == isOpenSaleTaxRate) {
			String rate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();

			int count = listData.size();

			double tempTaxAmt = 0d;
			for (int i = 0; i < count; i++) {
				Map<String, Object> map = listData.get(i);
				String saleAmt = StringUtil
						.objectToDoubleString(map
								.get(SaleModifyDataAdapter.PARAM_SaleAmt));
				String saleRate = StringUtil
						.objectToDoubleString(map
								.get(SaleModifyDataAdapter.PARAM_TaxRate));

				double TaxAmt = StringUtil.strToDouble(saleAmt)
						* StringUtil.strToDouble(saleRate) / 100;
				if (isDiscountByRate) {
					// 折扣率，税额也需要按折扣率算
					if (StringUtil.isInputNumberAllowZero(rate)) {
						tempTaxAmt += StringUtil.strToDouble(rate) * TaxAmt
								/ 100;
					} else {
						tempTaxAmt += TaxAmt;
					}

				} else {
					if (StringUtil.isInputNumberAllowZero(rate)) {
						double sumamt = StringUtil.strToDouble(originalAmount);
						if (sumamt != 0) {
							double scale = (sumamt - StringUtil
									.strToDouble(rate)) / sumamt;
							tempTaxAmt += TaxAmt * scale;
						}
					} else {
						if (StringUtil.strToDouble(originalAmount) != 0d) {
							tempTaxAmt += TaxAmt;
						}
					}
				}

			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtil.parseMoneyEdit(
					tempTaxAmt+"", MoneyDecimalDigits));
		} else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}

	/**
	 * 计算商品总价、订单金额、应付金额。
	 */
	public void calculateMoney() {
		Double priceTotalMoney = 0.0;
		double alltaxAmt = 0d;
		discountAmt = 0d;
		int listDataSize = listData.size();
		for (int i = 0; i < listDataSize; ++i) {
			Map curData = listData.get(i);
			String saleAmt = String.valueOf(curData.get(SaleModifyDataAdapter.PARAM_SaleAmt));
			String saleRate = String.valueOf(curData.get(SaleModifyDataAdapter.PARAM_TaxRate));
			double productCount = StringUtil.strToDouble(curData.get(SaleModifyDataAdapter.PARAM_SaleCount).toString());
			alltaxAmt += StringUtil.strToDouble(saleAmt)
					+ StringUtil.strToDouble(saleAmt)
					* StringUtil.strToDouble(saleRate) / 100;
			priceTotalMoney += StringUtil.strToDouble(saleAmt);

			discountAmt=DoubleUtil.add(discountAmt, productCount);
		}

		billNo = StringUtil.parseMoneyEdit(alltaxAmt + "",
				MoneyDecimalDigits);

		originalAmount = StringUtil.parseMoneyView(priceTotalMoney + "",
				MoneyDecimalDigits);

		TextView goods_count = (TextView) findViewById(R.id.total_product_count);
		goods_count.setText("共"+StringUtil.formatCount(discountAmt, UserLoginInfo.getInstances().getCountDecimalDigits())+"件");

		((TextView)findViewById(R.id.saleAmt)).setText(originalAmount);
		calculateDiscountAmt();

        calculate();
        ((FormEditText)findViewById(R.id.discountRate)).setText(((FormEditText)findViewById(R.id.discountRate)).getText());
	}

	/**
	 * 计算应付金额
	 */
	public void calculate() {
		FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
		FormEditText total = (FormEditText) findViewById(R.id.sale_shouldPayAmt);

		String discount = discountRate.getText();
		if (StringUtil.isInputNumberAllowZero(discount)) {
			// A rate discount takes that percentage of billNo. An amount discount scales billNo by
			// (originalAmount - discount) / originalAmount: goods 200.00, discount 20, billNo
			// 226.00 gives 203.40. OtherAmt is added after either one.
			Double disAmt = 0.0;
			if (isDiscountByRate) {
				disAmt = StringUtil.strToDouble(discount)
						* StringUtil.strToDouble(billNo) / 100;
			} else {
				if(StringUtil.strToDouble(originalAmount)!=0)
				{
					double taxRate = (StringUtil.strToDouble(originalAmount)-StringUtil.strToDouble(discount))
						/StringUtil.strToDouble(originalAmount);
					disAmt = StringUtil.strToDouble(billNo) * taxRate;
				}else{
					disAmt = StringUtil.strToDouble(billNo) * 1;
				}
			}

			total.setText(StringUtil.parseMoneyEdit(
					(disAmt + StringUtil.strToDouble(otherAmtEdit.getText()))
							+ "", MoneyDecimalDigits));
		} else {
			total.setText(StringUtil.parseMoneyEdit(
					(StringUtil.strToDouble(billNo) + StringUtil
							.strToDouble(otherAmtEdit.getText())) + "",
					MoneyDecimalDigits));
		}

		String totalDigitStr = total.getText();
		// Odd-amount handling is skipped when saleType is 2. Otherwise the payable field shows the
		// processed amount and the difference goes to the fraction field.
		if(UserLoginInfo.getInstances().getOddProcess() != 0&&saleType != 2){
			String[] totalDigitRoundStrings = splitOddAmount(totalDigitStr);
			TextView fet_fraction_amt = (TextView)findViewById(R.id.fet_fraction_amt);
			findViewById(R.id.ll_fet_fraction_amt).setVisibility(View.VISIBLE);
			fet_fraction_amt.setText(totalDigitRoundStrings[1]);
			fet_fraction_amt.setVisibility(View.VISIBLE);
			String roundStr = totalDigitRoundStrings[0];
			total.setText(roundStr);
			total.setIntBold();
		} else {
			total.setText(totalDigitStr); 
			total.setIntBold();
		}
 
	}

	private String[] splitOddAmount(String totalDigitStr) {
		String[] roundAmounts = new String[2];
		int oddProcess = UserLoginInfo.getInstances().getOddProcess();
		if(oddProcess==0){
			roundAmounts[0] =  totalDigitStr; 
			roundAmounts[1] = DoubleUtil.getPriceStr(0d, UserLoginInfo.getInstances().getPriceDecimalDigits()) ;
		}else{
			if(oddProcess==1){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(totalDigitStr, 1), UserLoginInfo.getInstances().getPriceDecimalDigits()) ; 
			}else if(oddProcess==2){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.eraseOdd(totalDigitStr, 0), UserLoginInfo.getInstances().getPriceDecimalDigits()) ;  
			}else if(oddProcess==3){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.round(totalDigitStr, 1), UserLoginInfo.getInstances().getPriceDecimalDigits());  
			}else if(oddProcess==4){
				roundAmounts[0] =  DoubleUtil.getPriceStr(DoubleUtil.round(totalDigitStr, 0), UserLoginInfo.getInstances().getPriceDecimalDigits());  
			}
			// The fraction is the unprocessed total minus the processed one, so 123.46 processed
			// to 123.00 gives 0.46; rounding up gives a negative fraction.
			roundAmounts[1] = DoubleUtil.getPriceStr(DoubleUtil.sub(totalDigitStr, roundAmounts[0]), UserLoginInfo.getInstances().getPriceDecimalDigits());
		}
		return roundAmounts;
	}

	private void addProductToList(JSONObject item, double saleCount,String inputSalePrice,double saleTotalAmt,String priceType) {
		if (listData == null) {
			listData = new ArrayList<Map<String, Object>>();
		}
		try {

			if (StringUtil.isStringEmpty(inputSalePrice)) {
				inputSalePrice="0.00";
			}
			
			
			String productId = item.getString("ProductId");
			String ProductUnit = item.getString("UnitId");
			// The lookup uses the item's UnitId and the price string after an empty price has
			// become "0.00", before ProductUnit may be replaced by curUnitId below.
			int indexToBecomputed=findProductIndex(productId,ProductUnit,inputSalePrice);//判断是否已选过该商品

			// A match merges into the existing row. Counts are added, and SaleAmt is recomputed as
			// total count times inputSalePrice, not taken from saleTotalAmt.
			if(indexToBecomputed!=-1){//indexToBecomputed大于等于0
				Map<String, Object> data = listData.get(indexToBecomputed);
				String oldSaleCountStr = data.get("SaleCount").toString();
				double oldSaleCount = StringUtil.strToDouble(oldSaleCountStr);
				saleCount = StringUtil.add(oldSaleCount, saleCount);

				data.put(
						"SaleCount",
						StringUtil.doubleToStringForCount(saleCount, 
								UserLoginInfo.getInstances().getCountDecimalDigits()));

				double SaleAmt = StringUtil.mul(saleCount, StringUtil.strToDouble(inputSalePrice));
				double TaxAmt;
				// Tax on a merged row uses defaultSaleTaxRate, not the row's stored TaxRate.
				// taxRateStr is static, so this also changes the value other screens read.
				taxRateStr = defaultSaleTaxRate;

				TaxAmt = StringUtil.mul(SaleAmt, StringUtil.div(StringUtil.strToDouble(taxRateStr),100.0));

				data.put("TaxAmt",  StringUtil.parseMoneyEdit(TaxAmt+"",MoneyDecimalDigits));

				data.put("AfterTaxAmt",  StringUtil.parseMoneyEdit((TaxAmt+SaleAmt)+"",MoneyDecimalDigits));
				data.put("SaleAmt",  StringUtil.parseMoneyEdit(SaleAmt+"",MoneyDecimalDigits));

				if(data.get("SNManage").toString().equals("1")&&data.containsKey("SNList")){
					// getJSONArray throws when the item has no SNList. The catch below then leaves
					// this row with its count and amounts already updated.
					JSONArray snList = item.getJSONArray("SNList");
					JSONArray cursnList = (JSONArray)data.get("SNList");
					for(int j=0;j<snList.length();j++){
						cursnList.put(snList.get(j));
					}
				}
			}else{
				Map<String, Object> map = new HashMap<String, Object>();
				int SNManage = item.getInt("SNManage");
				String ProductCode = item.getString("ProductCode");
				String ProductName = item.getString("ProductName");

				String LowSalePrice = item.getString("LowerPrice");      //最低售价
				double f_lowSalePrice=StringUtil.strToDouble(LowSalePrice);
				String pfPrice = item.getString("PFPrice");
				String ProductForm = item.getString("ProductForm");         //规格属性
				String BarCode;
				String ProductUnitName;
				String UnitRatio;
				// For a non-main unit the barcode, unit name, ratio and unit id come from the cur*
				// fields.
				if("0".equals(BusiUtil.getValue(item,"IsMain"))){
					BarCode = item.getString("curBarCode");  //条码
					ProductUnitName = item.getString("curUnitName");       //多计量单位
					UnitRatio = item.getString("curUnitRatio");
					ProductUnit = item.getString("curUnitId");  //单位
				}else{
					BarCode = item.getString("BarCode");  //条码
					ProductUnitName = item.getString("UnitName");       //多计量单位
					UnitRatio = item.getString("UnitRatio");
				}

				String SalePrice = inputSalePrice;//销售单价
				if (StringUtil.isStringEmpty(SalePrice)) {
					SalePrice="0.00";
				}

				String IsDecimal = item.getString("IsDecimal");
				String ContactId = UserLoginInfo.getInstances().getContactId();
				String SOBId = UserLoginInfo.getInstances().getSobId();
				String CurStoreCount = item.getString("CurStoreCount");
				double f_price=StringUtil.strToDouble(SalePrice);

				// A new row takes the caller's total as given; count times price is not checked
				// against it.
				double SaleAmt = saleTotalAmt;
				taxRateStr = defaultSaleTaxRate;

				double TaxAmt = StringUtil.strToDouble(taxRateStr) * saleTotalAmt / 100;
				String taxAmt = StringUtil.parseMoneyEdit(TaxAmt+"",MoneyDecimalDigits);
				afterTaxTotal = StringUtil.parseMoneyEdit((TaxAmt+SaleAmt)+"",MoneyDecimalDigits);

				map.put("SNManage",SNManage);
				map.put("TaxRate", taxRateStr);
				map.put("TaxAmt", taxAmt);
				map.put("AfterTaxAmt",  afterTaxTotal);
				map.put("ProductCode", ProductCode);
				map.put("ProductUnit", ProductUnit);
				map.put("BarCode", BarCode);
				map.put("PFPrice", pfPrice);
				map.put("ProductName", ProductName);
				map.put("ProductForm", ProductForm);
				map.put("PropertyList", BusiUtil.getValue(item, "PropertyList"));
				map.put("ProductUnitName", ProductUnitName);
				map.put("UnitRatio", UnitRatio);
				map.put("ProductId", productId);
				if(StringUtil.isStringNotEmpty(priceType)){
					map.put("PriceType", priceType);
				}
				map.put("SaleAmt",  StringUtil.parseMoneyEdit(SaleAmt+"",MoneyDecimalDigits));
				map.put("SalePrice", StringUtil.parseMoneyEdit(SalePrice ,MoneyDecimalDigits));
				map.put("SaleCount",  StringUtil.doubleToStringForCount(saleCount,UserLoginInfo.getInstances().getCountDecimalDigits()));

				map.put("ContactId", ContactId);
				map.put("IsDecimal", IsDecimal);
				map.put("CurStoreCount", CurStoreCount);
				map.put("LowSalePrice", LowSalePrice);
				map.put("SOBId", SOBId);
				if(isDiscountDetailOpen){
					if(isRetail){
						map.put("DiscountRate", ProductUtils.computeDiscountRate(item.getString("LSPrice"),SalePrice));
					}else{
						map.put("DiscountRate", ProductUtils.computeDiscountRate(item.getString("NormalPFPrice"),SalePrice));
					}
				}
				if(isRetail){
					map.put("RefPrice", item.getString("LSPrice"));
				}else{
					map.put("RefPrice", item.getString("NormalPFPrice"));

				}

				// A price below the lowest sale price only shows a warning; the row is still
				// added.
				if(priceCheckMode  == 1 && f_price<f_lowSalePrice){
					AndroidUtil.showToastMessage(this, getString(R.string.sale_price_too_low), 1);
				}
				String specialPrice = BusiUtil.getValue(item, "SpecialPrice");
				if(StringUtil.isStringNotEmpty(specialPrice)){
					map.put("SpecialPrice",specialPrice);
				}
				listData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			confirmExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * listData is static and outlives this activity. Both exit paths clear it so the next order
	 * starts empty, except when isCheckSaleOrder goes to the sale list.
	 */
	private void confirmExit(final boolean isCheckSaleOrder) {
		if (listData.size() > 0) {
			Dialog alert = AndroidUtil.initSureDialog(0, this,
					"即将退出新增销售订单，您的数据未保存，是否确认退出？", "继续结算", "确认退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											 int which) {
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											 int which) {
							if(isCheckSaleOrder){
								goToSaleList();
							}else{
								listData.clear();
								allSnMap = null;
								finish();
								// Set after finish so that the list screen reloads once when it
								// shows again.
								BaseListActivity.isRunReloadOnce = true;
							}
						}
					}, false);

			alert.show();
			// Reports the shown dialog to the GrowingIO agent; the dialog itself is already shown
			// above.
			if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
				VdsAgent.showDialog((Dialog) alert);
			}
		} else {
			finish();
			listData.clear();
		}
	}

	private void launchProductSelect(Class classTemp) {
		// The per-product serial numbers and the tax rate are reset before picking, so the results
		// start from the default sale tax rate.
		snJSONArrayPerMerchandise = null;
		taxRateStr = defaultSaleTaxRate;
		Intent it = new Intent();
		// Request code 44; sale type is sent as 0 for retail and 1 for wholesale.
		ProductSelectLaunchUtil.launchActivityForSaleOrder(
				this,
				classTemp,
				44,
				isRetail ? 0 : 1,
				clientAutoComplete.getText().toString(),
				clientRank,
				warehouseName,
				warehouseId,
				branchName,
				branchId,
				UserLoginInfo.getInstances().getIsAllowNegativeInventory(),
				isDiscountDetailOpen,
				priceCheckMode == 1,
				UserLoginInfo.getInstances().getIsOpenMultiWarehouse(),
				productIdText,
				productArray,
				"",
				UserLoginInfo.getInstances().getIsOpenIO(),
				UserLoginInfo.getInstances().getIsOpenSaleTaxRate(),
				UserLoginInfo.getInstances().getSaleTaxRate()
		);
	}

	private void launchScan() {
		// The scanner depends on IsOpenIO. Both return on request code 12 with an empty
		// WarehouseId and the branch currently selected.
		if(IsOpenIO!=0)
		{
			Intent it = new Intent(WiseActions.Scan_Action);
			it.putExtra("IsBusiContinuousScan", true);
			it.putExtra("WarehouseId", "");
			it.putExtra("BranchId",branchDropDown.getSelectValue());
			it.putExtra("BillType", 3);
			it.putExtra("class", "SaleOrderAdd");
			it.putExtra("SaleType", isRetail ? 0 : 1);
			it.putExtra("ContactName",clientSpinner.getText());
			it.putExtra("ClientRank",clientRank);
			it.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			startActivityForResult(it, 12);
		}
		else
		{
			Intent it = new Intent(WiseActions.NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION);
			it.putExtra("IsBusiContinuousScan", true);
			it.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
			it.putExtra("IsNoWarehouseScan", true);
			it.putExtra("isSaleType",isRetail);
			it.putExtra("class", "SaleOrderAdd");
			it.putExtra("IsCheckSalePrice",priceCheckMode);
			it.putExtra("WarehouseId", "");
			it.putExtra("BranchId",branchDropDown.getSelectValue());
			it.putExtra("IsSale", isRetail);
			it.putExtra("BillType", 3);
			it.putExtra("SaleType", isRetail ? 0 : 1);
			it.putExtra("ContactName",clientSpinner.getText());
			it.putExtra("ClientRank",clientRank);
			it.putExtra("IsMultiWarehouse", UserLoginInfo.getInstances().getIsOpenMultiWarehouse());
			startActivityForResult(it, 12);
		}
	}

	private void selectOperator() {
		// A client with its own business user skips the picker. Only multi-warehouse accounts with
		// no clientBusiUserId get the warehouse permission check.
		if (clientBusiUserUtil.hasUser()) {
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()&&StringUtil.isStringEmpty(clientBusiUserId)) {
				checkWarehousePerm();
			}
			return;
		}
		Intent it = new Intent();
		// For saleType 2 nothing defaults to the login user, and the preselection may stay empty.
		if(saleType==2){
			it.putExtra("SelectedId",clientBusiUserId);
		}else{
			it.putExtra("SelectedId",StringUtil.isStringEmpty(clientBusiUserId)?UserLoginInfo.getInstances().getUserId():clientBusiUserId);
		}

		it.putExtra("ActionType", "3");
		it.putExtra("SelectType", "1");
		it.putExtra("BranchId",branchId);

		it.putExtra("WarehouseId", getWarehouseIds());
		it.putExtra("IsEmployee", isEmployee);
		it.putExtra("VerifyWarehousePerm",saleUserView.getVerifyWarehousePerm());
		it.putExtra("ClassType", WiseActions.SaleAdd_Action);
		it.putExtra("ShowLookOther",true);
		if(2 == BusiUtil.getProductType()){
			it.setAction(WiseActions.CommonHasHeadSelect_Action);
		}else{
			it.setAction(WiseActions.SelectOperaterList_Action);
		}

		startActivityForResult(it, 3);
		// Keeps the restart after the picker returns from rebuilding the layout.
		isPrintEnabled = false;
	}

}
