package com.obbedor.wise.seller.activity.goods.sale;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ResizeRelativeLayout;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements OnClickListener {

	private TitleBarView titleBarView;
	private DropDownView warehouseView;
	private DropDownView accountView;
	private FormCanEditSaleSpinner clientSpinner;
	private FormEditText amountEdit;
	private FormEditText otherAmtText;
	private FormEditText clientEdit;

	private String warehouseId;
	private DropDownView saleUserView;
	private FormEditText billNoText;
	private String productIdStr;
	private String saleMode;

	private String saleId;
	JSONObject saleJson;

	private String accountType;

	Handler handler;

	Timer timer;

	private boolean isWholesale;
	boolean isISListenerSet;

	private String discountKeyPrefix;
	
	private String currentUserId;
	
	private boolean isSendEnabled;
	
	private boolean isDiscountRate;
	private boolean isModified;

	private boolean isClientChanged;

	AutoCompleteTextView clientAutoComplete;

	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

	private String remark;

	SaleAndStorageBusiness saleBusiness;
	CommonBusiness commonBusiness;

	String branchId;

	private void initViews(){
		// listData is static and shared by every instance, so it is cleared here to keep rows from
		// an earlier screen out of this one.
		listData.clear();
		// Reset so a deposit from an earlier order conversion is not deducted again; it only
		// becomes non-zero in the SaleOrderId branch below.
		deductDepositAmt = 0.0;
		if(getIntent().hasExtra("SaleDetail"))
		{
			try {
				JSONObject saleDetail = new JSONObject(getIntent().getStringExtra("SaleDetail"));
				// If SaleDetail cannot be parsed or has no ClientName, clientName keeps its
				// previous value.
				clientName = saleDetail.getString("ClientName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(getIntent().hasExtra("SaleId"))
			saleId = getIntent().getStringExtra("SaleId");

		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				isModified = true;
				saveService();

			}
		}, "保存");

		// The save button is registered but starts hidden.
		titleBarView.setBtnRightFirst(false); 

		titleBarView.setBtnLeftOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				confirmExit(false);
			}
		});

		clientEdit = (FormEditText)findViewById(R.id.sale_shouldPayAmt);
		amountEdit = (FormEditText)findViewById(R.id.realPayAmt); 
		amountEdit.setOnFocusChangeListener( new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Set only once the field has really gained focus, so programmatic setText
					// calls before that do not count as a manual edit.
					isRealPayFocused = true;
				}
			}
		});
		warehouseView = (DropDownView)findViewById(R.id.warehouse);
		warehouseView.setOnClickListener(this);
		accountView = (DropDownView)findViewById(R.id.account);
		accountView.setOnClickListener(this);
		saleUserView = (DropDownView)findViewById(R.id.saleUser);
		saleUserView.setOnClickListener(this);
		clientSpinner.setOnClickListener(this);
		
		((LinearLayout)findViewById(R.id.code_btn)).setOnClickListener(this);;
		((LinearLayout)findViewById(R.id.product_model_btn)).setOnClickListener(this);;

		billNoText = (FormEditText)findViewById(R.id.BillNo);
		((LinearLayout)findViewById(R.id.add_product)).setOnClickListener(this);
		otherAmtText = (FormEditText)findViewById(R.id.otherAmt);
		otherAmtText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				calculate();
			} 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});	

		amountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshDebtInfo();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(isRealPayFocused){
					// isRealPayEdited becomes true only after the user has focused the real-pay
					// field.
					isRealPayEdited = true;
				}
			}
		});
		final FormEditText discountRateEdit = (FormEditText)findViewById(R.id.discountRate);
		discountRateEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Validation and recalculation run only while isDiscountUpdating is set; otherwise
				// text changes are ignored.
				if(isDiscountUpdating){
					double discountEditRate = StringUtil.strToDouble(discountRateEdit.getText());
					if(isDiscountRate){
						// A rate outside 0–100 is replaced with 100 and the method returns early.
						// The setText call re-enters this watcher with a valid value, which then
						// recalculates.
						if(discountEditRate>100 || discountEditRate<0){
							discountRateEdit.setText("100");
							return;
						}
					}else{
						// In amount mode the discount may not exceed the total parsed from
						// productIdStr, e.g. total 50.00 and discount 60 resets to 0.00.
						if(discountEditRate>StringUtil.strToDouble(productIdStr) || discountEditRate<0){
							discountRateEdit.setText("0.00");
							showToastMessage("折扣额不能大于合计金额");
							return;
						}
					}
					calculate();
					updateRateAmount();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// isDiscountEditing is true only between beforeTextChanged and afterTextChanged of
				// this field.
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				isDiscountEditing = false;
			}
		});
		initField();
		String userName = UserLoginInfo.getInstances().getUserName();
		if(2!=BusiUtil.getProductType())
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName+"（员工）");
		else
			saleUserView.setText(UserLoginInfo.getInstances().getUserId(), userName);

		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);

		clientAutoComplete = clientSpinner.getValueView();
		clientAutoComplete.setFocusable(false);
		clientAutoComplete.setFocusableInTouchMode(false);
		clientAutoComplete.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isClientChanged = true;
			}
		});

		clientAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The overdue query runs only when the client field loses focus after its text
				// changed, and only for a non-empty name.
				if(!hasFocus && isClientChanged){
					isClientChanged=false;
					String clientStr = clientSpinner.getText();
					if(StringUtil.isStringNotEmpty(clientStr)){
						try {
							commonBusiness.queryIsOverdueByClientName(clientStr);
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		clientAutoComplete.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Product type 2 does not require a warehouse before choosing a client.
				if(StringUtil.isStringEmpty(warehouseId)
						&& BusiUtil.getProductType()!= 2)
				{
					Toast toast = Toast.makeText(baseContext, "请先选择出库仓库", Toast.LENGTH_LONG);
					// A non-null Toast always passes instanceof, so the toast is always shown
					// through VdsAgent.
					if(!(toast instanceof Toast))
						toast.show();
					else VdsAgent.showToast(toast);
				}
			}
		});
		clientAutoComplete.setOnItemClickListener(new OnItemClickListener(){
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
				Object item = arg0.getItemAtPosition(arg2);
				try {
					String clientName = ((JSONObject)item).getString("ClientName");
					clientAutoComplete.setText(clientName);
					// Puts the caret at the end of the chosen client name.
					Selection.setSelection(clientAutoComplete.getText(), clientName.length());
					String linkMen = BusiUtil.getValue((JSONObject)item, "ClientLink");
					String linkTel = BusiUtil.getValue((JSONObject)item, "ClientTel");
					String sendAddress = BusiUtil.getValue((JSONObject)item, "ReceAddress");
					FormEditText linkMenEt = (FormEditText)findViewById(R.id.link_man);
					FormEditText linkTelEt = (FormEditText)findViewById(R.id.link_tel);
					FormRemarkEditText sendAddressEt = (FormRemarkEditText)findViewById(R.id.send_address);
					sendAddressEt.setMaxLength(100);
					linkMenEt.setText(linkMen);
					linkTelEt.setText(linkTel);
					sendAddressEt.setText(sendAddress);
					AndroidUtil.hideSoftInput(baseAct, clientAutoComplete);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		FormRemarkEditText sendAddressEditText = (FormRemarkEditText)findViewById(R.id.send_address);
		sendAddressEditText.setMaxLength(100);
		// A SaleId means copying an existing sale, a SaleOrderId means converting an order, and
		// neither means a blank new sale.
		if(StringUtil.isStringNotEmpty(saleId)){
			titleBarView.setTitle("复制新增销售");
			if(getIntent().hasExtra("SaleDetail")){
				String saleDetail = getIntent().getStringExtra("SaleDetail");
				if(StringUtil.isStringNotEmpty(saleDetail)){
					try {
						saleJson = new JSONObject(saleDetail);
						initFormData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if(getIntent().hasExtra("SaleOrderId")){
				saleOrderId = getIntent().getStringExtra("SaleOrderId");  //销售订单单号
				if(getIntent().hasExtra("RestDeposit")){
					deductDepositAmt = getIntent().getDoubleExtra("RestDeposit",0); //客户订金剩余
					if(deductDepositAmt > 0){
						final FormEditText text = (FormEditText)findViewById(R.id.fet_deductDeposit);
						text.setVisibility(View.VISIBLE);
						text.setText(StringUtil.doubleToString(deductDepositAmt));

						text.addOnTextChangeListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								double amt = StringUtil.strToDouble(s.toString());
								// The deduction is capped at the remaining deposit. The setText
								// call re-enters this watcher with the capped value.
								if(amt > deductDepositAmt){
									text.setText(StringUtil.doubleToString(deductDepositAmt));
									AndroidUtil.showToastMessage(baseContext,"扣除订金不能大于原单剩余订金！", 1);
								}
								else {
									refreshDebtInfo();
									// For account types "1" and "2", real pay follows total minus
									// deduction and is floored at zero. For example, total 80 and
									// deduction 100 gives real pay 0.00, and the deduction is cut
									// back to 80.
									if ("1".equals(accountType) || "2".equals(accountType)) {
										double deduct = StringUtil.strToDouble(text.getText());
										double realSale = StringUtil.strToDouble(clientEdit.getText());
										double amt123 = realSale - deduct;
										if(amt123 >= 0){
											amountEdit.setText(StringUtil.doubleToString(amt123));
										}else{
											amountEdit.setText("0.00");
											text.setText(StringUtil.doubleToString(deduct + amt123));
										}
									}
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});
					}
				}
				titleBarView.setTitle("新增订单转销售");
				// Order conversions take their products from the order, so adding products is
				// hidden.
				findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
				if(getIntent().hasExtra("SaleDetail")){
					String saleOrderDetail = getIntent().getStringExtra("SaleDetail");
					if(StringUtil.isStringNotEmpty(saleOrderDetail)){
						try {
							saleJson = new JSONObject(saleOrderDetail);
							initOrderFormData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				((DropDownView)findViewById(R.id.saleDate)).setText(CommonUtil.getNowTimeStr());
			}else{
				titleBarView.setTitle("新增销售");
				try {
					// Product type 1 with a CustomId loads defaults for the branch passed in the
					// intent, not the login branch.
					if(BusiUtil.getProductType() == 1 && getIntent().hasExtra("CustomId")){
						saleBusiness.querySystemAllDefault(getIntent().getStringExtra("BranchId"));
					}else{
						saleBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Preference keys are per user and account set. If hashing throws, the unhashed
				// userId+sobId string is used as the key.
				currentUserId = UserLoginInfo.getInstances().getUserId()+UserLoginInfo.getInstances().getSobId();
				try {
					currentUserId = MD5.md5(currentUserId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				//加载默认售价模式
				SharedPreferences prfs = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				// The stored sale mode is applied only if one was saved; otherwise isWholesale and
				// the icon keep their defaults.
				if(prfs.contains(saleMode+currentUserId)){
					isWholesale = prfs.getBoolean(saleMode+currentUserId, true);
					ImageView saleImg = (ImageView)findViewById(R.id.sale_type_img);
					if(isWholesale)
						saleImg.setImageResource(R.drawable.icon_sale_type_sale);
					else
						saleImg.setImageResource(R.drawable.icon_sale_type_pf);
				}

				//加载默认折扣方式
				SharedPreferences prfs2 = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				FormEditText discountRateEt = (FormEditText)findViewById(R.id.discountRate);
				// The discount-mode key also includes branchId, so each branch remembers its own
				// mode.
				if(prfs2.contains(discountKeyPrefix+currentUserId+branchId)){
					isDiscountRate = prfs2.getBoolean(discountKeyPrefix+currentUserId+branchId, true);
					ImageView saleImg = (ImageView)findViewById(R.id.discount_type_img);
					if(isDiscountRate){
						saleImg.setImageResource(R.drawable.icon_discount_rate);
						discountRateEt.setLabel("折扣率（%）");
						// Switching the mode also resets the field to its neutral value: 100% for
						// a rate, 0.00 for an amount.
						discountRateEt.setText("100");
					}else{
						saleImg.setImageResource(R.drawable.icon_discount_amt);
						discountRateEt.setLabel("折扣额（元）");
						discountRateEt.setText("0.00");
					}
				}

				//加载是否开启送货
				SharedPreferences prfs3 = getSharedPreferences(APPConstants.SharedPreferences_URL, MODE_PRIVATE);
				if(prfs3.contains("IsOpenSendKey"+currentUserId)){
					// Delivery stays off unless it was saved as on.
					isSendEnabled = prfs3.getBoolean("IsOpenSendKey"+currentUserId, false);
				}
				ImageView sendImage = (ImageView)findViewById(R.id.send_image);
				if(isSendEnabled){
					sendImage.setImageResource(R.drawable.able);
					findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
					((DropDownView)findViewById(R.id.send_date)).setText(CommonUtil.getNowDateStr());
				}else{
					sendImage.setImageResource(R.drawable.unable);
					findViewById(R.id.send_info_ll).setVisibility(View.GONE);
					findViewById(R.id.send_address_ll).setVisibility(View.GONE);
				}
			}	
		}
		findViewById(R.id.send_image).setOnClickListener(this);	
		sendAddressEditText.setTextHint("填写送货地址");
		sendAddressEditText.setMinLines(3);
		loadDefaultPrintDevice();
		// Moves initial focus to a placeholder view so no input field, including real pay, is
		// focused when the screen opens.
		findViewById(R.id.et_empty).requestFocus();
		// Runs after the form data above is loaded so the totals reflect it.
		calculateMoney();

		initKeyboardLayout();
	}

	/**
	 * Gives the resizing layout the product rows. The amount, deposit and real-pay views are
	 * listed to stay visible when the keyboard resizes the layout, and the button bar is the view
	 * to hide.
	 */
	private void initKeyboardLayout() {
		ResizeRelativeLayout rrl = (ResizeRelativeLayout) findViewById(R.id.rl_main);
		rrl.setListData(listData);
		List<View> viewList = new ArrayList<>();
		viewList.add(findViewById(R.id.txt_shouldPayAmt));
		viewList.add(findViewById(R.id.fet_deductDeposit));
		viewList.add(findViewById(R.id.realPayAmt));
		rrl.setDoNotHideViewList(viewList);
		rrl.setViewNeedToHide(findViewById(R.id.llBtn));
	}

	//刷新欠款信息
	private void refreshDebtInfo(){
		double curreDept = 0;
		double totalAmt = StringUtil.strToDouble(clientEdit.getText());
		double deduct = StringUtil.strToDouble(((FormEditText)findViewById(R.id.fet_deductDeposit)).getText());
    	double realSale = StringUtil.strToDouble(amountEdit.getText());
    	TextView txt_debt_this_time = (TextView)findViewById(R.id.debt_this_time);
    	TextView txt_debt_history = (TextView)findViewById(R.id.debt_history);
    	// Debt this time is total minus real pay minus deposit deduction. For example, 100 - 60 -
    	// 10 = 30, and with a historyDebt of 50 the history line shows 80.
    	curreDept = totalAmt - realSale - deduct;
    	// A null or empty historyDebt is passed to strToDouble as is.
    	double debtHistory = StringUtil.strToDouble(historyDebt)+curreDept;
		txt_debt_this_time.setText(StringUtil.parseMoneyView(curreDept + "", MoneyDecimalDigits));
		txt_debt_history.setText(StringUtil.parseMoneyView(debtHistory+"", MoneyDecimalDigits));
	}


	private boolean isDiscountEditing;
	private boolean isDiscountUpdating;
	
	private String saleOrderId;
	private boolean isRealPayFocused; //实收框是否已经获取过焦点
	private boolean isRealPayEdited;  //实收是否已经手动修改过
	private String clientName;
	private double deductDepositAmt;//需要扣除的订金
	String historyDebt;//历史欠款

	boolean isAccountPeriodQueried;
}
