/*
 * Android screen that edits one line of a purchase order, the map at index Position in the static
 * PurchasedOrderAdd.listData. onCreate runs initData, initViews and initTitleBar in that order;
 * initTitleBar starts a product query whose reply comes back through handle into bindProductData,
 * which fills the views from intent values and product data and then attaches the text watchers.
 * The watchers keep unit price, count, total amount, tax rate and tax amount consistent, sharing
 * the textUpdating flag so their own setText calls do not recurse. Saving validates the fields and
 * writes them into the shared map in place, and deleting removes that map before the activity
 * finishes.
 */
package com.obbedor.wise.seller.activity.goods.buy.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the delete button and the product image both route to the onClick
 * at the end of the class.
 */
public class PurchasedProductOrderEdit extends BaseActivity implements View.OnClickListener {
	
	private String tag = "PurchasedProductOrderEdit";
	
	/**
	 * Created in initData; the reply to its merchandise query is delivered through handle.
	 */
	SaleAndStorageBusiness saleBusiness = null;
	private TitleBarView titleBar = null;
	
	/**
	 * Intent values are kept as strings; buyPrice and buyCount are also rewritten by the text
	 * watchers and are written back to the order line on save.
	 */
	String productId = "";
	private String buyPrice = "";
	private String buyCount = "";
	private String taxRate = "";
	private String taxAmt = "";
	/**
	 * Index into PurchasedOrderAdd.listData used both by save and by delete; it is 0 when the
	 * extra is absent.
	 */
	private int position = 0;
	private DropDownView unitNameView = null;
	private FormEditText priceEdit = null;
	private EditText countEdit = null;
	private FormEditText totalAmtEdit = null;
	private FormEditText taxRateEdit = null;
	private FormEditText taxAmtEdit = null;
	/**
	 * Re-entry guard shared by all four watchers: a watcher sets it before calling setText on
	 * other fields, so their listeners return at once, and it must be cleared on every exit path
	 * or all later automatic recalculation stops.
	 */
	private boolean textUpdating = false;
	private int snManage = 0;//商品是否启用序列号 默认为否 1为是
	private Button shortBtn = null;
	private Button plusBtn = null;
	private Button mustAddSnBtn = null;
	private LinearLayout codeBtnLayout = null;
	
	private String actionType = "";
	private String unitId = "";
	private String unitName = "";
	/**
	 * Compared against "0" in saveProduct and the count watcher to forbid fractional counts for
	 * the current unit.
	 */
	private String isDecimal = "";
	private String mainUnitName = "";
	private String warehouseId = "";
	private String warehouseName = "";
	private String branchName = "";
	/**
	 * Replaced in initData by the PriceType extra and later by the price type chosen in a
	 * request-102 result.
	 */
	String priceType = "1";
	/**
	 * Starts at the intent value, then is set from the unit list in bindProductData for a non-main
	 * unit, and from the unit picker result, where a main unit gives "1".
	 */
	private String unitRatio = "1";
	private String buyRemark = "";
	private FormRemarkEditText remarkEdit = null;
	
	/**
	 * Kept in step with the minus button's background by updateShortButton.
	 */
	private boolean shortBtnEnabled = true;
	private TextView costPriceView = null;
	
	String productImageUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initPage, because every init step looks views up with
		// findViewById.
		setContentView(R.layout.purchased_order_product_edit);
		
		initPage();
	}
	
	/**
	 * Copies the order line passed by the caller into fields; it has to run first because
	 * initTitleBar needs warehouseId and productId, and saleBusiness is created here.
	 */
	private void initData()
	{
		saleBusiness = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		productId = getIntent().getStringExtra("ProductId");
		buyCount = getIntent().getStringExtra("BuyCount");
		buyPrice = getIntent().getStringExtra("BuyPrice");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position",0);
		actionType = getIntent().getStringExtra("ActionType");
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		warehouseName = getIntent().getStringExtra("WarehouseName");
		branchName = getIntent().getStringExtra("BranchName");
		priceType = getIntent().getStringExtra("PriceType");
		unitRatio = BusiUtil.getValueFromIntent(getIntent(), "UnitRatio");
		// An empty rate becomes "0" so the tax displays and the tax formulas have a number to work
		// with.
		if(StringUtil.isStringEmpty(taxRate))
			taxRate = "0";
		taxAmt = getIntent().getStringExtra("TaxAmt");
		if(getIntent().hasExtra("BuyRemark"))
			buyRemark = getIntent().getStringExtra("BuyRemark");
		remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
		// Remarks are capped at 100 characters.
		remarkEdit.setMaxLength(100);
		
		// Product type 2 hides the remark field; the same type also hides the attribute row in
		// bindProductData.
		if(BusiUtil.getProductType() == 2)
			remarkEdit.setVisibility(View.GONE);
		
	}
	
	private void initViews()
	{
		unitNameView = (DropDownView) findViewById(R.id.unitName);
		priceEdit = (FormEditText) findViewById(R.id.price);
		countEdit = (EditText)findViewById(R.id.count);
		totalAmtEdit = (FormEditText)findViewById(R.id.totalAmt);
		taxRateEdit = (FormEditText)findViewById(R.id.taxRate);
		taxAmtEdit  = (FormEditText)findViewById(R.id.taxAmt);
		shortBtn = (Button) findViewById(R.id.short_btn);
		plusBtn = (Button) findViewById(R.id.plus_btn);
		mustAddSnBtn = (Button) findViewById(R.id.must_add_sn_btn);
		codeBtnLayout = (LinearLayout) findViewById(R.id.ll_code_btn);
		
		//如果没有开启税率，则隐藏税率布局
		if(1 == isOpenPurchaseTaxRate)
		{
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fires the product query before setting up the title bar; the views are only filled once the
	 * reply reaches handle, and a JSON error here is only printed.
	 */
	private void initTitleBar()
	{
		try {
			saleBusiness.queryMerchandiseById(warehouseId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleBar.setTitle("进货订单商品");
		((TextView)findViewById(R.id.title)).setText("进货订单信息");
		// The title bar's save button is the only path to saveProduct.
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
				new View.OnClickListener(){
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						saveProduct();
					}
		},"保存");
		
		// Both clicks are handled by this activity's onClick.
		findViewById(R.id.delete_product).setOnClickListener(this);
		findViewById(R.id.product_image).setOnClickListener(this);
	}
	
	/**
	 * Order matters: initData sets the fields that initViews and initTitleBar rely on.
	 */
	private void initPage()
	{
		initData();
		initViews();
		initTitleBar();
	}
	
	/**
	 * Acts only when actionType equals BuyAdd_Action; for any other action the save button does
	 * nothing. It reads the current field text, validates it, and on success writes into the
	 * shared map and closes the screen.
	 */
	private void saveProduct()
	{
		try {
			if(actionType.equals(WiseActions.BuyAdd_Action))
			{
				taxAmt = taxAmtEdit.getText();
				taxRate = taxRateEdit.getText();
				buyPrice = priceEdit.getText();
				buyCount = countEdit.getText().toString();
				buyRemark = remarkEdit.getText().toString();
				
				// Each JSONObject describes one field for Validator: a display name, a must-input
				// flag, the value and a type code.
				JSONArray params = new JSONArray();
				params.put(new JSONObject().put(Validator.Param_Tip, "单价")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, buyPrice)
						.put(Validator.Param_Type, 4));

				params.put(new JSONObject().put(Validator.Param_Tip, "数量")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, buyCount)
						.put(Validator.Param_Type, 16));

				params.put(new JSONObject().put(Validator.Param_Tip, "总金额")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, totalAmtEdit.getText())
						.put(Validator.Param_Type, 4));

				// The tax rate is validated only when purchase tax is switched on, matching the
				// visibility set in initViews.
				if(1 == isOpenPurchaseTaxRate)
				{
					params.put(new JSONObject().put(Validator.Param_Tip, "税率")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value, taxRate)
							.put(Validator.Param_Type, 15));
				}
				
				JSONObject result = Validator.validatorData(params);
				if (!result.getBoolean(Validator.Param_CanExecute)) {
					alert(result.getString(Validator.Param_ErrorMsg));
				} else if (StringUtil.strToDouble(buyCount) <= 0) {
					alert("数量必须大于0。");
				} else if ("0".equals(isDecimal) && !CommonUtil.checkInt(buyCount)) {
					alert("单位为 " + unitName + " 时，商品数量不能为小数。");
				} else {
					// The map is taken from the static list and changed in place, so the order
					// screen sees the new values after finish without any result intent.
					Map<String,Object> mProduct = PurchasedOrderAdd.listData.get(position);
					mProduct.put("TaxRate", taxRate);
					mProduct.put("TaxAmt", taxAmt);
					// AfterTaxAmt is the total plus the tax amount, money-formatted; for example a
					// total of 20.00 and tax of 2.60 stores 22.60.
					mProduct.put("AfterTaxAmt", StringUtil.parseMoneyEdit((StringUtil.strToDouble(totalAmtEdit.getText()) + StringUtil.strToDouble(taxAmt)) + "", BaseActivity.MoneyDecimalDigits));
					mProduct.put("ProductUnitName", unitName);
					mProduct.put("ProductUnit", unitId);
					mProduct.put("IsDecimal", isDecimal);
					// BuyAmt is stored from the total field text as shown, not recomputed from
					// price times count.
					mProduct.put("BuyAmt", totalAmtEdit.getText());
					mProduct.put("BuyPrice", buyPrice);
					mProduct.put("BuyCount", buyCount);
					mProduct.put("PriceType",priceType);
					mProduct.put("UnitRatio",unitRatio);
					mProduct.put("BuyRemark",buyRemark);
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a successful ACT_QueryMerchandiseById reply binds the product; an unsuccessful reply
	 * for any action shows its message in a dialog, and JSON errors are only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof BusinessData)
			{
				BusinessData busiData = (BusinessData)data;
				if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{
					if("ACT_QueryMerchandiseById".equals(busiData.getActionName()))
					{
						bindProductData(busiData);
					}
				} else 
				{
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The minus button shows as disabled whenever the count parses to 1 or less: "1" and "0.5"
	 * disable it, while "1.5" enables it.
	 */
	private void updateShortButton( )
	{
		if(StringUtil.strToDouble(countEdit.getText().toString()) <= 1)
		{
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
			shortBtnEnabled = false;
		} else {
			shortBtnEnabled = true;
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}
	}
	
	/**
	 * Fills the screen from the query reply, the object under "Data", combining it with the line
	 * values read from the intent. A JSONException anywhere in it skips the rest, including
	 * bindTextWatchers, so the fields then stop recalculating.
	 */
	private void bindProductData(BusinessData data)
	{
		try {
			JSONObject product = data.getData().getJSONObject("Data");
			if(product.has(PurchasedModifyDataAdapter.PARAM_SNManage))
				snManage = product.getInt(PurchasedModifyDataAdapter.PARAM_SNManage);
			if(snManage != 0 && isOpenSn)
			{
				findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}
			
			// Always uses the plus/minus layout: the serial-entry button and code button row are
			// hidden, and the count can be typed.
			shortBtn.setVisibility(View.VISIBLE);
			plusBtn.setVisibility(View.VISIBLE);
			mustAddSnBtn.setVisibility(View.GONE);
			codeBtnLayout.setVisibility(View.GONE);
			
			countEdit.setEnabled(true);
			
			
			// Minus lowers the count by 1 only when it is above 1: "3" becomes "2", and "2.5"
			// becomes 1.5 formatted to the user's count decimal places. An empty field becomes "0"
			// and a parse failure resets it to "0". The setText call fires the count watcher,
			// which recalculates total and tax.
			shortBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					String countStr = countEdit.getText().toString();

					try {
						if (StringUtil.isStringEmpty(countStr))
							countEdit.setText("0");
						else if (StringUtil.strToDouble(countStr) > 1) {

							if (countStr.indexOf(".") > -1)
								countEdit.setText(StringUtil.formatCount(Double.parseDouble(countStr) - 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
							else
								countEdit.setText(Integer.parseInt(countStr) - 1 + "");
						}
					} catch (Exception e) {

						countEdit.setText("0");
					}
					updateShortButton();
				}
			});

			// Plus adds 1 the same way: "2" becomes "3" and "2.5" becomes 3.5 formatted. An empty
			// field, or text that fails to parse, becomes "1".
			plusBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);

					String countStr = countEdit.getText().toString();

					try {
						if (StringUtil.isStringEmpty(countStr))
							countEdit.setText("1");
						else {
							if (countStr.indexOf(".") > -1)
								countEdit.setText(StringUtil.formatCount(Double.parseDouble(countStr) + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
							else
								countEdit.setText(Integer.parseInt(countStr) + 1 + "");
						}
					} catch (Exception e) {

						countEdit.setText("1");
					}

					updateShortButton();
				}
			});
			
			// getString throws if the name is missing, which ends binding here through the catch
			// below.
			String productName = product.getString(PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			
			remarkEdit.setText(buyRemark);
			
			String productForm = product.getString(PurchasedModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
			
			if(BusiUtil.getProductType() == 2)
				findViewById(R.id.attribute_ll).setVisibility(View.GONE);
			else {
				findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				//属性
				String attribute = "";
				if(product.has(PurchasedModifyDataAdapter.PARAM_PropertyList))
					attribute = BusiUtil.formatPropertyList(product.getString(PurchasedModifyDataAdapter.PARAM_PropertyList));
				
				((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(attribute));
			}
			
			// The cost-price row is shown only with the purchase-price permission, but the label
			// is filled either way.
			if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
				findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			
			costPriceView = (TextView) findViewById(R.id.cost_price);
			
			//单位进行填充
			final JSONArray unitList = product.getJSONArray("UnitList");
			int len = unitList.length();
			String mainBuyPrice = "";
			for(int i=0;i<len;i++)
			{
				if( unitList.getJSONObject(i).getInt("IsMainUnit") ==1)
				{
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
					String mainUnitId = unitList.getJSONObject(i).getString("UnitId");
					mainBuyPrice = unitList.getJSONObject(i).getString("BuyPrice");
					break;
				}
			}

			// The second loop looks for the line's unit among the non-main units, comparing ids
			// case-insensitively, and takes its conversion ratio and per-unit buy price. If the
			// line's unit is the main unit or is not in the list, the label stays empty and is
			// filled from the main unit below.
			int len2 = unitList.length();
			for(int j=0;j<len2;j++)
			{
				if(unitList.getJSONObject(j).getString("UnitId").toLowerCase().equals(unitId.toLowerCase()) && unitList.getJSONObject(j).getInt("IsMainUnit") ==0  )
				{
					unitRatio = unitList.getJSONObject(j).getString("UnitRatio"); //单位折算率
					costPriceView.setText(StringUtil.parseMoneySplitView(unitList.getJSONObject(j).getString("BuyPrice"), BaseActivity.MoneyDecimalDigits) + "/" + unitName);
					break;
				}

			}

			if(StringUtil.isStringEmpty(costPriceView.getText().toString()))
				costPriceView.setText(StringUtil.parseMoneySplitView(mainBuyPrice, BaseActivity.MoneyDecimalDigits) + "/" + mainUnitName);
			
			unitNameView.setText(unitName);
			// With a single unit no picker listener is attached; with more, a click opens the unit
			// selector with the full list and the current id under request code 1, which
			// onActivityResult handles.
			if(unitList.length() == 1)
			{
				unitNameView.setDisable(false);
			} else {
				unitNameView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						Intent intent  = new Intent();
						intent.setAction(WiseActions.BillProductUnitSelect_Action);
						intent.putExtra("UnitList", unitList.toString());
						intent.putExtra("UnitId", unitId);
						startActivityForResult(intent, 1);
					}
	
				});
			}
			
			// These fields are filled before bindTextWatchers runs, so no watcher fires here. The
			// total is computed directly, for example 3 × 4.50 = 13.50, while the tax amount is
			// shown as passed in and is not recomputed.
			priceEdit.setText(StringUtil.parseMoneyEdit(buyPrice, BaseActivity.MoneyDecimalDigits));
			// Counts of serial-managed products are formatted only to the count decimal places;
			// other counts also take the unit's decimal rule into account.
			if(snManage != 0 && isOpenSn)//已启用序列号的商品
			{
				countEdit.setText("" + StringUtil.formatCount(buyCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
			} else 
			{
				countEdit.setText(StringUtil.getCountByUnit(buyCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
			}
			totalAmtEdit.setText(StringUtil.parseMoneyEdit( StringUtil.strToDouble(buyCount) * StringUtil.strToDouble(buyPrice) + "" , BaseActivity.MoneyDecimalDigits));
			taxRateEdit.setText(taxRate);
			taxAmtEdit.setText(StringUtil.parseMoneyEdit( taxAmt , BaseActivity.MoneyDecimalDigits));
			
			if(product.has(PurchasedModifyDataAdapter.PARAM_ProductImg))
				productImageUrl = product.getString(PurchasedModifyDataAdapter.PARAM_ProductImg);
			
			ImageView productImage = (ImageView)findViewById(R.id.product_image);
			
			// The image is loaded only when the reply carried a URL; the placeholder is used while
			// loading.
			if(StringUtil.isStringNotEmpty(productImageUrl)) {
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this,isHidePicture);
				asyncImageLoader.loadDrawableByPicasso(productImage, productImageUrl, R.drawable.no_photo);
			}
			
			// The button state is set from the freshly filled count, and the watchers are attached
			// last so that the initial fill does not trigger them.
			updateShortButton();
			bindTextWatchers();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Request 1 is the unit picker; resultCode is not checked, only that data is present. Unit id,
	 * name and decimal rule are replaced, and the price field changes only with the purchase-price
	 * permission; that setText fires the price watcher and so recalculates total and tax. The cost
	 * label always shows the new price for the new unit.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null){
			if(1 == requestCode){
				this.unitId = data.getStringExtra("UnitId");
				this.unitName = data.getStringExtra("UnitName");
				this.isDecimal = data.getStringExtra("IsDecimal");
				String price = data.getStringExtra("BuyPrice");
				if(BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice))
					priceEdit.setText(StringUtil.parseMoneyEdit(price, BaseActivity.MoneyDecimalDigits));
				unitNameView.setText(this.unitName,true);
				costPriceView.setText(StringUtil.parseMoneySplitView(price, BaseActivity.MoneyDecimalDigits) + "/" + unitName);
				if(!"1".equals(data.getStringExtra("IsMainUnit")))
					unitRatio = data.getStringExtra("UnitRatio");
				else
					unitRatio = "1";
			}
			else if(requestCode == 102 && resultCode == 3){
				priceType = data.getStringExtra("SeletcedId");
				String Price = data.getStringExtra("Price");
				FormEditText priceET = (FormEditText)this.findViewById(R.id.price);
				priceET.setText(Price);
			}
		}
		
    }
    
    /**
     * All work is done in onTextChanged; the before/after callbacks are empty except where the
     * count watcher keeps text for undo.
     */
    private void bindTextWatchers()
    {
    	priceEdit.setOnTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			 	if(textUpdating)
                		return ;
                	textUpdating = true;
                	
                	// An empty price zeroes total and tax but leaves buyPrice at its last value.
                	if(StringUtil.isStringEmpty(priceEdit.getText())){
            			totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
            			textUpdating = false;
            			return ;
            		}
                
                    // An invalid price only shows a toast; buyPrice keeps its last valid value, so
                    // the total below uses that value.
                    if(!StringUtil.isInputNumberAllowNegative(priceEdit.getText())){
                 		AndroidUtil.showToastMessage(PurchasedProductOrderEdit.this, "请输入正确的单价，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
                 	}else{
                 		buyPrice = priceEdit.getText();
                 	}
                    
                    // Total is count × price and tax is total × rate / 100; for example count 2,
                    // price 10 and rate 13 give 20.00 and 2.60.
                    if(StringUtil.isStringNotEmpty(buyCount)){
                    	double total = StringUtil.strToDouble(buyCount) * StringUtil.strToDouble(buyPrice);

                    	totalAmtEdit.setText(StringUtil.parseMoneyEdit(total + "", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit( total * StringUtil.strToDouble(taxRate) / 100 + "" , BaseActivity.MoneyDecimalDigits));
                    }
                    else{
                    	totalAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
						taxAmtEdit.setText(StringUtil.parseMoneyEdit(totalAmtEdit.getText().toString(), BaseActivity.MoneyDecimalDigits));
                    }
                    
                    textUpdating = false;
                }
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

    		}
    		
    		@Override
    		public void afterTextChanged(Editable s) {

    		}
    	});
    	
    	countEdit.addTextChangedListener(new TextWatcher() {
        	// Filled in beforeTextChanged so an invalid edit can be rolled back to the previous
        	// text.
        	String previousText = "";
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    			// A guarded pass, such as the one caused by this watcher's own setText, still
    			// refreshes the minus button so it matches the final text.
    			if(textUpdating) {
    				updateShortButton();
            		return ;
    			}
            	textUpdating = true;
            	// For whole-number units any "." rolls the text back, for example "3." returns to
            	// "3", with the cursor moved to the end.
            	if(isDecimal.equals("0") && s.toString().contains(".")){
            		countEdit.setText(previousText);
					Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
            		AndroidUtil.showToastMessage(BaseActivity.baseAct, "单位为 " + unitName + " 时，商品数量不能为小数。",Toast.LENGTH_LONG);
            		textUpdating = false;
            		return;
            	}
            	
            	// An empty count recalculates nothing, and buyCount keeps its last value.
            	if(StringUtil.isStringEmpty(countEdit.getText().toString()))
        		{
        			textUpdating = false;
        			return;
        		}
            	
            	boolean isDecimalDigitsOverSetting = false;
            	isDecimalDigitsOverSetting = StringUtil.isCountDecimalDigitsOverSetting(countEdit.getText().toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
            	// Too many decimal places: after the alert the text is reformatted to the allowed
            	// count of places and that text becomes buyCount.
            	if(isDecimalDigitsOverSetting){
            		String tmpCount = countEdit.getText().toString();
                	alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
            		countEdit.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(tmpCount, UserLoginInfo.getInstances().getCountDecimalDigits()));
					Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
					buyCount = countEdit.getText().toString();
            	}
            	else if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText().toString())){
            		AndroidUtil.showToastMessage(PurchasedProductOrderEdit.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）",Toast.LENGTH_LONG);
            		countEdit.setText("0");
            	}else{
            		buyCount = countEdit.getText().toString();
            	}
                // The price is read fresh from the field, so count edits always pair with the
                // price currently shown.
                buyPrice = priceEdit.getText();
                if(StringUtil.isStringNotEmpty(buyPrice)){
                	double total = StringUtil.strToDouble(buyCount) * StringUtil.strToDouble(buyPrice);
                	
                	totalAmtEdit.setText(StringUtil.parseMoneyEdit(total + "", BaseActivity.MoneyDecimalDigits));

					taxAmtEdit.setText(StringUtil.parseMoneyEdit( total * StringUtil.strToDouble(taxRate) / 100 + "" , BaseActivity.MoneyDecimalDigits));
                }
                else{
                	totalAmtEdit.setText("0.00");

					taxAmtEdit.setText(totalAmtEdit.getText().toString());
                }
            	textUpdating = false;
            	updateShortButton();
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    			previousText = s.toString();
    		}
    		
    		@Override
    		public void afterTextChanged(Editable s) {

    		}
    	}); 
    	
    	// Works backwards from a typed total: price = total / count and tax = total × rate / 100;
    	// for example total 50, count 4 and rate 10 give a price of 12.50 and tax of 5.00. The tax
    	// uses the rate field's text rather than the taxRate field.
    	totalAmtEdit.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)  {
				if(textUpdating)
	        		return ;
	        	textUpdating = true;
	        	
	        	// An empty total zeroes price and tax.
	        	if(StringUtil.isStringEmpty(totalAmtEdit.getText().toString())){
	        		priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));

	        		taxAmtEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
	    			textUpdating = false;
	    			return ;
	        	}
	        	String totalAmt = "0";
	        	
        		// Invalid total text is replaced by "0", and totalAmt stays "0" for the
        		// calculation.
        		if(!StringUtil.isInputNumberAllowNegative(totalAmtEdit.getText().toString())){
            		totalAmtEdit.setText("0");
            	}else{
            		totalAmt = totalAmtEdit.getText().toString();
            	}
        		
        		// A zero count sets the price to 0.00 instead of dividing by zero; an empty count
        		// does the same in the last branch.
        		if(StringUtil.isStringNotEmpty(buyCount) && StringUtil.strToDouble(buyCount) == 0) {
        			priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
        			taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmtEdit.getText().toString())*StringUtil.strToDouble(taxRateEdit.getText())/100 + "", BaseActivity.MoneyDecimalDigits));
        		}
        		else if(StringUtil.isStringNotEmpty(buyCount))
        		{
        			double price =  StringUtil.strToDouble(totalAmt) /  StringUtil.strToDouble(buyCount);
                	double taxAmts = StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateEdit.getText())/100;
        			priceEdit.setText(StringUtil.parseMoneyEdit(price + "", BaseActivity.MoneyDecimalDigits));
					taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmts + "", BaseActivity.MoneyDecimalDigits));
        		}
                else {
	        		priceEdit.setText(StringUtil.parseMoneyEdit("0.00", BaseActivity.MoneyDecimalDigits));
					taxAmtEdit.setText(StringUtil.parseMoneyEdit(StringUtil.strToDouble(totalAmtEdit.getText().toString())*StringUtil.strToDouble(taxRateEdit.getText())/100 + "", BaseActivity.MoneyDecimalDigits));
        		}
        		
        		textUpdating = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	
    	// Recomputes only the tax amount from the current total: for example total 200 with rate 6
    	// gives 12.00.
    	taxRateEdit.setOnTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)  {
				if(textUpdating)
	        		return ;
	        	textUpdating = true;
	        	// taxRate takes the new text before the range check; when the check fails only a
	        	// toast is shown and the tax amount keeps its last value.
	        	taxRate = taxRateEdit.getText();
	        	
	        	if(StringUtil.isStringNotEmpty(taxRate) && (StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0 || !StringUtil.isInputNumberAllowZero(taxRate))){
					AndroidUtil.showToastMessage(PurchasedProductOrderEdit.this, "税率的合法范围为0~100", Toast.LENGTH_LONG);
	        		textUpdating = false;
					return ;
				}
	        	
	        	// An empty rate recalculates nothing.
	        	if(StringUtil.isStringEmpty(taxRate)){
	    			textUpdating = false;
	    			return ;
	        	}
                
	        	String totalAmt = "0";
        		// Non-numeric rate text is reset to "0" in both field and variable, and totalAmt
        		// stays "0", so the tax becomes 0.
        		if(!StringUtil.isInputNumberAllowNegative(taxRate)){
            		taxRateEdit.setText("0");
					taxRate	=	"0";
            	}else{
            		totalAmt = totalAmtEdit.getText().toString();
            	}

				double taxAmts = StringUtil.strToDouble(totalAmt)*StringUtil.strToDouble(taxRateEdit.getText())/100;
				taxAmtEdit.setText(StringUtil.parseMoneyEdit(taxAmts + "", BaseActivity.MoneyDecimalDigits));
        		textUpdating = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }

	/**
	 * Delete asks for confirmation, then removes the line at position from the shared list, which
	 * shifts later lines down by one, and closes the screen; the image click shows the product
	 * image by URL.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId())
		{
			case R.id.delete_product:
				confirm("确认要从进货订单中删除该商品吗?",
						new DialogInterface.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(DialogInterface dialog, int which) {
								VdsAgent.onClick(this, dialog, which);
								PurchasedOrderAdd.listData.remove(position);
								finish();
							}
						}
				);
				break;
			case R.id.product_image:

				showProductImage(productImageUrl);
				break;
		}
		
	}
}
