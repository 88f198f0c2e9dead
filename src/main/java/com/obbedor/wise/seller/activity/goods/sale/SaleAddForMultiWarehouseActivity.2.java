package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obbedor.app.core.common.WiseActions;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售新增界面（支持多仓库）
 */
public class SaleAddForMultiWarehouseActivity extends BaseActivity implements View.OnClickListener
{
	public static List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	
	private DropDownView batchWarehouseView;
	SaleAndStorageBusiness saleAndStorageBusiness;
	CommonBusiness commonBusiness;
	boolean firstSaleFlag;
	boolean accountPeriodQueried;
	String branchId;
	boolean secondSaleFlag;
	AutoCompleteTextView clientInput;
	JSONObject saleData;
	Dialog dialog;
	private String saleTypeKey;
	private String discountTypeKey;
	private boolean isFinishSaveRequested;
	private FormEditText amountInput;
	private FormEditText otherAmtView;
	private FormEditText receiveAmtEdit;
	private DropDownView warehouseDropDown;
	private DropDownView saleUserDropDown;
	private DropDownView accountDropDown;
	private FormCanEditSaleSpinner clientSpinner;
	private TitleBarView titleBar;
	private FormEditText billNoView;
	private String totalAmt;
	private String warehouseId;
	private String accountType;
	private String billUserId;
	private boolean isDiscountRate;
	private boolean isSaleType;
	private String saleId;
	private String pendingSaleId;
	private boolean isClientChanged;
	private String prefKeySuffix;
	private boolean hasSendInfo;
    private String billId;
    private double depositAmt;
	private boolean isAdminSelected;
	private Map<String, Double> curStoreCounts;
	private String detailClientName;
	private boolean isRealPayChanged;
	private boolean isRealPayFocused;
	private boolean isDiscountEditing;
	private boolean isDiscountListening;

    private void initView() {

    	// listData is static and shared. It is emptied here so rows from an earlier screen never
    	// mix into this one.
    	listData.clear();
        depositAmt = 0.0;

        if (getIntent().hasExtra("SaleId"))
        {
    		saleId = getIntent().getStringExtra("SaleId");
    	}	

        if (getIntent().hasExtra("SaleDetail")) {
            String clientName = "";
            try {
                clientName = new JSONObject(getIntent().getStringExtra("SaleDetail")).getString("ClientName");
                detailClientName = clientName;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Set before saveService so the save path knows it was started from the finish
                // button.
                isFinishSaveRequested = true;
                saveService();
            }
        },"保存");

        titleBar.setBtnRightFirst(false);

    	titleBar.setBtnLeftOnClickListener(new View.OnClickListener()
		{
			@Override
			@Instrumented
			public void onClick(View view)
			{
				VdsAgent.onClick(this, view);
				confirmExit(false);
			}
		});

    	amountInput = (FormEditText)findViewById(R.id.sale_shouldPayAmt);
        receiveAmtEdit = (FormEditText)findViewById(R.id.realPayAmt);
        receiveAmtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // isRealPayFocused is never set back to false in this class. After the first
                // focus, every later change to the field counts as changed, including text written
                // by code.
                if(hasFocus)
                    isRealPayFocused = true;
            }
        });
        warehouseDropDown = (DropDownView)findViewById(R.id.warehouse);
    	warehouseDropDown.setOnClickListener(this);

    	accountDropDown = (DropDownView)findViewById(R.id.account);
    	accountDropDown.setOnClickListener(this);
    	saleUserDropDown = (DropDownView)findViewById(R.id.saleUser);
    	saleUserDropDown.setOnClickListener(this);
    	clientSpinner.setOnClickListener(this);
    	LinearLayout code = (LinearLayout)findViewById(R.id.code_btn);
    	code.setOnClickListener(this);
    	LinearLayout scanModel = (LinearLayout)findViewById(R.id.product_model_btn);
    	scanModel.setOnClickListener(this);
    	
    	billNoView = (FormEditText)findViewById(R.id.BillNo);
        LinearLayout addProductBtn = (LinearLayout)findViewById(R.id.add_product);
        addProductBtn.setOnClickListener(this);
        
        otherAmtView = (FormEditText)findViewById(R.id.otherAmt);
        otherAmtView.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				calculate();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			public void afterTextChanged(Editable s){}
		});
        
        receiveAmtEdit.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				refreshDebtView();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			public void afterTextChanged(Editable s)
			{
		         if(isRealPayFocused) {
                    isRealPayChanged = true;
                }
			}
		});

		final FormEditText discountRateView = (FormEditText)findViewById(R.id.discountRate);
		discountRateView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Edits are validated and recalculated only while isDiscountListening is true.
				// Text set while it is false causes no calculation.
				if(isDiscountListening)
				{
					String str = discountRateView.getText();
					double discountRate = StringUtil.strToDouble(str);
					if(isDiscountRate)
					{
						// In rate mode the valid range is 0–100. Entering 120 resets the text to
						// "100", and the return skips calculating with the rejected value.
						if(discountRate > 100||discountRate<0)
						{
							discountRateView.setText("100");
							return;
						}
					}
					else
					{
						// In amount mode the discount must stay between 0 and totalAmt. With
						// totalAmt 50.00, entering 60 resets to 0.00 and shows a toast.
						if(discountRate > StringUtil.strToDouble(totalAmt) || discountRate < 0)
						{
							discountRateView.setText("0.00");
							showToastMessage("折扣额不能大于合计金额");
							return;
						}
					}

					calculate();
					refreshRateAmount();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// isDiscountEditing is true only between the before and after callbacks of one
				// text change.
				isDiscountEditing = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				isDiscountEditing = false;
			}
		});
		initField();
        String userName = UserLoginInfo.getInstances().getUserName();
		// Product type 2 shows the bare user name. Every other type adds the "（员工）" suffix.
		if(2!=BusiUtil.getProductType())
            saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId()
                    ,userName+"（员工）");
        else
            saleUserDropDown.setText(UserLoginInfo.getInstances().getUserId()
                    ,userName);

        findViewById(R.id.show_base_data).setOnClickListener(this);
        findViewById(R.id.discount_type_img).setOnClickListener(this);
        findViewById(R.id.sale_type_img).setOnClickListener(this);
        clientInput = clientSpinner.getValueView();
        // The client field cannot take focus from touch. Clients are chosen through clicks and the
        // suggestion list.
        clientInput.setFocusable(false);
        clientInput.setFocusableInTouchMode(false);
        clientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change marks the client as changed, including the text set when a list item
                // is picked. The overdue check waits until focus leaves.
                isClientChanged = true;
            }
        });
        clientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The flag is cleared before querying, so each change triggers at most one overdue
                // query even if that query fails.
                if (!hasFocus && isClientChanged) {
                    isClientChanged = false;
                    String clientName = clientSpinner.getText();
                    if (StringUtil.isStringNotEmpty(clientName)) {
                        try {
                            commonBusiness.queryIsOverdueByClientName(clientName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        clientInput.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                // This toast only warns, and the click still proceeds. It applies only without
                // multi-warehouse, with no warehouse chosen, and when the product type is not 2.
                if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringEmpty(warehouseId) && BusiUtil.getProductType() != 2) {
                    Toast toast = Toast.makeText(SaleAddForMultiWarehouseActivity.this, "请先选择出库仓库", Toast.LENGTH_LONG);
                    VdsAgent.showToast(toast);
                }
            }
        });
        clientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                JSONObject jo = (JSONObject) parent.getItemAtPosition(position);
                try {
                    String clientName = jo.getString("ClientName");
                    clientInput.setText(clientName);
                    Selection.setSelection(clientInput.getText(),clientName.length());
                    String link = BusiUtil.getValue(jo,"ClientLink");
                    String tel = BusiUtil.getValue(jo,"ClientTel");
                    String address = BusiUtil.getValue(jo,"ReceAddress");

                    FormEditText linkMan = (FormEditText) findViewById(R.id.link_man);
                    FormEditText linkTel = (FormEditText) findViewById(R.id.link_tel);
                    FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
                    // The 100-character limit is applied again before filling the address from a
                    // picked client.
                    sendAddress.setMaxLength(100);

                    //如果有联系人则自带
                    linkMan.setText(link);
                    linkTel.setText(tel);
                    sendAddress.setText(address);
                    
                    AndroidUtil.hideSoftInput(SaleAddForMultiWarehouseActivity.this, clientInput);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        sendAddress.setMaxLength(100);

        // SaleId (copy) wins over SaleOrderId (order to sale). Only when neither is present does
        // the screen act as a plain new sale and load stored defaults.
        if(StringUtil.isStringNotEmpty(saleId))
        {
            titleBar.setTitle("复制新增销售");
            if(getIntent().hasExtra("SaleDetail"))
            {
                String str = getIntent().getStringExtra("SaleDetail");
                if(StringUtil.isStringNotEmpty(str))
                {
                    try {
                        saleData = new JSONObject(str);
                        initFormData();
                        if (!UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePerm(UserLoginInfo.getInstances().getUserId());
                        } else {
                            // Admins check warehouse permissions for the bill's user, billUserId.
                            // Everyone else is checked against their own user id.
                            checkWarehousePerm(billUserId);
                            isAdminSelected = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(getIntent().hasExtra("SaleOrderId"))
        {
            billId = getIntent().getStringExtra("SaleOrderId");

            if(getIntent().hasExtra("RestDeposit")) {
                // The deduction field is shown only when the order still has a remaining deposit
                // above zero.
                depositAmt = getIntent().getDoubleExtra("RestDeposit",0.0);
                if(depositAmt > 0) {

                    final FormEditText text = (FormEditText) findViewById(R.id.fet_deductDeposit);
                    text.setVisibility(View.VISIBLE);
                    text.setText(StringUtil.doubleToString(depositAmt));
                    text.addOnTextChangeListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The deduction is capped at the order's remaining deposit. With
                            // depositAmt 30, typing 40 puts the text back to 30 and shows a toast.
                            if (StringUtil.strToDouble(s.toString()) > depositAmt) {
                                text.setText(StringUtil.doubleToString(depositAmt));
                                AndroidUtil.showToastMessage(SaleAddForMultiWarehouseActivity.this, "扣除订金不能大于原单剩余订金！", Toast.LENGTH_LONG);
                            } else {
                                refreshDebtView();
                                // For accountType "1" or "2" the received amount follows payable
                                // minus deduction. Payable 100 and deduction 30 give received 70.
                                // Payable 20 and deduction 30 give a balance of -10, so received
                                // becomes 0.00 and the deduction is cut back to 30 + (-10) = 20.
                                if ("1".equals(accountType) || "2".equals(accountType)) {
                                    double inputVal = StringUtil.strToDouble(text.getText());
                                    double balance = StringUtil.strToDouble(amountInput.getText()) - inputVal;
                                    if (balance >= 0) { //大于等于0 表面收款已经抵消
                                        receiveAmtEdit.setText(StringUtil.doubleToString(balance));
                                    } else {
                                        receiveAmtEdit.setText("0.00");
                                        text.setText(StringUtil.doubleToString(inputVal + balance));
                                    }
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            }

            titleBar.setTitle("新增订单转销售");
            // In order conversion, products come from the order itself, so adding products is
            // hidden.
            findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
            if(getIntent().hasExtra("SaleDetail"))
            {
                String str = getIntent().getStringExtra("SaleDetail");
                if(StringUtil.isStringNotEmpty(str))
                {
                    try {
                        saleData = new JSONObject(str);
                        // Order matters here. saveOldWarehouseInfo and accumulateWarehouseCount
                        // both read listData, so they only see rows that initOrderFormData has put
                        // there.
                        initOrderFormData();
                        saveOldWarehouseInfo();
                        accumulateWarehouseCount();
                        if (!UserLoginInfo.getInstances().getIsAdmin()) {
                            checkWarehousePerm(UserLoginInfo.getInstances().getUserId());
                        } else {
                            isAdminSelected = true;
                            checkWarehousePerm(billUserId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            DropDownView saleDateView = (DropDownView) findViewById(R.id.saleDate);
            //把当前日期默认为开单日期
            saleDateView.setText(CommonUtil.getNowTimeStr());
        }
        else
        {
            titleBar.setTitle("新增销售");
            try {
                saleAndStorageBusiness.querySystemAllDefault(UserLoginInfo.getInstances().getBranchId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stored form choices are keyed per user and per sob through this hashed suffix. If
            // hashing throws, the raw concatenation is used as the suffix.
            prefKeySuffix = UserLoginInfo.getInstances().getUserId() + UserLoginInfo.getInstances().getSobId();
            try {
                prefKeySuffix = MD5.md5(prefKeySuffix);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences ref = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            // The stored value overrides the default only when the key exists. Otherwise the
            // existing flag and icon stay as they are.
            if(ref.contains(saleTypeKey + prefKeySuffix)){
                isSaleType  = ref.getBoolean(saleTypeKey+prefKeySuffix,true);
                ImageView discount_type_img  = (ImageView) findViewById(R.id.sale_type_img);
                if(isSaleType){
                    discount_type_img.setImageResource(R.drawable.icon_sale_type_sale);
                }else{
                    discount_type_img.setImageResource(R.drawable.icon_sale_type_pf);
                }
            }
            ref = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            final FormEditText discountInput = (FormEditText)findViewById(R.id.discountRate);
            // Switching mode also resets the value to "no discount": 100% as a rate, or 0.00 as an
            // amount.
            if(ref.contains(discountTypeKey + prefKeySuffix)){
                isDiscountRate = ref.getBoolean(discountTypeKey+prefKeySuffix,true);
                ImageView discount_type_img  = (ImageView) findViewById(R.id.discount_type_img);
                if(isDiscountRate){
                    discount_type_img.setImageResource(R.drawable.icon_discount_rate);
                    discountInput.setLabel("折扣率（%）");
                    discountInput.setText("100");
                }else{
                    discount_type_img.setImageResource(R.drawable.icon_discount_amt);
                    discountInput.setLabel("折扣额（元）");
                    discountInput.setText("0.00");
                }
            }
            ref = getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
            // The delivery section stays hidden unless a stored choice turns it on.
            if(ref.contains("IsOpenSendKey" + prefKeySuffix)) {
                hasSendInfo = ref.getBoolean("IsOpenSendKey" + prefKeySuffix, false);
            }
            ImageView ableView = (ImageView) findViewById(R.id.send_image);
            if(hasSendInfo) {
                ableView.setImageResource(R.drawable.able);
                findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
                DropDownView send_date = (DropDownView) findViewById(R.id.send_date);
                send_date.setText(CommonUtil.getNowDateStr());
            } else {
                ableView.setImageResource(R.drawable.unable);
                findViewById(R.id.send_info_ll).setVisibility(View.GONE);
                findViewById(R.id.send_address_ll).setVisibility(View.GONE);
            }
        }
        ImageView ableView = (ImageView) findViewById(R.id.send_image);
        ableView.setOnClickListener(this);

        sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
        sendAddress.setTextHint("填写送货地址");
        sendAddress.setMinLines(3);
        loadDefaultPrintDevice();

        batchWarehouseView = (DropDownView) findViewById(R.id.ddv_warehouse);
        batchWarehouseView.setText("批量修改仓库");

        batchWarehouseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(WiseActions.CommonHasHeadSelect_Action);
                intent.putExtra("ActionType", "1");
                intent.putExtra("SelectedId", "");
                intent.putExtra("ShowSelect", "0");
                // Request code 81 marks the result of the batch warehouse selection.
                startActivityForResult(intent,81);
            }
        });

        // Focus goes to et_empty so that no input field holds it when the screen opens.
        findViewById(R.id.et_empty).requestFocus();

        // Totals are calculated only after every mode above has filled its values.
        calculateMoney();

        initListLayout();
    }

    /**
     * When the main layout resizes, the payable, deposit deduction and received fields stay
     * visible. llBtn is the view it is allowed to hide.
     */
    private void initListLayout() {
        ResizeRelativeLayout rlMain = (ResizeRelativeLayout) findViewById(R.id.rl_main);
        rlMain.setListData(listData);
        List<View> viewList = new ArrayList<>();
        viewList.add(findViewById(R.id.txt_shouldPayAmt));
        viewList.add(findViewById(R.id.fet_deductDeposit));
        viewList.add(findViewById(R.id.realPayAmt));
        rlMain.setDoNotHideViewList(viewList);
        rlMain.setViewNeedToHide(findViewById(R.id.llBtn));
    }

    /**
     * 支持多仓库
     * 计算出每个产品在各仓库的累计值
     */
    private void accumulateWarehouseCount() {

        for(Map<String,Object> resultMap:listData)
        {
                if(resultMap.containsKey("PTId") && resultMap.containsKey("PackageDetail"))
                {
                    // A package row must carry SaleCount and WarehouseId, or toString() throws. A
                    // component whose JSON cannot be read is skipped and the rest still count.
                    double ptCount = StringUtil.strToDouble(resultMap.get("SaleCount").toString());
                    String warehouseId = resultMap.get("WarehouseId").toString();
                    if(!StringUtil.isStringEmpty(warehouseId))
                    {
                        JSONArray packageDetail = (JSONArray) resultMap.get("PackageDetail");
                        for(int j=0;j<packageDetail.length();j++) {
                            try {
                                JSONObject obj = packageDetail.getJSONObject(j);
                                String ProductId = obj.getString("ProductId");
                                double ProductCount = obj.getDouble("PTCount");

                                String key = ProductId + warehouseId;
                                if (curStoreCounts.containsKey(key)) {
                                    curStoreCounts.put(key, StringUtil.add(curStoreCounts.get(key), StringUtil.mul(ptCount, ProductCount)));
                                } else {
                                    curStoreCounts.put(key, StringUtil.mul(ptCount, ProductCount));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                	// A plain row needs ProductId, WarehouseId and SaleCount present. Its
                	// SaleCount is added to the running total as it is.
                	String ProductId = resultMap.get("ProductId").toString();
                	String warehouseId = resultMap.get("WarehouseId").toString();
                	double ProductCount = StringUtil.strToDouble(resultMap.get("SaleCount").toString());
                	if(!StringUtil.isStringEmpty(warehouseId))
                	{
	                	String key = ProductId + warehouseId;
	                	if(curStoreCounts.containsKey(key)) {
							curStoreCounts.put(key, StringUtil.add(curStoreCounts.get(key), ProductCount));
						} else {
							curStoreCounts.put(key, ProductCount);
						}
                	}
                }
        }
    }

	/**
	 * Copies each row's original warehouse, and its NoReturnCount as OldSaleCount, before any
	 * later change. Rows without WarehouseId are left alone, and a row with WarehouseId must also
	 * hold NoReturnCount.
	 */
	private void saveOldWarehouseInfo() {
		
		for(Map<String,Object> resultMap:listData) {
			if(resultMap.containsKey("WarehouseId")) {
				resultMap.put("OldWarehouseId", resultMap.get("WarehouseId").toString());
				resultMap.put("OldSaleCount", resultMap.get("NoReturnCount").toString());
			}
		}
	}

}
