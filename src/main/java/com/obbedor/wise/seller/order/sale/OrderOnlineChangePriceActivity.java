/*
 * Lets the seller change the unit prices of an online order's lines and submit them. The lines
 * arrive as a JSON string extra, and each line gets an inflated row whose edit fields write
 * straight back into that line's JSONObject in productList. That shared list is what both the
 * running total and the submitted payload are built from. When discount mode is on, three fields
 * per row (sale price, discount rate, discounted price) keep each other in step through text
 * watchers guarded by shared flags. A price picker can fill a field through
 * startActivityForResult, and a shake of the device opens the help page.
 */
package com.obbedor.wise.seller.order.sale;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.obbedor.wise.seller.order.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线订货改价页
 */
public class OrderOnlineChangePriceActivity extends BaseActivity {

	private TitleBarView titleBar;
	private TextView productTotalView;
	private LinearLayout productListLayout;
	private EditView otherFeeView;

	/**
	 * Parsed from the ProductList extra; rows mutate these objects in place, so SalePrice,
	 * DiscountPrice, DiscountRate, PriceType and SaleAmt here hold the current edits.
	 */
	private JSONArray productList;
	private String orderNo,contactName,clientRank;
	/**
	 * Set by a row's price-select click to the field that should receive the picked price,
	 * together with selectedIndex for the line; both are read back in onActivityResult for request
	 * 101.
	 */
	private EditText selectedPriceEdit;
	private int selectedIndex;

	/**
	 * Receives messages from the sensor listener built in onCreate; what 10 is handled as a shake
	 * and opens help only when no help page is already open.
	 */
	Handler messageHandler =new Handler() {


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 10: // 摇一摇
					if(!BaseActivity.IsOpenHelpPage)
						shakeAction();
					break;
			}


		}

	};

	private void initPage() {
		setupTitleBar();
		loadProducts();
	}

	private void loadProducts() {
		contactName = getIntent().getStringExtra("ContactName");
		clientRank = getIntent().getStringExtra("ClientRank");
		orderNo = getIntent().getStringExtra("OrderNo");
		// Discount mode for the rows comes from the caller's extra here, while submitChangePrice
		// checks the login-level setting instead.
		isOpenDiscount=getIntent().getBooleanExtra("IsOpenSaleDetailDiscount",false);
		try {
			productList = new JSONArray(getIntent().getStringExtra("ProductList"));
			for (int i = 0; i < productList.length(); i++) {
				JSONObject pj = productList.getJSONObject(i);
				final String productId = pj.getString("ProductId");
				final String productUnit = pj.getString("ProductUnit");
				final int index = i;
				View itemview = getLayoutInflater().inflate(R.layout.item_order_online_sale_change_price, null);
				TextView tv = (TextView)itemview.findViewById(R.id.product_name);
				tv.setText(ProductUtils.getProductNameWithSpecificationProperty(pj));
				tv = (TextView)itemview.findViewById(R.id.tv_count);
				tv.setText(String.format("%s%s", pj.getString("SaleCount"), pj.getString("ProductUnitName")));
				tv = (TextView)itemview.findViewById(R.id.tv_label);
				ProductUtils.setLabelDataToView(tv, pj.getString("ProductLabel"));

				// Swapping before the edit is filled means the sale price field shows what came in
				// as DiscountPrice, e.g. SalePrice 8 and DiscountPrice 10 become SalePrice 10 and
				// DiscountPrice 8.
				swapDiscountAndSalePrice(pj);

				final EditText priceEdit = (EditText)itemview.findViewById(R.id.price);
				// Text is set before any watcher is attached, so filling the row neither writes
				// back to the JSON nor refreshes the total.
				priceEdit.setText(StringUtil.parseMoneyEdit(pj.getString("SalePrice"), MoneyDecimalDigits));
				priceEdit.addTextChangedListener(ProductUtils.moneyTextWatcher(priceEdit, "单价"));
				final JSONObject item = pj;
				priceEdit.addTextChangedListener(new TextWatcher(){
					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						try {
							// Only numeric text (zero allowed) or empty text is stored; other text
							// leaves the previous SalePrice in the JSON, while an empty value is
							// stored and later blocks submission.
							if(StringUtil.isInputNumberAllowZero(s.toString()) || StringUtil.isStringEmpty(s.toString()))
							{
								item.put("SalePrice", s.toString());
								refreshTotalAmount();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				// A floor of 0 or less disables the check; leaving the field below the floor only
				// shows a warning and does not change or block the price.
				final double lowerPrice = StringUtil.strToDouble(BusiUtil.getValue(pj, "LowerPrice"));
				priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus && lowerPrice>0) {
							try{
								double priceTemp = StringUtil.strToDouble(item.getString("SalePrice"));
								if(priceTemp<lowerPrice)
									showToastMessage("当前售价低于最低售价");
							}catch (JSONException jsonEx)
							{
								jsonEx.printStackTrace();
							}
						}
					}
				});
				final EditText  discountRate=(EditText) itemview.findViewById(R.id.et_discount_rate);
				final EditText discountPrice=(EditText) itemview.findViewById(R.id.et_discount_price);

				// Rows with a stored DiscountRate reuse that rate and discounted price; otherwise
				// the rate starts at 100 percent and the discounted price equals the shown sale
				// price, which is also written to the JSON so refreshTotalAmount can read
				// DiscountPrice.
				if (isOpenDiscount) {
					if (pj.has("DiscountRate")) {
						bindDiscountFields(itemview, discountRate, priceEdit, discountPrice, pj.getString("DiscountRate"), pj.getString("DiscountPrice"), pj);
					}else{
						pj.put("DiscountPrice", priceEdit.getText().toString());
						bindDiscountFields(itemview, discountRate, priceEdit, discountPrice, StringUtil.doubleToString(fullDiscountRate), priceEdit.getText().toString(), pj);
					}
				}

				ImageView extraIcon = (ImageView)itemview.findViewById(R.id.iv_extra);
				CrossImageView iv = (CrossImageView)itemview.findViewById(R.id.miv_package);
				// Package lines get neither the price-select button nor the discount-more button,
				// so their price can only be typed.
				if(pj.has("PackageDetail")){ //如果有组合明细
					itemview.findViewById(R.id.btn).setVisibility(View.GONE);
					extraIcon.setImageResource(R.drawable.order_product_tc);
					extraIcon.setVisibility(View.VISIBLE);
					JSONArray array = pj.getJSONArray("PackageDetail"); //组合明细
					iv.setImages(array);
					itemview.findViewById(R.id.ib_discount_more).setVisibility(View.GONE);
				} else {
					if(pj.has("Ext3") && pj.getString("Ext3").equals("1")){ //如果是特价商品
						extraIcon.setImageResource(R.drawable.order_product_tj);
						extraIcon.setVisibility(View.VISIBLE);
					}
					iv.setSingleImage(pj.getString("ProductImg"));
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						@Instrumented
                        public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// The plain button targets the sale price field and the discount-more
							// button targets the discounted price field.
							selectedIndex = index;
							if (v.getId() == R.id.btn) {
								selectedPriceEdit = priceEdit;
							}else{
								selectedPriceEdit = discountPrice;
							}
							Intent intent = new Intent();
							intent.setAction(WiseActions.PriceSelect_Action);
							intent.putExtra("Type","1"); // 封装报价传输数据
							intent.putExtra("ContactName", contactName);
							intent.putExtra("BranchId", UserLoginInfo.getInstances().getBranchId());
							intent.putExtra("ProductUnit", productUnit);
							intent.putExtra("ProductId", productId);
 							intent.putExtra("SeletcedId", BusiUtil.getValue(item, "PriceType"));
 							intent.putExtra("ClientRank", clientRank);
							intent.putExtra("IsOrder", true);
							if(BusiUtil.getValue(item, "Ext3").equals("1")){ //如果是特价商品
								intent.putExtra("ShowTJ", true); //售价带出特价开关
							}
							// Request code 101 is matched in onActivityResult.
							startActivityForResult(intent, 101);
						}
					};
					itemview.findViewById(R.id.btn).setOnClickListener(listener);

					itemview.findViewById(R.id.ib_discount_more).setOnClickListener(listener);
				}
				productListLayout.addView(itemview);
			}
			// Computes every line's SaleAmt and the first total once all rows exist, since no
			// watcher has fired yet.
			refreshTotalAmount();
			otherFeeView.setText(getIntent().getStringExtra("OtherFee"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否开启折扣设置
	 */
	private boolean isOpenDiscount=false;
	/**
	 * 默认折扣率（百分比）
	 */
	private double fullDiscountRate = 100;

	/**
	 * 将优惠前单价（参照物）与优惠后单价（实际售价）交换
	 */
	private void swapDiscountAndSalePrice(JSONObject pj){
		if (pj.has("DiscountPrice")){
			try {
				String discountPrice=pj.getString("DiscountPrice");
				pj.put("DiscountPrice",pj.getString("SalePrice"));
				pj.put("SalePrice",discountPrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**刷新总金额
	 * 开启折扣 ： 折后单价*数量
	 * 关闭折扣 ：售价*数量
	 */
	private double productTotal = 0;
	/**
	 * Uses DiscountPrice when discount mode is on and SalePrice otherwise, stores each line's
	 * SaleAmt back into its JSON and sums them; e.g. SaleCount 3 at price 2.5 gives SaleAmt 7.5.
	 * The total is formatted with the login's price decimal digits, and a line lacking the price
	 * key being read throws.
	 */
	private void refreshTotalAmount() throws JSONException{
		productTotal = 0;
		for (int i = 0; i < productList.length(); i++) {
			JSONObject obj = productList.getJSONObject(i);
			double realPrice=StringUtil.strToDouble(obj.getString(isOpenDiscount?"DiscountPrice":"SalePrice"));//折后单价 OR 售价
			double productAmt = StringUtil.mul(obj.getDouble("SaleCount"), realPrice);
			obj.put("SaleAmt", productAmt);
			productTotal = StringUtil.add(productAmt, productTotal);
		}

		String value = DoubleUtil.getPriceStr(productTotal,UserLoginInfo.getInstances().getPriceDecimalDigits());
		productTotalView.setText(StringUtil.parseMoneyView(value,
				UserLoginInfo.getInstances().getPriceDecimalDigits()));
	}

	private void setupTitleBar() {
		titleBar.setTitle("订单改价");
		titleBar.setBtnRightFour("完成",new View.OnClickListener() {
			@Override
			@Instrumented
            public void onClick(View v) {
				VdsAgent.onClick(this, v);
				submitChangePrice();
			}
		}, "完成");
	}

	/**修改订单单价
	 *
	 */
	private void submitChangePrice() {
		// Each line's payload carries Id, SalePrice, the SaleAmt last computed by
		// refreshTotalAmount, PriceType, the discount fields when present, and ProductType 1 for
		// lines with a PTId or 2 otherwise.
		String saleId = getIntent().getStringExtra("SaleId");
		double otherFee = StringUtil.doubleStrToDouble(otherFeeView.getText());
		double saleAmt = productTotal;
		JSONArray array = new JSONArray();
		for (int j = 0; j < productList.length(); j++) {
			JSONObject json = new JSONObject();
			try {
				JSONObject pj = productList.getJSONObject(j);
				String priceV = pj.getString("SalePrice");
				// A single empty unit price aborts the whole submission before any request is
				// sent.
				if(StringUtil.isStringEmpty(priceV))
				{
					showToastMessage("请输入单价");
					return;
				}
				// When this setting is off, the discount keys are removed from the shared line
				// JSON itself, not only left out of the payload.
				boolean IsOpenSaleDetailDiscount = UserLoginInfo.getInstances().getIsOpenSaleDetailDiscount(); //单据折扣是否启用
				if(IsOpenSaleDetailDiscount) {
					if (pj.has("DiscountRate")) { //当前单据设置了折扣
						JSONArray jsonChecks = new JSONArray();
						String rate = BusiUtil.getValue(pj, "DiscountRate");
						// Both the rate and the discounted price are required; a failed check is
						// shown in an alert and stops the submission.
						jsonChecks.put(new JSONObject().put(Validator.Param_Tip, "折扣率")
								.put(Validator.Param_MustInput, true).put(Validator.Param_Value, rate)
								.put(Validator.Param_Type, 4));
						String discountPrice = BusiUtil.getValue(pj, "DiscountPrice");
						jsonChecks.put(new JSONObject().put(Validator.Param_Tip, "折后单价")
								.put(Validator.Param_MustInput, true).put(Validator.Param_Value, discountPrice)
								.put(Validator.Param_Type, 4));
						JSONObject obj = Validator.validatorData(jsonChecks);
						if (!obj.getBoolean(Validator.Param_CanExecute)) {
							alert(obj.getString(Validator.Param_ErrorMsg));
							return;
						}
					}
				}else{
					pj.remove("DiscountRate");
					pj.remove("DiscountPrice");
				}
				json.put("Id", pj.getString("Id"));
				json.put("SalePrice", priceV);
				json.put("SaleAmt", pj.getDouble("SaleAmt"));
				json.put("PriceType", BusiUtil.getValue(pj, "PriceType"));
				if(pj.has("DiscountRate")){
					json.put("DiscountRate", BusiUtil.getValue(pj, "DiscountRate"));
					json.put("DiscountPrice", BusiUtil.getValue(pj, "DiscountPrice"));
				}
				if(StringUtil.isStringNotEmpty(BusiUtil.getValue(pj, "PTId"))){ //组合
					json.put("ProductType", 1); //组合
				}else{
					json.put("ProductType", 2); //商品
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		// Other fee may be negative; e.g. product total 50 with other fee -60 gives -10, which is
		// rejected without sending.
		saleAmt = saleAmt + otherFee;
		if(saleAmt < 0){
			showToastMessage("总计金额必须大于等于0");
		}else{
			// The server reply comes back through handle.
			saleAndstorageBusiness.changePrice(orderNo, saleId, array, otherFee, productTotal, saleAmt);
		}

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with messageHandler so shake events reach shakeAction; the listener is registered
		// in onResume.
		sensorEventListener = new JoyinWiseSensorEventListener(messageHandler);
		setContentView(R.layout.activity_order_online_change_price);
		titleBar = (TitleBarView)findViewById(R.id.title);
		productTotalView = (TextView)findViewById(R.id.tv_product_total_value);
		productListLayout = (LinearLayout)findViewById(R.id.ll_product_list);
		otherFeeView = (EditView)findViewById(R.id.ev_other_fee);
		// Views must be looked up before initPage, since loading the rows writes into
		// productListLayout, productTotalView and otherFeeView.
		initPage();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 && data != null) { //价格选择
			try {
				JSONObject jo = productList.getJSONObject(selectedIndex);
				// PriceType records which price was picked and is sent with the line on submit.
				jo.put("PriceType", data.getStringExtra("SeletcedId"));
				// Focusing the target field first makes the cross-field watchers skip writing back
				// into it while the picked price spreads to the other discount fields.
				selectedPriceEdit.requestFocus();
				selectedPriceEdit.setText(data.getStringExtra("Price"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a successful ACT_CHANGE_PRICE reply closes the page with result code 1; an unsuccessful
	 * reply is shown in a dialog and the page stays open.
	 */
	@Override
    public void handle(Object returnData, MessageType messageType) {
		try {
			if(returnData instanceof BusinessData)
			{
				BusinessData bd = (BusinessData)returnData;
				if(bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if("ACT_CHANGE_PRICE".equals(bd.getActionName())){
						showToastMessage(bd.getData().getString(BusinessData.RP_Message));
						setResult(1);
						finish();
					}
				}else{
					sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message),MessageType.SHOW_DIALOG);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shakes are detected only between onResume and onStop, where the listener is removed
		// again.
		if (sensorManager != null) {// 注册监听器
			sensorManager.registerListener(sensorEventListener, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率

		}
	};

	@Override
    protected void onStop() {
		super.onStop();

		if (sensorManager != null) {// 取消监听器
			sensorManager.unregisterListener(sensorEventListener);
		}


	}

	public void shakeAction()
	{
		Intent intent = new Intent();
		intent.setClass(baseContext, HelpPageActivity.class);
		intent.putExtra("ModuleId", HelpCenterModuleIdConstantForOrderPlus.Online_ModPrice);
		startActivity(intent);
	}

	/**
	 * 绑定  折扣处理事件
	 * @param  discountPrice 折扣后单价
	 * @param  basePrice 售价（单价或改后单价）
	 * @param  discountRate 折扣率
	 */
	private boolean rateUpdating = false;
	/**
	 * These flags are instance fields shared by every row's watchers; each is set at the start of
	 * its watcher's onTextChanged and cleared in afterTextChanged, so a chain of setText calls
	 * that returns to a field whose watcher is still running skips that watcher's update.
	 */
	private boolean basePriceUpdating = false;
	private boolean discountPriceUpdating = false;
	/**
	 * Shows the rate and discounted-price inputs, hides the price-select button and fills both
	 * fields before attaching watchers. It then links the three fields: the discounted price sets
	 * the rate, the rate sets the discounted price, and the sale price sets the discounted price
	 * from the current rate.
	 */
	private void bindDiscountFields(View itemView,final EditText discountRate,final EditText basePrice,
									final EditText discountPrice,String rate,String dPrice, final JSONObject item) {

		itemView.findViewById(R.id.include_discount_rate).setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.include_discount_price).setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.btn).setVisibility(View.GONE);

		// The rate is shown with 2 decimals and the discounted price with the login's price
		// decimal digits.
		discountRate.setText(StringUtil.parseMoneyEdit(rate,2));
		//折后单价赋值
		discountPrice.setText(StringUtil.parseMoneyEdit(dPrice,UserLoginInfo.getInstances().getPriceDecimalDigits()));
		/**
		 * 折后单价变动监听；
		 */
		discountPrice.addTextChangedListener(ProductUtils.moneyTextWatcher(discountPrice, "折后单价"));
		discountPrice.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String text = s.toString();

				if (!discountPriceUpdating)
				{
					discountPriceUpdating = true;

					if (StringUtil.isStringNotEmpty(text)) {
						String basePriceText =basePrice.getText().toString();
						if(StringUtil.isNotZero(basePriceText)){

							// Rate is discounted price over base times 100, e.g. base 20 and
							// discounted 15 give 75; it is computed only for a non-zero base, so a
							// zero base leaves the JSON and the total unchanged.
							String rateText=DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(text,basePriceText),100),UserLoginInfo.getInstances().getPriceDecimalDigits());
							try {
								//改价且重新计算金额
								item.put("DiscountPrice",text);
								refreshTotalAmount();

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The rate field is left alone while the user is editing the sale
							// price or the rate, so their typing is not overwritten.
							if(getWindow().getCurrentFocus()!=basePrice && getWindow().getCurrentFocus()!=discountRate)
								discountRate.setText(rateText);
						}
					}else{
						/**
						 * 折后单价清空，折扣率重置为100
						 */
						try {
							item.put("DiscountPrice",text);
							refreshTotalAmount();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Clearing the discounted price stores an empty DiscountPrice and resets
						// the rate to 100.00.
						discountRate.setText("100.00");
					}

				}
				previousText = text;
			}

			@Override
			public void afterTextChanged(Editable s) {
				discountPriceUpdating = false;
			}
		});
		/**
		 * 折扣率变动监听；
		 */
		discountRate.addTextChangedListener(ProductUtils.moneyTextWatcher(discountRate, "折扣率",2));
		discountRate.addTextChangedListener(new TextWatcher() {
			String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String text = s.toString();
				//小数超过三位时恢复为上次的值
				if(s.toString().contains(".")){
					// More than three digits after the point restores the previous text, e.g.
					// 12.3456 has four, and the watcher returns before touching the JSON.
					if(s.length()-1-s.toString().indexOf(".") > 3){
						discountRate.setText(previousText);
						discountRate.setSelection(start);
						return;
					}
				}

				if (!rateUpdating) {
					rateUpdating = true;
					if (StringUtil.isStringNotEmpty(text)) {
						String basePriceText =basePrice.getText().toString();
						// Discounted price is rate times base over 100, e.g. rate 80 and base 25
						// give 20. Only the rate is stored here; DiscountPrice and the total
						// change when the discounted-price watcher reacts to the setText below.
						String priceText =DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(text,basePriceText),100),UserLoginInfo.getInstances().getPriceDecimalDigits());

						try {
							//直接改单据tab的值
							item.put("DiscountRate",text);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Skipped while the discounted price itself has focus, so the user's typed
						// value stands.
						if(getWindow().getCurrentFocus()!=discountPrice)
							discountPrice.setText(priceText);
					}

				}
				previousText = text;
			}

			@Override
			public void afterTextChanged(Editable s) {
				rateUpdating = false;
			}
		});

		/**
		 * 售价变动监听；
		 */
		basePrice.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String text = s.toString();
				if (!basePriceUpdating) {
					basePriceUpdating = true;
					if (StringUtil.isStringNotEmpty(text)) {
						String rate = discountRate.getText().toString();
						// The sale price never changes the rate; it recomputes the discounted
						// price as rate times the new base over 100, e.g. rate 90 and base 30 give
						// 27. This watcher is added after the one that stores SalePrice, so
						// SalePrice in the JSON is updated first.
						String price =DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(rate, text),100),UserLoginInfo.getInstances().getPriceDecimalDigits());

						if(getWindow().getCurrentFocus()!=discountPrice)
							discountPrice.setText(price);
					}
				}
				previousText = text;
			}

			@Override
			public void afterTextChanged(Editable s) {
				basePriceUpdating = false;
			}
		});

	}

}
