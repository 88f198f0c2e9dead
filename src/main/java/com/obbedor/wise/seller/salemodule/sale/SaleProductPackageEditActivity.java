/*
 * A screen for editing one package (bundle) line of a sale or sale order, started by an intent
 * whose extras carry the line's count, price, tax rate, package parts and mode flags. The line's
 * entry in the shared list (SaleOrderAdd.listData or SaleAddActivity.listData) is changed in place
 * at the given position, and the caller learns the outcome from the result code. Watchers on
 * price, count, total, tax rate and discount recompute one another, with shared flags to stop
 * their own setText calls from looping back. For multi-warehouse actions, per-part stock is
 * fetched asynchronously into packageDetail, and isStoreInsufficient reads it back when the count
 * changes or the line is saved.
 */
package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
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
import com.obbedor.wise.seller.salemodule.saleorder.SaleOrderAdd;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 销售商品编辑页面
 */
public class SaleProductPackageEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sends the warehouse stock query; its reply comes back through handle.
	 */
	SaleAndStorageBusiness business = null;
	/**
	 * Id of the package being edited; isStoreInsufficient uses it to skip this same line when it
	 * sums what other lines already use.
	 */
	String ptId = "";
	String tempValue = "";
	/**
	 * Set after every price text change, including changes made in code.
	 */
	boolean priceEdited = false;
	boolean discountEdited = false;
	String referPrice = "";
	/**
	 * Parts of the package, parsed from the PackageDetail extra; stays null if that extra is
	 * missing or fails to parse, and then stock checks are skipped.
	 */
	JSONArray packageDetail = null;
	/**
	 * True when the IsDetail extra is present at all, whatever its value; it makes the screen
	 * read-only.
	 */
	boolean isDetail = false;
	/**
	 * Whether stock may go negative: 0 blocks an over-stock count, 1 only warns in the count
	 * watcher.
	 */
	int oweState = 0;

    private TitleBarView titleBar = null;
    private String salePrice = "";
    private String saleCount = "";
    private String taxRate = "", taxAmt = "";
    /**
     * Index of this line in dataList; save writes to it and delete removes it.
     */
    private int position = 0;
    private FormEditText priceEdit = null;
    private EditText countEdit = null;
    private FormEditText totalAmtEdit = null;
    private FormEditText taxRateEdit = null;
    private FormEditText taxAmtEdit = null;
    /**
     * Shared re-entrancy guard for the price, count, total and tax-rate watchers, so that text one
     * watcher sets does not start a new recalculation in the others.
     */
    private boolean isUpdating = false;
    private Button shortButton = null;
    private Button plusButton = null;
    private String actionType = "";
    private TextView referPriceView = null;
    private FormRemarkEditText remarkEdit = null;
    private String saleRemark = "";
    private String auditState = "";
	/**
	 * Assigned only for the three sale and sale-order add actions; save and delete both index into
	 * it.
	 */
	private List<Map<String, Object>> dataList;
	/**
	 * Inner EditText of the discount form field; set only when the DiscountRate extra is present.
	 */
	private EditText discountText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busi_pt_product_edit);
        initView();
    }

    //加载组件
    private void initView() {
    	// Reads the intent extras, sets up the fields for edit or detail mode, and finally starts
    	// the stock query for multi-warehouse actions.
    	business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        saleCount = getIntent().getStringExtra("SaleCount");
        salePrice = getIntent().getStringExtra("SalePrice");
        ptId = getIntent().getStringExtra("PTId");
        taxRate = getIntent().getStringExtra("TaxRate");
        position = getIntent().getIntExtra("Position", 0);
        actionType = getIntent().getStringExtra("ActionType");
        oweState = getIntent().getIntExtra("OweState", 0);
		// Runs after actionType is read, because it chooses the list by action; the ActionType
		// extra must be present, since equals is called on it.
		loadListData();
        // An empty tax rate becomes "0", so later tax amounts work out to zero instead of coming
        // from an empty string.
        if(StringUtil.isStringEmpty(taxRate)) {
        	taxRate = "0";
        }
        if(getIntent().hasExtra("SaleRemark")) {
        	saleRemark = getIntent().getStringExtra("SaleRemark");
        }
        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);
        if(BusiUtil.getProductType()==2) {
        	remarkEdit.setVisibility(View.GONE);
		}
        taxAmt = getIntent().getStringExtra("TaxAmt");
        priceEdit = (FormEditText) findViewById(R.id.price);
		// When a discount rate is passed, the price field is relabelled as the discounted unit
		// price, and discount and price are kept in step through referPrice.
		if (getIntent().hasExtra("DiscountRate")) {
			priceEdit.setLabel("折后单价(元)");
			String discountRage = getIntent().getStringExtra("DiscountRate");
			FormEditText fetDiscount = ((FormEditText) findViewById(R.id.fet_discount));
			fetDiscount.setText(discountRage);
			fetDiscount.setVisibility(View.VISIBLE);
			discountText = ((FormEditText) findViewById(R.id.fet_discount)).getTxtValue();
			initDiscountWatcher(discountRage);
		}
        countEdit = (EditText) findViewById(R.id.count);
        totalAmtEdit = (FormEditText) findViewById(R.id.totalAmt);
        taxRateEdit = (FormEditText) findViewById(R.id.taxRate);
        taxAmtEdit = (FormEditText) findViewById(R.id.taxAmt);
        
        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);
        if(getIntent().hasExtra("IsOpenTaxRate")) {
        	isOpenSaleTaxRate = StringUtil.StringToInt(getIntent().getStringExtra("IsOpenTaxRate"));
        }
        // isOpenSaleTaxRate is 1 only when IsOpenTaxRate parses to 1; that shows the tax row and
        // makes tax rate a required field on save.
        if(1 == isOpenSaleTaxRate) {
        	findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
        }else {
        	findViewById(R.id.ll_rate).setVisibility(View.GONE);
        }
        // A sale add action gets the sale title; other actions get an order title, which depends
        // on whether the product type is 51; an online-order flag then overrides either one.
        if(actionType.equals(WiseActions.SaleAddForMultiWarehouse_Action)||
        		actionType.equals(WiseActions.SaleAdd_Action)) {
        	titleBar.setTitle("销售商品");
        }else {
			if (BusiUtil.getProductType() == 51) {
				titleBar.setTitle("门店订单商品");
			} else {
				titleBar.setTitle("销售订单商品");
			}
		}	
        if (getIntent().hasExtra("IsOnlineOrder") && getIntent().getBooleanExtra("IsOnlineOrder",false)){
            titleBar.setTitle("线上订单商品");
        }
        ((TextView) findViewById(R.id.title)).setText("销售信息");
        if(getIntent().hasExtra("IsDetail")) {
        	isDetail = true;
        }
        // Only edit mode gets a save button and a working delete button; detail mode hides delete.
        if(!isDetail) {
        	titleBar.setBtnRightFirst(R.drawable.title_finish_btn,this::onSaveClick,"保存");
        }
        
        if(isDetail) {
        	findViewById(R.id.delete_product).setVisibility(View.GONE);
        	// The returned-count row is shown only in detail mode with HasReturn, and an empty
        	// count is shown as "0".
        	if(getIntent().hasExtra("HasReturn")) {
        		String returnCount = BusiUtil.getValueFromIntent(getIntent(),"ReturnCount");
        		findViewById(R.id.ll_ruturn_count).setVisibility(View.VISIBLE);
        		((FormEditText) findViewById(R.id.return_count)).setText(StringUtil.isStringEmpty(returnCount)?"0":returnCount);        		
        	}
        }
        else  {
        	findViewById(R.id.delete_product).setOnClickListener(this::onDeleteClick);
        }
        if(getIntent().hasExtra("RefPrice")) {
        	referPrice = getIntent().getStringExtra("RefPrice");
        }
        if(getIntent().hasExtra("AuditState")) {
        	auditState = getIntent().getStringExtra("AuditState");
        }
        if(getIntent().hasExtra("PackageDetail")) {
        	String packageDetailStr = getIntent().getStringExtra("PackageDetail");
        	try {
        		packageDetail = new JSONArray(packageDetailStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        findViewById(R.id.product_package_detail).setOnClickListener(this);
        // Runs after packageDetail, referPrice and auditState are read, since it uses all three.
        fillViews();
        // The order-add variant is matched by literal action string here; both actions send a
        // stock request only when a WarehouseId is given.
        if(actionType.equals(WiseActions.SaleAddForMultiWarehouse_Action) ||
        		actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse")) {
        	queryStockByWarehouse();
		}
    }
	
    /*
     * 保存商品
     */
    private void onSaveClick(View view){
    	saveProduct();
    }
    
    /*
	 * 删除商品
	 */
	private void onDeleteClick(View view){
		// When opened from an order and this is the only line, a different confirmation is shown,
		// because that path returns without removing the line.
		int count = dataList.size();
		if (getIntent().getBooleanExtra("IsFromOrder",false)&&count ==1){
			confirm("哎呀！\n已经是最后一条商品啦~删除后将返回已审核订单详情页，确定删除吗？",this::onDeleteLastConfirmed);
		}else {
			confirm("确定删除该销售商品吗?",this::onDeleteConfirmed);
		}
	}
	/**
	 * Result 2 tells the caller that the last order line was deleted; dataList is left unchanged
	 * here.
	 */
	private void onDeleteLastConfirmed(DialogInterface dialog, int which){
		setResult(2);
		finish();
	}
	/**
	 * Removes the entry at position from the shared list and returns result 1, the same code a
	 * save uses.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which){
		dataList.remove(position);
		setResult(1);
		baseAct.finish();
	}

    private void queryStockByWarehouse() {
    	// Sends the package parts as OrderProductList with the warehouse id; with no warehouse id
    	// no request is made, and CurStoreCount is then taken from the parts as passed in.
    	String warehouseId = getIntent().getStringExtra("WarehouseId");
    	if(StringUtil.isStringNotEmpty(warehouseId)) {
	    	try {
	    		JSONObject data = new JSONObject();
				data.put("WarehouseId", warehouseId);				
				data.put("OrderProductList", packageDetail);
				business.queryProductStockByWarehouseId(data);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
    	}
	}

	private void loadListData(){
		// Sale-order add uses the order screen's static list and both sale add actions use the
		// sale screen's; for any other action dataList keeps its earlier value.
		if (actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")){
			dataList = SaleOrderAdd.listData;
		}else if(actionType.equals(WiseActions.SaleAdd_Action)||
				actionType.equals(WiseActions.SaleAddForMultiWarehouse_Action)){
			dataList = SaleAddActivity.listData;
		}
	}
	
	private void saveProduct(){
		try {

			// Each validator entry carries a display label, a must-input flag, the field's value
			// and a type code; price, count and total are always checked, and tax rate only when
			// the tax row is on.
			JSONArray validatorJA = new JSONArray();
			JSONObject validatorJO = new JSONObject();
			validatorJO.put(Validator.Param_Tip, "单价");
			validatorJO.put(Validator.Param_MustInput, true);
			validatorJO.put(Validator.Param_Value,priceEdit.getText());
			validatorJO.put(Validator.Param_Type, 4);
			validatorJA.put(validatorJO);

			validatorJO = new JSONObject();
			validatorJO.put(Validator.Param_Tip, "数量");
			validatorJO.put(Validator.Param_MustInput, true);
			validatorJO.put(Validator.Param_Value,countEdit.getText().toString());
			validatorJO.put(Validator.Param_Type, 16);
			validatorJA.put(validatorJO);

			validatorJO = new JSONObject();
			validatorJO.put(Validator.Param_Tip, "总价");
			validatorJO.put(Validator.Param_MustInput, true);
			validatorJO.put(Validator.Param_Value,totalAmtEdit.getText());
			validatorJO.put(Validator.Param_Type, 4);
			validatorJA.put(validatorJO);

			if(1 == isOpenSaleTaxRate) {
				validatorJO = new JSONObject();
				validatorJO.put(Validator.Param_Tip, "税率");
				validatorJO.put(Validator.Param_MustInput, true);
				validatorJO.put(Validator.Param_Value,taxRateEdit.getText());
				validatorJO.put(Validator.Param_Type, 15);
				validatorJA.put(validatorJO);
			}

			JSONObject valRet = Validator.validatorData(validatorJA);

			// On failure, focus moves to the price field only when the message names the price
			// label, and then the message is shown.
			if(!valRet.getBoolean(Validator.Param_CanExecute)){
				if (valRet.getString(Validator.Param_ErrorMsg).contains("单价")){
					priceEdit.getTxtValue().requestFocus();
				}
				alert(valRet.getString(Validator.Param_ErrorMsg));
				return;
			}

			// Checks saleCount, the last value the count watcher accepted, not the raw text in the
			// field.
			if(!CommonUtil.checkInt(saleCount))
			{
				alert("商品套餐数量必须输入整数");
				return;
			}


			// For any action other than sale-order add, an over-stock count blocks the save only
			// when oweState is 0; isStoreInsufficient shows the dialog itself.
			if (!actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")){
				oweState = getIntent().getIntExtra("OweState", 0);
				if(isStoreInsufficient(StringUtil.strToDouble(saleCount)+"", packageDetail,true)
						&&(oweState==0)){
					return;
				}
			}


			saleRemark = remarkEdit.getText();
			// Writes straight into the caller's shared map, so the caller sees the change without
			// reading any result data.
			Map<String, Object> dataMap = dataList.get(position);
			dataMap.put("TaxRate", taxRateEdit.getText());

			String taxAmt = taxAmtEdit.getText();
			dataMap.put("TaxAmt", taxAmt);
			// AfterTaxAmt is the total plus the tax amount, e.g. total 30.00 with tax 3.90 gives
			// 33.9, stored as a double, while the other amounts are stored as text.
			double afterTaxAmt = StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt);
			dataMap.put("AfterTaxAmt", afterTaxAmt);
			dataMap.put("ProductUnitName","个");
			dataMap.put("SaleAmt", totalAmtEdit.getText());
			dataMap.put("SalePrice", priceEdit.getText());
			dataMap.put("SaleCount", saleCount);
			dataMap.put("SaleRemark", saleRemark);
			// The discount rate is stored only when the screen was opened with one.
			if(getIntent().hasExtra("DiscountRate")) {
				dataMap.put("DiscountRate",discountText.getText().toString());
			}
			// Result 1 means the list changed; the caller reads the new values from its own list.
			setResult(1);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
     * 处理异步任务返回
     */
	@Override
    public void handle(Object responseData, MessageType messageType) {
    	try{
        // Only a successful stock-query reply is acted on: its Data array is merged into
        // packageDetail; any failed business reply is shown as a dialog.
        if (responseData instanceof BusinessData) {
	        	BusinessData busiData = (BusinessData) responseData;
	        	if (busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
	        		if("ACT_queryProductStockByWarehouseId".equals(busiData.getActionName())) {
						JSONArray respData = busiData.getData().getJSONArray("Data");
						applyStoreCount(respData);
	    			}
		        }else {
		        	sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
	        	}
	        }
    	}catch(JSONException je) {
    		je.printStackTrace();
    	}
    }

	private void applyStoreCount(JSONArray jsonArray) throws JSONException {
		// Pairs the reply with packageDetail by index, so the reply must list at least as many
		// entries as the package has, in the same order.
		for(int i=0;i<packageDetail.length();i++) {
			JSONObject respData =  packageDetail.getJSONObject(i);
			JSONObject respData1 = jsonArray.getJSONObject(i);			
			respData.put("CurStoreCount", respData1.getString("CurStoreCount"));
		}		
	}
    
    
    private void fillViews() {
		// Minus lowers the count by one only when it is above 1, e.g. 3 becomes 2 and 1 stays 1;
		// an empty or unparseable field becomes "0".
		shortButton.setOnClickListener( v -> {
			String countStr = countEdit.getText().toString();
			try {
				if(StringUtil.isStringEmpty(countStr)){
					countEdit.setText("0");
				}else if(StringUtil.strToDouble(countStr) > 1){
					countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(countStr) - 1, true,
							UserLoginInfo.getInstances().getCountDecimalDigits()) );
				}
			}catch (Exception e){
				countEdit.setText("0");
			}
			updateShortButton();
		});
    	// Plus checks stock for saleCount plus one, using the last accepted count rather than the
    	// field text, and adds one when stock is enough or overselling is allowed.
    	plusButton.setOnClickListener( v -> {
			String countStr = countEdit.getText().toString();
			try {
				if(StringUtil.isStringEmpty(countStr)){
					countEdit.setText("1");
				}else {
					boolean isInSufficient = isStoreInsufficient(StringUtil.add(StringUtil.strToDouble(saleCount), 1) + "", packageDetail, false);
					if (!isInSufficient || oweState != 0) {//库存充足或允许超卖时，数量加一
						countEdit.setText(StringUtil.getCountByUnit(StringUtil.strToDouble(countStr) + 1, true,
								UserLoginInfo.getInstances().getCountDecimalDigits()));
					}
					// With overselling off and not enough stock, the count is left as it is and a
					// notice dialog is shown.
					if (isInSufficient && oweState == 0) {//不允许超卖时，商品库存不足的提示
						Dialog dialog = AndroidUtil.initDialog(baseAct, "该商品套餐中部分商品库存不足，无法选择套餐。"
								, "友情提示 ", "知道了", null, null, null, true);
						dialog.show();
						// The dialog is also reported to the VdsAgent hook after it is shown.
						if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
							VdsAgent.showDialog((Dialog) dialog);
						}
					}
				}
			}catch (Exception e){
				countEdit.setText("1");
			}
		});
    	String productName = getIntent().getStringExtra("ProductName");
    	remarkEdit.setText(saleRemark);
    	((TextView) findViewById(R.id.product_name)).setText(productName);
    	referPriceView = (TextView)findViewById(R.id.refer_price);
    	referPriceView.setText("参考价："+StringUtil.parseMoneyView(referPrice, BaseActivity.MoneyDecimalDigits) + "/个");
		// Setting the count here runs before bindTextWatchers, so this initial fill does not
		// trigger recalculation or the stock check.
		countEdit.setText(StringUtil.formatCount(saleCount,UserLoginInfo.getInstances().getCountDecimalDigits()));
		taxRateEdit.setText(taxRate);
    	// In edit mode the total starts as count times price, e.g. 3 × 10.00 = 30.00, and the
    	// watchers are attached only after that, so filling the fields does not feed back.
    	if(!isDetail) {
    		priceEdit.setText(StringUtil.parseMoneyEdit(salePrice, BaseActivity.MoneyDecimalDigits));
    		taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmt, BaseActivity.MoneyDecimalDigits));
    		totalAmtEdit.setText(StringUtil.parseMoneyEdit(""+(StringUtil.strToDouble(saleCount)*StringUtil.strToDouble(salePrice))
					, BaseActivity.MoneyDecimalDigits));
    		bindTextWatchers();
            updateShortButton();
    	}else {
    		// Detail mode makes every field read-only, replaces the stepper with a plain count
    		// field, and takes the total from the SaleAmt extra instead of working it out.
    		priceEdit.setState(false,false);
    		((FormEditText)findViewById(R.id.fet_discount)).setState(false,false);
    		totalAmtEdit.setState(false,false);
    		taxRateEdit.setState(false,false);
    		taxAmtEdit.setState(false,false);
    		remarkEdit.setCanEdit(false);
    		findViewById(R.id.count_ll).setVisibility(View.GONE);
    		FormEditText fetDetail = (FormEditText)findViewById(R.id.count_detail);
    		fetDetail.setVisibility(View.VISIBLE);
    		fetDetail.setText(saleCount);
			priceEdit.setText(StringUtil.parseMoneyView(salePrice, BaseActivity.MoneyDecimalDigits));
    		if(getIntent().hasExtra("WarehouseName")) {
    			findViewById(R.id.fet_warehouse).setVisibility(View.VISIBLE);
    			((FormEditText)findViewById(R.id.fet_warehouse)).setText(getIntent().getStringExtra("WarehouseName"));    		
    			((FormEditText)findViewById(R.id.unitName)).setShowline(true);
    		}
    		taxAmtEdit.setText(taxAmt);	
    		String saleAmt = getIntent().getStringExtra("SaleAmt");
    		totalAmtEdit.setText(StringUtil.parseMoneyView(saleAmt,BaseActivity.MoneyDecimalDigits));
			}
    	
    	// The returned quantity is read as a double extra that defaults to 1 when absent.
    	if(getIntent().hasExtra("HasTurnSale")) {
    		//退货数量
    		double returnCount = getIntent().getDoubleExtra("ReturnCount",1);
			String returnCountStr = StringUtil.getCountByUnit(returnCount,false,UserLoginInfo.getInstances().getCountDecimalDigits());
			
    		findViewById(R.id.turn_sale_count_ll).setVisibility(View.VISIBLE);
    		((FormEditText)findViewById(R.id.turn_sale_count)).setText(returnCountStr);
    	}
    	
    	// The not-returned row needs both the HasNoTurnSale flag and an audit state of "1".
    	if(getIntent().hasExtra("HasNoTurnSale") && auditState.equals("1")) {
    		//未退货数量
    		double noReturnCount = getIntent().getDoubleExtra("NoReturnCount",1);
			String noReturnCountStr = StringUtil.getCountByUnit(noReturnCount,false,UserLoginInfo.getInstances().getCountDecimalDigits());
    		
    		findViewById(R.id.no_turn_sale_count_ll).setVisibility(View.VISIBLE);
    		((FormEditText)findViewById(R.id.no_turn_sale_count)).setText(noReturnCountStr);
    	}
    }

	private void bindTextWatchers() {
		// The price watcher keeps its own lastText, captured before each edit, so an invalid entry
		// can be put back.
		priceEdit.setOnTextChangedListener(new TextWatcher() {
			
			String lastText ;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!isUpdating) {
					isUpdating = true;
					if(StringUtil.isStringEmpty(priceEdit.getText())){
						isUpdating = false;
						return;
					}
					
					// Invalid price text is replaced with the previous text and the cursor moved
					// to the end; salePrice keeps its old value, which the totals below then use.
					if (!StringUtil.isInputNumberAllowNegative(priceEdit.getText().toString())) {
						AndroidUtil.showToastMessage(SaleProductPackageEditActivity.this,"请输入正确的单价，如2.00或2，必须小于10亿（不含）",1);
						priceEdit.setText(lastText);
						Selection.setSelection(priceEdit.getTxtValue().getText(), priceEdit.getText().length());
					} else {
						salePrice = priceEdit.getText();
					}

					// Total is count × price and tax is total × rate / 100, e.g. 3 × 10.00 = 30.00
					// and 13% gives 3.90; with no count both become 0.00.
					if (StringUtil.isStringNotEmpty(saleCount)) {
						double taxRate = StringUtil.strToDouble(SaleProductPackageEditActivity.this.taxRate);
						double totalAmt = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit((totalAmt * taxRate / 100) + "", BaseActivity.MoneyDecimalDigits));
					} else{
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
					}
					
					
					isUpdating = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				lastText = s.toString();
			}
			
			@Override
            public void afterTextChanged(Editable s) {
            	priceEdited = true;
            }
		});
		
		priceEdit.setOnFocusChangeListener(SaleProductPackageEditActivity::onPriceFocusChanged);
		
		// The count watcher recomputes the totals, then checks stock for the new count and
		// refreshes the minus button.
		countEdit.addTextChangedListener(new TextWatcher() {
			private String lastText = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!isUpdating) {
					isUpdating = true;
					// A package count must be whole, so any "." puts back the previous text and
					// shows a notice.
					if (s.toString().contains(".")) {
						countEdit.setText(lastText);
						Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
						AndroidUtil.showToastMessage(baseAct, "商品套餐数量必须输入整数", 1);
						isUpdating = false;
						return;
					}

					if (StringUtil.isStringEmpty(countEdit.getText().toString())) {
						isUpdating = false;
						return;
					}

					// Text that fails the number check leaves saleCount at its previous value, but
					// the totals below are still recomputed.
					if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())) {
						AndroidUtil.showToastMessage(SaleProductPackageEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", 1);
					} else {
						saleCount = countEdit.getText().toString();
					}

					if (StringUtil.isStringNotEmpty(salePrice)) {
						double taxRate = StringUtil.strToDouble(SaleProductPackageEditActivity.this.taxRate);
						double totalAmt = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
						totalAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmt + "", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit((totalAmt * taxRate / 100) + "", BaseActivity.MoneyDecimalDigits));
					} else {
						totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
					}

					isUpdating = false;

					// isUpdating is already cleared here, so the stock check and its dialog run
					// outside the guard.
					String countStr = StringUtil.add(StringUtil.strToDouble(saleCount), 0) + "";
					boolean isInSufficient = isStoreInsufficient(countStr, packageDetail, false);
					if (isInSufficient) {
						// With oweState 1 a shortage only shows a warning toast; any other value
						// shows the blocking dialog.
						if (oweState == 1) {//允许超卖，给出超卖警示
							AndroidUtil.showToastMessage(baseAct, "该商品套餐中部分商品库存不足，继续销售将会导致负库存", 1);
						} else {//不允许超卖，直接给出库存不足的提示
							Dialog dialog = AndroidUtil.initDialog(baseAct, "该商品套餐中部分商品库存不足，无法选择套餐。"
									, "友情提示 ", "知道了", null, null, null, true);
							dialog.show();
							if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
								VdsAgent.showDialog((Dialog) dialog);
							}
						}
					}
					updateShortButton();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				lastText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
        });
        // Editing the total works backwards to the price, total / count, e.g. 45 with count 3
        // gives 15.00, and sets the tax from the rate now in the field; with a zero or empty count
        // both become 0.00.
        totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!isUpdating) {
					isUpdating = true;
					if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
						isUpdating = false;
						return;
					}
					
					String totalAmt = totalAmtEdit.getText().toString();
					
					if(StringUtil.isStringNotEmpty(saleCount)&&StringUtil.strToDouble(saleCount) != 0){
						priceEdit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleStrToStr(""+StringUtil
								.strToDouble(totalAmt)/StringUtil.strToDouble(saleCount)),BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateEdit.getText())/100,BaseActivity.MoneyDecimalDigits));
					}
					else{
						priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
					}
					
					isUpdating = false;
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
        // Tax amount is total × rate / 100, e.g. total 200 at 6 gives 12.00; an empty rate sets
        // the tax amount to 0.00.
        taxRateEdit.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(!isUpdating){
					isUpdating = true;
					taxRate = taxRateEdit.getText();
					String baseAmt = "0";
					
				 		if(StringUtil.isStringEmpty(taxRate)){
				 			taxAmtEdit.setText("0.00");
				 			
				 			isUpdating = false;
				 			return;
				 		}
				 		
				 		// Text that is not a number resets the rate to "0", which then gives a tax
				 		// of zero.
				 		if(!StringUtil.isInputNumberAllowNegative(taxRate)){
				 			taxRateEdit.setText("0");
				 			taxRate = "0";
				 		}else if(taxRate.contains("+")||taxRate.contains("-")){
				 			AndroidUtil.showToastMessage(SaleProductPackageEditActivity.this,"请输入正确的数字",1);
				 			isUpdating = false;
				 			return;
				 		}else if(StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0){
				 			AndroidUtil.showToastMessage(SaleProductPackageEditActivity.this,"税率的合法范围为0~100",1);
				 			isUpdating = false;
				 			return;
				 		}else{
				 			baseAmt = totalAmtEdit.getText().toString();
				 		}
				 		
				 		taxRate = taxRateEdit.getText();
				 		taxAmtEdit.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(baseAmt) * StringUtil.strToDouble(taxRate)/100,BaseActivity.MoneyDecimalDigits));
				 		isUpdating = false;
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
	}
    
    private static void onPriceFocusChanged(View v, boolean hasFocus) {
    }
    
    private void updateShortButton(){
    	// The minus button is enabled only when the count is above 1, which matches the minus
    	// action's own lower limit.
    	if(StringUtil.strToDouble(countEdit.getText().toString()) <= 1){
    		shortButton.setBackgroundResource(R.drawable.short_btn_false);
    		shortButton.setEnabled(false);
    	}else{
    		shortButton.setBackgroundResource(R.drawable.short_btn_true);
    		shortButton.setEnabled(true);
    	}
    }

	@Override
	@Instrumented
	public void onClick(View v) {
		// Click tracking runs before the click is handled.
		VdsAgent.onClick(this, v);
		if (v.getId() == R.id.product_package_detail) {
			Intent intent = new Intent();
			intent.setAction(WiseActions.ProductPackageInfo_Action);
			// Passes the raw PackageDetail string from the intent, so the detail view does not see
			// CurStoreCount or MainUnitName written into packageDetail.
			intent.putExtra("PackageDetail", getIntent().getStringExtra("PackageDetail"));	
			startActivity(intent);
		}	
	}
	private boolean isStoreInsufficient(String count,JSONArray packageDetail,boolean isShowDilog) {
		// A WarehouseId extra that is present but empty turns off the check, which then reports
		// enough stock.
		if(getIntent().hasExtra("WarehouseId") && StringUtil.isStringEmpty(getIntent().getStringExtra("WarehouseId"))) {
			return false;
		}
		boolean isInSufficient = false;//检测商品库存是否充足

		// Each part's need, in main units, is PTCount × unit ratio × count, plus other entries of
		// the same product in another unit; it is added to what other lines already use and
		// compared with CurStoreCount. E.g. PTCount 2, ratio 6, count 3 gives 36; with 4 more from
		// a plain line and stock 38, 38 < 40, so stock is short.
		if (packageDetail !=null &&!actionType.equals("com.obbedor.wise.seller.order.action.saleOrderAdd")){
			for (int i=0;i<packageDetail.length();i++){
				try {
					JSONObject pt = packageDetail.getJSONObject(i);
					String ptId = BusiUtil.getValue(pt,"ProductId");
					String unitId = BusiUtil.getValue(pt,"ProductUnit");
					String ptName = BusiUtil.getValue(pt,"ProductName");
					String ptUnitName = BusiUtil.getValue(pt,"UnitName");
					String saleCount = BusiUtil.getValue(pt,"PTCount");
					String storeCount = BusiUtil.getValue(pt,"CurStoreCount");
					// A part with no UnitList throws JSONException, so it is skipped without being
					// counted as short.
					JSONArray unitList = pt.getJSONArray("UnitList");

					String ratio = "";
					if (unitList != null){
						for (int j=0;j<unitList.length();j++){
							JSONObject unit = unitList.getJSONObject(j);
							String isMainUnit = BusiUtil.getValue(unit,"IsMainUnit");
							String mainUnitName = "";
							String isDecimal = "";
							String unitId1 = BusiUtil.getValue(unit,"UnitId");

							// As a side effect, the main unit's name is written into the part as
							// MainUnitName.
							if (isMainUnit.equals("1")){
								pt.put("MainUnitName", BusiUtil.getValue(unit,"UnitName"));
								isDecimal = BusiUtil.getValue(unit,"IsDecimal");
							}

							//判断该件商品的数量
							if (unitId1.equals(unitId)){
								ratio = BusiUtil.getValue(unit,"UnitRatio");
							}
						}
					}
					double alreadyChoiseCount = 0.0;
					// Sums how much of this part the other lines in the shared list already use.
					if (dataList != null){
						for (int t=0;t<dataList.size();t++){
							Map<String,Object> map = dataList.get(t);
							String mapPTId = BusiUtil.getValueFromMap(map,"PTId");
							String mapCount = BusiUtil.getValueFromMap(map,"SaleCount");

							// With multiple warehouses on, only lines whose WarehouseId matches
							// the part's are counted.
							if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
								String mapWarehouseId = BusiUtil.getValueFromMap(map,"WarehouseId");
								String warehouseId = BusiUtil.getValue(pt,"WarehouseId");

								if (!mapWarehouseId.equals(warehouseId)) {
									continue;
								}
							}

							// A line without PTId is a plain product and counts as SaleCount × its
							// UnitRatio (1 if empty) when its ProductId matches.
							if (StringUtil.isStringEmpty(mapPTId)){
								String mapProductId = BusiUtil.getValueFromMap(map,"ProductId");

								if (mapProductId.equals(ptId)){
									String mapRatio = BusiUtil.getValueFromMap(map,"UnitRatio");
									
									alreadyChoiseCount = StringUtil.add(StringUtil.mul(StringUtil.strToDouble(mapCount),StringUtil.strToDouble(StringUtil.isStringEmpty(mapRatio)?"1":mapRatio)),alreadyChoiseCount);
								}
							}else {//商品套餐
								// The line being edited is skipped, because its new count is added
								// below in countSum.
								if (mapPTId.equals(this.ptId)&&t==position){
									continue;
								}
								JSONArray mapPackageDetail = (JSONArray) map.get("PackageDetail");

								if (mapPackageDetail != null){
									for (int k=0;k<mapPackageDetail.length();k++){
										JSONObject po = mapPackageDetail.getJSONObject(k);
										String productId1 = BusiUtil.getValue(po,"ProductId");

										if (productId1.equals(ptId)){
											// For another package containing this product, the
											// amount is this part's PTCount × ratio times that
											// line's SaleCount, counted once per line because of
											// the break.
											alreadyChoiseCount = StringUtil.add(StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(saleCount),
													StringUtil.strToDouble(StringUtil.isStringEmpty(ratio)?"1":ratio)),
													StringUtil.strToDouble(mapCount)),alreadyChoiseCount);

											break;
										}
									}
								}
							}

						}
					}

					// The trailing + 0.0 leaves the value unchanged.
					double countSum = StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(saleCount),StringUtil.strToDouble(StringUtil.isStringEmpty(ratio)?"1":ratio)),StringUtil.strToDouble(count)) + 0.0;

					for (int l =0;l<packageDetail.length();l++){
						JSONObject pt1 = packageDetail.getJSONObject(l);
						String productId1 = BusiUtil.getValue(pt1,"ProductId");
						String unitId2 = BusiUtil.getValue(pt1,"ProductUnit");

						// Adds other entries of the same product in a different unit, each
						// converted with a ratio looked up in this part's unit list.
						if (productId1.equals(ptId)&&!unitId2.equals(unitId)){
							String saleCount1 = BusiUtil.getValue(pt1,"PTCount");
							String ratio1 = "";

							//判断该件商品的数量
							if (unitList != null){
								for (int m=0;m<unitList.length();m++){
									JSONObject unit = unitList.getJSONObject(m);
									String unitId1 = BusiUtil.getValue(unit,"UnitId");

									if (unitId1.equals(unitId2)){
										ratio1 = BusiUtil.getValue(unit,"UnitRatio");
									}
								}
							}

							countSum += StringUtil.mul(StringUtil.mul(StringUtil.strToDouble(saleCount1),StringUtil.strToDouble(StringUtil.isStringEmpty(ratio1)?"1":ratio1)),StringUtil.strToDouble(count));
						}
					}
					// One short part is enough to mark the whole package short; the flag is never
					// cleared.
					if (StringUtil.strToDouble(storeCount)<alreadyChoiseCount+countSum){
						isInSufficient = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The dialog is shown only when the caller asks for it and overselling is not set to
			// 1.
			if (isInSufficient&&isShowDilog&&1 != oweState) {
				Dialog dialog = AndroidUtil.initDialog(baseAct, "该商品套餐中部分商品库存不足，无法选择套餐。"
						, "友情提示 ", "知道了", null, null, null, true);
				dialog.show();
				if (VdsAgent.isRightClass("android/app/Dialog", "show", "()V", "android/app/Dialog")) {
					VdsAgent.showDialog((Dialog) dialog);
				}
			}
		}
		return isInSufficient;
	}
	private void initDiscountWatcher(String discountRage) {
		// Sets the starting rate and the discounted label again, then links the discount and price
		// fields with two watchers guarded by their own flags.
		discountText.setText(discountRage);
		priceEdit.setLabel("折后单价(元)");
		discountText.addTextChangedListener(new TextWatcher() {
			String lastStr = "";
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String curStr = charSequence.toString();
				// Input the discount validator rejects or corrects stops here, before any sync.
				if (!ProductUtils.validateAndAmendDiscountRate(discountText, curStr, lastStr)) {
					return;
				}
				// With a zero reference price there is nothing to scale, and this also avoids
				// dividing by zero in the price watcher.
				if (StringUtil.strToDouble(referPrice).doubleValue() == 0){
					return;
				}
				// Price is discount × reference price / 100, e.g. 85 and 20.00 give 17.00, written
				// only when the price field does not have focus and a price sync is not running.
				if (!isDiscountSyncing) {
					isDiscountSyncing = true;
					if (StringUtil.isStringNotEmpty(curStr)) {
						double price = DoubleUtil.div(DoubleUtil.mul(curStr, referPrice), 100.0);
						String priceStr = DoubleUtil.getPriceStr(price, UserLoginInfo.getInstances().getPriceDecimalDigits());
						if (getWindow().getCurrentFocus() != priceEdit&& !isPriceSyncing) {
							priceEdit.setText(priceStr);
						}
					} else {
						// An emptied discount sets the price to zero.
						priceEdit.setText(DoubleUtil.getPriceStr(0.00, UserLoginInfo.getInstances().getPriceDecimalDigits()));
					}
				}
				lastStr = curStr;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				isDiscountSyncing = false;
			}
		});
		priceEdit.addTextChangedListener(new TextWatcher() {
			String lastStr = "";
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String curStr = charSequence.toString();
				// The reverse of the discount sync: rate is 100 × price / reference price, e.g. 17
				// and 20 give 85, written only when the discount field does not have focus.
				if (StringUtil.strToDouble(referPrice).doubleValue() == 0){
					return;
				}
				if (!isPriceSyncing) {
					isPriceSyncing = true;
					if (StringUtil.isStringNotEmpty(curStr)) {
						String rate = DoubleUtil.getPriceStr(DoubleUtil.mul(100.0, DoubleUtil.div(curStr, referPrice)),
								UserLoginInfo.getInstances().getPriceDecimalDigits());
						if (getWindow().getCurrentFocus() != discountText && !isDiscountSyncing) {
							discountText.setText(rate);
						}
					}
				}
				lastStr = curStr;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Cleared in afterTextChanged, so the guard covers only the change that set it.
				isPriceSyncing = false;
			}
		});
	}
	/**
	 * Cross-watcher guards for discount and price sync, separate from isUpdating; each is set in
	 * onTextChanged and cleared in afterTextChanged.
	 */
	private boolean isDiscountSyncing = false;
	private boolean isPriceSyncing = false;
}
