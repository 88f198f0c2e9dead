/*
 * Edits one package-product row of a sale return, taking its starting values from Intent extras
 * and showing them in form fields. In detail mode every field is read-only and no save or delete
 * is offered. Otherwise text watchers keep price, count, total amount and tax amount in step, and
 * an optional discount field is linked to the price through the reference price. Saving validates
 * the fields and writes the results into the map at Position in SaleReturnAddActivity.listData,
 * and deleting removes that entry. onCreate runs initViews, which ends with bindData, because
 * bindData needs every view and value that initViews sets up.
 */
package com.obbedor.wise.seller.salemodule.salereturn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleReturnProductPackageEditActivity extends BaseActivity implements View.OnClickListener{
	SaleAndStorageBusiness saleBusiness=null;
	String lastSaleCount="",lastSalePrice="";
	boolean priceFlag=false,isChange=false;
	String referPrice="";
	/**
	 * Package contents parsed from the PackageDetail extra; stays null if the extra is absent or
	 * fails to parse.
	 */
	JSONArray packageDetail = null;
	/**
	 * Set only by the presence of the IsDetail extra, whatever its value; it turns off save and
	 * delete and locks every field.
	 */
	boolean isDetail = false;
	private TitleBarView titleBar = null;
	/**
	 * Current working price, count and tax rate as text. The watchers update these, and
	 * saveProduct writes ReturnCount from this field rather than from the count box.
	 */
	private String ReturnPrice = "";
	private String ReturnCount = "";
	private String TaxRate = "";
	private String TaxAmt = "";
	/**
	 * Index into SaleReturnAddActivity.listData; both saving and deleting act on this entry.
	 */
	private int Position = 0;
	private FormEditText priceEdit = null;
	private EditText countEdit = null;
	private FormEditText totalAmtEdit = null;
	private FormEditText taxRateEdit = null;
	private FormEditText taxAmtEdit = null;
	private Button shortBtn = null;
	private Button plusBtn = null;
	private TextView referPriceView = null;
	/**
	 * Upper bound for the count. It is Double.MAX_VALUE when no NeedReturnCount extra is given, so
	 * the plus button stays enabled.
	 */
	private double maxCount = 0;
	/**
	 * Gates for the plus and minus buttons, recomputed by refreshCountButtons after each count
	 * change.
	 */
	private boolean canPlus = true;
	private boolean canShort = true;
	private FormRemarkEditText remarkEdit = null;
	private String Remark = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.busi_pt_product_edit);
		initViews();
	}
	
	private void initViews(){
		saleBusiness = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		ReturnCount = getIntent().getStringExtra("ReturnCount");
		ReturnPrice = getIntent().getStringExtra("ReturnPrice");
		TaxRate = getIntent().getStringExtra("TaxRate");
		Position = getIntent().getIntExtra("Position",0);
		// An empty rate becomes "0" so the tax calculations produce 0 instead of working on empty
		// text.
		if(StringUtil.isStringEmpty(TaxRate))
			TaxRate = "0";

		if(getIntent().hasExtra("NeedReturnCount")){
			maxCount = StringUtil.strToDouble(getIntent().getStringExtra("NeedReturnCount"));
		}else
			maxCount = Double.MAX_VALUE;

		if(getIntent().hasExtra("ReturnRemark")){
			Remark = getIntent().getStringExtra("ReturnRemark");
		}

		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		// The remark box is hidden when the product type is 2, but its text is still read and
		// saved.
		if(BusiUtil.getProductType() ==2){
			remarkEdit.setVisibility(View.GONE);
		}

		TaxAmt = getIntent().getStringExtra("TaxAmt");

		priceEdit = (FormEditText)findViewById(R.id.price);
		
		if(getIntent().hasExtra("IsDetail")){
			isDetail = true;
		}
		// The discount branch must come after priceEdit is looked up, because bindDiscountRate
		// attaches a watcher to priceEdit. discountText must also be assigned first, because
		// bindDiscountRate uses it.
		if(getIntent().hasExtra("DiscountRate")){
			priceEdit.setLabel("折后单价(元)");
			String dicountRate = getIntent().getStringExtra("DiscountRate");
			((FormEditText)findViewById(R.id.fet_discount)).setText(dicountRate);
			((FormEditText)findViewById(R.id.fet_discount)).setVisibility(View.VISIBLE);
			if(isDetail)
				((FormEditText)findViewById(R.id.fet_discount)).setState(false,false);

			discountText = ((FormEditText)findViewById(R.id.fet_discount)).getTxtValue();
			bindDiscountRate(dicountRate);
		}

		countEdit = (EditText)findViewById(R.id.count);
		totalAmtEdit = (FormEditText)findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText)findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText)findViewById(R.id.taxAmt);
		shortBtn = (Button)findViewById(R.id.short_btn);
		plusBtn = (Button)findViewById(R.id.plus_btn);

		

		// The tax-rate row is shown only when this flag equals 1, and saveProduct validates the
		// rate only in that case.
		if(getIntent().hasExtra("IsOpenTaxRate")) {
			isOpenSaleTaxRate = StringUtil.StringToInt(getIntent().getStringExtra("IsOpenTaxRate"));
		}
		if(1==isOpenSaleTaxRate)
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		
		titleBar.setTitle("退货商品");
		((TextView)findViewById(R.id.title)).setText("退货信息");
		// The save button is added only in edit mode, so a detail view cannot write back to the
		// list.
		if(!isDetail)
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn,(v)->this.onSaveClick(v),"保存");
		
		if(isDetail){
			findViewById(R.id.delete_product).setVisibility(View.GONE);
		}else
			findViewById(R.id.delete_product).setOnClickListener((v)->this.onDeleteClick(v));
		
		if(getIntent().hasExtra("RefPrice")){
			referPrice = getIntent().getStringExtra("RefPrice");
		}

		// On a parse failure the stack trace is printed and packageDetail stays null; onClick
		// still forwards the raw string.
		if(getIntent().hasExtra("PackageDetail")){
			String packageDetailStr = getIntent().getStringExtra("PackageDetail");
			try {
				packageDetail = new JSONArray(packageDetailStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// This class is the click listener, and onClick handles only this view's id.
		findViewById(R.id.product_package_detail).setOnClickListener(this);
		
		bindData();
	}
	
	private void onSaveClick(View v){
		saveProduct();
	}
	
	private void onDeleteClick(View v){
		confirm("确定删除该退货商品吗？",(d,w)->this.confirmDelete(d,w));
	}
	
	/**
	 * Removes the row at Position from the shared list and closes the screen. Later rows shift
	 * down one index.
	 */
	private void confirmDelete(DialogInterface dialog, int which){
		SaleReturnAddActivity.listData.remove(Position);
		baseAct.finish();
	}
	
	/**
	 * Builds one validation row per field, each with a label, a must-input flag, the value and a
	 * type code. Validator.validatorData checks the rows, and the first error message is shown as
	 * an alert. After that, ReturnCount must pass an integer check before the values are copied
	 * into the list entry.
	 */
	private void saveProduct(){
		try{
			JSONArray valiData = new JSONArray();
			valiData.put(new JSONObject()
			.put(Validator.Param_Tip,"单价")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,priceEdit.getText())
			.put(Validator.Param_Type,4));
			valiData.put(new JSONObject()
			.put(Validator.Param_Tip,"数量")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,countEdit.getText().toString())
			.put(Validator.Param_Type,16));
			valiData.put(new JSONObject()
			.put(Validator.Param_Tip,"总价")
			.put(Validator.Param_MustInput,true)
			.put(Validator.Param_Value,totalAmtEdit.getText())
			.put(Validator.Param_Type,4));
			if(1==isOpenSaleTaxRate) {
				valiData.put(new JSONObject()
						.put(Validator.Param_Tip, "税率")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, taxRateEdit.getText())
						.put(Validator.Param_Type, 15));
			}
			JSONObject validatorResult = Validator.validatorData(valiData);
			if(!validatorResult.getBoolean(Validator.Param_CanExecute)){
				alert(validatorResult.getString(Validator.Param_ErrorMsg));
				return;
			}

			// Checks the ReturnCount field, which the count watcher fills, not the raw text in the
			// count box.
			if(!CommonUtil.checkInt(ReturnCount)) {
				alert("商品套餐数量必须输入整数");
				return;
			}

			Remark = remarkEdit.getText().toString();

			// The map is changed in place, so the list that owns it sees the new values after
			// finish.
			Map returnMap  = SaleReturnAddActivity.listData.get(Position);
			returnMap.put("TaxRate",taxRateEdit.getText());
			String TaxAmt = taxAmtEdit.getText();
			returnMap.put("TaxAmt",TaxAmt);/*税额*/
			// After-tax amount is total plus tax, stored as a double. For example, total "100.00"
			// and tax "13.00" give 113.0.
			returnMap.put("AfterTaxAmt",StringUtil.strToDouble(totalAmtEdit.getText())+StringUtil.strToDouble(TaxAmt));/*含税金额*/
			returnMap.put("ProductUnitName","个");
			returnMap.put("ReturnAmt",totalAmtEdit.getText());
			returnMap.put("ReturnPrice",priceEdit.getText());
			returnMap.put("ReturnCount",ReturnCount);
			returnMap.put("ReturnRemark",Remark);

			// The discount is written only when the screen was opened with a DiscountRate extra,
			// using the discount box's current text.
			if(getIntent().hasExtra("DiscountRate"))
				returnMap.put("DiscountRate",discountText.getText().toString());

			finish();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only failed BusinessData replies have an effect: their message is shown as a dialog. A
	 * successful ACT_QueryMerchandiseById reply does nothing.
	 */
	@Override
	public void handle(Object msg,MessageType type){
		try{
			if(msg instanceof BusinessData){
				BusinessData businessData = (BusinessData)msg;
				if(businessData.getData().getBoolean(BusinessData.RP_IsSuccess)){
					if("ACT_QueryMerchandiseById".equals(businessData.getActionName())){

					}
				}else{
					sendMessageToActivity(businessData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	private EditText discountText;

	/**
	 * Fills the fields from the values that initViews read. In edit mode it then attaches the
	 * recalculation watchers.
	 */
	private void bindData(){
		shortBtn.setOnClickListener((v)->this.onMinusClick(v));
		plusBtn.setOnClickListener((v)->this.onPlusClick(v));
		String productName = getIntent().getStringExtra("ProductName");
		((TextView)findViewById(R.id.product_name)).setText(productName);
		referPriceView = ((TextView)findViewById(R.id.refer_price));
		referPriceView.setText("参考价：" + StringUtil.parseMoneyView(referPrice, MoneyDecimalDigits)+"/个");

		countEdit.setText(StringUtil.formatCount(ReturnCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
		taxRateEdit.setText(TaxRate);
		remarkEdit.setText(Remark);
		if(!isDetail){
			priceEdit.setText(StringUtil.parseMoneyEdit(ReturnPrice,MoneyDecimalDigits));
			taxAmtEdit.setText(StringUtil.parseMoneyEdit(TaxAmt, MoneyDecimalDigits));
			// Initial total is count times price. For example, "2" × "15.5" gives 31.0, which is
			// then formatted to the money digits.
			totalAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(ReturnCount)*StringUtil.strToDouble(ReturnPrice)+"",MoneyDecimalDigits));
			// The watchers are attached after the initial setText calls, so filling the fields
			// does not run the recalculation in addTextWatchers.
			addTextWatchers();
			refreshCountButtons();
		}else{
			priceEdit.setState(false, false);
			totalAmtEdit.setState(false, false);
			taxRateEdit.setState(false, false);
			taxAmtEdit.setState(false,false);
			remarkEdit.setCanEdit(false);
			findViewById(R.id.count_ll).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.count_detail)).setText(ReturnCount);
			((FormEditText)findViewById(R.id.count_detail)).setVisibility(View.VISIBLE);
			priceEdit.setText(StringUtil.parseMoneyView(ReturnPrice,MoneyDecimalDigits));
			taxAmtEdit.setText(TaxAmt);
			String amt = getIntent().getStringExtra("ReturnAmt");
			totalAmtEdit.setText(StringUtil.parseMoneyView(amt, MoneyDecimalDigits));
		}

	}

	/**
	 * Subtracts one only when the count is above 1, so the button cannot take it below 1. Empty
	 * text, or an exception while parsing, sets it to "0".
	 */
	private void onMinusClick(View v) {
		if(canShort){
			String sCount = countEdit.getText().toString();
			try{
				if(StringUtil.isStringEmpty(sCount))
					countEdit.setText("0");
				else if(StringUtil.strToDouble(sCount)>1){
					countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(sCount)-1,UserLoginInfo.getInstances().getCountDecimalDigits()));
				}
			}catch(Exception e){
				countEdit.setText("0");
			}
			refreshCountButtons();
		}
	}

	/**
	 * Adds one to the count; empty text or a parse exception sets it to "1". The count watcher
	 * then clamps the result to maxCount.
	 */
	private void onPlusClick(View v) {
		if(canPlus){
			String sCount = countEdit.getText().toString();
			try{
				if(StringUtil.isStringEmpty(sCount)){
					countEdit.setText("1");
				}else{
					countEdit.setText(StringUtil.formatCount(StringUtil.strToDouble(sCount)+1,UserLoginInfo.getInstances().getCountDecimalDigits()));
				}
			}catch(Exception e){
				countEdit.setText("1");
			}
			refreshCountButtons();
		}
	}
	/**
	 * Shared re-entry guard for the four watchers in addTextWatchers. Each watcher sets it before
	 * writing to other fields so their watchers skip, and every exit path must clear it or all
	 * recalculation stops.
	 */
	private boolean isUpdate = false;
	private void addTextWatchers(){
		// On a valid price, total = count × price and tax = total × rate / 100. For example, count
		// 3, price 20 and rate 13 give 60.00 and 7.80. An invalid price shows a toast, but the
		// totals are still recomputed with the previous ReturnPrice.
		priceEdit.setOnTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdate){
					isUpdate = true;
					if(StringUtil.isStringEmpty(priceEdit.getText())){
						isUpdate = false;
						return;
					}
					if(!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())){
						AndroidUtil.showToastMessage(SaleReturnProductPackageEditActivity.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					}else{
						ReturnPrice = priceEdit.getText();
					}
					if(StringUtil.isStringNotEmpty(ReturnCount)){
						double totalAmt = StringUtil.strToDouble(ReturnCount)*StringUtil.strToDouble(ReturnPrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt+"",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt*StringUtil.strToDouble(TaxRate)/100+"",MoneyDecimalDigits));
					}else{
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
					}
					isUpdate = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				priceFlag = true;
			}
		});
		priceEdit.setOnFocusChangeListener((v,hasFocus)->onPriceFocusChanged(v, hasFocus));
		countEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdate){
					isUpdate = true;
					if(StringUtil.isStringEmpty(countEdit.getText().toString())){
						isUpdate = false;
						return;
					}

					// Package counts must be whole numbers. The guard is cleared before setText so
					// the nested call re-enters this watcher with the integer text and recomputes
					// the totals; the cursor is then moved to the end.
					if (getIntent().hasExtra("PackageDetail") && s.toString().contains(".")) {
						AndroidUtil.showToastMessage(baseAct,"商品套餐数量必须输入整数", Toast.LENGTH_SHORT);
						isUpdate = false;
						countEdit.setText(StringUtil.doubleStrToIntStr(s.toString()));
						Selection.setSelection(countEdit.getText(), countEdit.getText().length());

						isUpdate = false;
						return;
					}

					// An invalid count shows a toast and leaves ReturnCount unchanged, so the
					// totals below use the last valid count.
					if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())){
						AndroidUtil.showToastMessage(SaleReturnProductPackageEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
					}else{
						ReturnCount = countEdit.getText().toString();

						// Clamps the count to maxCount. For example, with maxCount 5, typing 8
						// sets both the box and ReturnCount to the integer text for 5. The guard
						// is still set here, so the nested call does nothing and the clamped value
						// flows into the totals below.
						if(StringUtil.strToDouble(ReturnCount) > maxCount){
							countEdit.setText(StringUtil.doubleStrToIntStr(maxCount+""));
							ReturnCount = StringUtil.doubleStrToIntStr(maxCount+"");
						}
					}

					if(StringUtil.isStringNotEmpty(ReturnPrice)){
						double totalAmt = StringUtil.strToDouble(ReturnCount)*StringUtil.strToDouble(ReturnPrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt+"",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt*StringUtil.strToDouble(TaxRate)/100+"",MoneyDecimalDigits));

					}else{
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
					}
					isUpdate = false;
					refreshCountButtons();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Derives price from the typed total: price = total / count. For example, total 50 and
		// count 4 give 12.5. Tax uses the rate box text rather than TaxRate. A zero or empty count
		// sets price and tax to 0.00.
		totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdate){
					isUpdate = true;
					if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
						isUpdate = false;
						return;
					}

					String amt = totalAmtEdit.getText().toString();

					if(StringUtil.isStringNotEmpty(ReturnCount) && StringUtil.strToDouble(ReturnCount)!=0){
						priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleStrToStr(StringUtil.strToDouble(amt)/StringUtil.strToDouble(ReturnCount)+""),MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(amt)*StringUtil.strToDouble(taxRateEdit.getText())/100+"",MoneyDecimalDigits));
					}else{
						priceEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
					}
					isUpdate = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The previous rate is kept so an invalid entry can restore TaxRate. An empty rate sets
		// tax to 0.00.
		taxRateEdit.setOnTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!isUpdate){
					isUpdate = true;
					String previousRate = TaxRate;
					TaxRate = taxRateEdit.getText();
					String totalAmt = "0";
					if(StringUtil.isStringEmpty(TaxRate)){
						taxAmtEdit.setText("0.00");
						isUpdate=false;
						return;
					}


					// Text that is not a number resets both the box and TaxRate to "0". totalAmt
					// stays "0", so the tax becomes 0.00.
					if(!StringUtil.isInputNumberAllowNegative(TaxRate)) {
						taxRateEdit.setText("0");
						TaxRate = "0";
					}else{
						// A sign character, or a rate outside 0 to 100, shows a toast and restores
						// TaxRate. The box keeps the typed text and the tax amount is not
						// recomputed.
						if(TaxRate.contains("+") || TaxRate.contains("-")){
							AndroidUtil.showToastMessage(baseContext, "请输入正确的数字", Toast.LENGTH_LONG);
							TaxRate = previousRate;
							isUpdate=false;
							return;
						}
						if(StringUtil.strToDouble(TaxRate)>100 || StringUtil.strToDouble(TaxRate)<0){
							AndroidUtil.showToastMessage(baseContext,"税率的合法范围为0~100",Toast.LENGTH_LONG);
							TaxRate = previousRate;
							isUpdate=false;
							return;
						}

						if(TaxRate.contains("+") || TaxRate.contains("-")){
						}

						totalAmt  = totalAmtEdit.getText().toString();
					}

					// Re-reads the box so that a reset to "0" above is picked up.
					TaxRate = taxRateEdit.getText();

					// For example, total 200 and rate 6 give a tax amount of 12.00.
					taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(TaxRate)/100+"",MoneyDecimalDigits));

					isUpdate = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private static void onPriceFocusChanged(View v, boolean hasFocus) {

	}

	/**
	 * Minus is enabled only when the count is above 1, and plus only when the count is at least 1
	 * below maxCount. For example, max 5 and count 4.5 leave a gap of 0.5, so plus is disabled.
	 */
	private void refreshCountButtons(){
		String sCount = countEdit.getText().toString();
		double doubleCount = StringUtil.strToDouble(sCount);
		if(doubleCount<=1){
			canShort = false;
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
		}else{
			canShort = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}

		if(maxCount - doubleCount >= 1){
			plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
			canPlus = true;
		}else{
			plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
			canPlus = false;
		}
	}

	@Override
	@Instrumented
	public void onClick(View v){
		VdsAgent.onClick(this, v);
		// Opens the package information screen and passes it the raw PackageDetail string.
		if(v.getId() == R.id.product_package_detail){
			Intent intent = new Intent();
			intent.setAction(WiseActions.ProductPackageInfo_Action);
			intent.putExtra("PackageDetail",getIntent().getStringExtra("PackageDetail"));
			startActivity(intent);
		}
	}

	/**
	 * Links discount and price through the reference price: price = discount × referPrice / 100,
	 * and discount = 100 × price / referPrice. With reference price 50, discount 80 gives price
	 * 40.00, and price 45 gives discount 90. Both directions stop when the reference price is 0,
	 * which keeps the reverse division off zero.
	 */
	private void bindDiscountRate(final String discountRate) {

		discountText.setText(discountRate);
		priceEdit.setLabel("折后单价(元)");

		/*折扣监听*/
		discountText.addTextChangedListener(new TextWatcher() {

			String previousText = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();

				// The helper may change the box's text. A false result stops this update before
				// any price change.
				boolean isOK = ProductUtils.validateAndAmendDiscountRate(discountText, str,previousText);
				if(!isOK)
					return;

				double refPrice = StringUtil.strToDouble(referPrice);
				if(refPrice ==0){
					return;
				}
				/*是否需要同步文本变化？
				* 这里如果不这样处理，会出现两个编辑框的文本变化相互递归触发，导致修改一个文本框，另一个文本框同步改变后
				*   又会触发另一个文本框变化，另一个文本框同步修改后，文本框文字变化又触发另外一个文本框文字变化...
				* */
				if(!discountSyncing) {
					// This flag is set here and cleared in afterTextChanged of the same edit.
					// While it is set, the price watcher, triggered by the setText below, does not
					// write the discount back.
					discountSyncing = true;
					if(StringUtil.isStringNotEmpty(str)){

						String price = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(str,referPrice),100.0),UserLoginInfo.getInstances().getPriceDecimalDigits());

						/*如果当前焦点在另一个编辑框，就不改变，加了一个双重判断*/
						View currentFocus = getWindow().getCurrentFocus();
						// The price is not overwritten while the price box has focus or a
						// price-driven update is in progress.
						if(currentFocus != priceEdit && !priceSyncing)
							priceEdit.setText(price);

					}else{
						// An empty discount sets the price to zero, formatted to the price digits.
						priceEdit.setText(DoubleUtil.getPriceStr(0.00,UserLoginInfo.getInstances().getPriceDecimalDigits()));
					}

				}
				previousText = str;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				discountSyncing = false;
			}
		});

		/*单价的监听*/
		priceEdit.addTextChangedListener(new TextWatcher() {

			String previousText = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();

				double refPrice = StringUtil.strToDouble(referPrice);
				if(refPrice ==0){
					return;
				}

				/*是否需要同步文字变化？修改的另一个编辑框的文字，再改另一个编辑框就不会循环递归*/
				if(!priceSyncing) {
					// Held until this edit's afterTextChanged, so the discount change it causes
					// does not loop back into the price.
					priceSyncing = true;

					if(StringUtil.isStringNotEmpty(str)){
						// Strips the currency prefix so the division works on the number alone.
						str = str.replace("¥ ","");
						String discount = DoubleUtil.getPriceStr(DoubleUtil.mul(100.0,DoubleUtil.div(str,referPrice)),UserLoginInfo.getInstances().getPriceDecimalDigits());
						/*如果当前焦点在编辑框，就不改变，加了一个双重判断*/
						View currentFocus = getWindow().getCurrentFocus();
						// The discount is left alone while its box has focus, or while a
						// discount-driven update is running.
						if(currentFocus != discountText ) {
							if(!discountSyncing )
								discountText.setText(discount);

						}
					}

				}
				previousText= str;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				priceSyncing = false;
			}
		});
	}

	/**
	 * Loop guards for the discount–price pair; each is set in its own watcher's onTextChanged and
	 * cleared in that watcher's afterTextChanged.
	 */
	private boolean discountSyncing = false;
	private boolean priceSyncing = false;

}
