/*
 * Lets a seller change the unit prices of an online order and send the change. The product list
 * comes in the launching intent as a JSON string. Each item gets an inflated row whose price
 * field, plus the discount-rate and discounted-price fields when detail discounts are on, writes
 * back into the same JSONObject held in productList, and each such write re-runs calculateTotal. A
 * row's picker button opens a price-selection screen under request code 101, and onActivityResult
 * fills the recorded field with the picked price. Finishing validates the items, sends them
 * through saleAndstorageBusiness.changePrice, and handle closes the screen on success; shaking the
 * device opens a help page.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstantForOrderPlus;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.CrossImageView;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.bill.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOnlineChangePriceActivity extends BaseActivity{
	private TitleBarView titleBar;
	private TextView totalValueView;
	private LinearLayout productListLayout;
	private EditView otherFeeView;
	private EditView redPacketView;
	private JSONArray productList;
	private String contactName;
	private String clientRank;
	/**
	 * Set by openPriceSelect before the picker opens and read back in onActivityResult, so
	 * together with selectedIndex it names the row and the field that receive the picked price.
	 */
	private EditText selectedPriceEdit;	
	private int selectedIndex;
	private String orderNo;

	/**
	 * The sensor listener built in onCreate is given this handler; a message with what 10 opens
	 * the help page through shakeAction unless IsOpenHelpPage is set.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10) {
				//振动
				if(!IsOpenHelpPage) {
					shakeAction();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before setContentView so the listener already exists when onResume registers it
		// with the accelerometer.
		sensorEventListener = new JoyinWiseSensorEventListener(handler);
		setContentView(R.layout.activity_order_online_change_price);
		titleBar = (TitleBarView)findViewById(R.id.title);
		totalValueView = (TextView)findViewById(R.id.tv_product_total_value);
		productListLayout = (LinearLayout)findViewById(R.id.ll_product_list);
		otherFeeView = (EditView)findViewById(R.id.ev_other_fee);
		redPacketView = (EditView)findViewById(R.id.red_discount);
		initView();
	}
	private void initView(){
		initTitleBar();
		initProductList();
	}
	private void initProductList(){
		contactName = getIntent().getStringExtra("ContactName");
		clientRank = getIntent().getStringExtra("ClientRank");
		orderNo = getIntent().getStringExtra("OrderNo");
		// Defaults to false, in which case no discount fields are bound and calculateTotal always
		// prices items from SalePrice.
		isOpenSaleDetailDiscount = getIntent().getBooleanExtra("IsOpenSaleDetailDiscount",false);
		try {
		    // A malformed ProductList string is caught below as a JSONException, so no rows are
		    // built and the extra fees are not filled in.
		    productList = new JSONArray(getIntent().getStringExtra("ProductList"));
			for(int i = 0;i < productList.length();i++){
				final JSONObject product = productList.getJSONObject(i);
				final String productId = product.getString("ProductId");
				final String unit =product.getString("ProductUnit");
				// Copied into a final local so the click lambdas below can pass this row's index
				// to openPriceSelect.
				final int position = i;
				final View view = this.getLayoutInflater().inflate(R.layout.item_order_online_sale_change_price, null);
				final TextView countTxt = (TextView)view.findViewById(R.id.tv_count);
				TextView labelTxt = (TextView)view.findViewById(R.id.tv_label);
				TextView productNameTxt = (TextView)view.findViewById(R.id.product_name);

				productNameTxt.setText(ProductUtils.getProductNameWithSpecificationProperty(product));
                countTxt.setText(String.format("%s%s",product.getString("SaleCount"),product.getString("ProductUnitName")));
				ProductUtils.setLabelDataToView(labelTxt,product.getString("ProductLabel"));
				// Runs before SalePrice is read into the price field, so with the login discount
				// setting on, the field shows the incoming DiscountPrice.
				swapDiscountAndSalePrice(product);
				final EditText priceEdit = (EditText)view.findViewById(R.id.price);
				priceEdit.setText(StringUtil.parseMoneyEdit(product.getString("SalePrice"),MoneyDecimalDigits));
				priceEdit.addTextChangedListener(ProductUtils.moneyTextWatcher(priceEdit, "单价"));
				
				// 批发价和折扣价联动处理
				
				priceEdit.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
							
							try {
								if(StringUtil.isInputNumberAllowZero(s.toString()) || StringUtil.isStringEmpty(s.toString())) {
									product.put("SalePrice", s.toString());	
									calculateTotal();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					});
				// Read once when the row is built; a value of 0 or less turns the floor check off
				// in checkLowerPrice.
				double lowerPrice = StringUtil.strToDouble(BusiUtil.getValue(product, "LowerPrice"));
				priceEdit.setOnFocusChangeListener((v,isFocus)->{checkLowerPrice(lowerPrice,product,v,isFocus);});
				EditText discountRateEdit = (EditText)view.findViewById(R.id.et_discount_rate);
				EditText discountPriceEdit = (EditText)view.findViewById(R.id.et_discount_price);
				if(isOpenSaleDetailDiscount){
					if(product.has("DiscountRate")){
					 bindDiscountFields(view, discountRateEdit, priceEdit, discountPriceEdit, product.getString("DiscountRate"), product.getString("DiscountPrice"), product);
					}else{
						// Without a stored rate the row starts at defaultDiscountRate (100) with a
						// discounted price equal to the current unit price.
						bindDiscountFields(view, discountRateEdit, priceEdit, discountPriceEdit, StringUtil.doubleToString(defaultDiscountRate), priceEdit.getText().toString(), product);
					}
				}

				ImageView iv = (ImageView) view.findViewById(R.id.iv_extra);
				CrossImageView miv = (CrossImageView) view.findViewById(R.id.miv_package);
				//套餐
				if(product.has("PackageDetail")){
					view.findViewById(R.id.btn).setVisibility(View.GONE);
					iv.setImageResource(R.drawable.order_product_tc);
					iv.setVisibility(View.VISIBLE);
					miv.setImages(product.getJSONArray("PackageDetail"));
					view.findViewById(R.id.ib_discount_more).setVisibility(View.GONE);
				}else {
					if(product.has("Ext3") && product.getString("Ext3").equals("1")){
						iv.setImageResource(R.drawable.order_product_tj);
						iv.setVisibility(View.VISIBLE);
					}
					miv.setSingleImage(product.getString("ProductImg"));
					// Both buttons share one handler; openPriceSelect checks the view id to choose
					// which field the result fills.
					view.findViewById(R.id.btn).setOnClickListener(v->openPriceSelect(position, priceEdit, discountPriceEdit,unit,productId,product,v));
					view.findViewById(R.id.ib_discount_more).setOnClickListener(v->openPriceSelect(position, priceEdit, discountPriceEdit,unit,productId,product,v));
				}

				productListLayout.addView(view);
			}
			// Runs once after all rows exist, because the per-row watchers only recompute on later
			// edits.
			calculateTotal();
			otherFeeView.setText(getIntent().getStringExtra("OtherFee"));
			redPacketView.setText(getIntent().getStringExtra("RedPacket"));
			// The red-packet field stays in its layout visibility unless the amount is positive.
			if(StringUtil.strToDouble(getIntent().getStringExtra("RedPacket")) > 0) {
				redPacketView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs only on focus loss and only warns; for example, lowerPrice 8 with SalePrice 7.5 shows
	 * the toast but keeps the price.
	 */
	private void checkLowerPrice(double lowerPrice,JSONObject product,View v,boolean isFocus){
		try {
			if(!isFocus){
				if(lowerPrice > 0 && StringUtil.strToDouble(product.getString("SalePrice")) < lowerPrice){
					showToastMessage("当前售价低于最低售价");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Records the row index and the target field (the unit price for R.id.btn, otherwise the
	 * discounted price) for onActivityResult, then starts the picker with that field's current
	 * text as Price.
	 */
	private void openPriceSelect(int po,EditText priceEditText,EditText discountEditText,String unit,String productId,JSONObject product,View view){
		selectedIndex = po;
		if(view.getId() == R.id.btn){
			selectedPriceEdit = priceEditText;
		}else{
			selectedPriceEdit = discountEditText;
		}
		Intent it = new Intent();
		it.setAction(WiseActions.PriceSelect_Action);
		it.putExtra("Type", "1");
		it.putExtra("ContactName", contactName);
		it.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
		it.putExtra("ProductUnit", unit);
		it.putExtra("ProductId", productId);
		it.putExtra("SelectedId", BusiUtil.getValue(product, "PriceType"));
		it.putExtra("Price", selectedPriceEdit.getText().toString());
		it.putExtra("ClientRank", clientRank);
		it.putExtra("IsOrder", true);
		// ShowTJ is added only for items whose Ext3 is "1", the same items that get the extra icon
		// in their row.
		if(BusiUtil.getValue(product, "Ext3").equals("1"))	it.putExtra("ShowTJ", true);
		startActivityForResult(it, 101);
	}
	/**
	 * Swaps the two prices in place when the login setting allows detail discounts, for example
	 * DiscountPrice 9 and SalePrice 10 become SalePrice 9 and DiscountPrice 10; this reads the
	 * login setting, not the intent flag.
	 */
	private void swapDiscountAndSalePrice(JSONObject object){
		if(object.has("DiscountPrice") && UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()){
			try {
                String discountPrice = object.getString("DiscountPrice");
                object.put("DiscountPrice",object.getString("SalePrice"));
                object.put("SalePrice",discountPrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private boolean isOpenSaleDetailDiscount = false;
	private double defaultDiscountRate = 100d;
	private double totalAmount = 0;

	/**
	 * Rebuilds the total from scratch on each call, using DiscountPrice when discounts are on and
	 * the item has one; for example SaleCount 3 at price 12.5 gives SaleAmt 37.5. Each item's
	 * SaleAmt is stored for submitChangePrice.
	 */
	private void calculateTotal()throws JSONException{
		totalAmount = 0;
		for(int i = 0;i < productList.length();i++){
			JSONObject product = productList.getJSONObject(i);
			double price = StringUtil.strToDouble(product.getString(isOpenSaleDetailDiscount && product.has("DiscountPrice") ? "DiscountPrice" : "SalePrice"));
			double amt = StringUtil.mul(product.getDouble("SaleCount") , price);
			product.put("SaleAmt",amt);
			totalAmount = StringUtil.add(amt,totalAmount);
		}
		totalValueView.setText(StringUtil.parseMoneyView(DoubleUtil.getPriceStr(totalAmount, UserLoginInfo.getInstances().getPriceDecimalDigits()),UserLoginInfo.getInstances().getPriceDecimalDigits()));
	}

	private void initTitleBar(){
		titleBar.setTitle("订单改价");
		titleBar.setBtnRightFour("完成",this::onSubmitClick,"完成");
	}
	private void onSubmitClick(View v){
		submitChangePrice();
	}
	
	/**
	 * Walks productList in order and stops the whole submission at the first item that fails a
	 * check. saleAmt is the last total from calculateTotal, not recomputed here.
	 */
	private void submitChangePrice(){
		String saleId = getIntent().getStringExtra("SaleId");
		double otherAmt = StringUtil.doubleStrToDouble(otherFeeView.getText());
		double redPacket = StringUtil.doubleStrToDouble(redPacketView.getText());
		double saleAmt = totalAmount;
		JSONArray productCollection = new JSONArray();
		for(int i = 0;i < productList.length();i++){
			JSONObject product = new JSONObject();
			try {
				JSONObject priceJson = productList.getJSONObject(i);
				String price = priceJson.getString("SalePrice");
				// An empty unit price in any item stops the submission before the request is sent.
				if(StringUtil.isStringEmpty(price)){
					showToastMessage("请输入单价");
					return;
				}
				// Both the rate and the discounted price must be filled in and pass check type 4;
				// the first failure is shown in an alert and stops the submission.
				if (UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount()) {// 开启销售单据明细打折时，做验证
					if(priceJson.has("DiscountRate")) {
						JSONArray vArray = new JSONArray();
						String discountRate = BusiUtil.getValue(priceJson, "DiscountRate");
					 	vArray.put(new JSONObject().put(Validator.Param_Tip, "折扣率")
								.put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountRate)
								.put(Validator.Param_Type, 4));
						String discountPrice = BusiUtil.getValue(priceJson, "DiscountPrice");
						vArray.put(new JSONObject().put(Validator.Param_Tip, "折后单价")
								.put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountPrice)
								.put(Validator.Param_Type, 4));
						JSONObject vResultJson = Validator.validatorData(vArray); //对输入的数据进行验证(必填和输入类型)
						if (!vResultJson.getBoolean(Validator.Param_CanExecute)) {
							alert(vResultJson.getString(Validator.Param_ErrorMsg));
							return;
						}
					}
				}else{
					// With the login discount setting off, the discount keys are removed so none
					// are sent.
					priceJson.remove("DiscountRate");
					priceJson.remove("DiscountPrice");
				}
				product.put("Id", priceJson.getString("Id"));
				product.put("SalePrice", price);
				product.put("SaleAmt", priceJson.getDouble("SaleAmt"));
				product.put("PriceType", BusiUtil.getValue(priceJson, "PriceType"));
				if(priceJson.has("DiscountRate")){
					product.put("DiscountRate", BusiUtil.getValue(priceJson, "DiscountRate"));
					product.put("DiscountPrice", BusiUtil.getValue(priceJson, "DiscountPrice"));
				}

				// Items with a non-empty PTId are sent as ProductType 1, all others as 2.
				if(StringUtil.isStringNotEmpty(BusiUtil.getValue(priceJson, "PTId"))){
					product.put("ProductType", 1);
				}else{
					product.put("ProductType", 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			productCollection.put(product);
		}
		// For example, a total of 100 plus 10 other fees minus a 20 red packet gives 90; a
		// negative result is refused.
		double payableAmt = saleAmt + otherAmt - redPacket;
		if(payableAmt < 0){
			showToastMessage("总计金额必须大于等于0");
			return;
		}
		saleAndstorageBusiness.changePrice(orderNo,saleId,productCollection,otherAmt,saleAmt,payableAmt);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Focus moves to the target field before setText so the discount watchers' focus checks
		// treat the picked value as typed there; a picked discounted price therefore also updates
		// the rate.
		if(requestCode == 101 && data!=null){
			try {
				JSONObject product = productList.getJSONObject(selectedIndex);
				product.put("PriceType",data.getStringExtra("SelectedId"));
				selectedPriceEdit.requestFocus();
				selectedPriceEdit.setText(data.getStringExtra("Price"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void handle(Object data, MessageType msgType) {
		BusinessData busiData;
		try {
			if(data instanceof BusinessData){
				busiData = (BusinessData)data;
				JSONObject jsonData = busiData.getData();
				boolean isSuccess = jsonData.getBoolean(BusinessData.RP_IsSuccess);
				if(isSuccess){
					if("ACT_CHANGE_PRICE".equals(busiData.getActionName())){
						showToastMessage(busiData.getData().getString(BusinessData.RP_Message));
						setResult(1);
						finish();
					}
				}else{
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**摇一摇**/
	@Override
	protected void onResume() {
		// Paired with onStop, so shake detection runs only while the screen is visible.
		super.onResume();
		// 为加速度传感器注册监听器
		if (sensorManager != null)
			sensorManager.registerListener(sensorEventListener, sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 取消注册传感器监听
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	public void shakeAction() {
		Intent it = new Intent();
		it.setClass(baseContext, HelpPageActivity.class);
		it.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_ModPrice);
		startActivity(it);
	}
	/**
	 * These flags belong to the activity, so the watchers of every row share them. Each is set in
	 * its watcher's onTextChanged and cleared in afterTextChanged, so a change that re-enters the
	 * same watcher before afterTextChanged skips the recalculation.
	 */
	private boolean isRateTextUpdating = false;  // 是否更新折扣率(防止死循环)
	private boolean isRatioTextUpdating = false;  // 是否更新折扣率系数(防止死循环)
	private boolean isPriceTextUpdating = false;  // 是否更新折后单价(防止死循环)

	/**
	 * 折扣率输入框校验
	 */
	private void bindDiscountFields(View view, EditText discountRateEdit, EditText priceEdit, EditText discountPriceEdit,
									String discountRateValue, String discountPriceValue, JSONObject product) {
		// Shows the rate and discounted-price inputs and hides the picker button. It then links
		// the three fields: the discounted price sets the rate, and the rate or the unit price
		// sets the discounted price.
		view.findViewById(R.id.include_discount_rate).setVisibility(View.VISIBLE);
		view.findViewById(R.id.include_discount_price).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btn).setVisibility(View.GONE);
		// 折扣率
		discountRateEdit.setText(StringUtil.parseMoneyEdit(discountRateValue, 2));
		// 折后单价
		discountPriceEdit.setText(StringUtil.parseMoneyEdit(discountPriceValue, UserLoginInfo.getInstances().getPriceDecimalDigits()));
		discountPriceEdit.addTextChangedListener(ProductUtils.moneyTextWatcher(discountPriceEdit, "折后单价"));
		discountPriceEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if(!isPriceTextUpdating) {
					isPriceTextUpdating = true;
					if (StringUtil.isStringNotEmpty(text)) {
						String price = priceEdit.getText().toString();
						if(StringUtil.isNotZero(price)) {
							// Rate is discountedPrice / price × 100; for example 40 against a unit
							// price of 50 gives 80. Nothing is computed when the unit price is
							// zero.
							double rateDou = DoubleUtil.mul(DoubleUtil.div(text, price),100);
							String rate = DoubleUtil.getPriceStr(rateDou, UserLoginInfo.getInstances().getPriceDecimalDigits());
							try {
								product.put("DiscountPrice", text);
								calculateTotal();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(getWindow().getCurrentFocus() != priceEdit && getWindow().getCurrentFocus() != discountRateEdit) { // 用户主动输入折后单价时，折扣率跟着折后单价改动
								discountRateEdit.setText(rate);
							}
						}
					}else{
						// An empty discount price resets the rate to 100.00 and clears the stored
						// DiscountPrice.
						try {
							product.put("DiscountPrice", text);
							calculateTotal();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						discountRateEdit.setText("100.00");
					}
				}
				previousText = text;
			}
			@Override
			public void afterTextChanged(Editable s) {
				// 在这里再将更新标志设置为 false，避免用户输入时引起递归
				isPriceTextUpdating = false;
			}
		});

		discountRateEdit.addTextChangedListener(ProductUtils.moneyTextWatcher(discountRateEdit, "折扣率", 2));
		discountRateEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				// Text with more than three digits after the point, such as 85.1234, is put back
				// to the previous text and the watcher returns.
				if ((s.toString().contains(".") && (s.length() - s.toString().indexOf(".") - 1) > 3))
				{
					discountRateEdit.setText(previousText);
					discountRateEdit.setSelection(start);
					return;
				}
				if(!isRateTextUpdating) {
					isRateTextUpdating = true;
					if (StringUtil.isStringNotEmpty(text)) {
						String price = priceEdit.getText().toString();
						// Discounted price is rate × price / 100; for example rate 80 on a price
						// of 50 gives 40.
						double priceDou = DoubleUtil.div( DoubleUtil.mul(text, price), 100);
						String price1 = DoubleUtil.getPriceStr(priceDou, UserLoginInfo.getInstances().getPriceDecimalDigits());
						try {
							product.put("DiscountRate", text);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Skipped while the discounted-price field has focus, so the value the
						// user is typing there is not overwritten.
						if(getWindow().getCurrentFocus() != discountPriceEdit) {
							discountPriceEdit.setText(price1);
						}
					}
				}
				previousText = text;
			}
			@Override
			public void afterTextChanged(Editable s) {
				// 在这里再将更新标志设置为 false，避免用户输入时引起递归
				isRateTextUpdating = false;
			}
		});

		priceEdit.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				if(!isRatioTextUpdating) {
					isRatioTextUpdating = true;
					if (StringUtil.isStringNotEmpty(text)) {
						String discountRate = discountRateEdit.getText().toString();
						// Uses the current rate text; for example a new price of 60 at rate 90
						// gives a discounted price of 54.
						double priceDou = DoubleUtil.div(DoubleUtil.mul(discountRate, text),100);
						String price = DoubleUtil.getPriceStr(priceDou, UserLoginInfo.getInstances().getPriceDecimalDigits());
						if(getWindow().getCurrentFocus() != discountPriceEdit) {
							discountPriceEdit.setText(price);
						}
					}
				}
				previousText = text;
			}
			@Override
			public void afterTextChanged(Editable s) {
				// 在这里再将更新标志设置为 false，避免用户输入时引起递归
				isRatioTextUpdating = false;
			}
		});

	}
}
