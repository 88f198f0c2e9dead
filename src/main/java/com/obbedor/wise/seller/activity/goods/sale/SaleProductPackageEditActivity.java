/*
 * Edits one package (set-meal) row in the product list of a sale or sale-order screen, and writes
 * the result back into that list. initViews reads the row's values from the intent and picks the
 * shared list with loadListData. bindData fills the fields, and bindPriceWatchers keeps price,
 * count, total and tax in step through the shared textChanging guard. checkStock compares each
 * component's demand with the stock that queryStock, handle and applyStoreCount load into
 * packageDetail. saveProduct validates the fields, checks stock and updates the map at position.
 * Delete removes that map instead.
 */
package com.obbedor.wise.seller.activity.goods.sale;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.adapter.MerchandisePackageSelectListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加销售商品
 *
 */
public class SaleProductPackageEditActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Sends the warehouse stock query; its reply comes back asynchronously through handle.
	 */
	SaleAndStorageBusiness saleStorageBusiness = null;

	private TitleBarView titleBar = null;
	/**
	 * Package id of the row being edited; checkStock uses it with position to tell this row apart
	 * from other rows of the same package.
	 */
	String ptId = "";
	/**
	 * Last accepted price and count as text; the total, tax and stock calculations read these
	 * rather than the raw field text.
	 */
	private String salePrice = "";
	private String saleCount = "";
	private String taxRate = "";
	private String taxAmt = "";
	/**
	 * Index of the edited map in productList; saving overwrites that map and deleting removes it.
	 */
	private int position = 0;
	private FormEditText priceEdit = null;
	private EditText countEdit = null;
	private FormEditText totalAmtEdit = null;
	private FormEditText taxRateEdit = null;
	private FormEditText taxAmtEdit = null;
	/**
	 * Reentrancy guard shared by the price, count, total and tax-rate watchers. While one of them
	 * writes into the other fields, the others see true and do nothing, so a single edit cannot
	 * bounce between fields.
	 */
	private boolean textChanging = false;
	private Button shortBtn = null;
	private Button plusBtn = null ;
	/**
	 * Refers to another screen's static listData, so changes made here are already in that
	 * screen's data when this activity finishes.
	 */
	private List<Map<String, Object>> productList;
	private String actionType = "";
	String unusedText = "";
	private TextView referPriceView = null;
	boolean priceEdited = false;
	boolean unusedFlag = false;
	String refPrice = "";
	/**
	 * Component products of the package, parsed from the PackageDetail extra. It stays null when
	 * the extra is missing or unparsable, and checkStock then reports no shortage.
	 */
	JSONArray packageDetail = null;
	boolean isDetail = false;
	/**
	 * When 1, a stock shortage only warns; when 0, the plus button, the stock dialog and saving
	 * are blocked.
	 */
	int oweState = 0;
	private FormRemarkEditText remarkEdit = null;
	private String saleRemark = "";
	private EditText discountEdit;

	/**
	 * Guards for the discount-to-price link in bindDiscount, kept apart from textChanging. Each is
	 * set in onTextChanged and cleared in afterTextChanged.
	 */
	private boolean discountSyncing = false;
	private boolean priceSyncing = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_pt_product_edit);
		// All setup happens in initViews, after the layout exists, because it looks up views by
		// id.
		initViews();
	}
	/**
	 * Reads the intent extras and configures the views for edit or read-only detail mode. It then
	 * fills the fields through bindData and, for multi-warehouse actions only, requests stock.
	 */
	private void initViews(){
		saleStorageBusiness = new SaleAndStorageBusiness(SaleProductPackageEditActivity.this);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);

		saleCount = getIntent().getStringExtra("SaleCount");
		salePrice = getIntent().getStringExtra("SalePrice");
		ptId = getIntent().getStringExtra("PTId");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position", 0);
		actionType = getIntent().getStringExtra("ActionType");
		oweState = getIntent().getIntExtra("OweState", 0);
		// Must come after ActionType is read, because loadListData branches on actionType; a
		// missing ActionType extra leaves it null and the equals calls throw.
		loadListData();
		// Defaults an absent rate to "0", so the tax field shows 0 and the tax formulas multiply
		// by zero.
		if(StringUtil.isStringEmpty(taxRate))
			taxRate = "0";
		if(getIntent().hasExtra("SaleRemark")){
			saleRemark = getIntent().getStringExtra("SaleRemark");
		}

		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		if (BusiUtil.getProductType() == 2) {
			remarkEdit.setVisibility(View.GONE);
		}

		taxAmt = getIntent().getStringExtra("TaxAmt");
		priceEdit = (FormEditText) findViewById(R.id.price);

		// Discount mode: the discount field is shown and linked to the price. discountEdit stays
		// null otherwise, so saveProduct reads it only under the same condition.
		if (getIntent().hasExtra("DiscountRate")) {
			priceEdit.setLabel("折后单价(元)");
			String discountRate = getIntent().getStringExtra("DiscountRate");
			FormEditText fetDiscount= (FormEditText) findViewById(R.id.fet_discount);
			fetDiscount.setText(discountRate);
			fetDiscount.setVisibility(View.VISIBLE);
			// Takes the inner EditText of the form field, so bindDiscount's watcher and the value
			// written by saveProduct use the actual editable text.
			discountEdit = ((FormEditText) findViewById(R.id.fet_discount)).getTxtValue();
			bindDiscount(discountRate);
		}

		countEdit = (EditText) findViewById(R.id.count);
		totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
		taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
		shortBtn = (Button) findViewById(R.id.short_btn);
		plusBtn = (Button) findViewById(R.id.plus_btn);
		// Only a value of 1 shows the tax row and adds the tax-rate rule in saveProduct.
		if(getIntent().hasExtra("IsOpenTaxRate")){
			isOpenSaleTaxRate = StringUtil.StringToInt(getIntent().getStringExtra("IsOpenTaxRate"));
		}
		if(1 == isOpenSaleTaxRate){
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
		if(actionType.equals(WiseActions.SaleAddForMultiWarehouse_Action) || actionType.equals(WiseActions.SaleAdd_Action)){
			titleBar.setTitle("销售商品");
		}else{
			if(BusiUtil.getProductType() == 51){
				titleBar.setTitle("网店商品");
			}else{
				titleBar.setTitle("销售订单商品");
			}
		}
		// Checked after the other titles so it overrides them.
		if(getIntent().hasExtra("IsOnlineOrder") && getIntent().getBooleanExtra("IsOnlineOrder", false)){
			titleBar.setTitle("线上订单商品");
		}
		((TextView)findViewById(R.id.title)).setText("销售信息");
		// The mere presence of IsDetail turns on read-only mode, whatever its value.
		if(getIntent().hasExtra("IsDetail")){
			isDetail =true;
		}
		if(!isDetail){
			titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveProduct();
				}
			}, "保存");
		}

		if(isDetail){
			findViewById(R.id.delete_product).setVisibility(View.GONE);
			if (getIntent().hasExtra("HasReturn")) {
				String returnCount = BusiUtil.getValueFromIntent(getIntent(), "ReturnCount");
				findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.return_count)).setText(StringUtil.isStringEmpty(returnCount)?"0":returnCount);
			}
		}else{
			findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int count = productList.size();
					// When opened from an order that has only this row, delete returns result 2
					// without touching the list. Otherwise the map at position is removed and
					// result 1 is returned.
					if (getIntent().getBooleanExtra("IsFromOrder", false) && count == 1) {
						confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setResult(2);
								finish();
							}
						});
					} else {
						confirm("确定删除该销售商品吗?", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								productList.remove(position);
								setResult(1);
								baseAct.finish();
							}
						});
					}

				}
			});
		}

		// Shown as the reference price and used as the base of the discount-to-price conversion.
		if (getIntent().hasExtra("RefPrice")) {
			refPrice = getIntent().getStringExtra("RefPrice");
		}
		if (getIntent().hasExtra("PackageDetail")) {
			String packageDetailStr = getIntent().getStringExtra("PackageDetail");
			try {
				packageDetail = new JSONArray(packageDetailStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Lets the user open the package's component list.
		findViewById(R.id.product_package_detail).setOnClickListener(this);

		// Runs after refPrice, packageDetail and saleRemark are set, because bindData shows them
		// and its count watcher checks stock against packageDetail.
		bindData();
		//只有多仓库需要查询
		if (actionType.equals(WiseActions.SaleAddForMultiWarehouse_Action)
				|| actionType.equals("com.obbedor.wise.seller." + "order.action.saleOrderAddForMultiWarehouse")) {
			queryStock();
		}
	}

	/**
	 * Sends the warehouse id with the whole component array as OrderProductList, and only when
	 * WarehouseId is non-empty. The reply fills CurStoreCount through handle and applyStoreCount.
	 */
	private void queryStock() {
		String warehouseId = getIntent().getStringExtra("WarehouseId");
		if (StringUtil.isStringNotEmpty(warehouseId)) {
			try {
				JSONObject data = new JSONObject();
				data.put("WarehouseId", warehouseId);
				data.put("OrderProductList", packageDetail);
				saleStorageBusiness.queryProductStockByWarehouseId(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks which screen's static list holds the row. Any action other than the three matched here
	 * falls back to the multi-warehouse sale list.
	 */
	private void loadListData() {
		if(actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")){
			productList = SaleOrderAdd.listData;
		}else if(actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse")){
			productList = SaleOrderAddForMultiWarehouseActivity.listData;
		}else if(actionType.equals(WiseActions.SaleAdd_Action)){
			productList = SaleAddActivity.listData;
		}else{
			productList = SaleAddForMultiWarehouseActivity.listData;
		}
	}

	/**
	 * Validates the price, count and total fields (and the tax rate when enabled). It then checks
	 * stock and writes the field values into productList at position before finishing with result
	 * 1; failures alert and keep the screen open.
	 */
	private void saveProduct(){
		try {
			JSONArray validtorList = new JSONArray();

			validtorList.put(new JSONObject().put(Validator.Param_Tip, "单价")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, priceEdit.getText())
					.put(Validator.Param_Type, 4));

			validtorList.put(new JSONObject().put(Validator.Param_Tip, "数量")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, countEdit.getText().toString())
					.put(Validator.Param_Type, 16));

			validtorList.put(new JSONObject().put(Validator.Param_Tip, "总价")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, totalAmtEdit.getText())
					.put(Validator.Param_Type, 4));

			if(1 == isOpenSaleTaxRate){
				validtorList.put(new JSONObject().put(Validator.Param_Tip, "税率")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, taxRateEdit.getText())
						.put(Validator.Param_Type, 15));
			}

			JSONObject validResult = Validator.validatorData(validtorList);
			if (validResult.getBoolean(Validator.Param_CanExecute)) {
				// Checks saleCount, the last count the watcher accepted, not the field text.
				if(!CommonUtil.checkInt(saleCount)){
					alert("商品套餐数量必须输入整数");
					return;
				}
				if (!actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")) {
					oweState = getIntent().getIntExtra("OweState", 0);
					// For non-order actions the stock check runs with notice on. A shortage stops
					// the save only when oweState is 0; with 1 saving continues.
					if (checkStock(StringUtil.strToDouble(saleCount) + "", packageDetail, true)) {
						//oweState为1则允许提交
						if (oweState == 0) return;
					}
				}

				saleRemark = remarkEdit.getText();

				// Updates the caller's map in place; result 1 tells the caller the list has
				// changed.
				Map<String, Object> objMap = productList.get(position);
				objMap.put("TaxRate", taxRateEdit.getText());
				String taxAmt = taxAmtEdit.getText();
				objMap.put("TaxAmt", taxAmt);
				// After-tax amount is the total plus the tax, stored as a double; for example
				// 200.00 + 26.00 gives 226.0.
				objMap.put("AfterTaxAmt", StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt));
				objMap.put("ProductUnitName", "个");
				objMap.put("SaleAmt", totalAmtEdit.getText());
				objMap.put("SalePrice", priceEdit.getText());
				objMap.put("SaleCount", saleCount);
				objMap.put("SaleRemark", saleRemark);
				if (getIntent().hasExtra("DiscountRate")) objMap.put("DiscountRate", discountEdit.getText().toString());
				setResult(1);
				finish();
			}else{
				// An error naming the price field moves the focus there before the alert.
				if(validResult.getString(Validator.Param_ErrorMsg).contains("单价")){
					priceEdit.getTxtValue().requestFocus();
				}
				alert(validResult.getString(Validator.Param_ErrorMsg));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies only successful replies to the stock query; any failed request shows its message as
	 * a dialog.
	 */
	@Override
	public void handle(Object data, MessageType type) {
		try {
			if (data instanceof BusinessData) {
				BusinessData bData = (BusinessData) data;
				if (bData.getData().getBoolean(
						BusinessData.RP_IsSuccess)) {
					if ("ACT_queryProductStockByWarehouseId".equals(bData
							.getActionName())) {
						applyStoreCount(bData.getData().getJSONArray("Data"));
					}
				}else{
					sendMessageToActivity(bData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies CurStoreCount from the reply into packageDetail by index. It relies on the reply
	 * listing the components in the same order; a shorter reply throws JSONException, which handle
	 * catches.
	 */
	private void applyStoreCount(JSONArray productArray) throws JSONException {
		for (int i = 0; i < packageDetail.length(); i++) {
			packageDetail.getJSONObject(i).put("CurStoreCount", productArray
					.getJSONObject(i).getString("CurStoreCount"));
		}
	}

	/**
	 * Wires the minus and plus buttons and fills the fields. In edit mode it also binds the
	 * recalculating watchers; in detail mode it locks the fields and shows stored amounts.
	 */
	private void bindData() {
		shortBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty becomes "0", and counts above 1 drop by one; for example "3" becomes 2 in
				// the user's count format. The new text fires the count watcher, which updates
				// saleCount and the totals.
				String countStr = countEdit.getText().toString();
				try{
					if(StringUtil.isStringEmpty(countStr)){
						countEdit.setText("0");
					}else{
						if(StringUtil.strToDouble(countStr) > 1)
							countEdit.setText(StringUtil.getCountByUnit(
									(StringUtil.strToDouble(countStr)-1), true, UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
				}catch(Exception e){
					countEdit.setText("0");
				}

				updateShortBtnState();
			}
		});

		plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty becomes "1". Otherwise stock is checked for saleCount + 1; for example "2"
				// checks "3.0". The field is incremented only when stock suffices or oweState is
				// not 0, and a shortage with oweState 0 shows the dialog instead.
				String countStr = countEdit.getText().toString();
				try{
					if(StringUtil.isStringEmpty(countStr)){
						countEdit.setText("1");
					}else{
						String after = StringUtil.add(StringUtil.strToDouble(saleCount), 1.0) + "";
						boolean isStockLess = checkStock(after, packageDetail, false);
						if (!isStockLess || oweState != 0)
						countEdit.setText(StringUtil.getCountByUnit(
										(StringUtil.strToDouble(countStr)+1), true,
										UserLoginInfo.getInstances().getCountDecimalDigits()));
						if (isStockLess && oweState == 0) {
							AndroidUtil.initDialog(SaleProductPackageEditActivity.baseAct,
									"该商品套餐中部分商品库存不足，无法选择套餐。",
									"友情提示 ","知道了",null,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {}},null,true).show();
						}
					}
				}catch(Exception e){
					countEdit.setText("1");
				}
			}
		});

		String productName = getIntent().getStringExtra("ProductName");
		remarkEdit.setText(saleRemark);
		((TextView)findViewById(R.id.product_name)).setText(productName);
		referPriceView = (TextView) findViewById(R.id.refer_price);
		// Shows the reference price with the money decimal digits, per unit "个".
		referPriceView.setText("参考价：" + StringUtil.parseMoneyView(refPrice, MoneyDecimalDigits) + "/个");

		// The price, count, total and tax-rate watchers are bound only after these initial values
		// are set, so filling the fields does not trigger their recalculation.
		countEdit.setText(StringUtil.formatCount(saleCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
		taxRateEdit.setText(taxRate);
		if(!isDetail){
			priceEdit.setText(StringUtil.parseMoneyEdit(salePrice, MoneyDecimalDigits));
			taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt, MoneyDecimalDigits));
			// Initial total is count × price; for example 3 × 12.5 shows 37.50.
			totalAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice)+"", MoneyDecimalDigits));

			bindPriceWatchers();
			updateShortBtnState();
		}
		else{
			// Detail mode locks every field, swaps the count stepper for a plain count field and
			// takes the total from the SaleAmt extra instead of computing it.
			priceEdit.setState(false, false);
			((FormEditText)findViewById(R.id.fet_discount)).setState(false, false);
			totalAmtEdit.setState(false, false);
			taxRateEdit.setState(false, false);
			taxAmtEdit.setState(false, false);
			remarkEdit.setCanEdit(false);
			findViewById(R.id.count_ll).setVisibility(View.GONE);
			FormEditText countDetail = (FormEditText) findViewById(R.id.count_detail);
			countDetail.setVisibility(View.VISIBLE);
			countDetail.setText(saleCount);
			priceEdit.setText(StringUtil.parseMoneyView(salePrice,MoneyDecimalDigits));
			if(getIntent().hasExtra("WarehouseName")){
				findViewById(R.id.fet_warehouse).setVisibility(View.VISIBLE);
				((FormEditText)findViewById(R.id.fet_warehouse)).setText(getIntent().getStringExtra("WarehouseName"));
				((FormEditText)findViewById(R.id.unitName)).setShowline(true);
			}
			taxAmtEdit.setText(taxAmt);

			String saleAmt = getIntent().getStringExtra("SaleAmt");
			totalAmtEdit.setText(StringUtil.parseMoneyView(saleAmt,MoneyDecimalDigits));
		}
		//当前商品之前申请了售后
		if(getIntent().hasExtra("HasTurnSale")){
			// Shows 1 when the ReturnCount extra is absent.
			double returnCount = getIntent().getDoubleExtra("ReturnCount", 1);
			String countStr = StringUtil.getCountByUnit(returnCount, false, UserLoginInfo.getInstances().getCountDecimalDigits());
			findViewById(R.id.turn_sale_count_ll).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.turn_sale_count)).setText(countStr);
		}
		//未申请售后的商品数量
		if(getIntent().hasExtra("HasNoTurnSale")){
			double returnCount = getIntent().getDoubleExtra("NoReturnCount", 1);
			String countStr = StringUtil.getCountByUnit(returnCount, false, UserLoginInfo.getInstances().getCountDecimalDigits());
			findViewById(R.id.no_turn_sale_count_ll).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.no_turn_sale_count)).setText(countStr);
		}
	}

	/**
	 * Binds the four recalculating watchers. Each one sets textChanging before writing into other
	 * fields and clears it on every exit path, so the writes it causes are ignored by the rest.
	 */
	private void bindPriceWatchers(){

		priceEdit.setOnTextChangedListener(new TextWatcher() {

			// Filled in beforeTextChanged, so invalid input can be replaced with the previous
			// text.
			String lastPriceText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!textChanging) {
					textChanging = true;
					if(StringUtil.isStringEmpty(priceEdit.getText())){
						textChanging = false;
						return;
					}

					// On invalid input the previous text is restored and salePrice keeps its last
					// valid value, which the totals below still use.
					if(!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())) {
						AndroidUtil
								.showToastMessage(
										SaleProductPackageEditActivity.this,
										"请输入正确的单价，如2.00或2，必须小于10亿（不含）",
										Toast.LENGTH_LONG);

						priceEdit.setText(lastPriceText);

						Selection.setSelection(priceEdit.getTxtValue().getText(),
								priceEdit.getText().length());
					} else {
						salePrice = priceEdit.getText();
					}

					// Total = count × price and tax = total × rate / 100; for example 2 × 50 at 13
					// gives 100.00 and 13.00. Without a count both are reset to 0.00.
					if(StringUtil.isStringNotEmpty(saleCount)){
						double totalPrice = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalPrice+"", MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalPrice * StringUtil.strToDouble(taxRate) / 100 +"", MoneyDecimalDigits));
					}else{
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
					}

					textChanging = false;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				lastPriceText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Set on every change, including changes made by code.
				priceEdited = true;
			}
		});

		priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		countEdit.addTextChangedListener(new TextWatcher() {
			private String lastCountText = "";

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(!textChanging){

					textChanging = true;
					// Any dot is rejected by restoring the previous text, which keeps the package
					// count a whole number.
					if(s.toString().contains(".")){
						countEdit.setText(lastCountText);

						Selection.setSelection(countEdit.getText(),
								countEdit.getText().toString().length());

						AndroidUtil.showToastMessage(baseAct,
								"商品套餐数量必须输入整数",
								Toast.LENGTH_LONG);
						textChanging = false;
						return;
					}

					if(StringUtil.isStringEmpty(countEdit.getText().toString())){
						textChanging = false;
						return;
					}

					// Text that fails the number check raises a toast but leaves saleCount at its
					// previous value.
					if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit
							.getText().toString())) {

						AndroidUtil
								.showToastMessage(
										SaleProductPackageEditActivity.this,
										"请输入正确的数量，如2.00或2，必须小于10亿（不含）",
										Toast.LENGTH_LONG);
					} else {
						saleCount = countEdit.getText().toString();
					}
					if(StringUtil.isStringNotEmpty(salePrice)){
						double totalPrice = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalPrice+"", MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalPrice * StringUtil.strToDouble(taxRate) / 100+"", MoneyDecimalDigits));
					}else{
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
					}
					textChanging = false;
					// Adding 0.0 turns the count into a double string; for example "3" becomes
					// "3.0" for checkStock.
					String after = StringUtil.add(StringUtil.strToDouble(saleCount), 0.0) + "";
					// A shortage with oweState 1 warns that stock will go negative; otherwise the
					// dialog appears. In both cases the typed count stays.
					if (checkStock(after, packageDetail, false)) {
						if (oweState == 1)
							AndroidUtil
									.showToastMessage(
											SaleProductPackageEditActivity.baseAct,
											"该商品套餐中部分商品库存不足，继续销售将会导致负库存",
											Toast.LENGTH_LONG);
						else
							AndroidUtil.initDialog(SaleProductPackageEditActivity.baseAct,
								"该商品套餐中部分商品库存不足，无法选择套餐。",
								"友情提示 ","知道了",null,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {}},null,true).show();
					}
					updateShortBtnState();

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				lastCountText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Derives the price from a typed total: price = total / count, for example 100 / 4 =
		// 25.00, and tax = total × field rate / 100. A count that is empty or zero resets both to
		// 0.00 instead of dividing.
		totalAmtEdit.setOnTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!textChanging) {
					textChanging = true;
					if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
						textChanging = false;
						return;
					}

					String totalAmt = totalAmtEdit.getText().toString();
					if(StringUtil.isStringNotEmpty(saleCount) && StringUtil.strToDouble(saleCount) !=0){
						salePrice = StringUtil.parseMoneyEdit(StringUtil.doubleStrToStr(StringUtil.strToDouble(totalAmt) / StringUtil.strToDouble(saleCount) +"")
								, MoneyDecimalDigits);
						// Writing the price while textChanging is set leaves the price watcher
						// idle, so salePrice is assigned directly above.
						priceEdit.setText(salePrice);
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateEdit.getText()) / 100
								+"", MoneyDecimalDigits));
					}else{
						priceEdit.setText(StringUtil.parseMoneyEdit("0.00",MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", MoneyDecimalDigits));
					}
					textChanging = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Recomputes the tax amount from a typed rate. Empty gives 0.00, and a non-number resets
		// the rate to 0 so the tax becomes 0.00. A sign or a value outside 0–100 only toasts and
		// leaves the tax unchanged. Otherwise tax = total × rate / 100; for example 200 at 6 gives
		// 12.00.
		taxRateEdit.setOnTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!textChanging) {
					textChanging = true;
					taxRate = taxRateEdit.getText();
					String totalPrice = "0";

					if(StringUtil.isStringEmpty(taxRate)){
						taxAmtEdit.setText("0.00");
						textChanging = false;
						return;
					}

					if (!StringUtil.isInputNumberAllowNegative(taxRate)) {
						taxRateEdit.setText("0");
						taxRate = "0";
					} else {
						if(taxRate.contains("+")||taxRate.contains("-")){
							AndroidUtil
							.showToastMessage(
									SaleProductPackageEditActivity.this,
									"请输入正确的数字",
									Toast.LENGTH_LONG);
							textChanging = false;
							return ;
						}
						if(StringUtil.strToDouble(taxRate)>100 || StringUtil.strToDouble(taxRate) < 0){
							AndroidUtil
							.showToastMessage(
									SaleProductPackageEditActivity.this,
									"税率的合法范围为0~100",
									Toast.LENGTH_LONG);
							textChanging = false;
							return ;
						}
						if(!taxRate.contains("+") && taxRate.contains("-")){
						}else
						{
						}
						totalPrice = totalAmtEdit.getText().toString();
					}
					taxRate = taxRateEdit.getText();
					taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalPrice) * StringUtil.strToDouble(taxRate) / 100
							+"", MoneyDecimalDigits));
					textChanging = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Keeps the package count at least 1 through the minus button by disabling it at 1 or below.
	 */
	private void updateShortBtnState() {
		if(StringUtil.strToDouble(countEdit.getText().toString()) <= 1){
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			shortBtn.setEnabled(false);
		}else{
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
			shortBtn.setEnabled(true);
		}
	}

	/**
	 * Passes the raw PackageDetail extra on to the package info screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.product_package_detail:
				Intent intent = new Intent();
				intent.setAction(WiseActions.ProductPackageInfo_Action);
				intent.putExtra("PackageDetail", getIntent().getStringExtra("PackageDetail"));
				startActivity(intent);
				break;
		}
	}

	/**
	 * Returns true when any component's stock is below what this row needs plus what other rows
	 * already claim. A WarehouseId extra that is present but empty returns false at once, and so
	 * do null data and order-add actions. With notice set and oweState not 1, a shortage also
	 * shows the dialog.
	 */
	private boolean checkStock(String count, JSONArray data, boolean notice) {
		boolean isStockLess = false;
		if (getIntent().hasExtra("WarehouseId") && StringUtil.isStringEmpty(getIntent().getStringExtra("WarehouseId"))) {
			return false;
		}
			if (data != null && !actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")){
				for (int i = 0; i < data.length(); i++) {
					JSONObject packageDetail = null;
					try {
						packageDetail = data.getJSONObject(i);
						String productId = BusiUtil.getValue(packageDetail, "ProductId");
						String unitId = BusiUtil.getValue(packageDetail, "ProductUnit");
						String productName = BusiUtil.getValue(packageDetail, "ProductName");
						String unitName = BusiUtil.getValue(packageDetail, "UnitName");
						String ptCount = BusiUtil.getValue(packageDetail, "PTCount");
						String currentStock = BusiUtil.getValue(packageDetail, "CurStoreCount");
						// A component without UnitList makes getJSONArray throw; the catch below
						// then skips that component.
						JSONArray unitList = packageDetail.getJSONArray("UnitList");
						String unitRatio = "";//单位零售比率
						if (unitList != null) {
							for (int j = 0; j < unitList.length(); j++) {
								JSONObject packageDetailUnit = unitList
										.getJSONObject(j);
								String isMainUnit = BusiUtil.getValue(packageDetailUnit, "IsMainUnit");
								String UnitId = BusiUtil.getValue(packageDetailUnit, "UnitId");
								// Also stores the main unit's name into the component object, so
								// packageDetail itself is changed.
								if (isMainUnit.equals("1")) {
									packageDetail.put("MainUnitName", BusiUtil.getValue(packageDetailUnit, "UnitName"));
									String isDecimal = BusiUtil.getValue(packageDetailUnit, "IsDecimal");
								}
								if (UnitId.equals(unitId))
									unitRatio = BusiUtil.getValue(packageDetailUnit, "UnitRatio");
							}
						}
						// Claims of other rows, in base units. In multi-warehouse mode only rows
						// whose WarehouseId matches this component's are counted.
						double unSubmitCount = 0d;
						if (productList != null) {
							for (int k = 0; k < productList.size(); k++) {
								Map<String, Object> map = productList.get(k);
								String PTId = BusiUtil.getValueFromMap(map, "PTId");
								String rowSaleCount = BusiUtil.getValueFromMap(map, "SaleCount");
								if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && !BusiUtil.getValueFromMap(map,
										"WarehouseId").equals(BusiUtil.getValue(packageDetail, "WarehouseId")))
									continue;
								if (StringUtil.isStringEmpty(PTId)) {
									// A plain product row with the same ProductId adds SaleCount ×
									// UnitRatio, with the ratio defaulting to 1.
									if (BusiUtil.getValueFromMap(map, "ProductId").equals(productId)) {
										String rowUnitRatio = BusiUtil.getValueFromMap(map, "UnitRatio");
										unSubmitCount = StringUtil.add(StringUtil.mul(StringUtil.strToDouble(rowSaleCount), StringUtil.strToDouble(StringUtil.isStringEmpty(rowUnitRatio) ? "1" :
												rowUnitRatio)), unSubmitCount);
									}
								}else {
									// The package row being edited is skipped, so its old count is
									// not added on top of the new one. Any other package row
									// containing the same product adds its own PTCount × unitRatio
									// times that row's SaleCount.
									if (!PTId.equals(ptId) || k != position) {
										JSONArray othersSetMeal = (JSONArray) map.get(MerchandisePackageSelectListAdapter.PARAM_PackageDetail);
										if (othersSetMeal != null) {
											for (int l = 0; l < othersSetMeal.length(); l++) {
												JSONObject otherDetail = othersSetMeal.getJSONObject(l);
												if (BusiUtil.getValue(otherDetail, "ProductId").equals(productId)) {
													String otherRatio = "";
													if (unitList != null) {
														for (int m = 0; m < unitList.length(); m++) {
															if (BusiUtil.getValue(unitList.getJSONObject(m), "UnitId").equals(BusiUtil.getValue(otherDetail, "ProductUnit")))
																otherRatio = BusiUtil.getValue(unitList.getJSONObject(m), "UnitRatio");
														}
													}
													unSubmitCount = StringUtil.add(StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(BusiUtil.getValue(otherDetail, "PTCount")),
															StringUtil.strToDouble(StringUtil.isStringEmpty(otherRatio) ? "1" : otherRatio)), StringUtil.strToDouble(rowSaleCount)), unSubmitCount);
													// Only the first matching component of each other
													// package row is counted.
													break;
												}
											}
										}
									}
								}
							}
						}
						// This row's demand is PTCount × unit ratio × count; for example 2 × 6 ×
						// 3.0 gives 36 base units.
						double requireCount = StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(ptCount),
								StringUtil.strToDouble(StringUtil.isStringEmpty(unitRatio) ? "1" : unitRatio)), StringUtil.strToDouble(count));

						// Components of the same product under another unit in this package add
						// their own share. With 10 units already claimed and a stock of 40, a
						// demand of 36 gives 46 > 40, which is a shortage.
						for (int j = 0; j < data.length(); j++) {
							JSONObject siblingDetail = data.getJSONObject(j);
							String siblingProductId = BusiUtil.getValue(siblingDetail, "ProductId");
							String siblingUnitId = BusiUtil.getValue(siblingDetail, "ProductUnit");
							if (siblingProductId.equals(productId) && !siblingUnitId.equals(unitId)) {
								String siblingPtCount = BusiUtil.getValue(siblingDetail, "PTCount");
								String siblingUnitRatio = "";//单位零售比率
								if (unitList != null) {
									for (int k = 0; k < unitList.length(); k++) {
										JSONObject siblingUnit = unitList.getJSONObject(k);
										if (BusiUtil.getValue(siblingUnit, "UnitId").equals(siblingUnitId))
											siblingUnitRatio = BusiUtil.getValue(siblingUnit, "UnitRatio");
									}
								}
								requireCount += StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(siblingPtCount),
										StringUtil.strToDouble(StringUtil.isStringEmpty(siblingUnitRatio) ? "1" : siblingUnitRatio)), StringUtil.strToDouble(count));
							}
						}
						if (StringUtil.strToDouble(currentStock) < unSubmitCount + requireCount)
							isStockLess = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The dialog is shown only when notice is set and oweState is not 1.
				if (isStockLess && notice && 1 != oweState) {
					AndroidUtil.initDialog(SaleProductPackageEditActivity.baseAct,
							"该商品套餐中部分商品库存不足，无法选择套餐。",
							"友情提示 ", "知道了", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							}, null, true).show();
				}
			}
		return isStockLess;
	}

	/**
	 * Links the discount and the price in both directions. Price = discount × refPrice / 100, for
	 * example 85 × 40 / 100 = 34.00, and discount = 100 × price / refPrice. Both sides do nothing
	 * while refPrice is 0, which keeps the division valid.
	 */
	private void bindDiscount(String discountRate) {
		discountEdit.setText(discountRate);
		priceEdit.setLabel("折后单价(元)");
		discountEdit.addTextChangedListener(new TextWatcher() {
			String lastDiscount = "";
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String newDiscount = charSequence.toString();

				// Nothing is recalculated when ProductUtils rejects the new discount.
				if (!ProductUtils.validateAndAmendDiscountRate(discountEdit,
						newDiscount, lastDiscount) || StringUtil.strToDouble(refPrice) == 0) return;

				if (!discountSyncing) {
					discountSyncing = true;

					if (StringUtil.isStringNotEmpty(newDiscount)) {
						String calculatePrice = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(newDiscount, refPrice), 100.0), UserLoginInfo.getInstances().getPriceDecimalDigits());
						// The price is left alone while the price field has focus or its own
						// update is in progress, so the user's typing is not overwritten and the
						// pair cannot loop.
						if (getWindow().getCurrentFocus() != priceEdit && !priceSyncing)
							priceEdit.setText(calculatePrice);
					} else {
						// Clearing the discount sets the price to zero.
						priceEdit.setText(DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
					}
				}
				lastDiscount = newDiscount;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Cleared here, after any nested price update has run, so the price watcher does
				// not push a new discount back.
				discountSyncing = false;
			}
		});

		priceEdit.addTextChangedListener(new TextWatcher() {
			String lastPrice = "";
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String newPrice = charSequence.toString();
				if (StringUtil.strToDouble(refPrice) == 0) return;
				if (!priceSyncing) {
					priceSyncing = true;
					if (StringUtil.isStringNotEmpty(newPrice)) {
						String calculateDiscount = DoubleUtil.getPriceStr(DoubleUtil.mul(100.0, DoubleUtil.div(newPrice, refPrice)), UserLoginInfo.getInstances().getPriceDecimalDigits());
						// The mirror of the discount rule: a focused discount field or a discount
						// update in progress is not overwritten.
						if (getWindow().getCurrentFocus() != discountEdit && !discountSyncing)
							discountEdit.setText(calculateDiscount);
					}
				}
				lastPrice = newPrice;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				priceSyncing = false;
			}
		});
	}
}
