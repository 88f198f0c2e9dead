/*
 * Edits one product line of a sale, package, special-price or online order. Values arrive as
 * intent extras, and a product query by id fills the form. Listeners keep unit price, count, total
 * and tax amount in step, guarded by a shared updating flag. Saving validates the input, may
 * confirm a price below the minimum, writes into the map at position in a static listData list of
 * the calling screen, and finishes with result 1; deleting removes that entry and finishes with
 * result 2. Unit, warehouse and price pickers answer through onActivityResult under request codes
 * 1, 2 and 102.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.MerchandiseSaleSelectListAdapter;
import com.obbedor.wise.seller.adapter.PurchasedModifyDataAdapter;
import com.obbedor.wise.seller.adapter.SaleModifyDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.promotion.AddPTActivity;
import com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderProductEdit extends BaseActivity implements OnClickListener
{
	private String productId = "";
	/**
	 * Kept as text; the price and count listeners overwrite it, and saveResult writes it under
	 * several keys.
	 */
	private String salePrice = "";
	private String saleCount = "";
	private String taxRate = "";
	private String taxAmt = "";
	/**
	 * Index of the edited entry in whichever listData list saveResult or the delete handler picks;
	 * it is not range-checked here.
	 */
	private int position = 0;

	private DropDownView unitNameView = null;
	private FormEditText priceView = null;
	private EditText countView = null;
	private FormEditText totalAmtView = null;
	private FormEditText taxRateView = null;
	private FormEditText taxAmtView = null;
	/**
	 * Shared by the price, count, total and tax-rate listeners: whichever listener fires first
	 * sets it, so the setText calls it makes on the other fields return at once instead of
	 * recalculating in a loop.
	 */
	private boolean updating = false;
	private ImageView shortBtn = null;
	private ImageView plusBtn = null;
	private String unitId = "";
	private String unitName = "";
	private String isDecimal = "";
	private String mainUnitName = "";
	private TextView costPriceView = null;
	/**
	 * Only the value 1 turns on the minimum-price warning in checkLowerPrice and the confirm
	 * dialog in checkPriceAndSave.
	 */
	private int checkSalePrice = 0;
	private String lowerPrice = "";
	/**
	 * Set after each price edit and cleared by checkLowerPrice or by cancelling the confirm
	 * dialog; the focus-loss check runs only while it is true.
	 */
	private boolean priceChanged = false;
	/**
	 * onActivityResult sets "1" for the retail list price, "2" for the wholesale list price, "3"
	 * when a near price exists and "99" for a client price; the price picker can also set it.
	 */
	private String priceType = "1";
	private String refPrice = "";
	private String productImg = "";
	private String productSalePrice = "";
	private String pfPrice = "";
	/**
	 * Filled by fillProductData from the product reply, then enriched with NearPrice or
	 * NearSpecialPrice by later replies, and sent as JSON text to the unit picker.
	 */
	private JSONArray unitList;
	/**
	 * Becomes true once a unit is picked; only then does saveResult store ProductSalePrice and
	 * PFPrice.
	 */
	private boolean unitSelected = false;
	/**
	 * Divisor that turns curStoreCount into a count in the selected unit, e.g. 30 with a ratio of
	 * 12 gives 2.5; it is 1 for the main unit.
	 */
	private double unitRatio = 1;
	private SaleAndStorageBusiness business = null;
	private DropDownView warehouseView;
	/**
	 * Set just before a warehouse change requeries the product, so handle then only updates
	 * curStoreCount and does not refill the form.
	 */
	private boolean warehouseChanged = false;
	private String warehouseId;
	private String warehouseName;
	/**
	 * Stock count from the last product reply, before division by unitRatio.
	 */
	private double curStoreCount;
	private TextView stockView;
//  零售时的备注
    private String saleRemark = "";
    private FormRemarkEditText remarkView = null;

    /**
     * 1 is a normal sale order, 3 a package activity, 4 a special-price activity, and any other
     * value is treated as an online order.
     */
    private int saleType = 1;
    private String saleTypeName = "销售";

    private boolean showDetail = false;

    /**
     * Compared with AddPTActivity and BarginPriceAddOrderActivity to hide fields, relabel them,
     * skip validation rules and pick the list that saveResult writes to.
     */
    private String className = "";

    private String specialPrice = "";

    /**
     * When true the delete button only shows a toast.
     */
    private boolean isRef = false;

    private String clientRank = "";

    /**
     * True selects the sale price and the retail label; false selects the PFPrice value and the
     * wholesale label.
     */
    private boolean isSaleType = true;

    private EditText discountView;
    /**
     * Guards for the discount and price listeners added in setupDiscount; they are separate from
     * updating.
     */
    private boolean discountUpdating = false;
    private boolean priceUpdating = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sale_order_product_edit);
		// initViews must run first because the reply to loadProduct is handled by fillProductData,
		// which uses the view fields looked up here.
		initViews();
		loadProduct();
	}
	
	private void initViews() {
		String title = "";
		// Without a SaleType extra the default of 1 stays in effect.
		if(getIntent().hasExtra("SaleType"))
			saleType = getIntent().getIntExtra("SaleType", 1);

		if(saleType == 1){
			// Product type 51 gets the store-order title instead of the sales-order title.
			title = BusiUtil.getProductType() == 51 ? "门店订单商品" : "销售订单商品";
		}else if(saleType == 3){
			((TextView)findViewById(R.id.title)).setText("套餐活动信息");
			saleTypeName = "套餐";
			title = "套餐活动商品";
		}else if(saleType == 4){
			((TextView)findViewById(R.id.title)).setText("特价活动信息");
			saleTypeName = "特价";
			title = "特价活动商品";
		}else{
			((TextView)findViewById(R.id.title)).setText("线上订单信息");
			saleTypeName = "线上";
			title = "线上订单商品";
		}

		if(getIntent().hasExtra("IsShowDetail")){
			showDetail = getIntent().getBooleanExtra("IsShowDetail", false);
		}

		if (getIntent().hasExtra("classname")) {
			className = getIntent().getStringExtra("classname");
		}

		if (getIntent().hasExtra("SpecialPrice")) {
			specialPrice = getIntent().getStringExtra("SpecialPrice");
		}

		if (getIntent().hasExtra("IsRef")) {
			isRef = getIntent().getBooleanExtra("IsRef", false);
		}

		// Extras read without hasExtra become null when the caller leaves them out.
		productId = getIntent().getStringExtra("ProductId");
		saleCount = getIntent().getStringExtra("SaleCount");
		salePrice = getIntent().getStringExtra("SalePrice");
		taxRate = getIntent().getStringExtra("TaxRate");
		position = getIntent().getIntExtra("Position", 0);
		unitId = getIntent().getStringExtra("UnitId");
		unitName = getIntent().getStringExtra("UnitName");
		isDecimal = getIntent().getStringExtra("IsDecimal");
		// A missing extra gives 0, which turns the minimum-price check off.
		checkSalePrice = getIntent().getIntExtra("IsCheckSalePrice", 0);
		if(getIntent().hasExtra("PriceType"))
		priceType = getIntent().getStringExtra("PriceType");
		if(getIntent().hasExtra("SaleRemark"))
		saleRemark = getIntent().getStringExtra("SaleRemark");

		if(getIntent().hasExtra("ClientRank"))
		clientRank = getIntent().getStringExtra("ClientRank");

        remarkView = (FormRemarkEditText)findViewById(R.id.remark);
        remarkView.setMaxLength(100);

        // Product type 2 hides the remark field.
        if (BusiUtil.getProductType() == 2) {
            remarkView.setVisibility(View.GONE);
        }

		// An empty or missing tax rate becomes "0", so later tax calculations give zero.
		if(StringUtil.isStringEmpty(taxRate)) {
			taxRate = "0";
		}
		
		taxAmt = getIntent().getStringExtra("TaxAmt");
		if(getIntent().hasExtra("RefPrice"))
		refPrice = getIntent().getStringExtra("RefPrice");
		
		TitleBarView titleBarView = (TitleBarView)findViewById(R.id.titleBar);
		
		unitNameView = (DropDownView)findViewById(R.id.unitName);
		priceView = (FormEditText)findViewById(R.id.price);
		priceView.initLabel(1.5f);
		countView = (EditText)findViewById(R.id.count);
		totalAmtView = (FormEditText)findViewById(R.id.totalAmt);
		taxRateView = (FormEditText)findViewById(R.id.taxRate);
		taxAmtView = (FormEditText)findViewById(R.id.taxAmt);
		shortBtn = (ImageView)findViewById(R.id.short_btn);
		plusBtn = (ImageView)findViewById(R.id.plus_btn);
		discountView = (EditText)findViewById(R.id.et_discount);

		// For the AddPTActivity caller the total field is hidden, and submit does not validate it
		// either.
		if (className.equals(AddPTActivity.class.getName())) {
			findViewById(R.id.totalAmt).setVisibility(View.GONE);
			findViewById(R.id.remark).setVisibility(View.GONE);
		}

		// For the BarginPriceAddOrderActivity caller the total field holds the special price, the
		// price field holds the original price, and the count row is hidden; submit skips the
		// count rules to match.
		if (className.equals(BarginPriceAddOrderActivity.class.getName())) {
			findViewById(R.id.remark).setVisibility(View.GONE);
			((FormEditText)findViewById(R.id.totalAmt)).setLabel("特价（元）");
			((FormEditText)findViewById(R.id.price)).setLabel("原价（元）");
			findViewById(R.id.count_ll).setVisibility(View.GONE);
			findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			findViewById(R.id.ll_stock_count).setVisibility(View.GONE);
		}

		// The tax-rate row is shown only when isOpenSaleTaxRate is 1, and the split line takes its
		// place otherwise.
		if (1 == isOpenSaleTaxRate) {
			findViewById(R.id.ll_rate).setVisibility(View.VISIBLE);
			findViewById(R.id.spilt_line).setVisibility(View.GONE);
		}else{
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
			findViewById(R.id.spilt_line).setVisibility(View.VISIBLE);
		}

		// Runs after the tax block so that package and special-price types hide the tax row and
		// the split line whatever the tax setting is.
		if(saleType == 3 || saleType == 4){
			findViewById(R.id.ll_rate).setVisibility(View.GONE);
			findViewById(R.id.spilt_line).setVisibility(View.GONE);
		}
		
		titleBarView.setTitle(title);
		
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, 
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						submit();
					}
		}, "保存");

		findViewById(R.id.delete_product).setOnClickListener(this);
		findViewById(R.id.product_image).setOnClickListener(this);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadProduct(){
		try {
			// The reply is processed in handle under ACT_QueryMerchandiseById; branchId stays
			// empty when no WarehouseId extra was passed.
			business = new SaleAndStorageBusiness(this);
			String branchId = "";
			if(getIntent().hasExtra("WarehouseId"))
				branchId = getIntent().getStringExtra("WarehouseId");
			business.queryMerchandiseById(branchId, productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void submit(){
		try {
			// Takes the latest field text, because the listeners do not update the fields in every
			// case.
			saleCount = countView.getText().toString();
			salePrice = priceView.getText();
			
			JSONArray list = new JSONArray();
			// Each entry gives the validator a label, a required flag, the value and a rule type
			// code; the label reads "original price" for the special-price caller and "unit price"
			// otherwise.
			list.put(new JSONObject().put(Validator.Param_Tip, className.equals(BarginPriceAddOrderActivity.class.getName()) ? "原价" : "单价")
				.put(Validator.Param_MustInput, true)
				.put(Validator.Param_Value, salePrice)
				.put(Validator.Param_Type, 4));

			if (!className.equals(BarginPriceAddOrderActivity.class.getName())) {
				list.put(new JSONObject().put(Validator.Param_Tip, "数量")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, saleCount)
						.put(Validator.Param_Type, 16));
			}

			// Total and tax-rate rules are skipped for the AddPTActivity caller, and the tax rate
			// is checked only when the tax setting is on.
			if (!className.equals(AddPTActivity.class.getName())) {
				list.put(new JSONObject().put(Validator.Param_Tip, className.equals(BarginPriceAddOrderActivity.class.getName()) ? "特价" : "总价")
						.put(Validator.Param_MustInput, true)
						.put(Validator.Param_Value, totalAmtView.getText())
						.put(Validator.Param_Type, 4));

				if (1 == isOpenSaleTaxRate) {
					list.put(new JSONObject().put(Validator.Param_Tip, "税率")
							.put(Validator.Param_MustInput, true)
							.put(Validator.Param_Value, taxRateView.getText())
							.put(Validator.Param_Type, 15));
				}
			}
			// When the validator reports that it cannot go on, its error message is shown and
			// nothing is saved.
			JSONObject checkRet = Validator.validatorData(list);
			if(!checkRet.getBoolean(Validator.Param_CanExecute)){
				alert(checkRet.getString(Validator.Param_ErrorMsg));
				return;
			}

			// A count of zero or less is rejected, except for the special-price caller, which has
			// no count field.
			if (StringUtil.strToDouble(saleCount) <= 0 && !className.equals(BarginPriceAddOrderActivity.class.getName())) {
				alert("数量必须大于0");
				return;
			}

			// isDecimal "0" marks an integer-only unit, so a count such as 1.5 is rejected with
			// the unit name in the message.
			if("0".equals(isDecimal) && !className.equals(BarginPriceAddOrderActivity.class.getName()) && !CommonUtil.checkInt(saleCount)){
				alert("单位为 " + unitName + " 时，商品数量不能为小数。");
				return;
			}

			// Package and special-price types skip both the warehouse checks and the stock checks.
			if (saleType != 3 && saleType != 4) {

				if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringEmpty(warehouseView.getText())) {
					alert("仓库不能为空");
					return;
				}

				if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && StringUtil.isStringNotEmpty(warehouseView.getSelectValue())) {
					// Returns the stock in the selected unit; e.g. stock 5 and count 6 either
					// blocks the save or only warns, depending on isAllowNegativeInventory.
					double stockCount = StringUtil.strToDouble(refreshStockText());
					if (stockCount < StringUtil.strToDouble(saleCount)) {
						if (!isAllowNegativeInventory) {
							AndroidUtil.showToastMessage(this, "商品库存不足，请选择预订", Toast.LENGTH_LONG);
							return;
						} else {
							AndroidUtil.showToastMessage(this, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
						}
					}
				}
			}
			checkPriceAndSave();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A price below lowerPrice with the check on asks for confirmation: confirming saves,
	 * cancelling clears priceChanged and leaves the screen open; e.g. lowerPrice 10 and price 8
	 * opens the dialog.
	 */
	private void checkPriceAndSave(){
		double sVal = StringUtil.strToDouble(lowerPrice);
		double pVal = StringUtil.strToDouble(priceView.getText());
		if(checkSalePrice == 1 && pVal < sVal){
			confirm("当前售价低于最低销售价", "确定", "取消", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveResult();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						priceChanged = false;
					}
				});
		}else{
			saveResult();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void saveResult(){
        // Writes into an existing map taken from the caller's static list, so the caller sees the
        // new values once this screen finishes.
        saleRemark = remarkView.getText().toString();
		Map<String, Object> map;
		// A WarehouseId extra selects the multi-warehouse list first; otherwise className picks
		// the list, and SaleOrderAdd is the fallback.
		if(getIntent().hasExtra("WarehouseId")){
			map = SaleOrderAddForMultiWarehouseActivity.listData.get(position);
			map.put("WarehouseId", warehouseView.getSelectValue());
			map.put("WarehouseName", warehouseView.getText());
			// A saved entry no longer carries the IsBlank key.
			if(map.containsKey("IsBlank"))
				map.remove("IsBlank");
		} else if (className.equals(AddPTActivity.class.getName())) {
			map = AddPTActivity.listData.get(position);
		} else if (className.equals(BarginPriceAddOrderActivity.class.getName())) {
			map = BarginPriceAddOrderActivity.listData.get(position);
		} else
			map = SaleOrderAdd.listData.get(position);

		map.put("TaxRate", taxRateView.getText());
		String amt = taxAmtView.getText();
		map.put("TaxAmt", amt);
		// Stored as a number, not text: total plus tax, e.g. 100 and 13 give 113.0.
		map.put("AfterTaxAmt", StringUtil.strToDouble(totalAmtView.getText()) + StringUtil.strToDouble(amt));
		map.put("ProductUnitName", unitName);
		map.put("ProductUnit", unitId);
		map.put("IsDecimal", isDecimal);
		map.put("SaleAmt", totalAmtView.getText());
		map.put("SalePrice", salePrice);
		map.put("SaleCount", saleCount);
		map.put("PriceType", priceType);
		map.put("LowerPrice", lowerPrice);
		map.put("RefPrice", refPrice);
		map.put("SaleRemark", saleRemark);
		// The same price, total and count go under several keys, whichever list the map came from.
		map.put("OldPrice", salePrice);

		map.put("SpecialPrice", totalAmtView.getText());

		map.put("PTPrice", salePrice);
		map.put("PTCount", saleCount);

		map.put("DiscountRate", discountView.getText().toString());
				
		if(unitSelected){
			map.put("ProductSalePrice", productSalePrice);
			map.put("PFPrice", pfPrice);
		}

		// For type 4, when isHasOldData returns true for the updated map, the entry at position is
		// removed from the special-price list.
		if(saleType == 4 && BarginPriceAddOrderActivity.isHasOldData(map, position)) {
			BarginPriceAddOrderActivity.listData.remove(position);
		}
		
		// Result 1 means saved, while the delete handler returns 2.
		setResult(1);
		this.finish();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void handle(Object data, MessageType actionMsgType) {
        try {
			if(data instanceof BusinessData){
				BusinessData bData = (BusinessData) data;
                JSONObject bdata = bData.getData();
                if(bdata.getBoolean(BusinessData.RP_IsSuccess)){
                	// The first reply fills the form and then asks for per-unit prices: type 4
                	// asks for near special prices, other types ask for near prices for the
                	// contact and the user's branch. These requests come after fillProductData
                	// because the merge branches below read unitList, which it sets.
                	if("ACT_QueryMerchandiseById".equals(bData.getActionName())){
						if(!warehouseChanged) {
							fillProductData(bData);
							if(saleType == 4){
								business.queryNearSpecialPriceByProductId(productId, position);
							} else {
								business.queryUnitListForProductNearPrice("5", productId, getIntent().getStringExtra("ContactName"), UserLoginInfo.getInstances().getBranchId());
							}
						} else {
							// After a warehouse change only the stock count is taken, so the
							// user's edits stay in place.
							curStoreCount = StringUtil.strToDouble(bData.getData().getJSONObject("Data").getString("CurStoreCount"));
						}

						// The stock label is recalculated in the selected unit only when
						// multi-warehouse mode is on.
						if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
							refreshStockText();
						}
                	} else if("ACT_queryUnitListForProductNearPrice".equals(bData.getActionName())) {
						// For each known unit the loop finds the first reply unit with the same
						// UnitId, ignoring case, and copies NearPrice when the reply has one; e.g.
						// "ABC" in unitList matches "abc" in the reply.
						JSONArray tUnitList = bData.getData().getJSONArray("Data");
						int size = unitList.length();
						for (int i = 0; i < size; i++) {
							String unitId = unitList.getJSONObject(i).getString("UnitId");
							int len = tUnitList.length();
							for (int j = 0; j < len; j++) {
								String listUnitId = tUnitList.getJSONObject(j).getString("UnitId");
								if(unitId.toLowerCase().equals(listUnitId.toLowerCase())){
									if(tUnitList.getJSONObject(j).has("NearPrice")){
										unitList.getJSONObject(i).put("NearPrice", tUnitList.getJSONObject(j).getString("NearPrice"));
									}
									break;
								}
							}
						}
					} else if("ACT_QueryNearSpecialPriceByProductId".equals(bData.getActionName())) {
						// Same merge as the near-price branch, but it reads UnitList inside Data
						// and copies NearSpecialPrice.
						JSONArray tUnitList = bData.getData().getJSONObject("Data").getJSONArray("UnitList");
						int size = unitList.length();
						for (int i = 0; i < size; i++) {
							String unitId = unitList.getJSONObject(i).getString("UnitId");
							int len = tUnitList.length();
							for (int j = 0; j < len; j++) {
								String listUnitId = tUnitList.getJSONObject(j).getString("UnitId");
								if(unitId.toLowerCase().equals(listUnitId.toLowerCase())){
									if(tUnitList.getJSONObject(j).has("NearSpecialPrice")){
										unitList.getJSONObject(i).put("NearSpecialPrice", tUnitList.getJSONObject(j).getString("NearSpecialPrice"));
									}
									break;
								}
							}
						}
					}
                }else {
                    // A failed request shows the server message in a dialog.
                    this.sendMessageToActivity(bdata.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void fillProductData(BusinessData bData){
		try {
			JSONObject data = bData.getData().getJSONObject("Data");

			// The serial-number icon appears only when the product's SN flag is non-zero and
			// isOpenSn is set.
			int openSerialNum  = data.has(PurchasedModifyDataAdapter.PARAM_SNManage)?data.getInt(PurchasedModifyDataAdapter.PARAM_SNManage):0;
			if(0 != openSerialNum && isOpenSn) {
					findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			}

			// Minus button: empty text becomes "0"; otherwise it decrements only above 1 and never
			// goes below 1, so 1.5 becomes 1 and 1 stays 1. A parse failure resets the count to
			// "0".
			shortBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					String count = countView.getText().toString();
					try{
						if(StringUtil.isStringEmpty(count))
							countView.setText("0");
						else{
							if(StringUtil.strToDouble(count) > 1){
								double newCount = Math.max(1, StringUtil.strToDouble(count) - 1);
								countView.setText(StringUtil.getCountByUnit(newCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
							}
						}
					} catch (Exception e) {
						countView.setText("0");
					}
					updateShortBtn();
				}
			});

			// Plus button: empty text becomes "1"; otherwise it adds 1 and formats the result for
			// the unit's decimal rule and the count decimal digits setting.
			plusBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					String count = countView.getText().toString();
					try{
						if(StringUtil.isStringEmpty(count))
							countView.setText("1");
						else{
							double newCount = StringUtil.strToDouble(count) + 1;
							countView.setText(StringUtil.getCountByUnit(newCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
						}
					} catch (Exception e) {
						countView.setText("1");
					}
					updateShortBtn();
				}
			});
			
			remarkView.setText(saleRemark);
			
			String productName = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductName);
			((TextView)findViewById(R.id.product_name)).setText(productName);
			
			String productForm = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductForm);
			((TextView)findViewById(R.id.product_form)).setText(
					StringUtil.replaceNullStr(productForm));
		    if(BusiUtil.getProductType() == 2){
		    	findViewById(R.id.attribute_ll).setVisibility(View.GONE);
		    }else{
		    	findViewById(R.id.attribute_ll).setVisibility(View.VISIBLE);
				String attribute = data.has(PurchasedModifyDataAdapter.PARAM_PropertyList)?data.getString(PurchasedModifyDataAdapter.PARAM_PropertyList):"";
				((TextView)findViewById(R.id.attribute)).setText(
						StringUtil.replaceNullStr(BusiUtil.formatPropertyList(attribute)));
		    }
		    
		    isSaleType = getIntent().getBooleanExtra("IsSaleType", true);
		    costPriceView = (TextView)findViewById(R.id.cost_price);
		    unitList = data.getJSONArray("UnitList");
		    int mainPriceLen = unitList.length();
		    String mainPrice = "";
			// Finds the first unit marked IsMainUnit 1 and keeps its name and its sale or
			// wholesale price for when no unit id was given.
			for (int i = 0; i < mainPriceLen; i++) {
				if(unitList.getJSONObject(i).getInt("IsMainUnit") == 1){
					mainUnitName = unitList.getJSONObject(i).getString("UnitName");
					mainPrice = isSaleType?BusiUtil.getValue(unitList.getJSONObject(i), SaleModifyDataAdapter.PARAM_SalePrice):BusiUtil.getValue(unitList.getJSONObject(i), MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
					break;
				}
			}
			
			int len = unitList.length();
			// Matches the line's unit id ignoring case; the match sets the reference price text,
			// lowerPrice and unitRatio. Without a match these keep their defaults ("" and 1).
			for (int i = 0; i < len; i++) {
				String uid = unitList.getJSONObject(i).getString("UnitId");
				if(uid.toLowerCase().equals(unitId.toLowerCase())){
					String price = isSaleType?BusiUtil.getValue(unitList.getJSONObject(i), SaleModifyDataAdapter.PARAM_SalePrice):BusiUtil.getValue(unitList.getJSONObject(i), MerchandiseSaleSelectListAdapter.PARAM_PFPrice);
					costPriceView.setText(StringUtil.parseMoneySplitView(price,baseAct.MoneyDecimalDigits)+"/"+unitName);
					lowerPrice = BusiUtil.getValue(unitList.getJSONObject(i), "LowerPrice");
					unitRatio = StringUtil.strToDouble(BusiUtil.getValue(unitList.getJSONObject(i), "UnitRatio"));
					break;
				}
			}
			
			// With an empty unit id the reference price falls back to the main unit's price and
			// name.
			if("".equals(unitId)){
				costPriceView.setText(StringUtil.parseMoneySplitView(mainPrice,baseAct.MoneyDecimalDigits)+"/"+mainUnitName);
			}
			
			TextView referPriceLabel = (TextView)findViewById(R.id.refer_price_label);
		    if(isSaleType) referPriceLabel.setText("零售价：");
		    else referPriceLabel.setText("批发价：");
		    
		    unitNameView.setText(unitName);
		    // With more than one unit, tapping the unit field opens the unit picker, whose answer
		    // arrives under request code 1.
		    if(unitList.length() == 1){
		    	unitNameView.setDisable(false);
		    }else{
			    unitNameView.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(WiseActions.BillProductUnitSelect_Action);
						intent.putExtra("UnitList", unitList.toString());
						intent.putExtra("UnitId",unitId);
						intent.putExtra("ClientRank", clientRank);
						startActivityForResult(intent, 1);
					}
			    });
		    }
		    
		    // Seeded before bindTextListeners runs, so these setText calls do not trigger the
		    // recalculating listeners.
		    priceView.setText(StringUtil.parseMoneyEdit(salePrice,baseAct.MoneyDecimalDigits));
		    countView.setText(StringUtil.getCountByUnit(saleCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

			// 折扣
			if (getIntent().hasExtra("DiscountRate")) {
				// The discount row and its listeners exist only when the caller passes
				// DiscountRate.
				setupDiscount(getIntent().getStringExtra("DiscountRate"));
			}

			if (className.equals(BarginPriceAddOrderActivity.class.getName())) {
				totalAmtView.setText(StringUtil.parseMoneySplitEdit(specialPrice,baseAct.MoneyDecimalDigits));
			} else {
				// Total is count times price, e.g. 3 × 2.5 gives 7.5, formatted to the money
				// decimal digits.
				totalAmtView.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice),baseAct.MoneyDecimalDigits));
			}

		    taxRateView.setText(taxRate);
		    taxAmtView.setText(StringUtil.parseMoneyEdit(taxAmt,baseAct.MoneyDecimalDigits));
		    
		    productImg = BusiUtil.getValue(data, PurchasedModifyDataAdapter.PARAM_ProductImg);
		    ImageView productImgView = (ImageView)findViewById(R.id.product_image);

			if (StringUtil.isStringNotEmpty(productImg)) {
				new AsyncImageLoader(this, isHidePicture)
						.loadDrawableByPicasso(productImgView, productImg, R.drawable.no_photo);
			}

		    // The special-price caller gets no recalculating listeners, so its total field stays
		    // an independent special price.
		    if (!className.equals(BarginPriceAddOrderActivity.class.getName())) {
			    bindTextListeners();
			    updateShortBtn();
			}

			// The reference price row follows the retail-price or wholesale-price permission that
			// matches isSaleType.
			if(isSaleType) {
				if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
			} else {
				if (BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
					findViewById(R.id.ll_cost_price).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
				}
			}

			// The package and special-price callers hide that row regardless of permissions.
			if (className.equals(AddPTActivity.class.getName()) || className.equals(BarginPriceAddOrderActivity.class.getName())) {
				findViewById(R.id.ll_cost_price).setVisibility(View.GONE);
			}

			stockView = (TextView) findViewById(R.id.tv_product_stock);
			// Warehouse selection and the stock row exist only when the caller passes WarehouseId;
			// the picker answers under request code 2.
			if (getIntent().hasExtra("WarehouseId")) {
				warehouseView = (DropDownView)findViewById(R.id.ddv_warehouse);
				warehouseView.setVisibility(View.VISIBLE);
				warehouseView.setText(getIntent().getStringExtra("WarehouseId"),
						getIntent().getStringExtra("WarehouseName"));

				warehouseView.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("SelectedId", warehouseView.getSelectValue());
						intent.putExtra("IsMultiWarehouse", true);
						intent.putExtra("ActionType", "1");
						intent.setAction(WiseActions.CommonHasHeadSelect_Action);
						startActivityForResult(intent, 2);
					}
				});

				if (StringUtil.isStringNotEmpty(getIntent().getStringExtra("WarehouseId"))) {
					findViewById(R.id.ll_stock_count).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_stock_count).setVisibility(View.GONE);
				}

				stockView.setText(StringUtil.getCountByUnit(data.getString("CurStoreCount"), isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));

				curStoreCount = StringUtil.strToDouble(data.getString("CurStoreCount"));

				TextView stockTv = (TextView)findViewById(R.id.tv_stock_label);
				// The label reads "stock count" only when multi-warehouse is off and IsOpenIO is
				// 0, and "available stock" otherwise.
				if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse() && IsOpenIO == 0) {
					stockTv.setText("库存数量：");
				} else {
					stockTv.setText("可用库存：");
				}
			} else {
				unitNameView.setFirstLineVisiable(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Placed after the try block so the price picker button is wired even when parsing the
		// reply throws.
		String contactName = getIntent().getStringExtra("ContactName");
		LinearLayout selectPriceBtn = (LinearLayout)findViewById(R.id.btn);
		selectPriceBtn.setVisibility(View.VISIBLE);
		selectPriceBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(WiseActions.PriceSelect_Action);

				// Package and special-price types send BusiType "2", other types send IsOrder; the
				// picker answers under request code 102 with result 3.
				if(saleType == 3 || saleType == 4){
					intent.putExtra("BusiType", "2");
				} else {
					intent.putExtra("IsOrder", true);
				}
				intent.putExtra("Type", "1");
				intent.putExtra("ContactName", contactName);
				intent.putExtra("ProductUnit", unitId);
				intent.putExtra("ProductId", productId);
				intent.putExtra("SeletcedId", priceType);
				intent.putExtra("Price", priceView.getText().toString());
				intent.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
				startActivityForResult(intent, 102);
			}
		});
	}

	/**
	 * 设置折扣
	 * @param discountRate 折扣率
	 */
	private void setupDiscount(String discountRate) {
		findViewById(R.id.ll_discount).setVisibility(View.VISIBLE);
		discountView.setText(discountRate);
		priceView.setLabel("折后单价(元)");

		// 折扣输入监听
		discountView.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String curText = s.toString();
				if (ProductUtils.validateAndAmendDiscountRate(discountView, curText, previousText) && StringUtil.strToDouble(refPrice) != 0) {
                    if (!discountUpdating) {
                        discountUpdating = true;
                        if (StringUtil.isStringNotEmpty(curText)) {
                            String priceString = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(curText, refPrice), 100), UserLoginInfo.getInstances().getPriceDecimalDigits());
                            if (!priceView.hasFocus()) {
                                priceView.setText(priceString);
                            }
                        } else {
                            priceView.setText(DoubleUtil.getPriceStr(0.0, UserLoginInfo.getInstances().getPriceDecimalDigits()));
                        }

                    }
                    previousText = curText;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cleared after every change so the next discount edit can update the price again.
				discountUpdating = false;
			}
		});

		// 单价监听
		priceView.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String curText = s.toString();
				if (StringUtil.strToDouble(refPrice) != 0) {
					if (!priceUpdating) {
						priceUpdating = true;
						if (StringUtil.isStringNotEmpty(curText)) {
							// 单价改变，折扣率跟着变
							String discountRateString = StringUtil.doubleToString(DoubleUtil.mul(100, DoubleUtil.div(curText, refPrice)));
							if (getWindow().getCurrentFocus() != discountView) {
								discountView.setText(discountRateString);
							}
						}
					}
					previousText = curText;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				priceUpdating = false;
			}
		});
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			if(1 == requestCode) {
				unitSelected = true;
				unitId = data.getStringExtra("UnitId");
				unitName = data.getStringExtra("UnitName");
				isDecimal = data.getStringExtra("IsDecimal");
				lowerPrice = data.getStringExtra("LowerPrice");
				String lPrice = "", nPrice = "", cPrice = "";
				if(data.hasExtra("ClientPrice")) cPrice = data.getStringExtra("ClientPrice");
				productSalePrice = data.getStringExtra("SalePrice");
				pfPrice = data.getStringExtra("PFPrice");
				if(data.hasExtra("NearPrice")) nPrice = data.getStringExtra("NearPrice");
				if(data.hasExtra("SpecialPrice")) {
					data.getStringExtra("SpecialPrice");
				}
				// With the matching permission the price is chosen in this order: a near price
				// (type "3"), else a client price (type "99"), else the list price (type "1"
				// retail or "2" wholesale). E.g. no near price and a client price of 9.5 gives 9.5
				// with type 99. Without the permission the price field is left as it was.
				if(isSaleType){
					if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
						lPrice = productSalePrice;
						refPrice = lPrice;

						if(StringUtil.isStringEmpty(nPrice)){
							priceView.setText(StringUtil.parseMoneyEdit(lPrice,baseAct.MoneyDecimalDigits));
							priceType = "1";
							if(StringUtil.isStringNotEmpty(cPrice)) {
								priceView.setText(StringUtil.parseMoneyEdit(cPrice,baseAct.MoneyDecimalDigits));
								priceType = "99";
							}
						}else{
							priceView.setText(StringUtil.parseMoneyEdit(nPrice,baseAct.MoneyDecimalDigits));
							priceType = "3";
						}
					}
				} else {
					if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)){
						lPrice = pfPrice;
						refPrice = lPrice;

						if(StringUtil.isStringEmpty(nPrice)){
							priceView.setText(StringUtil.parseMoneyEdit(lPrice,baseAct.MoneyDecimalDigits));
							priceType = "2";
							if(StringUtil.isStringNotEmpty(cPrice)) {
								priceView.setText(StringUtil.parseMoneyEdit(cPrice,baseAct.MoneyDecimalDigits));
								priceType = "99";
							}
						}else{
							priceView.setText(StringUtil.parseMoneyEdit(nPrice,baseAct.MoneyDecimalDigits));
							priceType = "3";
						}
					}
				}
	
				unitNameView.setText(unitName, true);
				costPriceView.setText(StringUtil.parseMoneySplitView(lPrice,baseAct.MoneyDecimalDigits)+"/"+unitName);
				String isMainUnit = data.getStringExtra("IsMainUnit");
				// The main unit has ratio 1; other units take the picker's UnitRatio, and the
				// stock label is then recalculated in the new unit.
				if(isMainUnit.equals("1")) unitRatio = 1;
				else unitRatio = StringUtil.strToDouble(data.getStringExtra("UnitRatio"));
				refreshStockText();
			}else if(102 == requestCode && 3 == resultCode){
				// Setting the price text fires the price listener, which recomputes total and tax
				// from the chosen price.
				priceType = data.getStringExtra("SeletcedId");
				String price = data.getStringExtra("Price");
				((FormEditText)findViewById(R.id.price)).setText(price);
			} else if(2 == requestCode && 1 == resultCode){
				warehouseId = data.getStringExtra("Id");
				warehouseName = data.getStringExtra("Name");
				warehouseView.setText(warehouseId, warehouseName);

				if (StringUtil.isStringNotEmpty(warehouseId)) {
					findViewById(R.id.ll_stock_count).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_stock_count).setVisibility(View.GONE);
				}

				try {
					// Must be set before the query so that handle takes the stock-only branch for
					// this reply.
					warehouseChanged = true;
					business.queryMerchandiseById(warehouseId, productId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 计算商品库存
	 */
	private String refreshStockText() {
		// E.g. curStoreCount 30 and unitRatio 12 give 2.5, formatted by the count decimal digits
		// and then by the unit's decimal rule. The label gets the unit name appended, but the
		// returned text does not, so callers can parse it as a number.
		double count = StringUtil.div(curStoreCount, unitRatio);
		String countStr = StringUtil.doubleToStringForCount(count,UserLoginInfo.getInstances().getCountDecimalDigits());
		String stockCount = StringUtil.getCountByUnit(countStr,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
		stockView.setText(stockCount+unitName);
		return stockCount;
	}
	
	private void checkLowerPrice(){
		// Runs on focus loss after an edit; it only shows a toast and blocks nothing, and it
		// clears priceChanged so the same edit is not checked twice.
		if(checkSalePrice == 1 && StringUtil.isStringNotEmpty(priceView.getText())){
			priceChanged = false;
			double sVal = StringUtil.strToDouble(lowerPrice);
			double pVal = StringUtil.strToDouble(priceView.getText());
			if( pVal < sVal){
				AndroidUtil.showToastMessage(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
			}
		}
	}
	
	private void bindTextListeners(){
		priceView.setOnTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable text) {
				priceChanged = true;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				// Price change: empty text zeroes total and tax. Invalid text shows a toast but
				// keeps the last valid salePrice, which the total is then computed from. Tax =
				// total × rate / 100, e.g. 2 × 50 = 100 at rate 13 gives 13.00.
				if (!updating) {
					updating = true;
					if(StringUtil.isStringEmpty(priceView.getText())){
						totalAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						taxAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						updating = false;						
					}else{
						if(!StringUtil.isInputNumberAllowNegative(priceView.getText().toString())){
							AndroidUtil.showToastMessage(SaleOrderProductEdit.this,
									"请输入正确的单价，如2.00和2，必须小于10亿（不含）", Toast.LENGTH_LONG);
						}else{
							salePrice = priceView.getText();
						}
						if(StringUtil.isStringNotEmpty(saleCount)) {
							double totalAmt = StringUtil.strToDouble(saleCount) * StringUtil.strToDouble(salePrice);
							totalAmtView.setText(StringUtil.parseMoneyEdit(""+totalAmt,baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit(""+totalAmt * StringUtil.strToDouble(taxRate)/100,baseAct.MoneyDecimalDigits));
						}else{
							totalAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						}
						updating = false;
					}					
				}
			}
		});
		
		// The lower-price check waits until the price field loses focus, so a half-typed price
		// does not trigger the warning.
		priceView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(priceChanged && !b){ //有修改值时并且失去焦点时判断
					checkLowerPrice();
				}
			}
		});
		
		countView.addTextChangedListener(new TextWatcher(){
			String previousText = "";
			public void afterTextChanged(Editable text) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				if (!updating) {
					updating = true;
			    // For an integer-only unit, typing a dot restores the previous text and puts the
			    // cursor at the end.
			    if(isDecimal.equals("0") && text.toString().contains(".")){
			    	countView.setText(previousText);
			    	Selection.setSelection(countView.getText(), countView.getText().toString().length());
			    	AndroidUtil.showToastMessage(baseAct, "单位为 " + unitName + " 时，商品数量不能为小数。", Toast.LENGTH_LONG);
						updating = false;
			    }else if(StringUtil.isStringEmpty(countView.getText().toString())){
			    	updating = false;
			    }else{
						// Too many decimal places are trimmed to the setting and an alert explains
						// why; the setText happens while updating is true, so it does not
						// re-enter.
						if (StringUtil.isCountDecimalDigitsOverSetting(countView.getText().toString(), UserLoginInfo.getInstances().getCountDecimalDigits())) {
							String countText = countView.getText().toString();
							alertForCountDecimalDigits("抱歉，系统设置数量小数位为" + UserLoginInfo.getInstances().getCountDecimalDigits() + "位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
							countView.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(countText, UserLoginInfo.getInstances().getCountDecimalDigits()));
							Selection.setSelection(countView.getText(), countView.getText().toString().length());
						}else {
							if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countView.getText().toString())){
								AndroidUtil.showToastMessage(SaleOrderProductEdit.this,
										"请输入正确的数量，如2.00和2，必须小于10亿（不含）", Toast.LENGTH_LONG);
							}else {
								// The stock limit applies only when the caller passed
								// SingleStockCount, a warehouse has been picked here, and that
								// warehouse is still the original one; an empty SingleStockCount
								// falls back to the computed stock. E.g. stock 5 and typed 8
								// becomes 5 unless negative inventory is allowed, in which case it
								// only warns.
								if (getIntent().hasExtra("SingleStockCount") && StringUtil.isStringNotEmpty(warehouseId)) {
									String stockCount = getIntent().getStringExtra("SingleStockCount");
									if (StringUtil.isStringEmpty(stockCount)) {
										stockCount = refreshStockText();
									}

									if (getIntent().getStringExtra("WarehouseId").equals(warehouseView.getSelectValue()) && StringUtil.strToDouble(countView.getText().toString()) > StringUtil.strToDouble(stockCount)) {
										if (!isAllowNegativeInventory) {
											AndroidUtil.showToastMessage(SaleOrderProductEdit.this, "商品库存不足，请选择预订", Toast.LENGTH_LONG);
											countView.setText(stockCount);
										} else {
											AndroidUtil.showToastMessage(SaleOrderProductEdit.this, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
										}
									}
								}

								saleCount = countView.getText().toString();
							}
						}
						// Total is recomputed from the current price field text, and tax from
						// taxRate.
						if(StringUtil.isStringNotEmpty(salePrice)) {
							salePrice = priceView.getText();
							double totalAmt = StringUtil.mul(StringUtil.strToDouble(saleCount),StringUtil.strToDouble(salePrice));
							totalAmtView.setText(StringUtil.parseMoneyEdit(""+totalAmt,baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit(""+totalAmt * StringUtil.strToDouble(taxRate)/100,baseAct.MoneyDecimalDigits));
						}else{
							totalAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						}
						updating = false;
						updateShortBtn();
			    }
				}
			}
		});
		
		totalAmtView.setOnTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable text) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				if (!updating) {
					updating = true;
					
					// Total to price: price = total / count, e.g. 100 / 4 = 25. An empty total or
					// a zero count sets the price to 0. Tax here reads the rate field text rather
					// than taxRate.
					if(StringUtil.isStringEmpty(totalAmtView.getText().toString())){
						priceView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						taxAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						updating = false;
					}else {
						String totalAmt = totalAmtView.getText().toString();
						if(StringUtil.isStringNotEmpty(saleCount) && StringUtil.strToDouble(saleCount) != 0) {
							priceView.setText(StringUtil.parseMoneyEdit(StringUtil.doubleStrToStr(""+StringUtil.strToDouble(totalAmt) / StringUtil.strToDouble(saleCount)),baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(totalAmt) * StringUtil.strToDouble(taxRateView.getText()) / 100,baseAct.MoneyDecimalDigits));
						}else{
							priceView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
							taxAmtView.setText(StringUtil.parseMoneyEdit("0.00",baseAct.MoneyDecimalDigits));
						}
						updating = false;
					}
				}
			}
		});
		
		taxRateView.setOnTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable text) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				// Tax rate change: text that is not a valid number resets the rate to 0 and the
				// tax to 0. A sign or a value outside 0 to 100 shows a toast and returns without
				// recomputing. Otherwise tax = total × rate / 100, e.g. 200 at 6 gives 12.00.
				if (!updating) { 
					updating = true;
					taxRate = taxRateView.getText();
					String amt = "0";
					if(StringUtil.isStringEmpty(taxRate)){
						taxAmtView.setText("0.00");
						updating = false;
					}else {
						if(!StringUtil.isInputNumberAllowNegative(taxRate)){
							taxRateView.setText("0");
							taxRate = "0";
						} else if (taxRate.contains("+") || taxRate.contains("-"))  {
							AndroidUtil.showToastMessage(baseContext,"请输入正确的数字", Toast.LENGTH_LONG);
							updating = false;
							return;
						} else if (StringUtil.strToDouble(taxRate) > 100 || StringUtil.strToDouble(taxRate) < 0) {
							AndroidUtil.showToastMessage(baseContext,"税率的合法范围为0~100", Toast.LENGTH_LONG);
							updating = false;
							return;
						} else if(!taxRate.contains("+") && taxRate.contains("-")) {
							
						} else {
							amt = totalAmtView.getText().toString();
						}
						taxRate = taxRateView.getText();
						taxAmtView.setText(StringUtil.parseMoneyEdit(""+StringUtil.strToDouble(amt) * StringUtil.strToDouble(taxRate)/100,baseAct.MoneyDecimalDigits));
						updating = false;
					}
				}
			}
		});
	}
	
	private void updateShortBtn() {
		// Shows the disabled minus image at a count of 1 or less, matching the minus button, which
		// never goes below 1.
		if(StringUtil.strToDouble(countView.getText().toString()) <= 1)
			shortBtn.setImageResource(R.drawable.short_btn_false);
		else
			shortBtn.setImageResource(R.drawable.short_btn_true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.delete_product: {
				// A package already referenced by business documents cannot lose component
				// products.
				if (isRef) {
					AndroidUtil.showToastMessage(this, "该商品套餐已经被业务单据引用，不能新增或删除成分商品", Toast.LENGTH_SHORT);
				} else {
					confirm("确认要从" + saleTypeName + "订单中删除该商品?", new DialogInterface.OnClickListener() {
						@SuppressWarnings({"unchecked", "rawtypes"})
						public void onClick(DialogInterface arg0, int arg1) {
							// The list is chosen by the WarehouseId extra and then by saleType,
							// whereas saveResult chooses by class name; result 2 tells the caller
							// the entry was removed.
							if (getIntent().hasExtra("WarehouseId"))
								SaleOrderAddForMultiWarehouseActivity.listData.remove(position);
							else if (saleType == 3)
								AddPTActivity.listData.remove(position);
							else if (saleType == 4)
								BarginPriceAddOrderActivity.listData.remove(position);
							else
								SaleOrderAdd.listData.remove(position);

							setResult(2);
							finish();
						}
					});
				}
				break;
			}
			case R.id.product_image:{
				// productImg stays empty until the product reply has been processed.
				showProductImage(productImg);
				break;
			}
		}
	}
}
